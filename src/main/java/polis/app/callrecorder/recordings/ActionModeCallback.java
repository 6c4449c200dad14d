package polis.app.callrecorder.recordings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import b.b.i.h.b_2;

import polis.app.callrecorder.R;

public class ActionModeCallback implements b_2.a_2 {

    RecordingsFragment fragment;
    RecordingsAdapter adapter;

    ActionModeCallback(RecordingsFragment fragment, RecordingsAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public boolean a(b_2 mode, Menu menu) {
        MenuInflater inflater = mode.d();
        inflater.inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean b(b_2 mode, Menu menu) {
        return false;
    }

    @Override
    public boolean a(b_2 mode, MenuItem item) {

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
            default:
                return false;
        }
        return true;
    }

    @Override
    public void a(b_2 mode) {
        // necessary actions after exit from finish action mode

        //selected recordings array clear
        adapter.clearSelection();
        fragment.clearActionMode();
    }

}
