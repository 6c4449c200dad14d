package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxLinkClickListener implements Preference.d_2 {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxLinkClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean a(Preference preference) {
        fragment.helper.connectDropbox(fragment.c());
        fragment.updateLoginState(fragment.helper.settings.isDropboxConnected());
        return true;
    }
}
