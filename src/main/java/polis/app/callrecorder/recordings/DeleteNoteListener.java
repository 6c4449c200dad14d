/*
 * Neutral-button handler of the note dialog. On click, it blanks the recording's note and writes
 * the record back through a short-lived CallRecordDatabase. It then asks the adapter to rebind the
 * row at the position captured when the dialog opened.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;

import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.RecordInfo;

class DeleteNoteListener implements DialogInterface.OnClickListener {
    final RecordingsAdapter adapter;
    final RecordInfo recording;
    final int position;

    DeleteNoteListener(RecordingsAdapter adapter, RecordInfo recording, int position) {
        this.adapter = adapter;
        this.recording = recording;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty note makes onBindViewHolder hide the note line on the rebound row.
        recording.setNote("");
        CallRecordDatabase db = new CallRecordDatabase(adapter.context);
        db.updateRecord(recording);
        db.close();
        adapter.notifyItemChanged(position);
    }
}
