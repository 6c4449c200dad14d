package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.q;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the recording filter preferences.
 */
public class RecordingFilterActivity extends android.support.v7.app.o {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());

        if(settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording_filter);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_filter);
        toolbar.setTitle(getString(R.string.recording_filter));
        a(toolbar);

        r().d(true);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    public static class RecordingFilterPreferenceFragment extends q {


        private Config settings;
        SwitchPreferenceCompat filteringMethodPref;
        SwitchPreferenceCompat enableFilterPref;

        private void updateFilteringMethod() {
            if (enableFilterPref.W()) {
                filteringMethodPref.d(true);
            } else {
                filteringMethodPref.d(false);
            }
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
        }

        @Override public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);
            settings = Config.getInstance();
            settings.init(c());
            // Load the  preferences from an XML resource
            d(R.xml.recording_filter_preferances);

            // Enable filter
            enableFilterPref = (SwitchPreferenceCompat) a("enable_filter");

            // Filtering method
            filteringMethodPref = (SwitchPreferenceCompat) a("filtering_method");

            enableFilterPref.a(preference -> {
                updateFilteringMethod();
                return true;
            });

            updateFilteringMethod();
        }
    }

}
