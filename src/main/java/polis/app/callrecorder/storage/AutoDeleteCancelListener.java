/*
 * Handles the Cancel button of the auto-delete days dialog. It unchecks the auto-delete switch and
 * closes the dialog without storing a new interval.
 */
package polis.app.callrecorder.storage;

import android.content.DialogInterface;

class AutoDeleteCancelListener implements DialogInterface.OnClickListener {
    final StoragePreferenceFragment fragment;

    AutoDeleteCancelListener(StoragePreferenceFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // setChecked changes the switch directly, so the switch's change listener does not run and
        // the saved clean interval stays as it was.
        fragment.autoDeleteSwitch.setChecked(false);
        dialog.cancel();
    }
}
