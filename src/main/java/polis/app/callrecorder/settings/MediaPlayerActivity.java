package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v4.app.D;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.q;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the media player preferences.
 */
public class MediaPlayerActivity extends android.support.v7.app.o {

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
        toolbar.setTitle(getString(R.string.player));
        a(toolbar);

        r().d(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Display the fragment as the main content.
        D supportFragmentTransaction = l().a();
        supportFragmentTransaction.a(R.id.content_main_general, new PlayerPreferenceFragment());
        supportFragmentTransaction.a();
    }
    /**
     * Preference fragment for the media player settings.
     */
    public static class PlayerPreferenceFragment extends q {
        SwitchPreferenceCompat proximitySensorPref;
        SwitchPreferenceCompat externalPlayerPref;

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
        }

        @Override public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);
            // Load the  preferences from an XML resource
            d(R.xml.media_player_preferances);
            externalPlayerPref = (SwitchPreferenceCompat) ga().c("useExternalPlayer");
            proximitySensorPref = (SwitchPreferenceCompat) ga().c("use_proximity_sensor");
            // the proximity sensor only applies to the internal player
            if(externalPlayerPref.W()){
                proximitySensorPref.d(false);
            }

            externalPlayerPref.a(new ExternalPlayerChangeListener(this));
        }
    }
}
