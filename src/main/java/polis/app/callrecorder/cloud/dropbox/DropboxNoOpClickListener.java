package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxNoOpClickListener implements Preference.d_2 {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxNoOpClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean a(Preference preference) {
        return false;
    }
}
