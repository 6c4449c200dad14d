/*
 * Dialog button handler that keeps the adapter but does nothing, so clicking it only dismisses the
 * dialog.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final RecordingsAdapter adapter;

    CancelListener(RecordingsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
