/*
 * Asks the user to confirm turning off the status bar notification, warning that recording may be
 * stopped without it. The answer goes to the ConfirmationCallback: OK passes true and Cancel
 * passes false.
 */
package polis.app.callrecorder.notification;

import android.app.Activity;
import android.app.AlertDialog;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage.ConfirmationCallback;

/**
 * Show warning dialog if user tries to disable status bar notification from settings
 *
 */
public class NotificationDisabledWarning {

    /**
     * Must be set through setCallback before a button is tapped, since both button listeners call
     * it.
     */
    private ConfirmationCallback storage;
    private Activity activity;

    public NotificationDisabledWarning(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ConfirmationCallback storage) {
        this.storage = storage;
    }

    public void showStopWarningDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // The dialog can be dismissed with back; that calls neither callback method, so the caller
        // gets no answer in that case.
        alertDialogBuilder
                .setMessage(activity.getString(R.string.android_can_stop_recording_if_this_notification_disabled))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.rateOk),
                        (dialog, id) -> {
                            storage.onConfirm(true);
                        }
                )
                .setNeutralButton(activity.getString(R.string.cancel),
                        (dialog, id) -> {
                            storage.onConfirm(false);
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
