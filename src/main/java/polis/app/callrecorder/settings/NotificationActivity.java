package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.D;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.q;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.notification.NotificationDisabledWarning;
import polis.app.callrecorder.storage.ConfirmationCallback;

/**
 * Activity holding the notification preferences.
 */
public class NotificationActivity extends android.support.v7.app.o {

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
        toolbar.setTitle(getString(R.string.notifications));
        a(toolbar);

        r().d(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Display the fragment as the main content.
        D supportFragmentTransaction = l().a();
        supportFragmentTransaction.a(R.id.content_main_general, new NotificationPreferenceFragment());
        supportFragmentTransaction.a();
    }

    /**
     * Preference fragment for the notification settings.
     */
    public static class NotificationPreferenceFragment extends q implements ConfirmationCallback {

        private Config settings;

        SwitchPreferenceCompat recordingNotificationPref;

        @Override
        public void onStateChanged(boolean enabled) {
            recordingNotificationPref.f(!enabled);
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);
            settings = Config.getInstance();
            settings.init(c());
            // Load the  preferences from an XML resource
            d(R.xml.notification_preferances);

            ga().c("saveReocrdQuestion").a((preference, newValue)->{
                // check premium
                if (settings.isPremium()){
                    return true;
                }
                a(new Intent(c(), BuyPremiumActivity.class));
                return false;
            });

            recordingNotificationPref = (SwitchPreferenceCompat) ga().c("recording_notification");

            recordingNotificationPref.a(preference -> {
                if (!recordingNotificationPref.W()){

                    NotificationDisabledWarning notificationWarning = new NotificationDisabledWarning(c());
                    notificationWarning.setCallback(this);
                    notificationWarning.showStopWarningDialog();
                }

                return  true;
            });

        }
    }
}
