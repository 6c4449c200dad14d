/*
 * Plain stand-in for Google Play services' GcmTaskService (see GcmNetworkManager): runs onRunTask for a task that
 * is still pending when the start from GcmNetworkManager arrives.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent.getStringExtra("tag");
        boolean wasPending;
        synchronized (GcmNetworkManager.pending) {
            wasPending = GcmNetworkManager.pending.remove(getClass().getName() + "/" + tag);
        }
        if (wasPending) {
            onRunTask(new TaskParams(tag, intent.getBundleExtra("extras")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
