/*
 * Connects the contextual action bar for selected recordings to the fragment: it inflates the
 * menu, turns each tapped item into a call on the fragment, and on exit clears the adapter's
 * selection before the fragment drops its action-mode state.
 */
package polis.app.callrecorder.recordings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import android.support.v7.view.ActionMode;

import polis.app.callrecorder.R;

public class ActionModeCallback implements ActionMode.Callback {

    RecordingsFragment fragment;
    RecordingsAdapter adapter;

    ActionModeCallback(RecordingsFragment fragment, RecordingsAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * Inflates the action-mode menu; returning true lets the mode start, while false would cancel
     * it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    /**
     * Returning false tells the framework the menu was not changed, so nothing is redrawn.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Respond to clicks on the actions in the CAB
        switch (item.getItemId()) {
            case R.id.menu_delete:
                fragment.deleteSelected();
                break;
            case R.id.menu_lock:
                fragment.toggleLock();
                break;
            case R.id.menu_select_all:
                fragment.resetSelection();
                break;
            case R.id.menu_share:
                fragment.shareSelected();
                break;
            // Unknown ids return false so the click is left unhandled; each listed id returns
            // true.
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // necessary actions after exit from finish action mode

        //selected recordings array clear
        adapter.clearSelection();
        fragment.clearActionMode();
    }

}
