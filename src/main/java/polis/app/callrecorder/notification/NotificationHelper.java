/*
 * Single shared holder for the app's notifications. It creates the channel, posts status,
 * recording, progress and error notifications, and launches the import and cleanup background
 * tasks. init must run first, because compatManager is null until then and every notify and cancel
 * call goes through it. The importing and cleaning flags are set here when a task starts and
 * cleared by SyncFoldersRunnable, CleanupRunnable or their view runnables when it ends;
 * isImporting and isCleaning expose them. Settings come from Config, which each method initialises
 * with the given context before reading it.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.ContactLookup;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.storage.StorageUtils;

/**
 * Central app notification management utility class
 */
public class NotificationHelper {

    private static NotificationHelper instance;

    /**
     * Static so the task runnables can clear them without a helper reference; each one is true
     * while its matching background task is running.
     */
    static boolean importing;
    static boolean cleaning;
    private static final String CHANNEL_ID = "notification_chanel";
    /**
     * Fixed IDs mean a new notification of the same kind replaces the one on screen. Recording
     * notifications instead take their ID from Config's counter, so each one stays separate.
     */
    static final int TROUBLE_NOTIFICATION_ID = 2;
    static final int NOTIFY_IF_ENABLED_ID = 4;
    static final int PROGRESS_NOTIFICATION_ID = 1;
    static final int RECORD_NOTIFICATION_ID = 3;
    static final int SYNC_NOTIFICATION_ID = 5;
    static final int CLEANUP_NOTIFICATION_ID = 6;

    /**
     * Set once by init and reused afterwards; every notify and cancel call here and in the task
     * runnables goes through it.
     */
    NotificationManagerCompat compatManager;

    public static boolean isImporting() {
        return importing;
    }

    public static boolean isCleaning() {
        return cleaning;
    }

    private NotificationHelper() {
    }

