package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v4.app.D;
import android.support.v7.app.q;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the main settings.
 */
public class SettingsActivity extends android.support.v7.app.o {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        q.a(true);
        setContentView(R.layout.activity_general);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));

        a(toolbar);
        r().d(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // new Fragment
        D supportFragmentTransaction = l().a();
        supportFragmentTransaction.a(R.id.content_main_general, new SettingsPreferenceFragment());
        supportFragmentTransaction.a();
    }
    /**
     * Preference fragment for the main settings.
     */
    public static class SettingsPreferenceFragment extends android.support.v7.preference.q {

        Config settings;

        Preference recordingFilterPref;
        Preference cloudPref;

        private void updateCloudSummary(){
            // update filter
            if(settings.isFilterEnabled()){
                recordingFilterPref.f(R.string.enabled);
            }else{
                recordingFilterPref.a("");
            }

            // update cloud summary
            String cloudSummary = "";
            if (settings.isDropboxConnected()) cloudSummary += a(R.string.dropbox) +" ";
            if (settings.isGoogleDriveConnected()) cloudSummary += a(R.string.google_drive);

            cloudPref.a(cloudSummary);
        }

        @Override
        public void P() {
            super.P();
            updateCloudSummary();
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);

            // Load the  preferences from an XML resource
            d(R.xml.settings_preferances);

            settings = Config.getInstance();
            settings.init(k());

            // darktheme
            SwitchPreferenceCompat themePref = (SwitchPreferenceCompat) a("theme");
            themePref.a((preference, o) -> {
                if((boolean)o) {
                    c().recreate();
                }else{
                    c().recreate();
                }
                return  true;
            });

            recordingFilterPref = a("recording_filter");
            cloudPref = a("cloud");
            updateCloudSummary();
        }
    }
}
