/*
 * Handles clicks on the link preference by toggling the Dropbox link through the fragment's
 * helper, then refreshes the screen from the stored state.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxLinkClickListener implements Preference.OnPreferenceClickListener {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxLinkClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.helper.connectDropbox(fragment.getActivity());
        // Right after authentication starts the state still reads unlinked; onResume refreshes it
        // once a token arrives.
        fragment.updateLoginState(fragment.helper.settings.isDropboxConnected());
        return true;
    }
}
