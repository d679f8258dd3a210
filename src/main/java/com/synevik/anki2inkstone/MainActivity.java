/*
 * Hosts three screens in one container: the tag filter, the notes that match it, and the settings.
 * Each screen after the first is opened with replace plus the back stack. sharedPref and
 * noteHandler are set in onCreate and read by every callback. The NoteAdapter built when the notes
 * screen attaches is the one onNoteDoneClick writes out.
 */
package com.synevik.anki2inkstone;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Joins the screens: the tag filter, the notes it finds, and the settings. The notes screen exports
 * its notes as an Inkstone custom list.
 */
public class MainActivity extends AppCompatActivity
        implements TagsFragment.TagsOnButtonClickListener, NotesFragment.NoteOnButtonClickListener {
    private static final String ANKI_PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";
    private SharedPreferences sharedPref;
    private NoteHandler noteHandler;
    private NoteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored by super.onCreate are attached at once, so the handler comes first.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        noteHandler = new NoteHandler(new AnkiConnector(this), this, sharedPref, getContentResolver());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks only when AnkiDroid's permission is missing. Until it is granted, AnkiConnector's
        // queries give null.
        if (ActivityCompat.checkSelfPermission(this, ANKI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ANKI_PERMISSION}, 0);
        }
        // Only on a fresh start. After recreation the fragment manager restores the current
        // screen, and adding here would stack a second TagsFragment over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TagsFragment()).commit();
        }
    }

    /**
     * Runs for new and restored fragments alike. For the notes screen it loads the notes at once,
     * on the main thread, from the saved deck and tags. It keeps the adapter in a field so the
     * export writes exactly the rows shown.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof TagsFragment) {
            ((TagsFragment) fragment).setTagsOnButtonClickListener(this);
            ((TagsFragment) fragment).setDefaultTagValue(sharedPref.getString("tags", ""));
        }
        else if (fragment instanceof NotesFragment) {
            String query = noteHandler.makeQuery(sharedPref.getString("deck_name", null), sharedPref.getString("tags", ""));
            adapter = new NoteAdapter(this, noteHandler.loadNotes(query));
            ((NotesFragment) fragment).setNoteOnButtonClickListener(this);
            ((NotesFragment) fragment).setAdapter(adapter);
        }
    }

    @Override
    public void onTagsButtonClick(String tags) {
        sharedPref.edit().putString("tags", tags).apply();
        // Codes 0, 1 and 2 pick these messages in this order. The tests get 3 once every note type
        // in the deck is mapped, and only then does the notes screen open.
        int[] messages = {R.string.error_no_anki, R.string.error_model_not_set, R.string.error_same_field};
        int code = noteHandler.checkModelsConfigured(sharedPref.getString("deck_name", null));
        if (code < 3) {
            Toast.makeText(this, messages[code], Toast.LENGTH_LONG).show();
        }
        else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new NotesFragment()).addToBackStack(null).commit();
        }
    }

    @Override
    public void onNoteDoneClick() {
        // save_dir is appended to the storage root with no separator, so the stored value must
        // start with one. With the defaults the tests find the file at Download/anki.list under
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory() + sharedPref.getString("save_dir", null),
                sharedPref.getString("save_filename", null));
        // The result is ignored. If the folder can't be made, FileOutputStream throws the
        // IOException reported below.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Note note = adapter.getItem(i);
                // One tab-separated line per note, for example 米饭\t米飯\tmi3fan4\trice. A null field
                // is written as the text null.
                writer.write(note.getSimplifiedCharacter() + "\t" + note.getTraditionalCharacter() + "\t"
                        + note.getPinyin() + "\t" + note.getDefinition() + "\n");
            }
            Toast.makeText(this, getString(R.string.export_done, adapter.getCount(), file.getPath()), Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {
            Toast.makeText(this, getString(R.string.export_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        // Goes back to the tag filter whether or not the write succeeded.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is the only item added, so any selection opens it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).addToBackStack(null).commit();
        return true;
    }
}
