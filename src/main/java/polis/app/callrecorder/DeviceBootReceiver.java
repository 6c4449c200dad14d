/*
 * Handles two broadcasts. The clean-up alarm starts a StorageCleaner at once. A completed boot
 * re-arms that alarm, because alarms do not survive a reboot, and restores the status
 * notification.
 */
package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage.CleanStorageScheduler;
import polis.app.callrecorder.storage.StorageCleaner;

/**
 * After boot: schedules the storage clean-up again when an interval is set and shows the status notification.
 * Also receives the clean-up alarm.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CleanStorageScheduler.ACTION_CLEAN_STORAGE.equals(intent.getAction())) {
            new StorageCleaner(context).startCleaning();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Config settings = Config.getInstance();
            // Config must be initialised before any getter reads its preferences; a receiver may
            // run before any activity has done this.
            settings.init(context);
            // An interval of 0 means recordings are kept, so no alarm is scheduled.
            if (settings.getCleanStorageInterval() > 0) {
                CleanStorageScheduler.INSTANCE.schedule(context);
            }
            NotificationHelper notifications = NotificationHelper.getInstance();
            // The helper is initialised with this context before it builds the notification.
            notifications.init(context);
            notifications.showStatusNotification(context);
        }
    }
}
