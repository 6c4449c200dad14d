/*
 * Uploads one recording to the app's Google Drive folder outside the settings screen, using the
 * account last signed in on the device. The constructor builds the Drive client only when Config
 * marks Google Drive as connected. uploadRecording then starts an upload through DriveTasks. On
 * success it either deletes the local file and its database record or marks the record as
 * uploaded, depending on the delete-uploaded setting.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import polis.app.callrecorder.App;
import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class DriveUploader
{
	private Config                              settings;
	private Drive                             drive;
	private DriveTasks                        driveTasks;

	public DriveUploader(){
		settings = Config.getInstance();

		settings.init(App.getContext());
		// Without the connected flag no client is built, which leaves driveTasks null, so
		// uploadRecording returns at once.
		if(settings.isGoogleDriveConnected())
			initDrive();

	}

	public void initDrive(){
		// With no signed-in account the method returns before drive and driveTasks are assigned.
		if(GoogleSignIn.getLastSignedInAccount(App.getContext())==null) return;
		GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(App.getContext());
		// The credential asks only for the DRIVE_FILE scope, matching the scope the preferences
		// screen requests at sign-in.
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
						App.getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
		credential.setSelectedAccount(googleAccount.getAccount());

		drive = new com.google.api.services.drive.Drive.Builder(
				AndroidHttp.newCompatibleTransport(),
				new GsonFactory(),
				credential)
				                               .setApplicationName("Call Recorder")
				                               .build();
		driveTasks = new DriveTasks(drive);
	}

	public void uploadRecording(RecordInfo recordInfo)
	{
		// Drive state 2 is the value set after a successful upload, so an already uploaded
		// recording is not sent again.
		if(driveTasks ==null || recordInfo.getGoogleDriveState() == 2 ) return;

		File privateRecordFile = new File(recordInfo.getFilePath());
		AppLog.log("GoogleDriveUpload", "Search if file exists");
		// The target folder id comes from Config, where the preferences screen stores it after
		// finding or creating the folder.
		Task<String> uploadFileTask = driveTasks.uploadFile(settings.getGoogleDriveFolderId(), privateRecordFile);
		uploadFileTask.addOnSuccessListener(new OnSuccessListener<String>()
		{
			@Override
			public void onSuccess(String fileID)
			{
				CallRecordDatabase db = new CallRecordDatabase(App.getContext());
				if (settings.isGoogleDriveDeleteUploaded()) {
					AppLog.log("GoogleDriveUpload", "Delete uploaded " + recordInfo.getFilePath());
					try {
						File recordFile = new File(recordInfo.getFilePath());
						// The database record is removed only when the file deletion succeeds, so
						// a file that could not be deleted keeps its entry.
						if (recordFile.delete()) {
							db.deleteRecord(recordInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					AppLog.log("GoogleDriveUpload", "Mark recording as uploaded" + recordInfo.getFilePath());
					recordInfo.setGoogleDriveState(2);
					db.updateRecord(recordInfo);
				}
				db.close();
			}
		});


		// A failed upload is only logged; the record keeps its state and nothing is retried from
		// here.
		uploadFileTask.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				AppLog.log("GoogleDriveUpload", "Unable to upload file to Google Drive");
				e.printStackTrace();
			}
		});
	}

}
