/*
 * Opens the media player settings screen under a toolbar with a back arrow, using the dark theme
 * when Config asks for it. The nested fragment loads the player preferences and ties the proximity
 * sensor switch to the external player switch. The proximity switch is disabled at load time when
 * the external player is already checked, and ExternalPlayerChangeListener keeps it in step after
 * that.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the media player preferences.
 */
public class MediaPlayerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config has to be initialised with a context before isDarkTheme() can be read.
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());

        // The theme is set before super.onCreate and setContentView so that the views are inflated
        // with it.
        if(settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.player));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Display the fragment as the main content.
        FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace() swaps out any fragment already in the container, so only one player settings
        // fragment is shown.
        supportFragmentTransaction.replace(R.id.content_main_general, new PlayerPreferenceFragment());
        supportFragmentTransaction.commit();
    }
    /**
     * Preference fragment for the media player settings.
     */
    public static class PlayerPreferenceFragment extends PreferenceFragmentCompat {
        SwitchPreferenceCompat proximitySensorPref;
        SwitchPreferenceCompat externalPlayerPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * The screen is built here from XML rather than in onCreatePreferences. The two switches
         * are looked up by key and cast, so the XML has to define both keys as switches.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the  preferences from an XML resource
            addPreferencesFromResource(R.xml.media_player_preferances);
            externalPlayerPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("useExternalPlayer");
            proximitySensorPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("use_proximity_sensor");
            // the proximity sensor only applies to the internal player
            if(externalPlayerPref.isChecked()){
                proximitySensorPref.setEnabled(false);
            }

            externalPlayerPref.setOnPreferenceChangeListener(new ExternalPlayerChangeListener(this));
        }
    }
}
