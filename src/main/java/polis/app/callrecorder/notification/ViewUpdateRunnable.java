/*
 * Runs on MainActivity's UI thread after an import to show the recordings fragment, then clears
 * NotificationHelper.importing, so the flag stays true until the list is refreshed. It is posted
 * only when the import's context is a MainActivity, which the cast relies on.
 */
package polis.app.callrecorder.notification;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;

/**
 * Updates activity view after recordings import
 */
class ViewUpdateRunnable implements Runnable {

    private final SyncFoldersRunnable parent;

    ViewUpdateRunnable(SyncFoldersRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ((MainActivity)parent.context).showRecordingsFragment();
        AppLog.log("CallRecNotification", "update MainActivity view");
        NotificationHelper.importing = false;
    }
}
