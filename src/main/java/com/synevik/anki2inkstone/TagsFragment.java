/*
 * Lets the user type a tag filter and passes the raw text to a TagsOnButtonClickListener on the
 * keyboard's Done action, a hardware Enter or a press of the floating button. The host sets the
 * listener and an optional starting text before the view is created.
 */
package com.synevik.anki2inkstone;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TagsFragment extends Fragment {
    private TagsOnButtonClickListener callback;
    /**
     * Text placed in the field each time the view is created. Null leaves the field empty.
     */
    private String defaultTagValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tags, container, false);

        final EditText etTags = view.findViewById(R.id.et_tags);
        etTags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the IME Done action submit. Only a key's down event
                // counts, so one press submits once. The event can be null for IME actions.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                    String tags = etTags.getText().toString();
                    // The listener must be set before the user submits, since callback starts out
                    // null.
                    callback.onTagsButtonClick(tags);
                    return true;
                }
                // Other keys and actions return false, so the editor handles them normally.
                return false;
            }
        });

        // The default is applied on every view creation, so a value set later shows only after the
        // view is rebuilt.
        etTags.setText(defaultTagValue);

        FloatingActionButton tagsFab = view.findViewById(R.id.fab_tags_next);
        tagsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tags = etTags.getText().toString();
                callback.onTagsButtonClick(tags);
            }
        });

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The host must be an AppCompatActivity with a support action bar, or the cast or the
        // subtitle call fails.
        activity.getSupportActionBar().setSubtitle(R.string.title_filter);

        return view;
    }

    public void setTagsOnButtonClickListener(TagsOnButtonClickListener callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface TagsOnButtonClickListener {
        void onTagsButtonClick(String tags);
    }

    public void setDefaultTagValue(String str) {
        defaultTagValue = str;
    }
}