    /**
     * Broadcast to NotificationBroadcastReceiver with the action notification_cancelled.
     * FLAG_CANCEL_CURRENT drops any earlier pending intent for it, so the receiver gets a fresh
     * one; it is used as the delete intent of the recordings summary.
     */
    private PendingIntent createCancelIntent(Context context) {
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void createChannel(Context context) {
        //notification channels appeared only from Android Oreo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        // Vibration and sound are cleared so that notifications in this channel post silently.
        channel.setVibrationPattern(null);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Initialization method which needs to be called at first
     */
    public void init(Context context) {
        // Keeps the first manager. Later calls only re-run createChannel, which the platform
        // treats as an update when the channel already exists.
        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }
        createChannel(context);
    }

    public void resetNotifications(Context context) {
        // Cancels every notification this app has posted and resets the counter, so the next
        // recording notification starts again from its initial ID.
        compatManager.cancelAll();
        Config settings = Config.getInstance();
        settings.init(context);
        settings.resetNotificationCounter();
    }

    /**
     * Show notification to suggest user to check settings
     */
    public void showTroubleshootNotification(Context context) {
        Config config = Config.getInstance();
        config.init(context);
        // When notifications are on, all earlier ones are removed before the trouble notice,
        // including the per-recording entries. When they are off, earlier notifications are left
        // alone and the trouble notice is still shown.
        if (config.isNotificationEnabled()) {
            resetNotifications(context);
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/call-recorder/call-recorder-settings-configuration-instructions/"));
        // Using the current time as the request code gives each call its own PendingIntent instead
        // of reusing an earlier one; the cast keeps only the low 32 bits of the millisecond value.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.error_during_recording));
        builder.setContentText(context.getString(R.string.tap_here_to_troubleshoot));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_error);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        compatManager.notify(TROUBLE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Status bar notification about call recorder state
     */
    public void showStatusNotification(Context context) {
        Config settings = Config.getInstance();
        settings.init(context);

        // Nothing is posted when notifications are disabled. The content follows isServiceEnabled
        // and reuses NOTIFY_IF_ENABLED_ID, so calling again after a toggle swaps enabled for
        // disabled in place.
        if (settings.isNotificationEnabled()) {
            Intent settingsIntent = new Intent(context, PasscodeActivity.class);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            if (settings.isServiceEnabled()) {
                builder.setSmallIcon(R.drawable.ic_notify_on);
                builder.setContentTitle(context.getString(R.string.enabled));
                builder.setContentText(context.getString(R.string.start_recording_details));
            } else {
                builder.setSmallIcon(R.drawable.ic_notify_off);
                builder.setContentTitle(context.getString(R.string.disabled));
                builder.setContentText(context.getString(R.string.stop_recording_details));
            }

            compatManager.notify(NOTIFY_IF_ENABLED_ID, builder.build());
        }
    }

    /**
     * Below Lollipop, every caller gets the launcher icon in place of the requested one.
     */
    int icon(int iconResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_launcher;
        }
        return iconResId;
    }

    /**
     * Restore recordings from known external directories
     */
    public void importRecordings(Context context) {
        // Set before the thread starts, so isImporting reports true at once; SyncFoldersRunnable
        // clears it at the end.
        importing = true;
        CallRecordDatabase dbHelper = new CallRecordDatabase(context);
        // resetTables runs on the calling thread, before any folder is scanned.
        dbHelper.resetTables();
        dbHelper.close();

        ArrayList<String> syncFolderList = new ArrayList<String>();
        //add all possible external storage locations to look for
        List<String> storageDirectories = StorageUtils.getStorageDirectories(context);
        // Each storage directory gets /CallRecorder appended, and the primary external storage
        // folder is added as well. If that folder is also among the storage directories it is
        // scanned twice, but importFolder skips files whose name already has a record, so nothing
        // is inserted twice.
        for (String dir : storageDirectories) {
            syncFolderList.add(dir + "/CallRecorder");
        }
        syncFolderList.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.import_recordings));
        builder.setSmallIcon(icon(android.R.drawable.ic_popup_sync));
        // Silent and alert-once, because the same builder is re-posted for every file as progress
        // moves.
        builder.setSound(null);
        builder.setOnlyAlertOnce(true);
        builder.setVibrate(null);

        // The scan runs on a new thread, and this method returns right away.
        Thread syncThread = new Thread(new SyncFoldersRunnable(this, syncFolderList, context, builder));
        syncThread.start();
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Show notification after recording is saved
     */
    public void showRecordingNotification(Context context, RecordInfo recording) {
        Config settings = Config.getInstance();
        settings.init(context);

        if (!settings.isNotificationEnabled()) {
            return;//notifications disabled in settings
        }

        String title;

        ContactLookup contactLookup = new ContactLookup(context);
        String name = contactLookup.lookupContactName(recording.getPhoneNumber());
        // Title choice: the literal number "hidden" gives the localized hidden label, a lookup
        // result of "unknown" falls back to the number itself, and any other result is used as the
        // contact name.
        if (recording.getPhoneNumber().equals("hidden")) {
            name = context.getString(R.string.hidden);
        } else {
            if (name.equals("unknown")) {
                name = recording.getPhoneNumber();
            }
        }
        title = name;

        String details = recording.formatDuration(recording.getDurationMillis());
        Intent settingsIntent = new Intent(context, PasscodeActivity.class);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(icon(R.drawable.ic_rec));
        builder.setContentTitle(title);
        builder.setContentText(details);
        builder.setLargeIcon(contactLookup.lookupContactPhoto(recording.getPhoneNumber()));
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setGroup(CHANNEL_ID);
        }
        builder.setContentIntent(pendingIntent);

        // The current counter value is used as the ID and then incremented, so successive
        // recordings each get their own notification instead of replacing one another;
        // resetNotifications resets the counter.
        compatManager.notify(settings.getNotificationCounter(), builder.build());
        settings.incrementNotificationCounter();

        ComponentName deviceBootReceiver = new ComponentName(context.getApplicationContext(), DeviceBootReceiver.class);
        PackageManager dbrPackageManager = context.getPackageManager();
        // Each saved recording sets DeviceBootReceiver to the enabled state; DONT_KILL_APP keeps
        // the app's process alive while the component state changes.
        dbrPackageManager.setComponentEnabledSetting(deviceBootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);//enable DeviceBootReceiver

        //summary notification with a cancel intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_ID);
            summary.setContentTitle(context.getString(R.string.new_recordings));
            summary.setDeleteIntent(createCancelIntent(context));
            summary.setSmallIcon(R.drawable.ic_notify_on);
            summary.setContentIntent(pendingIntent);
            summary.setGroup(CHANNEL_ID);
            summary.setAutoCancel(true);
            summary.setOnlyAlertOnce(true);
            summary.setGroupSummary(true);

            compatManager.notify(RECORD_NOTIFICATION_ID, summary.build());
        }
    }

    /**
     * Start or stop recording notification which shows that record started as background service
     */
    public Notification buildRecordingProgress(Context context, boolean recording) {
        Config settings = Config.getInstance();
        settings.init(context);

        // Returns null only when the recording notification is turned off and the device is below
        // Oreo; on Oreo and later the setting is ignored.
        if (!settings.isRecordingNotificationEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        // Starting shows the progress notice and removes any earlier trouble notice; stopping
        // cancels the progress notice and returns null.
        if (recording) {
            compatManager.cancel(TROUBLE_NOTIFICATION_ID);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentTitle(context.getString(R.string.call_is_recording_now));
            builder.setSmallIcon(R.drawable.ic_rec_progress);
            Notification notification = builder.build();
            compatManager.notify(PROGRESS_NOTIFICATION_ID, notification);
            return notification;
        } else {
            compatManager.cancel(PROGRESS_NOTIFICATION_ID);
            return null;
        }
    }

    /**
     * Show notification when recording error occurs
     */
    public void showErrorNotification(Context context, String message) {
        Config config = Config.getInstance();
        config.init(context);
        // Same flow as showTroubleshootNotification, but the caller's message is the text and the
        // notification is alert-once, so repeated errors under TROUBLE_NOTIFICATION_ID update
        // silently.
        if (config.isNotificationEnabled()) {
            resetNotifications(context);
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/call-recorder/call-recorder-settings-configuration-instructions/"));
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.error_during_recording));
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_error);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        compatManager.notify(TROUBLE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Scans one folder and inserts a database record for each file whose name matches the
     * recording pattern and has no record yet, posting progress under SYNC_NOTIFICATION_ID for
     * every file.
     */
    final void importFolder(Context context, String folderName, NotificationCompat.Builder builder) {
        CallRecordDatabase dbHelper = new CallRecordDatabase(context);
        ContactLookup contactLookup = new ContactLookup(context);
        File folder = new File(folderName);
        RecordInfo info;
        String statusFolder;

        //create folder if not exist to prevent exceptions
        if (!folder.isDirectory())
            folder.mkdirs();
        // listFiles returns null when the path is not a directory or cannot be read, for example
        // when mkdirs failed; in that case the loop is skipped.
        File fList[] = null;
        try {
            fList = folder.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fList != null) {
            int step = 0;

            //for each file in fList
            for (File file : fList) {
                step++;
                // Progress counts every file in the folder, matched or not, and restarts for each
                // folder because fList.length changes.
                builder.setProgress(fList.length, step, false);
                compatManager.notify(SYNC_NOTIFICATION_ID, builder.build());
                String[] fileNameParts = file.getName().split("_");
                // Only names that split on "_" into exactly 7 or 8 parts are parsed. Parts 0 to 4
                // are year, month, day, hour and minute, part 5 is the phone number and part 6 the
                // direction; an eighth part marks the record as favorite.
                if (fileNameParts.length == 7 || fileNameParts.length == 8) {//skip file if it is not voice record NAME
                    if (!dbHelper.hasRecordingFor(file.getName())) {

                        try {//try to parse name
                            GregorianCalendar call = new GregorianCalendar();
                            // The month is 1-based in the name and 0-based in Calendar, so a part
                            // "3" becomes 2, which is March. Seconds and milliseconds are not set
                            // and keep the values from when the calendar was created. A
                            // non-numeric part throws NumberFormatException, which is caught
                            // below, and that file is skipped.
                            call.set(
                                    Integer.valueOf(fileNameParts[0]),
                                    Integer.valueOf(fileNameParts[1]) - 1,
                                    Integer.valueOf(fileNameParts[2]),
                                    Integer.valueOf(fileNameParts[3]),
                                    Integer.valueOf(fileNameParts[4])
                            );
                            Long callDate = call.getTimeInMillis();
                            String filePath = file.getAbsolutePath();
                            statusFolder = "";
                            // A direction part that starts with neither Out nor In leaves the
                            // status empty.
                            if (fileNameParts[6].startsWith("Out")) {
                                statusFolder = "Out";
                            }
                            if (fileNameParts[6].startsWith("In")) {
                                statusFolder = "In";
                            }
                            String contactName = contactLookup.lookupContactName(fileNameParts[5]);
                            String phoneNumber = fileNameParts[5];
                            int isFavorite = 0;
                            if (fileNameParts.length == 8) {
                                isFavorite = 1;
                            }
                            info = new RecordInfo(contactName, phoneNumber, statusFolder, callDate, 0, filePath, isFavorite);
                            dbHelper.insertRecord(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.log("CallRecNotification", e.toString());
                        }
                    }
                }
            }
        }
        // Closed once, after all files, since hasRecordingFor and insertRecord share this
        // connection.
        dbHelper.close();
    }

    /**
     * Clean up old recordings with respect to {@link Config#getCleanStorageInterval()}
     */
    public void cleanOldRecordings(Context context) {
        Config props = Config.getInstance();
        props.init(context);
        // An interval of 0 means automatic cleanup is off: the flag is not set and no thread
        // starts.
        if (props.getCleanStorageInterval() == 0) {
            //auto cleanup is disabled
            return;
        }
        cleaning = true;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.cleaning));
        builder.setSmallIcon(android.R.drawable.ic_popup_sync);
        builder.setVibrate(null);

        // Runs in the background; the same builder is passed in so that CleanupRunnable updates
        // this notification.
        Thread thread = new Thread(new CleanupRunnable(this, props, context, builder));
        thread.start();
    }
}
