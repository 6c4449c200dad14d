package polis.app.callrecorder.service;

import android.content.Context;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.notification.NotificationHelper;

/** Keeps a finished recording: its row, its notification and the uploads of the connected clouds. */
public class RecordingSaver {

    public static void saveRecording(Context context, String phoneNumber, String callState, long callDate, String path) {
        // A new row with no contact name and zero duration, not locked.
        RecordInfo record = new RecordInfo(null, phoneNumber, callState, callDate, 0, path, 0);
        CallRecordDatabase db = new CallRecordDatabase(context);
        // The row is inserted before the notification and the uploads, which use the record's id.
        db.insertRecord(record);
        db.close();

        NotificationHelper notifications = NotificationHelper.getInstance();
        // The helper is a shared singleton and is given the context before each use.
        notifications.init(context);
        notifications.showRecordingNotification(context, record);

        Config settings = Config.getInstance();
        settings.init(context);
        if (settings.isDropboxConnected()) {
            GCMService.scheduleDropboxSync(context, record.getId());
        }
        if (settings.isGoogleDriveConnected()) {
            GCMService.scheduleGoogleDriveSync(context, record.getId());
        }
        MainActivity.requestReload();
    }
}
