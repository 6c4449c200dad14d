/*
 * A click listener that does nothing and returns false, so the click counts as unhandled and the
 * preference's default handling applies.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.support.v7.preference.Preference;

class DropboxNoOpClickListener implements Preference.OnPreferenceClickListener {
    final DropboxPreferencesActivity.DropboxSettingsFragment fragment;

    DropboxNoOpClickListener(DropboxPreferencesActivity.DropboxSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
