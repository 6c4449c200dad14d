package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxSyncClickListener implements Preference.d_2 {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxSyncClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean a(Preference preference) {
        fragment.helper.uploadAllRecordings(preference.c());
        return true;
    }
}
