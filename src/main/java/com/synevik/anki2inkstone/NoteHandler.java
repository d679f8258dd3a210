/*
 * Turns Anki notes into Note objects, using per-model field mappings stored in SharedPreferences
 * under keys that start with the model id. A caller checks a deck with checkModelsConfigured,
 * builds a deck-and-tag search with makeQuery, and passes that search to loadNotes. loadNotes gets
 * a cursor from AnkiConnector, picks each note's simplified, traditional, pinyin and definition
 * fields by their mapped names, and cleans them. The cleaning helpers strip HTML tags, decode
 * numeric entities and cut out one bracketed span per call, and OpenCC can derive the traditional
 * text from the simplified text.
 */
package com.synevik.anki2inkstone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NoteHandler {
    private AnkiConnector anki;
    private SharedPreferences sharedPref;
    private ContentResolver contentResolver;
    private Context context;

    public NoteHandler(AnkiConnector anki, Context context, SharedPreferences sharedPref, ContentResolver contentResolver) {
        this.anki = anki;
        this.sharedPref = sharedPref;
        this.contentResolver = contentResolver;
        this.context = context;
    }

    /**
     * Returns 0 when no cursor is given, and 1 as soon as a note's model lacks a simplified,
     * pinyin or definition field name, or lacks a traditional one while conversion is off. Returns
     * 2 when two roles of a model name the same field, and 3 when every note passes. Example:
     * simplified and pinyin both mapped to "Front" gives 2. The cursor is closed on each path that
     * opens one.
     */
    public int checkModelsConfigured(String deckName) {
        Cursor cursor = anki.getNotesCursor(contentResolver, "deck:\"" + deckName + "\"");
        Set<Long> modelSet = new HashSet<Long>();
        if (cursor == null) {
            return 0;
        }
        else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 2 of the notes cursor is read as the model id, which prefixes every
                // preference key below.
                Long mid = cursor.getLong(2);
                // modelSet holds models already found complete, so the presence test runs once per
                // model, while the duplicate test below still runs for every note.
                if (!modelSet.contains(mid)) {
                    if (sharedPref.getString(mid.toString() + "_field_simpl_char", null) == null
                            || sharedPref.getString(mid.toString() + "_field_pinyin", null) == null
                            || sharedPref.getString(mid.toString() + "_field_def", null) == null
                            || (!sharedPref.getBoolean(mid.toString() + "_convert_to_tradi", false) && sharedPref.getString(mid.toString() + "_field_tradi_char", null) == null)) {
                        cursor.close();
                        return 1;
                    }
                    else {
                        modelSet.add(mid);
                    }
                }
                String simpl = sharedPref.getString(mid + "_field_simpl_char", null);
                String tradi = sharedPref.getString(mid + "_field_tradi_char", null);
                String pinyin = sharedPref.getString(mid + "_field_pinyin", null);
                String def = sharedPref.getString(mid + "_field_def", null);
                if (simpl.equals(pinyin) || simpl.equals(def) || pinyin.equals(def)) {
                    cursor.close();
                    return 2;
                }
                else if (!sharedPref.getBoolean(mid + "_convert_to_tradi", true)
                        && (tradi.equals(def) || tradi.equals(pinyin) || tradi.equals(simpl))) {
                    cursor.close();
                    return 2;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return 3;
    }

    /**
     * Each space-separated word becomes a quoted tag term, while a literal "or" is passed through
     * as an operator. The tag terms are grouped in parentheses so that every alternative stays
     * within the deck. For example, "a or b" becomes deck:"X" (tag:"a" or tag:"b").
     */
    public String makeQuery(String deckName,String tagString) {
        String query = "deck:\"" + deckName + "\"";
        if(!tagString.isEmpty()) {
            String tags = "";
            String tagArray[] = tagString.split(" ");
            for(String str : tagArray) {
                String s1 = str.trim();
                if(!s1.equals("or")) {
                    tags = tags + " tag:\"" + s1 + "\"";
                }
                else {
                    tags = tags + " or";
                }
            }
            query = query + " (" + tags.trim() + ")";
        }
        return query;
    }

    /**
     * Returns null, not an empty list, when no cursor is available. Otherwise it returns one Note
     * per row whose cleaned pinyin and simplified text are both non-empty.
     */
    public ArrayList<Note> loadNotes(String query) {
        ArrayList<Note> notes = new ArrayList<Note>();

        Cursor cursor = anki.getNotesCursor(contentResolver, query);
        if (cursor == null) {
            return null;
        }
        else {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Long mid = cursor.getLong(2);
                String simp = sharedPref.getString(mid.toString() + "_field_simpl_char", null);
                int simplF = anki.getFieldIndex(mid, simp);
                boolean convertTradi = sharedPref.getBoolean(mid.toString() + "_convert_to_tradi", false);
                String trad = sharedPref.getString(mid.toString() + "_field_tradi_char", null);
                int tradiF = anki.getFieldIndex(mid, trad);
                String pin = sharedPref.getString(mid.toString() + "_field_pinyin", null);
                int pinyinF = anki.getFieldIndex(mid, pin);
                String defin = sharedPref.getString(mid.toString() + "_field_def", null);
                int defF = anki.getFieldIndex(mid, defin);
                // Column 6 holds all field values joined by U+001F. The -1 limit keeps trailing
                // empty fields, so the field indexes stay aligned.
                String[] fields = cursor.getString(6).split("\u001F", -1);
                Note note = new Note();

                boolean remHtml = sharedPref.getBoolean(mid.toString() + "_remove_html", false);

                // With remove-HTML on, the regex deletes each run of tags, including whitespace
                // between tags, and html2CharOver then keeps only the decoded entities when any
                // exist. For example, "<b>&#20320;</b>" becomes "你".
                String as;
                //set Simplified Character
                if (remHtml) {
                    as = fields[simplF].replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "");
                    as = html2CharOver(as);
                }
                else {
                    as = fields[simplF];
                }

                as = removeSubstringInBrackets('[', ']', removeSubstringInBrackets('(', ')', as));
                // Parentheses are cut first, then square brackets, each only the first span. For
                // example, "好 (hǎo) [x]" ends as "好" after trimming.
                note.setSimplifiedCharacter(as.trim());

                //set Traditional Character
                if (convertTradi) {
                    as = ChineseConverter.convert(note.getSimplifiedCharacter(), ConversionType.S2T, context);
                }
                else {
                    as = fields[tradiF];
                    // An empty traditional field falls back to the raw simplified field. Bracket
                    // removal here happens only when HTML removal is on.
                    if (as.isEmpty()) {
                        as = fields[simplF];
                    }
                    if (remHtml) {
                        as = as.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "");
                        as = html2CharOver(as);
                        as = removeSubstringInBrackets('[', ']', removeSubstringInBrackets('(', ')', as));
                    }
                }
                note.setTraditionalCharacter(as.trim());

                //set Pinyin
                if (remHtml) {
                    as = fields[pinyinF].replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "");
                    as = html2CharReplace(as);
                }
                else {
                    as = fields[pinyinF];
                }

                // Tabs and newlines are deleted outright, not turned into spaces, before
                // PinyinTool.convert.
                String pinyin = PinyinTool.convert(removeSubstringInBrackets('[', ']', removeSubstringInBrackets('(', ')', as)).replace("\t", "").replace("\n", "").trim());
                note.setPinyin(pinyin);

                //set Definition
                if (remHtml) {
                    as = fields[defF].replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");
                    as = html2CharReplace(as);
                }
                else {
                    as = fields[defF];
                }

                as = removeSubstringInBrackets('[', ']', as).replace("\t", "").replace("\n", "").trim();

                // In the definition, tags become a space so text from separate elements stays
                // apart, and only square brackets are cut, so text in parentheses remains. An
                // empty result gets a placeholder instead of dropping the note.
                if (as.isEmpty()) {
                    as = "No definition";
                }

                note.setDefinition(as);

                // Only missing pinyin or simplified text excludes a note.
                if (!note.getPinyin().isEmpty() && !note.getSimplifiedCharacter().isEmpty()) {
                    notes.add(note);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return notes;
    }

    /**
     * Removes only the first span from a start character to the next end character, both included.
     * The text comes back unchanged when no start character is found or the span never closes.
     * With '(' and ')', "a(b)c(d)" becomes "ac(d)", and nested "a(b(c)d)" becomes "ad)".
     */
    private String removeSubstringInBrackets(Character start, Character end, String text) {
        int l = 0;
        int startT = 0;
        for (int i = 0; i < text.length(); i++) {
            if (l == 0) {
                if (text.charAt(i) == start) {
                    l = 1;
                    startT = i;
                }
            }
            else {
                if (text.charAt(i) == end) {
                    StringBuffer str = new StringBuffer(text);
                    str.replace(startT, i + 1, "");
                    return str.toString();
                }
            }
        }
        return text;
    }

    /**
     * Replaces each &#NNN; decimal or &#xHHHH; hexadecimal entity in place and keeps the text
     * around it. For example, "a&#20320;b" becomes "a你b".
     */
    public String html2CharReplace(String s) {
        // Positions come from the untouched input s while replacements go into the copy str, so
        // earlier replacements never shift the scan.
        String str = s;
        int l = 0;
        int bound = 0;
        for (int i = 0; i < s.length(); i++) {
            if (l == 0) {
                if (s.charAt(i) == '&' && i + 1 < s.length() && s.charAt(i + 1) == '#') {
                    // Skipping "&#" leaves bound at the first digit, or at the x of a hexadecimal
                    // entity.
                    i+= 2;
                    bound = i;
                    l = 1;
                }
            }
            else {
                if (s.charAt(i) == ';') {
                    String part = s.substring(bound, i);
                    // Integer.parseInt throws NumberFormatException when the text between "&#" and
                    // ";" is not a number, as in "&#abc;", and Character.toChars throws
                    // IllegalArgumentException for a code outside the Unicode range.
                    int code = part.startsWith("x") || part.startsWith("X") ? Integer.parseInt(part.substring(1), 16) : Integer.parseInt(part);
                    char[] letter = Character.toChars(code);
                    // The entity also replaces every later copy of the same entity.
                    str = str.replace(s.substring(bound - 2, i + 1), String.valueOf(letter));
                    l = 0;
                }
            }
        }
        return str;
    }

    /**
     * Keeps only the decoded entity characters and drops everything else. For example,
     * "x&#20320;y" becomes "你". When no entity is found, the input is returned as it is.
     */
    public String html2CharOver(String s) {
        // Decoded characters are appended in order, so "&#20320;&#22909;" gives "你好".
        StringBuffer str = new StringBuffer();
        int l = 0;
        int bound = 0;
        for (int i = 0; i < s.length(); i++) {
            if (l == 0) {
                if (s.charAt(i) == '&' && i + 1 < s.length() && s.charAt(i + 1) == '#') {
                    i+= 2;
                    bound = i;
                    l = 1;
                }
            }
            else {
                if (s.charAt(i) == ';') {
                    String part = s.substring(bound, i);
                    int code = part.startsWith("x") || part.startsWith("X") ? Integer.parseInt(part.substring(1), 16) : Integer.parseInt(part);
                    char[] letter = Character.toChars(code);
                    str.append(letter);
                    l = 0;
                }
            }
        }
        // An empty buffer means no entity was closed with ";".
        if (!str.toString().equals("")) {
            return str.toString();
        }
        else {
            return s;
        }
    }
}
