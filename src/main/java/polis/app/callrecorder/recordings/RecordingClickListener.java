/*
 * Handles a tap on a recording row: it first commits any deletions still waiting for undo, then
 * toggles that row's selection through the adapter's listener.
 */
package polis.app.callrecorder.recordings;

import android.view.View;

class RecordingClickListener
  implements View.OnClickListener
{
  RecordingClickListener(RecordingsAdapter recordingsAdapter, RecordingsAdapter.RecordingViewHolder holder)
  {
    this.adapter = recordingsAdapter;
    this.holder = holder;
  }
  
  final RecordingsAdapter adapter;
  
  final RecordingsAdapter.RecordingViewHolder holder;
  
  @Override
  public void onClick(View view)
  {
    // Committing first closes the undo window before the selection changes.
    this.adapter.listener.commitPendingDeletes();
    // getAdapterPosition gives the row's current position, not the one it was bound at.
    this.adapter.listener.onItemSelectionChanged(this.holder, this.holder.getAdapterPosition());
  }
}
