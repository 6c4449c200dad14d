/*
 * Saves the text typed in a note dialog to one recording. The note is set on the record and
 * written to the database, and the row at the given position is rebound to show it.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;

import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.RecordInfo;

class SaveNoteListener
  implements DialogInterface.OnClickListener
{
  SaveNoteListener(RecordingsAdapter recordingsAdapter, RecordInfo record, TextInputEditText editText, int position)
  {
    this.adapter = recordingsAdapter;
    this.recording = record;
    this.input = editText;
    this.position = position;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The pressed button is not checked, so any button given this listener saves the note.
    this.recording.setNote(this.input.getText().toString());
    CallRecordDatabase db = new CallRecordDatabase(this.adapter.context);
    db.updateRecord(this.recording);
    db.close();
    this.adapter.notifyItemChanged(this.position);
  }
  
  final RecordingsAdapter adapter;
  
  final RecordInfo recording;
  final TextInputEditText input;
  
  final int position;
}
