/*
 * Collects the storage stats on a background thread and then hands them to the UI thread. The
 * constructor runs on the calling thread and captures the fragment's Activity. run fills the three
 * text fields and posts an UpdateStorageViewsRunnable, which reads those fields back on the UI
 * thread.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;

class StorageStatsLoader implements Runnable {
    final StorageFragment fragment;
    /**
     * The three text fields start as "0" and are replaced in run before the UI update is posted.
     */
    String fileCountText;
    String occupiedText;
    String freeText;
    Activity activity;

    StorageStatsLoader(StorageFragment f) {
        fragment = f;
        activity = (Activity) f.rootView.getContext();
        fileCountText = "0";
        occupiedText = "0";
        freeText = "0";
    }

    @Override
    public void run()
    {
        boolean isHidden = fragment.settings.isHiddenFromMediaPlayer();
        // The .nomedia file is not counted as a recording
        int noMediaFile = isHidden ? 1 : 0;
        // Example: with 5 entries in the folder and hiding turned on, the count shown is "4".
        fileCountText = String.valueOf(fragment.countFiles() - noMediaFile);

        long res = StorageFragment.getDirectorySize(fragment.settings.getStoragePath());
        occupiedText = StorageFragment.formatSize(res, true);
        freeText = StorageFragment.formatSize(fragment.getFreeSpaceBytes(), true);

        // Views can only be changed on the UI thread, so the results are posted there instead of
        // being set here.
        activity.runOnUiThread(new UpdateStorageViewsRunnable(this));
    }
}
