/*
 * Queries AnkiDroid's flashcards content provider for notes that match an Anki search, and for
 * note types with their field names. The private query helper turns a SecurityException into null,
 * and every public method checks for that null. getNotesCursor hands its open cursor, or null, to
 * the caller, who must close it.
 */
package com.synevik.anki2inkstone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads notes and note types from AnkiDroid's content provider. A null cursor means that AnkiDroid
 * can't be reached: it isn't installed, or the permission isn't granted.
 */
public class AnkiConnector {
    private static final Uri NOTES_URI = Uri.parse("content://com.ichi2.anki.flashcards/notes");
    private static final Uri MODELS_URI = Uri.parse("content://com.ichi2.anki.flashcards/models");
    // Columns 2 and 6 are the model id and the fields, as NoteHandler reads them.
    private static final String[] NOTE_PROJECTION = {"_id", "guid", "mid", "mod", "usn", "tags", "flds"};
    private Context context;

    public AnkiConnector(Context context) {
        this.context = context;
    }

    public Cursor getNotesCursor(ContentResolver contentResolver, String query) {
        return query(contentResolver, NOTES_URI, NOTE_PROJECTION, query);
    }

    public Map<Long, String> getModelList() {
        Map<Long, String> models = new LinkedHashMap<Long, String>();
        // When AnkiDroid can't be reached this returns an empty map. The LinkedHashMap keeps the
        // provider's row order, so callers list the note types in that order.
        Cursor cursor = query(context.getContentResolver(), MODELS_URI, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                models.put(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        return models;
    }

    public String[] getFieldList(long modelId) {
        String fields[] = new String[0];
        Cursor cursor = query(context.getContentResolver(), Uri.withAppendedPath(MODELS_URI, Long.toString(modelId)), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The names come joined by U+001F. The limit -1 keeps empty trailing names, so
                // "A␟B␟" gives A, B and an empty third name, and the indexes stay aligned with the
                // note's fields.
                fields = cursor.getString(cursor.getColumnIndex("field_names")).split("\u001F", -1);
            }
            cursor.close();
        }
        return fields;
    }

    public int getFieldIndex(long modelId, String fieldName) {
        // Gives -1 when the name is not a field of the model, or when the model can't be read and
        // the list is empty. A name that occurs twice yields its first index.
        return Arrays.asList(getFieldList(modelId)).indexOf(fieldName);
    }

    private Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String selection) {
        try {
            return contentResolver.query(uri, projection, selection, null, null);
        }
        catch (SecurityException e) {
            return null;
        }
    }
}
