/*
 * Deletes recordings older than the configured cleanup interval on a background thread, reporting
 * progress through the shared cleanup notification. It is started by
 * NotificationHelper.cleanOldRecordings, which sets NotificationHelper.cleaning. Each of the three
 * finishing branches clears that flag, one of them through CleanupViewRunnable on the UI thread.
 * The builder passed in is reused first for progress and then for the final "finished" state.
 */
package polis.app.callrecorder.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

/**
 * Task for cleanup of old recordings
 */
class CleanupRunnable implements Runnable {

    final NotificationHelper notificationHelper;
    final Config settings;
    final Context context;
    final NotificationCompat.Builder builder;

    CleanupRunnable(NotificationHelper notificationHelper, Config settings, Context context, NotificationCompat.Builder builder) {
        this.notificationHelper = notificationHelper;
        this.settings = settings;
        this.context = context;
        this.builder = builder;
    }

    @Override
    public void run() {
        ArrayList<RecordInfo> clientsList = new ArrayList<RecordInfo>();
        Calendar systemTime = Calendar.getInstance();//now
        // The cutoff is now minus the interval in days. With an interval of 30, any recording
        // dated more than 30 days before this moment is a candidate. An interval of 0 never
        // reaches this point, since cleanOldRecordings returns first.
        systemTime.add(Calendar.DAY_OF_MONTH, 0 - settings.getCleanStorageInterval());//subtract interval
        CallRecordDatabase recordDatabase = new CallRecordDatabase(context);

        clientsList.clear();
        clientsList.addAll(recordDatabase.getAllRecords());
        Calendar callDate = Calendar.getInstance();
        // Progress is posted once per record, locked or not, so with 40 records the bar goes from
        // 1/40 up to 40/40.
        for (int i = 0; i < clientsList.size(); i++) {
            builder.setProgress(clientsList.size(), i + 1, false);
            notificationHelper.compatManager.notify(NotificationHelper.CLEANUP_NOTIFICATION_ID, builder.build());
            callDate.setTimeInMillis(clientsList.get(i).getDateMillis());

            //check date and only unlocked recordings
            if (callDate.before(systemTime) && clientsList.get(i).getLocked() == 0) {
                // Only records older than the cutoff with getLocked() equal to 0 get here. The
                // file is deleted first and then its database row; an exception in either step is
                // logged and the loop moves on to the next record.
                try {
                    File fileToDelete = new File(clientsList.get(i).getFilePath());
                    fileToDelete.delete();
                    recordDatabase.deleteRecord(clientsList.get(i));
                    AppLog.log("CallRecNotification", "!!! Delete file: " + fileToDelete.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("CallRecNotification", e.toString());
                }
            }
        }
        // Closed only after the loop, because deleteRecord uses this same connection for every
        // match.
        recordDatabase.close();

        //clean up notification and update main app view
        builder.setContentText(context.getString(R.string.finished));
        builder.setProgress(0, 0, false);
        builder.setSmallIcon(notificationHelper.icon(R.drawable.ic_sync));

        //notify finished
        notificationHelper.compatManager.notify(NotificationHelper.CLEANUP_NOTIFICATION_ID, builder.build());

        AppLog.log("CallRecNotification", "isRunning = " + String.valueOf(MainActivity.isCreated()));
        // When MainActivity exists, the finished notification is cancelled and the list is
        // refreshed; otherwise the notification stays, with a tap action that opens MainActivity.
        if (MainActivity.isCreated()) {
            //activity created, need to clear notification and update main app view
            notificationHelper.compatManager.cancel(NotificationHelper.CLEANUP_NOTIFICATION_ID);
            // Only when the context is the activity itself can it be cast and updated directly on
            // its UI thread; any other context just calls MainActivity.requestReload.
            if (context instanceof MainActivity) {
                //activity is the context, just update view
                ((MainActivity) context).runOnUiThread(new CleanupViewRunnable(this));
            } else {
                //request reload of the activity view
                MainActivity.requestReload();
                AppLog.log("CallRecNotification", "update MainActifity UI after resume");
                NotificationHelper.cleaning = false;
            }
        } else {
            //open main activity from finish notification
            final Intent intent = new Intent(context, MainActivity.class);
            // FLAG_UPDATE_CURRENT reuses an existing matching pending intent with request code 0
            // and refreshes its extras.
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationHelper.compatManager.notify(NotificationHelper.CLEANUP_NOTIFICATION_ID, builder.build());
            NotificationHelper.cleaning = false;
        }
    }
}
