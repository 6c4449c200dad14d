/*
 * Runs in the background and uploads a single record through DropboxHelper.uploadRecording when
 * its Dropbox state is 0; otherwise it does nothing and returns true.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import polis.app.callrecorder.core.RecordInfo;

public class DropboxUploadTask extends AsyncTask<String, Void, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private DropboxHelper helper;
    private RecordInfo record;

    public DropboxUploadTask(Context context, DbxClientV2 client, DropboxHelper helper, RecordInfo record) {
        this.context = context;
        this.client = client;

        this.helper = helper;
        this.record = record;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean success = true;
        // Unlike the upload-all task, this does not set the state to 1 before uploading.
        if (record.getDropboxState() == 0) {
            success = success & helper.uploadRecording(record.getFilePath(), record);
        }
        // True in every case, since uploadRecording returns true on every path.
        return success;
    }
}
