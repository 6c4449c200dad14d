/*
 * Dialog button handler that keeps the adapter but does nothing, so clicking it only closes the
 * dialog.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;

class CloseListener implements DialogInterface.OnClickListener {
    final RecordingsAdapter adapter;

    CloseListener(RecordingsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
