/*
 * Opens the main settings screen under a toolbar with a back arrow, in the dark theme when Config
 * selects it. The fragment loads the top-level preferences. It writes summaries from Config for
 * the recording filter (enabled or blank) and for the cloud accounts (the connected services). It
 * refreshes them on creation and on every resume. Toggling the theme switch recreates the activity
 * so that onCreate applies the theme again.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the main settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // Config is initialised first because isDarkTheme() reads from it. The theme has to be set
        // before super.onCreate so that the inflated views pick it up.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        // This lets vector drawables referenced from resources be used through AppCompat on this
        // screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_general);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // new Fragment
        FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
        supportFragmentTransaction.replace(R.id.content_main_general, new SettingsPreferenceFragment());
        supportFragmentTransaction.commit();
    }
    /**
     * Preference fragment for the main settings.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragmentCompat {

        Config settings;

        Preference recordingFilterPref;
        Preference cloudPref;

        /**
         * Summaries come from Config rather than from the preferences themselves, so they show
         * whatever the other screens have stored.
         */
        private void updateCloudSummary(){
            // update filter
            if(settings.isFilterEnabled()){
                recordingFilterPref.setSummary(R.string.enabled);
            }else{
                recordingFilterPref.setSummary("");
            }

            // update cloud summary
            String cloudSummary = "";
            // The labels are joined in a fixed order. With both connected the summary is the
            // Dropbox label, a space and then the Google Drive label. With only Dropbox it ends in
            // a space, and with neither it is empty.
            if (settings.isDropboxConnected()) cloudSummary += getString(R.string.dropbox) +" ";
            if (settings.isGoogleDriveConnected()) cloudSummary += getString(R.string.google_drive);

            cloudPref.setSummary(cloudSummary);
        }

        /**
         * This refreshes the summaries on each return to this screen, because the filter and cloud
         * state can change while another screen is in front.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateCloudSummary();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the  preferences from an XML resource
            addPreferencesFromResource(R.xml.settings_preferances);

            settings = Config.getInstance();
            settings.init(getContext());

            // darktheme
            SwitchPreferenceCompat themePref = (SwitchPreferenceCompat) findPreference("theme");
            // Both branches recreate the activity, so its onCreate runs again and applies
            // whichever theme isDarkTheme() reports. Returning true accepts the change.
            themePref.setOnPreferenceChangeListener((preference, o) -> {
                if((boolean)o) {
                    getActivity().recreate();
                }else{
                    getActivity().recreate();
                }
                return  true;
            });

            recordingFilterPref = findPreference("recording_filter");
            cloudPref = findPreference("cloud");
            // Both preferences must be found before this first call, because updateCloudSummary
            // sets their summaries without checking for null.
            updateCloudSummary();
        }
    }
}
