/*
 * Shows a list of notes through a NoteAdapter handed in by the host, and reports a press of the
 * floating button to the listener set with setNoteOnButtonClickListener.
 */
package com.synevik.anki2inkstone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class NotesFragment extends ListFragment {
    private NoteOnButtonClickListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        FloatingActionButton doneFab = view.findViewById(R.id.fab_tags_next);
        doneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be set before the button can be pressed, since callback starts
                // out null.
                callback.onNoteDoneClick();
            }
        });
        // The host must be an AppCompatActivity with a support action bar, or the cast or the
        // subtitle call fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setSubtitle(R.string.title_select_notes);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setNoteOnButtonClickListener(NoteOnButtonClickListener callback) {
        this.callback = callback;
    }

    public void setAdapter(NoteAdapter adapter) {
        this.setListAdapter(adapter);
    }

    public interface NoteOnButtonClickListener {
        void onNoteDoneClick();
    }
}
