/*
 * Serves note types and notes from static in-memory tables under AnkiDroid's authority, filtering
 * notes with a small Anki search parser.
 */
package com.ichi2.anki;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AnkiDroid, another program: a content provider for authority
 * com.ichi2.anki.flashcards that keeps note types and notes in memory. It answers the models
 * queries, and the notes query by evaluating its Anki search (deck:"X", tag:"Y", "or", groups in
 * parentheses).
 */
public class AnkiDroidStandIn extends ContentProvider {
    private static final String[] NOTE_COLUMNS = {"_id", "guid", "mid", "mod", "usn", "tags", "flds", "sfld", "csum", "flags", "data"};
    private static final Pattern TERM = Pattern.compile("[()]|[^\\s\"()]*\"[^\"]*\"|[^\\s()]+");
    private static final Map<Long, String[]> models = new LinkedHashMap<>();
    private static final List<Object[]> notes = new ArrayList<>();

    public static void addModel(long id, String name, String... fieldNames) {
        models.put(id, new String[]{name, TextUtils.join("\u001F", fieldNames)});
    }

    public static void addNote(long modelId, String deck, String tags, String... fields) {
        notes.add(new Object[]{modelId, deck, tags, TextUtils.join("\u001F", fields)});
    }

    public static void clear() {
        models.clear();
        notes.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("models")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "field_names"});
            for (Map.Entry<Long, String[]> model : models.entrySet()) {
                if (path.size() == 1 || path.get(1).equals(model.getKey().toString())) {
                    cursor.addRow(new Object[]{model.getKey(), model.getValue()[0], model.getValue()[1]});
                }
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : NOTE_COLUMNS);
        for (int i = 0; i < notes.size(); i++) {
            Object[] note = notes.get(i);
            if (matches(TERM.matcher(selection), (String) note[1], (String) note[2])) {
                // Only _id, mid, tags and flds are set, and _id is the list position plus one.
                // AnkiDroid fills every column with the note's stored values.
                cursor.newRow().add("_id", i + 1).add("mid", note[0]).add("tags", note[2]).add("flds", note[3]);
            }
        }
        return cursor;
    }

    // Side-by-side terms must all match and bind tighter than "or"; a group in parentheses counts
    // as one term; case is ignored.
    private static boolean matches(Matcher matcher, String deck, String tags) {
        boolean anyGroup = false;
        boolean group = true;
        while (matcher.find()) {
            String term = matcher.group();
            if (term.equals(")")) {
                break;
            }
            if (term.equals("(")) {
                group &= matches(matcher, deck, tags);
                continue;
            }
            if (term.equalsIgnoreCase("or")) {
                anyGroup |= group;
                group = true;
                continue;
            }
            String[] keyValue = term.split(":", 2);
            String value = keyValue[keyValue.length - 1].replace("\"", "");
            if (keyValue[0].equalsIgnoreCase("deck")) {
                group &= value.equalsIgnoreCase(deck);
            }
            else {
                group &= Arrays.asList(tags.toLowerCase().split(" ")).contains(value.toLowerCase());
            }
        }
        return anyGroup || group;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
