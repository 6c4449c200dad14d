/*
 * Opens the notification settings screen under a toolbar with a back arrow, with the dark theme
 * when Config selects it. The fragment guards the "saveReocrdQuestion" option behind premium
 * status. When the recording notification switch is turned off, it shows a warning dialog. The
 * fragment is registered as that dialog's callback, and onConfirm writes the dialog's answer back
 * into the switch.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.notification.NotificationDisabledWarning;
import polis.app.callrecorder.storage.ConfirmationCallback;

/**
 * Activity holding the notification preferences.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());

        // The theme has to be applied before super.onCreate so that the inflated layout picks it
        // up.
        if(settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        //tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.notifications));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Display the fragment as the main content.
        FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
        supportFragmentTransaction.replace(R.id.content_main_general, new NotificationPreferenceFragment());
        supportFragmentTransaction.commit();
    }

    /**
     * Preference fragment for the notification settings.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat implements ConfirmationCallback {

        private Config settings;

        SwitchPreferenceCompat recordingNotificationPref;

        /**
         * The flag is stored inverted. onConfirm(true) leaves the switch unchecked, and
         * onConfirm(false) checks it again.
         */
        @Override
        public void onConfirm(boolean enabled) {
            recordingNotificationPref.setChecked(!enabled);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = Config.getInstance();
            settings.init(getActivity());
            // Load the  preferences from an XML resource
            addPreferencesFromResource(R.xml.notification_preferances);

            // Returning true lets the new value be saved. Returning false rejects it, so the
            // switch keeps its old state.
            getPreferenceScreen().findPreference("saveReocrdQuestion").setOnPreferenceChangeListener((preference, newValue)->{
                // check premium
                if (settings.isPremium()){
                    return true;
                }
                // Users without premium are sent to the purchase screen instead, and their toggle
                // is discarded.
                startActivity(new Intent(getActivity(), BuyPremiumActivity.class));
                return false;
            });

            recordingNotificationPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("recording_notification");

            // The click listener reads the switch after the click, so an unchecked state here
            // means the user has just turned the notification off.
            recordingNotificationPref.setOnPreferenceClickListener(preference -> {
                if (!recordingNotificationPref.isChecked()){

                    NotificationDisabledWarning notificationWarning = new NotificationDisabledWarning(getActivity());
                    notificationWarning.setCallback(this);
                    notificationWarning.showStopWarningDialog();
                }

                // Returning true marks the click as handled.
                return  true;
            });

        }
    }
}
