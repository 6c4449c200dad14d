/*
 * Filters the recordings list as the search text changes: each change replaces the fragment's list
 * contents with the database's search results and refreshes the adapter, while submitting does
 * nothing more.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.widget.SearchView;

import polis.app.callrecorder.core.CallRecordDatabase;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    RecordingsFragment fragment;
    SearchQueryListener(RecordingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }
    @Override
    public boolean onQueryTextChange(String query) {
        // Pending deletions are settled first, since the undo data refers to positions in the list
        // about to be replaced.
        fragment.commitPendingDeletes();
        // reset listView
        CallRecordDatabase callRecordDB = new CallRecordDatabase(fragment.getContext());
        fragment.recordings.clear();
        fragment.recordings.addAll(callRecordDB.searchRecords(query));
        callRecordDB.close();
        fragment.adapter.notifyDataSetChanged();

        fragment.searchActive = true;

        return true;
    }
}
