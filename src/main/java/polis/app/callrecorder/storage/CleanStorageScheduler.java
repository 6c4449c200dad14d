/*
 * Schedules the storage clean through the enum singleton INSTANCE: the alarm fires a broadcast
 * with ACTION_CLEAN_STORAGE to DeviceBootReceiver.
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.DeviceBootReceiver;

/** Schedules the daily StorageCleaner run: a repeating alarm to DeviceBootReceiver. */
public enum CleanStorageScheduler {
    INSTANCE;

    public static final String ACTION_CLEAN_STORAGE = "polis.app.callrecorder.CLEAN_STORAGE";

    public void schedule(Context context) {
        Intent intent = new Intent(context, DeviceBootReceiver.class).setAction(ACTION_CLEAN_STORAGE);
        // With request code 0 and FLAG_UPDATE_CURRENT, a repeat call yields the same
        // PendingIntent, so AlarmManager replaces the alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run comes about a day after scheduling, and inexact timing lets the system
        // batch it; RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
