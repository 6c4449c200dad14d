/*
 * Reacts when the user toggles the removable-storage switch. Turning it on only opens a
 * confirmation dialog. Turning it off moves storage back to the default path right away.
 */
package polis.app.callrecorder.storage;

import android.support.v7.preference.Preference;

class RemovableStorageChangeListener implements Preference.OnPreferenceChangeListener {
    final StoragePreferenceFragment fragment;

    RemovableStorageChangeListener(StoragePreferenceFragment f) {
        fragment = f;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (newValue.toString().contentEquals("true"))
        {
            fragment.showRemovableStorageDialog();
            // Returning false keeps the switch off for now. Only onConfirm(true) sets it to
            // checked after the user accepts the dialog.
            return false;
        } else
        {
            fragment.settings.setDefaultPath();
            // The .nomedia state is reapplied to the new path, and the stats are refreshed so the
            // screen shows the default location.
            fragment.settings.updateNoMediaFile(fragment.settings.getStoragePath());
            fragment.reloadStorageFragment();
            return true;
        }

    }
}
