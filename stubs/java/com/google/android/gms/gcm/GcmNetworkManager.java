/*
 * Plain stand-in for Google Play services' GcmNetworkManager (play-services-gcm is not served; Play services is
 * a host program). schedule() keeps the task pending and hands its tag and extras to its GcmTaskService with a
 * service start; cancelTask() drops a pending task, which the service then skips. It runs nothing else.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    static final Set<String> pending = new HashSet<>();
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(OneoffTask task) {
        synchronized (pending) {
            pending.add(task.serviceName + "/" + task.tag);
        }
        context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.serviceName)
                .putExtra("tag", task.tag)
                .putExtra("extras", task.extras));
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        synchronized (pending) {
            pending.remove(service.getName() + "/" + tag);
        }
    }
}
