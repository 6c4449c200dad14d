/*
 * Handles the Cancel button of the upload-all progress dialog: it cancels the helper's running
 * upload task, if one exists, and clears the helper's reference to it.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.DialogInterface;

import polis.app.callrecorder.AppLog;

class DropboxCancelListener implements DialogInterface.OnClickListener {
    final DropboxHelper helper;

    DropboxCancelListener(DropboxHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLog.log("DropboxHelper", "Pressed Cancel ");
        // No task was started when the network is not allowed
        if (helper.uploadTask != null) {
            helper.uploadTask.cancel(true);
        }
        // Cleared in both cases, so the next run starts with no task reference.
        helper.uploadTask = null;
    }
}
