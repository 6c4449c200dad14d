/*
 * Makes a click on the toolbar navigation icon behave like the system Back button for
 * StorageActivity.
 */
package polis.app.callrecorder.storage;

import android.view.View;

class ToolbarBackListener implements View.OnClickListener {
    final StorageActivity activity;

    ToolbarBackListener(StorageActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
