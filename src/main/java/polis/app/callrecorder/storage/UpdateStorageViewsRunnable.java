/*
 * Runs on the UI thread after StorageStatsLoader finishes. It copies the loader's three texts into
 * the file-count, occupied-space and free-space views in the fragment's rootView. It reads the
 * fields the loader filled in before it posted this runnable.
 */
package polis.app.callrecorder.storage;

import android.widget.TextView;

import polis.app.callrecorder.R;

class UpdateStorageViewsRunnable implements Runnable {
    final StorageStatsLoader statsTask;

    UpdateStorageViewsRunnable(StorageStatsLoader s) {
        statsTask = s;
    }

    @Override
    public void run()
    {
        TextView tv = statsTask.fragment.rootView.findViewById(R.id.text_sd_card_total_files_value);
        tv.setText(statsTask.fileCountText);

        tv = statsTask.fragment.rootView.findViewById(R.id.text_sd_card_memory_occupied_value);
        tv.setText(statsTask.occupiedText);

        tv = statsTask.fragment.rootView.findViewById(R.id.text_sd_card_free_memory_value);
        tv.setText(statsTask.freeText);
    }
}
