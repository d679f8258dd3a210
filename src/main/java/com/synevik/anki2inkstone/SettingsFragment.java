/*
 * Builds the settings screen from the preferences XML and adds a nested screen for each model that
 * AnkiConnector reports. On each nested screen the user picks the fields that hold the simplified
 * characters, traditional characters, pinyin and definition, and chooses whether to strip HTML and
 * whether to convert to traditional. Every key starts with the model id, which matches the keys
 * NoteHandler reads. While the fragment is resumed, it listens for preference changes and
 * normalizes the save directory and file name.
 */
package com.synevik.anki2inkstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Iterator;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private AnkiConnector anki;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Opens a nested model screen by making it this fragment's root screen instead of starting a
     * new fragment. Returning true marks the event handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
        return true;
    }

    /**
     * Returning this makes the fragment itself receive onPreferenceStartScreen.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        final Context context = getContext();
        // Every per-model screen is attached under this screen, so the preferences XML must
        // declare this key.
        PreferenceScreen screen = findPreference("button_model_setting_key");
        anki = new AnkiConnector(context);
        final Map<Long, String> modelMap = anki.getModelList();
        Log.d("Anki", modelMap.toString());

        Iterator<Map.Entry<Long, String>> it = modelMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> pair = it.next();
            PreferenceScreen mscreen = getPreferenceManager().createPreferenceScreen(context);
            mscreen.setTitle(pair.getValue());
            mscreen.setKey(pair.getKey() + "_model_config");

            // The field names serve as both labels and stored values, so each field preference
            // saves a field name, not a position.
            String fieldList[] = anki.getFieldList(pair.getKey());

            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(context);
            checkBoxPreference.setTitle(R.string.title_pref_remove_html);
            checkBoxPreference.setSummary(R.string.desc_pref_remove_html);
            checkBoxPreference.setKey(pair.getKey() + "_remove_html");

            PreferenceCategory pCat1 = new PreferenceCategory(context);
            pCat1.setTitle(R.string.title_pref_cat_simpl_char);
            ListPreference simplChar = new ListPreference(context);
            simplChar.setTitle(R.string.title_pref_field);
            simplChar.setSummary(getString(R.string.desc_pref_field) + " " + getString(R.string.title_pref_cat_simpl_char));
            simplChar.setKey(pair.getKey() + "_field_simpl_char");
            simplChar.setEntries(fieldList);
            simplChar.setEntryValues(fieldList);

            PreferenceCategory pCat2 = new PreferenceCategory(context);
            pCat2.setTitle(R.string.title_pref_cat_trad_char);
            CheckBoxPreference checkConvertToTradi = new CheckBoxPreference(context);
            checkConvertToTradi.setTitle(R.string.title_pref_convert_to_tradi);
            checkConvertToTradi.setSummary(R.string.desc_pref_convert_to_tradi);
            checkConvertToTradi.setKey(pair.getKey() + "_convert_to_tradi");
            // Conversion defaults to on, and with disable-dependents set, checking it disables the
            // traditional field choice. That choice can be edited only while conversion is off.
            checkConvertToTradi.setDefaultValue(true);
            checkConvertToTradi.setDisableDependentsState(true);
            ListPreference tradiChar = new ListPreference(context);
            tradiChar.setTitle(R.string.title_pref_field);
            tradiChar.setKey(pair.getKey() + "_field_tradi_char");
            tradiChar.setSummary(String.format("%s %s", getString(R.string.desc_pref_field), getString(R.string.title_pref_cat_trad_char)));
            tradiChar.setEntries(fieldList);
            tradiChar.setEntryValues(fieldList);

            PreferenceCategory pCat3 = new PreferenceCategory(context);
            pCat3.setTitle(R.string.title_pref_cat_pinyin);
            ListPreference pinyin = new ListPreference(context);
            pinyin.setTitle(R.string.title_pref_field);
            pinyin.setSummary(getString(R.string.desc_pref_field) + " " +getString(R.string.title_pref_cat_pinyin));
            pinyin.setKey(pair.getKey() + "_field_pinyin");
            pinyin.setEntries(fieldList);
            pinyin.setEntryValues(fieldList);

            PreferenceCategory pCat4 = new PreferenceCategory(context);
            pCat4.setTitle(R.string.title_pref_cat_def);
            ListPreference definition = new ListPreference(context);
            definition.setTitle(R.string.title_pref_field);
            definition.setSummary(getString(R.string.desc_pref_field) + " " +getString(R.string.title_pref_cat_def));
            definition.setKey(pair.getKey() + "_field_def");
            definition.setEntries(fieldList);
            definition.setEntryValues(fieldList);

            mscreen.addPreference(checkBoxPreference);
            mscreen.addPreference(pCat1);
            mscreen.addPreference(pCat2);
            mscreen.addPreference(pCat3);
            mscreen.addPreference(pCat4);
            pCat1.addPreference(simplChar);
            pCat2.addPreference(checkConvertToTradi);
            pCat2.addPreference(tradiChar);
            pCat3.addPreference(pinyin);
            pCat4.addPreference(definition);
            screen.addPreference(mscreen);
            // The dependency is set after the preferences are attached, since it is resolved by
            // key among the preferences already in the hierarchy.
            tradiChar.setDependency(pair.getKey() + "_convert_to_tradi");
            Log.d("Anki", "Done");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause undoes this registration, so changes are handled only while the fragment is
        // resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setSubtitle(R.string.settings);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each edit below fires this listener again, and the repeat call finds the slash already
        // present and makes no further edit. For example, "Books" becomes "/Books" and then
        // "/Books/".
        if(key.equals("save_dir")) {
            if(!sharedPreferences.getString(key,null).startsWith("/")) {
                sharedPreferences.edit().putString(key, "/"+sharedPreferences.getString(key,null)).apply();
            }
            if(!sharedPreferences.getString(key,null).endsWith("/")) {
                sharedPreferences.edit().putString(key,sharedPreferences.getString(key,null)+"/").apply();
            }
            // The activity is recreated after every change to either key, including the repeat
            // calls.
            getActivity().recreate();
        } else if (key.equals("save_filename")) {
            // Slashes are removed, so "a/b.pdf" is stored as "ab.pdf".
            if(sharedPreferences.getString(key,null).contains("/")) {
                sharedPreferences.edit().putString(key,sharedPreferences.getString(key,null).replaceAll("/","")).apply();
            }
            getActivity().recreate();
        }
    }
}
