/*
 * Builds the Dropbox settings screen. The activity applies the theme, sets up the toolbar and
 * hosts DropboxSettingsFragment. The fragment creates a DropboxHelper, loads the preferences XML
 * and wires click listeners that link or unlink the account or upload all recordings.
 * updateLoginState switches titles and enables or disables the dependent options from the stored
 * connection state. It runs on create, after each link click and on every resume, where a token
 * from a finished OAuth flow is collected first.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.core.Config;

public class DropboxPreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // setTheme has to come before super.onCreate and setContentView to affect the inflated
        // views.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow acts like Back.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main_general, new DropboxPreferencesActivity.DropboxSettingsFragment());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home item closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class DropboxSettingsFragment extends PreferenceFragmentCompat {

        /**
         * Created in onCreate; the listeners read it through the fragment, so clicks rely on
         * onCreate having run.
         */
        DropboxHelper helper;

        private Preference linkPreference;
        private Preference syncPreference;

        private Preference wifiOnlyPreference;
        private Preference deleteUploadedPreference;

        /**
         * Built during field initialization, before helper exists; they read helper only when
         * clicked.
         */
        Preference.OnPreferenceClickListener linkListener = new DropboxLinkClickListener(this);
        Preference.OnPreferenceClickListener syncListener = new DropboxSyncClickListener(this);
        Preference.OnPreferenceClickListener noOpListener = new DropboxNoOpClickListener(this);

        /**
         * Empty because the preferences are loaded with addPreferencesFromResource in onCreate
         * instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            //Lets do nothing
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on each return from the OAuth activity, storing any new token before the screen
            // is refreshed.
            helper.finishAuthentication();
            updateLoginState(helper.settings.isDropboxConnected());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            helper = new DropboxHelper(getContext());

            addPreferencesFromResource(R.xml.dropbox_preferances);
            // Keys must match the preferences XML. Listeners go only on link and sync; the other
            // two are only enabled or disabled by updateLoginState.
            linkPreference = findPreference("dropbox_link");
            linkPreference.setOnPreferenceClickListener(linkListener);

            syncPreference = findPreference("dropbox_sync");
            syncPreference.setOnPreferenceClickListener(syncListener);

            wifiOnlyPreference = findPreference("dropbox_wifi_only");

            deleteUploadedPreference = findPreference("dropbox_delete_uploaded_records");

            updateLoginState(helper.settings.isDropboxConnected());

        }


        /**
         * When linked, shows logout texts and enables sync, Wi-Fi-only and delete-uploaded. When
         * unlinked, shows login texts, disables those options and cancels the scheduled Dropbox
         * sync through GCMService.
         */
        public void updateLoginState(boolean isDropboxConnected) {
            if (isDropboxConnected) {
                linkPreference.setTitle(getString(R.string.logout));
                linkPreference.setSummary(getString(R.string.dropbox_unlink));

                syncPreference.setEnabled(true);
                wifiOnlyPreference.setEnabled(true);
                deleteUploadedPreference.setEnabled(true);
            } else {
                linkPreference.setTitle(getString(R.string.login));
                linkPreference.setSummary(getString(R.string.dropbox_link));

                syncPreference.setEnabled(false);
                wifiOnlyPreference.setEnabled(false);
                deleteUploadedPreference.setEnabled(false);

                GCMService.cancelDropboxSync(getContext());
            }

        }

    }


}
