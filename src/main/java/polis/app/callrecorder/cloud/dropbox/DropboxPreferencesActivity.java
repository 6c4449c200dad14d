package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v4.app.D;
import android.support.v7.app.o;
import android.support.v7.preference.Preference;
import android.support.v7.preference.q;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.core.Config;

public class DropboxPreferencesActivity extends o {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));
        a(toolbar);

        r().d(true);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        D transaction = l().a();
        transaction.a(R.id.content_main_general, new DropboxPreferencesActivity.DropboxSettingsFragment());
        transaction.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class DropboxSettingsFragment extends q {

        DropboxHelper helper;

        private Preference linkPreference;
        private Preference syncPreference;

        private Preference wifiOnlyPreference;
        private Preference deleteUploadedPreference;

        Preference.d_2 linkListener = new DropboxLinkClickListener(this);
        Preference.d_2 syncListener = new DropboxSyncClickListener(this);
        Preference.d_2 noOpListener = new DropboxNoOpClickListener(this);

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
            //Lets do nothing
        }

        @Override
        public void P() {
            super.P();
            helper.finishAuthentication();
            updateLoginState(helper.settings.isDropboxConnected());
        }

        @Override
        public void c(Bundle savedInstanceState) {
            super.c(savedInstanceState);

            helper = new DropboxHelper(k());

            d(R.xml.dropbox_preferances);
            linkPreference = a("dropbox_link");
            linkPreference.a(linkListener);

            syncPreference = a("dropbox_sync");
            syncPreference.a(syncListener);

            wifiOnlyPreference = a("dropbox_wifi_only");

            deleteUploadedPreference = a("dropbox_delete_uploaded_records");

            updateLoginState(helper.settings.isDropboxConnected());

        }


        public void updateLoginState(boolean isDropboxConnected) {
            if (isDropboxConnected) {
                linkPreference.b(a(R.string.logout));
                linkPreference.a(a(R.string.dropbox_unlink));

                syncPreference.d(true);
                wifiOnlyPreference.d(true);
                deleteUploadedPreference.d(true);
            } else {
                linkPreference.b(a(R.string.login));
                linkPreference.a(a(R.string.dropbox_link));

                syncPreference.d(false);
                wifiOnlyPreference.d(false);
                deleteUploadedPreference.d(false);

                GCMService.cancelDropboxSync(k());
            }

        }

    }


}
