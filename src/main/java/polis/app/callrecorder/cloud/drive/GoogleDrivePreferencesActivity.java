/*
 * Provides the Google Drive settings screen: signing the user in or out, finding or creating the
 * app folder in Drive, and uploading every stored recording on demand with a progress dialog. The
 * fragment starts sign-in with startActivityForResult, and the result comes back to
 * onActivityResult. There, handleSignInResult builds the Drive client, and setUpDrive then enables
 * the dependent preferences and makes sure the folder exists. A manual sync walks all database
 * records, skips those already marked as uploaded or already present in Drive by name, and uploads
 * the rest. It counts each finished record until the dialog can close.
 */
package polis.app.callrecorder.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import polis.app.callrecorder.App;
import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class GoogleDrivePreferencesActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Config settings = Config.getInstance();
		settings.init(getApplicationContext());
		// The theme has to be set before super.onCreate and setContentView to affect the inflated
		// views.
		if (settings.isDarkTheme())
			setTheme(R.style.AppThemeDark);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_general);
		myToolbar.setTitle(getString(R.string.settings));
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myToolbar.setNavigationOnClickListener(v -> {
			onBackPressed();
		});
		// The support fragment manager is needed because the fragment extends the support
		// library's PreferenceFragmentCompat.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_main_general, new DrivePreferencesFragment());
		transaction.commit();
	}

	public static class DrivePreferencesFragment extends PreferenceFragmentCompat
	{
		Config settings;
		private Preference               linkPreference;
		private Preference               syncPreference;
		private Preference               deleteUploadedPreference;
		private Preference               wifiOnlyPreference;
		private GoogleSignInClient                signInClient;
		private Drive                             driveService;
		private DriveTasks                        driveTasks;
		/**
		 * This is the name of the Drive folder that ensureFolderExists searches for and creates.
		 */
		private String                            folderName = "CallRecorder";
		private ProgressDialog                    progressDialog;
		/**
		 * Counts the records finished in the current sync, whether skipped, uploaded or failed;
		 * onUploadFinished compares it with recordings.size().
		 */
		private int                               uploadedCount = 0;
		/**
		 * Holds the records of the current sync; uploadPending refills it and onUploadFinished
		 * reads it to know when all are done.
		 */
		List<RecordInfo> recordings = new ArrayList<>();

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.google_drive_preferances);
			settings = Config.getInstance();
			settings.init(getContext());
			// The Drive client is only built after a sign-in result, so opening the screen while
			// already connected runs the sign-in flow again to rebuild it.
			if (settings.isGoogleDriveConnected())
				requestSignIn();
			linkPreference = findPreference("google_drive_link");
			linkPreference.setOnPreferenceClickListener(preference -> {
				// Disconnecting clears the connected flag and the stored email, signs out of the
				// Google client, greys out the dependent preferences and cancels pending
				// background uploads. signInClient was assigned by requestSignIn, which either ran
				// in onCreate because the flag was set or led to the flag being set through
				// setUpDrive.
				if (settings.isGoogleDriveConnected()) {
					settings.setGoogleDriveConnected(false);
					signInClient.signOut();
					settings.setGoogleDriveEmail(null);
					linkPreference.setTitle(getString(R.string.login));
					linkPreference.setSummary(getString(R.string.google_drive_link));
					syncPreference.setEnabled(false);
					wifiOnlyPreference.setEnabled(false);
					deleteUploadedPreference.setEnabled(false);
					GCMService.cancelGoogleDriveSync(getContext());

				} else {
					requestSignIn();
				}

				// Returning false does not mark the click as handled, so the preference's default
				// handling still runs.
				return false;
			});
			syncPreference = findPreference("google_drive_sync");
			syncPreference.setOnPreferenceClickListener(preference -> {
				// uploadPending relies on driveTasks, which exists only after a sign-in on this
				// screen has succeeded.
				uploadPending();

				return false;
			});
			// These two preferences are only enabled or disabled on this screen.
			wifiOnlyPreference = findPreference("google_drive_wifi_only");
			deleteUploadedPreference = findPreference("google_drive_delete_uploaded_records");
		}

		/**
		 * This is left empty because the preferences are already loaded in onCreate through
		 * addPreferencesFromResource.
		 */
		@Override
		public void onCreatePreferences(Bundle bundle, String s)
		{
		}

		/**
		 * Starts the Google sign-in activity with request code 100.
		 */
		private void requestSignIn()
		{
			AppLog.log("GoogleDrive!!!", "Requesting sign-in");
			// Sign-in asks for the email and the DRIVE_FILE scope, the same scope the Drive
			// credential is built with afterwards.
			GoogleSignInOptions signInOptions =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					                            .requestEmail()
					                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
					                            .build();
			signInClient = GoogleSignIn.getClient(App.getContext(), signInOptions);
			// Because the fragment starts this activity, the result is delivered to this
			// fragment's onActivityResult.
			startActivityForResult(signInClient.getSignInIntent(), 100);
		}

		/**
		 * Handles the {@code result} of a completed sign-in activity initiated from {@link #requestSignIn()}.
		 */
		private void handleSignInResult(Intent result)
		{
			Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(result);

			// On success the Drive client is built from the returned account and setUpDrive runs;
			// on failure the error is only logged and the screen stays as it was.
			getAccountTask.addOnSuccessListener(googleAccount -> {
				AppLog.log("GoogleDrive!!!", "Signed in as " + googleAccount.getEmail());
				// Use the authenticated account to sign in to the Drive service.
				GoogleAccountCredential credential =
						GoogleAccountCredential.usingOAuth2(
								getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
				credential.setSelectedAccount(googleAccount.getAccount());

				driveService = new com.google.api.services.drive.Drive.Builder(
						AndroidHttp.newCompatibleTransport(),
						new GsonFactory(),
						credential)
						               .setApplicationName("Call Recorder")
						               .build();
				driveTasks = new DriveTasks(driveService);
				setUpDrive();

			})
					.addOnFailureListener(e -> {
						AppLog.log("GoogleDrive!!!", "Unable to sign in." + e.toString());
						e.printStackTrace();
					});
		}

		// Looks up the app folder in Drive, creates it when missing and stores its id.
		private void ensureFolderExists()
		{

			AppLog.log("GoogleDrive!!!", "!!! Check if " + folderName + "folder already exists in google drive");

			Task<FileList> searchFolderTask = driveTasks.findFolder(folderName);
			searchFolderTask.addOnSuccessListener(searchResult -> {
				AppLog.log("GoogleDrive!!!", "Folder list = " + searchResult.getFiles().toString());
				// Handle the result
				if (!searchResult.getFiles().isEmpty()) {
					AppLog.log("GoogleDrive!!!", "!!!!!!folder " + folderName + " already exists with id: " + searchResult.getFiles().get(0).getId());
					// If several folders share the name, the first one returned is used.
					settings.setGoogleDriveFolderId(searchResult.getFiles().get(0).getId());
				} else {
					AppLog.log("GoogleDrive!!!", "!!!!!!folder " + folderName + " did not found!!!");
					Task<File> createFolderTask = driveTasks.createFolder(folderName);
					createFolderTask.addOnSuccessListener(createdFile -> {
						AppLog.log("GoogleDrive!!!", folderName + " folder is created with ID: " + createdFile.getId());
						AppLog.log("GoogleDrive!!!", "folder = " + createdFile.toString());
						// The new folder's id goes to Config, where both this screen and
						// DriveUploader read the upload target.
						settings.setGoogleDriveFolderId(createdFile.getId());
					});
					createFolderTask.addOnFailureListener(exception -> {
						AppLog.log("GoogleDrive!!!", "Error appeared during " + folderName + " folder creation");
						exception.printStackTrace();
					});
				}
			});
			// the search itself failed, so try to create the folder
			searchFolderTask.addOnFailureListener(exception -> {
				AppLog.log("GoogleDrive!!!", folderName + " folder did not found");
				exception.printStackTrace();
				Task<File> createFolderTask = driveTasks.createFolder(folderName);
				createFolderTask.addOnSuccessListener(createdFile -> {
					AppLog.log("GoogleDrive!!!", createdFile.toString());
					AppLog.log("GoogleDrive!!!", folderName + " folder is created with ID: " + createdFile.getId());
					settings.setGoogleDriveFolderId(createdFile.getId());
				});
				createFolderTask.addOnFailureListener(exception1 -> {
					AppLog.log("GoogleDrive!!!", "Error appeared during " + folderName + " folder creation");
					exception1.printStackTrace();
				});
			});

		}

		void onUploadFinished()
		{
			// Each record of a sync reports here exactly once, whether skipped, uploaded or
			// failed, and Task listeners run on the main thread, so the count steps in order. For
			// example, with three records where one is already marked, one is found in Drive and
			// one is uploaded, the counter goes 1, 2, 3 and the dialog closes.
			uploadedCount++;
			progressDialog.setProgress(uploadedCount);
			if (uploadedCount == recordings.size()) {
				// Resetting the counter to zero prepares it for the next sync.
				uploadedCount = 0;
				progressDialog.dismiss();
			}

		}

		private void uploadPending()
		{
			// The user cannot cancel the dialog, so it stays up until onUploadFinished dismisses
			// it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.show();
			CallRecordDatabase db = new CallRecordDatabase(getContext());
			recordings.clear();
			recordings.addAll(db.getAllRecords());
			// The maximum equals the record count, so progress is measured in finished records.
			progressDialog.setMax(recordings.size());
			// with nothing to upload no callback would close the dialog
			if (recordings.isEmpty())
				progressDialog.dismiss();
			for (RecordInfo recordInfo : recordings) {
				java.io.File privateRecordFile = new java.io.File(recordInfo.getFilePath());
				// A record in state 2 is already uploaded and is counted as finished without
				// querying Drive.
				if (recordInfo.getGoogleDriveState() == 2) {
					AppLog.log("GoogleDrive!!!", recordInfo.getFilePath() + " already marked as uploaded. Searching in google drive skipped.");
					onUploadFinished();
					continue;
				}

				String fileName = privateRecordFile.getName();
				// The search is by file name only, so any non-folder item with that name in Drive
				// makes this record count as uploaded.
				Task<FileList> findFileTask = driveTasks.findFile(fileName);

				findFileTask.addOnSuccessListener(new OnSuccessListener<FileList>()
				{
					@Override
					public void onSuccess(FileList searchResult)
					{
						if (searchResult.getFiles().isEmpty()) {
							uploadRecording(privateRecordFile, recordInfo);
							return;
						}
						AppLog.log("GoogleDrive!!!", "File with name " + fileName + " already exists in Google Drive. Upload skipped.");
						recordInfo.setGoogleDriveState(2);
						db.updateRecord(recordInfo);
						onUploadFinished();
					}
				});

				// A failed search is treated like a search with no match, and the upload is
				// attempted.
				findFileTask.addOnFailureListener(exception -> {
					uploadRecording(privateRecordFile, recordInfo);
				});
			}
			db.close();
		}

		public void uploadRecording(java.io.File privateRecordFile, RecordInfo recordInfo)
		{
			// The state is checked again because this method is public and its callers need not
			// filter first.
			if (recordInfo.getGoogleDriveState() != 2) {
				Task<String> uploadFileTask = driveTasks.uploadFile(settings.getGoogleDriveFolderId(), privateRecordFile);
				uploadFileTask.addOnSuccessListener(new OnSuccessListener<String>()
				{
					@Override
					public void onSuccess(String fileID)
					{
						AppLog.log("GoogleDrive!!!", "" + privateRecordFile.getName() + " uploaded successfully with and get Google Drive Id: " + fileID);
						CallRecordDatabase db = new CallRecordDatabase(App.getContext());
						recordInfo.setGoogleDriveState(2);
						db.updateRecord(recordInfo);
						db.close();
						onUploadFinished();
					}
				});

				// A failed upload still counts as finished so the dialog can close; the record
				// stays unmarked and is tried again on the next sync.
				uploadFileTask.addOnFailureListener(exception -> {
					exception.printStackTrace();
					onUploadFinished();
				});
			} else {
				AppLog.log("GoogleDrive!!!", privateRecordFile.getName() + " already marked  as uploaded. Uploading skipped.");
				onUploadFinished();
			}
		}

		private void setUpDrive()
		{
			AppLog.log("GoogleDrive!!!", "Set up google drive...");
			// The connected flag is set before the folder exists, because ensureFolderExists
			// completes asynchronously.
			settings.setGoogleDriveConnected(true);
			linkPreference.setTitle(getString(R.string.logout));
			linkPreference.setSummary(getString(R.string.google_drive_unlink));
			syncPreference.setEnabled(true);
			wifiOnlyPreference.setEnabled(true);
			deleteUploadedPreference.setEnabled(true);
			// make sure the app folder exists in Drive
			ensureFolderExists();

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent resultData)
		{
			// Only the sign-in request code 100 with an OK result and non-null data is handled
			// here; every result is still passed on to super.
			if (requestCode == 100 && resultCode == Activity.RESULT_OK && resultData != null) {
				handleSignInResult(resultData);
			}
			super.onActivityResult(requestCode, resultCode, resultData);
		}

	}
}
