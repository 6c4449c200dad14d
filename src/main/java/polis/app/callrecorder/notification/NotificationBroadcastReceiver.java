package polis.app.callrecorder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.core.Config;

/** The summary notification was dismissed: the recording notifications start again from the first id. */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_cancelled".equals(intent.getAction())) {
            Config settings = Config.getInstance();
            settings.init(context);
            settings.resetNotificationCounter();
        }
    }
}
