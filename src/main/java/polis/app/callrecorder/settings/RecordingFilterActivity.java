/*
 * Opens the recording filter settings screen under a toolbar with a back arrow, in the dark theme
 * when Config selects it. The activity only sets up the layout and toolbar. The nested fragment
 * loads the filter preferences and enables the filtering method switch only while the enable
 * filter switch is checked. It checks this once at creation and again on each click of the enable
 * switch.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * Activity holding the recording filter preferences.
 */
public class RecordingFilterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());

        // The theme is chosen before super.onCreate so that the layout is inflated with it.
        if(settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording_filter);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_filter);
        toolbar.setTitle(getString(R.string.recording_filter));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only passed on to the superclass, which lets fragments started from this
        // activity receive their results.
        super.onActivityResult(requestCode, resultCode, data);
    }
    public static class RecordingFilterPreferenceFragment extends PreferenceFragmentCompat {


        private Config settings;
        SwitchPreferenceCompat filteringMethodPref;
        SwitchPreferenceCompat enableFilterPref;

        /**
         * This shows the enable switch's state on the dependent switch. For example, when
         * filtering is unchecked, the method switch is greyed out.
         */
        private void updateFilteringMethod() {
            if (enableFilterPref.isChecked()) {
                filteringMethodPref.setEnabled(true);
            } else {
                filteringMethodPref.setEnabled(false);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = Config.getInstance();
            settings.init(getActivity());
            // Load the  preferences from an XML resource
            addPreferencesFromResource(R.xml.recording_filter_preferances);

            // Enable filter
            enableFilterPref = (SwitchPreferenceCompat) findPreference("enable_filter");

            // Filtering method
            filteringMethodPref = (SwitchPreferenceCompat) findPreference("filtering_method");

            // The click listener runs after the switch has toggled, so updateFilteringMethod reads
            // the new state. Returning true marks the click as handled.
            enableFilterPref.setOnPreferenceClickListener(preference -> {
                updateFilteringMethod();
                return true;
            });

            // This initial call matches the method switch to the stored filter state before any
            // click happens.
            updateFilteringMethod();
        }
    }

}
