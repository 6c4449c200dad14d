/*
 * Schedules and runs one-off background uploads of single recordings to Google Drive or Dropbox
 * through the GCM Network Manager. The schedule methods read the provider's Wi-Fi-only setting
 * from Config to choose the network requirement. They put the record id in the task extras and
 * give the task a tag that names the provider and the record. When a task fires, onRunTask reloads
 * the record by that id, picks the provider from the tag prefix and hands the record to the
 * Dropbox upload task or to DriveUploader. The cancel methods rebuild the same tags to remove
 * pending tasks.
 */
package polis.app.callrecorder.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.drive.DriveUploader;
import polis.app.callrecorder.cloud.dropbox.DropboxClientHolder;
import polis.app.callrecorder.cloud.dropbox.DropboxHelper;
import polis.app.callrecorder.cloud.dropbox.DropboxUploadTask;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class GCMService extends GcmTaskService
{
	public static void scheduleGoogleDriveSync(Context context, long recordID)
	{
		Config settings = Config.getInstance();
		settings.init(context);

		Bundle mExtras = new Bundle();
		// The record id travels in the extras under "id", the key that onRunTask reads back.
		mExtras.putLong("id", recordID);
		try {
			OneoffTask oneoffTask;
			if (settings.isGoogleDriveWifiOnly()) {
				OneoffTask.Builder builder = new OneoffTask.Builder();
				builder.setService(GCMService.class);
				// onRunTask uses this tag prefix to tell a Drive task from a Dropbox task, so it
				// must stay in step with the startsWith checks there.
				builder.setTag("oneoff_sync_google_drive_" + recordID);
				// run within the next hour
				builder.setExecutionWindow(0L, 3600L);
				// unmetered networks only
				builder.setRequiredNetwork(1);
				builder.setRequiresCharging(false);
				builder.setExtras(mExtras);
				// The task is not persisted, so a pending upload does not survive a device reboot.
				builder.setPersisted(false);
				oneoffTask = builder.build();
			} else {
				OneoffTask.Builder builder = new OneoffTask.Builder();
				builder.setService(GCMService.class);
				builder.setTag("oneoff_sync_google_drive_" + recordID);
				// run within the next hour
				builder.setExecutionWindow(0L, 3600L);
				// any network
				builder.setRequiredNetwork(2);
				builder.setRequiresCharging(false);
				builder.setExtras(mExtras);
				builder.setPersisted(false);
				oneoffTask = builder.build();
			}

			GcmNetworkManager.getInstance(context).schedule(oneoffTask);
			AppLog.log("GCMService", "!!!oneoff Google Drive task scheduled");

		} catch (Exception e) {
			// Any scheduling exception is printed and swallowed, and the method returns nothing,
			// so callers are not told whether the task was queued.
			e.printStackTrace();
		}
	}

	public static void scheduleDropboxSync(Context context, long recordID)
	{
		Config settings = Config.getInstance();
		settings.init(context);

		Bundle mExtras = new Bundle();
		mExtras.putLong("id", recordID);
		try {
			OneoffTask oneoffTask;
			// This follows the same structure as the Drive method, but the Dropbox Wi-Fi-only
			// setting decides the branch and the tag uses the Dropbox prefix.
			if (settings.isDropboxWifiOnly()) {
				OneoffTask.Builder builder = new OneoffTask.Builder();
				builder.setService(GCMService.class);
				builder.setTag("oneoff_sync_dropbox_" + recordID);
				// run within the next hour
				builder.setExecutionWindow(0L, 3600L);
				// unmetered networks only
				builder.setRequiredNetwork(1);
				builder.setRequiresCharging(false);
				builder.setExtras(mExtras);
				builder.setPersisted(false);
				oneoffTask = builder.build();
			} else {
				OneoffTask.Builder builder = new OneoffTask.Builder();
				builder.setService(GCMService.class);
				builder.setTag("oneoff_sync_dropbox_" + recordID);
				// run within the next hour
				builder.setExecutionWindow(0L, 3600L);
				// any network
				builder.setRequiredNetwork(2);
				builder.setRequiresCharging(false);
				builder.setExtras(mExtras);
				builder.setPersisted(false);
				oneoffTask = builder.build();
			}

			GcmNetworkManager.getInstance(context).schedule(oneoffTask);
			AppLog.log("GCMService", "!!!oneoff Dropbox task scheduled");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// each recording has its own task, so that a pending one is not replaced by the next
	public static void cancelGoogleDriveSync(Context context)
	{
		GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
		// Tasks are cancelled by rebuilding the tag for each record currently in the database, so
		// only ids still stored there are covered.
		for (RecordInfo record : new CallRecordDatabase(context).getAllRecords())
			manager.cancelTask("oneoff_sync_google_drive_" + record.getId(), GCMService.class);
	}

	public static void cancelDropboxSync(Context context)
	{
		GcmNetworkManager manager = GcmNetworkManager.getInstance(context);
		for (RecordInfo record : new CallRecordDatabase(context).getAllRecords())
			manager.cancelTask("oneoff_sync_dropbox_" + record.getId(), GCMService.class);
	}

	@Override
	public void onInitializeTasks()
	{
		super.onInitializeTasks();
	}

	@Override
	public int onRunTask(TaskParams taskParams)
	{
		AppLog.log("GCMService", "Dropbox, Google Drive onRunTask!!!");

		// getLong returns 0 when the extras lack the key, and that 0 then goes to the database
		// lookup like any other id.
		long taskId = taskParams.getExtras().getLong("id");
		AppLog.log("id ", String.valueOf(taskId));
		CallRecordDatabase db = new CallRecordDatabase(getApplicationContext());
		RecordInfo recordInfo = db.getRecordById(taskId);
		// The database is closed right after the lookup; from here on the loaded RecordInfo is
		// used without it.
		db.close();
		// A missing record or file path means the recording is gone, so the task reports failure
		// instead of uploading.
		if (recordInfo == null || recordInfo.getFilePath() == null) {
			AppLog.log("GCMService", "Record was deleted");
			return GcmNetworkManager.RESULT_FAILURE;
		}

		AppLog.log("GCMService", recordInfo.getPhoneNumber());
		Config settings = Config.getInstance();
		settings.init(getApplicationContext());

		// Only the tag prefix decides the provider; a task whose tag matches neither prefix does
		// nothing and still reports success.
		if (taskParams.getTag().startsWith("oneoff_sync_dropbox")) {
			// If the provider was disconnected after the task was scheduled, the task ends here
			// without uploading.
			if (settings.isDropboxConnected()) {
				AppLog.log("Execute Dropbox upload ", recordInfo.getPhoneNumber());
				DropboxHelper mHelper = new DropboxHelper(getApplicationContext());
				new DropboxUploadTask(getApplicationContext(), DropboxClientHolder.getClient(), mHelper, recordInfo).execute();
			}
		} else if (taskParams.getTag().startsWith("oneoff_sync_google_drive")) {
			if (settings.isGoogleDriveConnected()) {
				AppLog.log("Execute Google Drive upload ", recordInfo.getPhoneNumber());
				new DriveUploader().uploadRecording(recordInfo);
			}
		}
		// Success is reported as soon as the upload has started; the upload finishes
		// asynchronously, and its outcome never reaches the network manager.
		return GcmNetworkManager.RESULT_SUCCESS;
	}

}
