/*
 * Starts an upload of all recordings when the sync preference is clicked, builds the progress
 * dialog on the preference's context, and reports the click as handled.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxSyncClickListener implements Preference.OnPreferenceClickListener {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxSyncClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.helper.uploadAllRecordings(preference.getContext());
        return true;
    }
}
