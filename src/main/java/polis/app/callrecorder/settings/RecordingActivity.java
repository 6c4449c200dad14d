/*
 * Opens the recording settings screen, which uses the framework PreferenceFragment rather than the
 * support one. The fragment loads the recording preferences and fills the file format list to
 * match the stored recording method. On API levels below KITKAT_WATCH it shows the chosen entries
 * as summaries. It attaches listeners that rerun applyRecordingMethod when the method changes and
 * that check the in-call and out-call delay texts. The recording method list is removed below
 * JELLY_BEAN_MR2.
 */
package polis.app.callrecorder.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the recording preferences.
 */
public class RecordingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());

        if(settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.recording));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, new RecordingPreferenceFragment())
                .commit();
    }

    /**
     * A {@link PreferenceFragment} for the recording settings.
     */
    public static class RecordingPreferenceFragment extends PreferenceFragment {

        private Config settings;

        private ListPreference fileFormatPref;
        private ListPreference recordingMethodPref;
        private ListPreference audioSourcePref;


        /**
         * Update preference summaries
         */
        private void updateSummaries(String recordingMethod) {
            // Summaries are written only below KITKAT_WATCH. This matches onCreate, which attaches
            // the audio source and file format listeners only under the same condition.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                //RECORDING_METHOD
                int prefIndex = recordingMethodPref.findIndexOfValue(recordingMethod);
                CharSequence[] entries = recordingMethodPref.getEntries();
                recordingMethodPref.setSummary(entries[prefIndex]);


                //FILE FORMAT
                int selectedIndex = fileFormatPref.findIndexOfValue(settings.getFileFormat());
                entries = fileFormatPref.getEntries();
                fileFormatPref.setSummary(entries[selectedIndex]);

                //AUDIO SOURCE
                prefIndex = audioSourcePref.findIndexOfValue(settings.getAudioSource());
                entries = audioSourcePref.getEntries();
                audioSourcePref.setSummary(entries[prefIndex]);
            }
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = Config.getInstance();
            settings.init(getActivity());
            // Load the  preferences from an XML resource
            addPreferencesFromResource(R.xml.recording_preferances);

            // These three lookups must succeed before applyRecordingMethod runs, because it uses
            // fileFormatPref and recordingMethodPref.
            recordingMethodPref = (ListPreference) findPreference("recording_method");
            fileFormatPref = (ListPreference) findPreference("fileFormat");
            audioSourcePref = (ListPreference) findPreference("audioSource");

            // This fills the file format entries for the stored method before any listener is
            // attached, so the first display already matches it.
            applyRecordingMethod(settings.getRecordingMethod());

            // On versions below JELLY_BEAN_MR2 the method list is taken off its parent screen. Its
            // change listener is still attached below.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                Preference devicePref = findPreference("recording_method_pref_screen");
                ((PreferenceScreen) devicePref).removePreference(recordingMethodPref);
            }

            recordingMethodPref.setOnPreferenceChangeListener(new RecordingMethodChangeListener(this));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                audioSourcePref.setOnPreferenceChangeListener(new AudioSourceChangeListener(this));

                fileFormatPref.setOnPreferenceChangeListener(new FileFormatChangeListener(this));
            }

            // The summary is set from the stored text now, since InCallDelayChangeListener only
            // updates it on later edits.
            EditTextPreference inCallPref = (EditTextPreference) findPreference("in_call_delay");
            inCallPref.setSummary(inCallPref.getText());
            inCallPref.setOnPreferenceChangeListener(new InCallDelayChangeListener(this));

            EditTextPreference outCallPref = (EditTextPreference) findPreference("out_call_delay");
            outCallPref.setSummary(outCallPref.getText());
            outCallPref.setOnPreferenceChangeListener(new OutCallDelayChangeListener(this));

        }

        /**
         * Applies the file formats matching the given recording method.
         */
        final void applyRecordingMethod(String recordingMethod) {
            // "audio" and "media" swap in their own format arrays. Any other value leaves the
            // entries as they are, but summaries are still refreshed.
            switch (recordingMethod) {
                case "audio":
                    fileFormatPref.setEntries(R.array.fileAudioFormat);
                    fileFormatPref.setEntryValues(R.array.fileAudioFormatValues);
                    // getEntry() is null when the stored value is not among the new entry values.
                    // Switching from "media" to "audio" with a media-only format selected
                    // therefore falls back to the first audio format.
                    if(fileFormatPref.getEntry()==null){
                        fileFormatPref.setValueIndex(0);
                    }
                    break;
                case "media":
                    fileFormatPref.setEntries(R.array.fileMediaFormat);
                    fileFormatPref.setEntryValues(R.array.fileMediaFormatValues);
                    if(fileFormatPref.getEntry()==null){
                        fileFormatPref.setValueIndex(0);
                    }
                    break;

            }
            // This runs after the entries are replaced so the summaries are looked up in the new
            // arrays.
            updateSummaries(recordingMethod);
        }
    }



}
