/*
 * Renders the Note list with the platform's two-line list row.
 */
package com.synevik.anki2inkstone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one Note a row: characters and pinyin above, definition below.
 */
public class NoteAdapter extends ArrayAdapter<Note> {
    public NoteAdapter(Context context, List<Note> notes) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, notes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView or inflates the row. Both texts are then overwritten:
        // text1 gets, for example, 米饭 米飯 mi3fan4, and text2 gets rice.
        View view = super.getView(position, convertView, parent);
        Note note = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(note.getSimplifiedCharacter() + " "
                + note.getTraditionalCharacter() + " " + note.getPinyin());
        ((TextView) view.findViewById(android.R.id.text2)).setText(note.getDefinition());
        return view;
    }
}
