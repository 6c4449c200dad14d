/*
 * Runs in the background and uploads every recording whose Dropbox state is 0. doInBackground
 * reads all records, marks each pending one as 1 in the database and hands it to
 * DropboxHelper.uploadRecording, moving the shared progress dialog forward per record.
 * onPostExecute dismisses the dialog. DropboxCancelListener cancels the task, and the loop checks
 * for that before each record.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.RecordInfo;

public class DropboxUploadAllTask extends AsyncTask<String, Void, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private ProgressDialog progressDialog;
    private DropboxHelper helper;

    public DropboxUploadAllTask(Context context, DbxClientV2 client, ProgressDialog progressDialog, DropboxHelper helper) {
        this.context = context;
        this.client = client;
        this.progressDialog = progressDialog;
        this.helper = helper;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Not called for a cancelled task; in that case the Cancel button closes the dialog.
        progressDialog.dismiss();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean success = true;
        // upload not uploaded records
        List<RecordInfo> notUploadedFiles = new ArrayList<>();
        CallRecordDatabase db = new CallRecordDatabase(context);

        // The progress maximum counts every record, including those skipped as not pending.
        notUploadedFiles.addAll(db.getAllRecords());
        // set total progress for progressBar
        progressDialog.setMax(notUploadedFiles.size());
        AppLog.log("Dropbox UploadAllFilesUI  Files = ", String.valueOf(notUploadedFiles.size()));
        int current = 0;
        for (RecordInfo info : notUploadedFiles) {
            current = current + 1;
            progressDialog.setProgress(current);

            // The loop itself stops only here, between records.
            if (isCancelled()) {
                success = false;
                break;
            }
            if (info.getDropboxState() == 0) {
                // Stored as 1 before the upload begins; uploadRecording and its helpers then write
                // 2 on success or 0 on failure.
                info.setDropboxState(1);
                db.updateRecord(info);
                // Because uploadRecording returns true on every path, success turns false only
                // through cancellation.
                success = success & helper.uploadRecording(info.getFilePath(), info);
            }
        }

        db.close();
        AppLog.log("Dropbox UploadAllFilesUI ", " is Ended");
        return success;
    }
}
