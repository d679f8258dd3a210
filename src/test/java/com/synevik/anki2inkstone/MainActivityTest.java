/*
 * Drives MainActivity end to end under Robolectric. AnkiDroidStandIn answers AnkiConnector's
 * queries, and the preferences are written directly. The tests cover the start screen, filtering,
 * the unconfigured note type error, the export file and toast, the note type settings and the save
 * path settings. shown() drains the main looper before it reads the container, so committed
 * transactions have taken effect.
 */
package com.synevik.anki2inkstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.ichi2.anki.AnkiDroidStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The provider's tables are static and outlive each test, so they are cleared before the
        // provider is registered again.
        AnkiDroidStandIn.clear();
        Robolectric.setupContentProvider(AnkiDroidStandIn.class, "com.ichi2.anki.flashcards");
        // Model 7 has the fields Hanzi, Pinyin and Meaning. 米饭 (hsk1 food) and 女人 (hsk2) are in
        // deck Default; 我们 carries hsk1 but sits in deck Other.
        AnkiDroidStandIn.addModel(7, "Chinese", "Hanzi", "Pinyin", "Meaning");
        AnkiDroidStandIn.addModel(8, "Basic", "Front", "Back");
        AnkiDroidStandIn.addNote(7, "Default", "hsk1 food", "米饭", "mǐfàn", "rice");
        AnkiDroidStandIn.addNote(7, "Default", "hsk2", "女人", "nǚrén", "woman");
        AnkiDroidStandIn.addNote(7, "Other", "hsk1", "我们", "wǒmen", "we");
        // setup() runs the activity through create, start and resume, so the TagsFragment is added
        // and attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        return activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private EditText tagsField() {
        return activity().findViewById(R.id.et_tags);
    }

    /**
     * Maps model 7's fields to the simplified, pinyin and definition roles and turns on
     * traditional by conversion. commit() writes at once, before the activity reads the
     * preferences.
     */
    private void setUpModel() {
        PreferenceManager.getDefaultSharedPreferences(activity()).edit().putString("7_field_simpl_char", "Hanzi")
                .putString("7_field_pinyin", "Pinyin").putString("7_field_def", "Meaning").putBoolean("7_convert_to_tradi", true).commit();
    }

    private void filter(String tags) {
        tagsField().setText(tags);
        activity().findViewById(R.id.fab_tags_next).performClick();
    }

    private SettingsFragment openSettings() {
        ShadowLooper.idleMainLooper();
        MenuItem item = shadowOf(activity()).getOptionsMenu().getItem(0);
        assertEquals("Settings", item.getTitle());
        activity().onOptionsItemSelected(item);
        return (SettingsFragment) shown();
    }

    @Test
    public void startsOnFilterScreen() {
        assertEquals(TagsFragment.class, shown().getClass());
        assertEquals("Filter by tags", activity().getSupportActionBar().getSubtitle());
        assertEquals("", tagsField().getText().toString());
        openSettings();
        assertEquals("Settings", activity().getSupportActionBar().getSubtitle());
    }

    @Test
    public void filterListsTheDeckNotesWithTheTags() {
        setUpModel();
        // 女人 lacks both tags, and 我们 is dropped by the deck term. So the one row is 米饭, with 米飯
        // from conversion and mi3fan4 from the tone marks.
        filter("food or hsk1");
        NotesFragment notes = (NotesFragment) shown();
        assertEquals("Notes to export", activity().getSupportActionBar().getSubtitle());
        ListAdapter rows = notes.getListAdapter();
        assertEquals(1, rows.getCount());
        TextView row = rows.getView(0, null, notes.getListView()).findViewById(android.R.id.text1);
        assertEquals("米饭 米飯 mi3fan4", row.getText().toString());
        // A new activity shows the tags saved by the last filter.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("food or hsk1", tagsField().getText().toString());
    }

    @Test
    public void unconfiguredNoteTypeIsReported() {
        // No fields are mapped here, so the filter stays put and shows error_model_not_set.
        filter("");
        assertEquals(TagsFragment.class, shown().getClass());
        assertEquals(activity().getString(R.string.error_model_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesTheInkstoneList() throws Exception {
        setUpModel();
        // Pressing Done in the tags field moves on to the notes screen. Empty tags leave a
        // deck-only query.
        tagsField().setText("");
        tagsField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shown();
        activity().findViewById(R.id.fab_tags_next).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "Download/anki.list");
        // Both Default notes are written in provider order; 我们 stays out because it is in deck
        // Other.
        assertEquals(Arrays.asList("米饭\t米飯\tmi3fan4\trice", "女人\t女人\tnv3ren2\twoman"), Files.readAllLines(file.toPath()));
        assertEquals("2 notes written to " + file.getPath(), ShadowToast.getTextOfLatestToast());
        // After the export the back stack returns to the filter.
        assertEquals(TagsFragment.class, shown().getClass());
    }

    @Test
    public void noteTypeScreenChoicesDriveTheFilter() {
        SettingsFragment settings = openSettings();
        PreferenceScreen types = settings.findPreference("button_model_setting_key");
        assertEquals("Chinese", types.getPreference(0).getTitle());
        assertEquals("Basic", types.getPreference(1).getTitle());
        types.getPreference(0).performClick();
        assertEquals("Chinese", settings.getPreferenceScreen().getTitle());
        CheckBoxPreference convert = settings.findPreference("7_convert_to_tradi");
        assertTrue(convert.isChecked());
        assertFalse(settings.findPreference("7_field_tradi_char").isEnabled());
        convert.setChecked(false);
        assertTrue(settings.findPreference("7_field_tradi_char").isEnabled());
        convert.setChecked(true);
        // Choosing entry i for role i maps Hanzi, Pinyin and Meaning to simplified, pinyin and
        // definition. The traditional field stays disabled while conversion is on.
        String[] roles = {"simpl_char", "pinyin", "def"};
        for (int i = 0; i < roles.length; i++) {
            ListPreference field = settings.findPreference("7_field_" + roles[i]);
            assertEquals(Arrays.asList("Hanzi", "Pinyin", "Meaning"), Arrays.asList(field.getEntries()));
            field.setValue(field.getEntryValues()[i].toString());
        }
        activity().onBackPressed();
        filter("hsk2");
        // nǚrén comes through as nv3ren2, with ü written as v.
        assertEquals("nv3ren2", ((Note) ((NotesFragment) shown()).getListAdapter().getItem(0)).getPinyin());
    }

    @Test
    public void savePathsAreNormalisedAndUsedByTheExport() throws Exception {
        setUpModel();
        ((EditTextPreference) openSettings().findPreference("save_dir")).setText("Lists");
        ((EditTextPreference) ((SettingsFragment) shown()).findPreference("save_filename")).setText("a/b.list");
        activity().onBackPressed();
        filter("hsk2");
        shown();
        activity().findViewById(R.id.fab_tags_next).performClick();
        // The slash in the filename is dropped, so a/b.list becomes ab.list. save_dir "Lists"
        // gains the leading separator that the export's concatenation needs.
        File file = new File(Environment.getExternalStorageDirectory(), "Lists/ab.list");
        assertEquals(Arrays.asList("女人\t女人\tnv3ren2\twoman"), Files.readAllLines(file.toPath()));
    }
}
