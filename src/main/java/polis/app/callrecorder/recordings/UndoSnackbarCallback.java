/*
 * Decides the fate of deleted recordings when the undo snackbar closes: any dismissal except the
 * undo action commits the deletions, while the action puts each pending item back at its saved
 * position and clears the selection.
 */
package polis.app.callrecorder.recordings;

import android.support.design.widget.Snackbar;

import polis.app.callrecorder.AppLog;

class UndoSnackbarCallback extends Snackbar.Callback {
    final RecordingsFragment fragment;

    UndoSnackbarCallback(RecordingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        AppLog.log("RecordingsFragment", "dismiss event = " + String.valueOf(event));
        if (event != DISMISS_EVENT_ACTION) {
            fragment.commitDeletes();
        } else {
            // The two lists are paired by index and walked from last to first; with three pending
            // items, i runs 2, 1, 0.
            int len = fragment.pendingDeletes.size() - 1;
            for (int i = len; i >= 0; i--){
                fragment.recordings.add(fragment.deletedPositions.get(i), fragment.pendingDeletes.get(i));
                fragment.adapter.notifyItemInserted(fragment.deletedPositions.get(i));
                fragment.adapter.notifyItemRangeChanged(fragment.deletedPositions.get(i), fragment.recordings.size());
            }
            fragment.pendingDeletes.clear();
            fragment.deletedPositions.clear();
            fragment.adapter.clearSelection();
        }
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {

    }
}
