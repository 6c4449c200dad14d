/*
 * Imports recordings folder by folder on the thread started by
 * NotificationHelper.importRecordings, then finishes the import notification. All folders share
 * one builder, so the progress bar restarts for each folder and its last state is replaced with
 * "finished". Afterwards the task either refreshes MainActivity, through ViewUpdateRunnable when
 * the context is the activity, or leaves a tap-to-open notification; each of these paths clears
 * NotificationHelper.importing.
 */
package polis.app.callrecorder.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

/**
 * Task importing recordings from external folders
 */
class SyncFoldersRunnable implements Runnable {

    final NotificationHelper notificationHelper;
    /**
     * Holds folder paths as Strings; run casts each element.
     */
    final ArrayList folders;
    final Context context;
    final NotificationCompat.Builder builder;

    SyncFoldersRunnable(NotificationHelper notificationHelper, ArrayList folders, Context context, NotificationCompat.Builder builder) {
        this.notificationHelper = notificationHelper;
        this.folders = folders;
        this.context = context;
        this.builder = builder;
    }

    @Override
    public void run() {
        for (Object folder : folders) {
            String folderName = (String) folder;
            AppLog.log("CallRecNotification", "FolderName = " + folderName);
            // Folders are imported in list order, and importFolder first creates a folder that
            // does not exist.
            notificationHelper.importFolder(context, folderName, builder);
        }

        //clean up notification and update main app view
        builder.setContentText(context.getString(R.string.finished));
        // A maximum of 0 removes the progress bar from the finished notification.
        builder.setProgress(0, 0, false);
        builder.setSmallIcon(notificationHelper.icon(R.drawable.ic_sync));

        //notify finished
        notificationHelper.compatManager.notify(NotificationHelper.SYNC_NOTIFICATION_ID, builder.build());

        AppLog.log("CallRecNotification", "isRunning = " + String.valueOf(MainActivity.isCreated()));
        // Same ending as the cleanup task: with MainActivity alive the notification is cancelled
        // and the list refreshed, otherwise a tap on the notification opens MainActivity.
        if (MainActivity.isCreated()) {
            //activity created, need to clear notification and update main app view
            notificationHelper.compatManager.cancel(NotificationHelper.SYNC_NOTIFICATION_ID);
            // Only a MainActivity context can be cast and refreshed on its UI thread; otherwise
            // MainActivity.requestReload is called.
            if (context instanceof MainActivity) {
                //activity is the context, just update view
                ((MainActivity) context).runOnUiThread(new ViewUpdateRunnable(this));
            } else {
                //request reload of the activity view
                MainActivity.requestReload();
                AppLog.log("CallRecNotification", "update MainActifity UI after resume");
                NotificationHelper.importing = false;
            }
        } else {
            //open main activity from finish notification
            final Intent intent = new Intent(context, MainActivity.class);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationHelper.compatManager.notify(NotificationHelper.SYNC_NOTIFICATION_ID, builder.build());
            NotificationHelper.importing = false;
        }
    }
}
