/*
 * Runs on MainActivity's UI thread after cleanup to show the recordings fragment, then clears
 * NotificationHelper.cleaning, so the flag stays true until the view has been refreshed. It is
 * posted only when the cleanup's context is a MainActivity, which the cast relies on.
 */
package polis.app.callrecorder.notification;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;

/**
 * Updates activity view after recordings cleanup
 */
class CleanupViewRunnable implements Runnable {

    private final CleanupRunnable parent;

    CleanupViewRunnable(CleanupRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ((MainActivity)parent.context).showRecordingsFragment();
        AppLog.log("CallRecNotification", "update MainActivity view");
        NotificationHelper.cleaning = false;
    }
}
