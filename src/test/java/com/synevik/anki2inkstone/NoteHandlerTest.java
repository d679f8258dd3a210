/*
 * Exercises NoteHandler against AnkiDroidStandIn and a private preferences file. It covers the
 * configuration codes, the Anki search built from deck and tags, how loadNotes cleans and converts
 * each note, and the two entity decoders.
 */
package com.synevik.anki2inkstone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.ichi2.anki.AnkiDroidStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteHandlerTest {
    private Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE);
    private NoteHandler handler = new NoteHandler(new AnkiConnector(context), context, prefs, context.getContentResolver());

    @Before
    public void setUp() {
        AnkiDroidStandIn.clear();
        AnkiDroidStandIn.addModel(1, "Chinese", "Hanzi", "Pinyin", "Meaning");
        AnkiDroidStandIn.addModel(2, "Both scripts", "Simplified", "Traditional", "Pinyin", "English");
        // Model 1 maps three fields and turns on traditional by conversion and HTML removal. Model
        // 2 is mapped only in loadNotesConvertsEachNote.
        prefs.edit().putString("1_field_simpl_char", "Hanzi").putString("1_field_pinyin", "Pinyin")
                .putString("1_field_def", "Meaning").putBoolean("1_convert_to_tradi", true)
                .putBoolean("1_remove_html", true).commit();
    }

    @Test
    public void checkModelsConfiguredCodes() {
        // The provider is not registered yet, so the code is 0.
        assertEquals(0, handler.checkModelsConfigured("Default"));
        Robolectric.setupContentProvider(AnkiDroidStandIn.class, "com.ichi2.anki.flashcards");
        AnkiDroidStandIn.addNote(1, "Default", "", "你", "nǐ", "you");
        assertEquals(3, handler.checkModelsConfigured("Default"));
        // Pointing the definition at Pinyin puts two roles on one field, giving 2. Turning
        // conversion off with no traditional field gives 1. Setting the traditional field to
        // Hanzi, the simplified field, gives 2 again.
        prefs.edit().putString("1_field_def", "Pinyin").commit();
        assertEquals(2, handler.checkModelsConfigured("Default"));
        prefs.edit().putBoolean("1_convert_to_tradi", false).commit();
        assertEquals(1, handler.checkModelsConfigured("Default"));
        prefs.edit().putString("1_field_tradi_char", "Hanzi").putString("1_field_def", "Meaning").commit();
        assertEquals(2, handler.checkModelsConfigured("Default"));
    }

    @Test
    public void makeQueryQuotesTagsAndKeepsOr() {
        assertEquals("deck:\"My deck\"", handler.makeQuery("My deck", ""));
        // Each tag becomes tag:"x", side-by-side tags stay together, "or" passes through, and the
        // group goes in parentheses after the deck term.
        assertEquals("deck:\"D\" (tag:\"a\" tag:\"b\" or tag:\"c\")", handler.makeQuery("D", "a b or c"));
    }

    @Test
    public void loadNotesConvertsEachNote() {
        Robolectric.setupContentProvider(AnkiDroidStandIn.class, "com.ichi2.anki.flashcards");
        prefs.edit().putString("2_field_simpl_char", "Simplified").putString("2_field_tradi_char", "Traditional")
                .putString("2_field_pinyin", "Pinyin").putString("2_field_def", "English").commit();
        AnkiDroidStandIn.addNote(1, "Default", "", "<div>学习</div> (xuéxí)", "xuéxí", "<b>study</b>&#33; [v]");
        AnkiDroidStandIn.addNote(1, "Default", "", "&#22836;&#21457;", "tóufa", "");
        AnkiDroidStandIn.addNote(1, "Default", "", "汉字", "", "characters");
        AnkiDroidStandIn.addNote(2, "Default", "", "后来", "後來", "hòulái", "afterwards");
        AnkiDroidStandIn.addNote(2, "Other", "", "我们", "我們", "wǒmen", "we");
        ArrayList<Note> notes = handler.loadNotes(handler.makeQuery("Default", ""));
        // 汉字 has no pinyin and 我们 is in deck Other, so both are left out.
        assertEquals(3, notes.size());
        // The expected values show tags, parenthesised and bracketed parts removed, entities
        // decoded, and an empty definition replaced by No definition.
        assertNote(notes.get(0), "学习", "學習", "xue2xi2", "study !");
        assertNote(notes.get(1), "头发", "頭髮", "tou2fa5", "No definition");
        assertNote(notes.get(2), "后来", "後來", "hou4lai2", "afterwards");
    }

    private void assertNote(Note note, String simplified, String traditional, String pinyin, String definition) {
        assertEquals(simplified, note.getSimplifiedCharacter());
        assertEquals(traditional, note.getTraditionalCharacter());
        assertEquals(pinyin, note.getPinyin());
        assertEquals(definition, note.getDefinition());
    }

    @Test
    public void entitiesDecodeAndTrailingAmpersandStays() {
        // html2CharReplace decodes each &#n; in place. html2CharOver keeps only the decoded
        // characters, so "x&#20320;y" gives 你. A bare & stays as text in both.
        assertEquals("a你b你", handler.html2CharReplace("a&#20320;b&#20320;"));
        assertEquals("$5", handler.html2CharReplace("&#36;5"));
        assertEquals("你", handler.html2CharOver("x&#20320;y"));
        assertEquals("salt &", handler.html2CharReplace("salt &"));
        assertEquals("salt &", handler.html2CharOver("salt &"));
    }
}
