/*
 * Links and unlinks the Dropbox account and uploads call recordings. The constructor loads Config
 * and sets up the shared client when a token is stored. uploadAllRecordings shows a progress
 * dialog and starts DropboxUploadAllTask, which calls uploadRecording for each pending record.
 * uploadRecording goes through uploadChunked, which sends files under 8 MiB with uploadSmallFile
 * and larger ones through a retried upload session. Outcomes are written back to each record's
 * Dropbox state in CallRecordDatabase: 2 after success, or 0 on failure so the next run picks the
 * record up again.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class DropboxHelper {

    /**
     * Set by uploadAllRecordings, then read and cleared by DropboxCancelListener; it stays null
     * when the network check fails.
     */
    DropboxUploadAllTask uploadTask;
    ProgressDialog pd;
    Config settings;
    Context context;

    /**
     * Config is initialized before any use. The client is built only when a token is stored, so
     * getClient throws until finishAuthentication stores one.
     */
    public DropboxHelper(Context context) {
        this.context = context;
        settings = Config.getInstance();
        settings.init(context);

        if (settings.isDropboxConnected()) {
            DropboxClientHolder.initClient(settings.getDropboxAccessToken());
        }
    }

    /**
     * Starts the Dropbox OAuth2 flow in the given activity; the token is collected later by
     * finishAuthentication once the activity resumes.
     */
    private void startAuthentication(Activity context) {
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Unlinks the account: drops the stored token and has the database clear its cloud flags,
     * opening and closing its own database instance.
     */
    private void clearRecordings() {
        settings.clearDropboxAccessToken();
        CallRecordDatabase db = new CallRecordDatabase(context);
        db.clearCloudFlags();
        db.close();
    }

    /**
     * Works as a toggle: when linked it unlinks, otherwise it starts authentication.
     */
    public void connectDropbox(Activity context) {
        if (settings.isDropboxConnected()) {
            clearRecordings();
        } else {
            startAuthentication(context);
        }
    }

    /**
     * A null token, as when no authentication result is waiting, leaves settings and client
     * unchanged, so this can run on every resume.
     */
    public void finishAuthentication() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            settings.setDropboxAccessToken(accessToken);
            DropboxClientHolder.initClient(settings.getDropboxAccessToken());
        }
    }

    /**
     * The dialog and its title use the passed context, which must be able to host a dialog, while
     * the Cancel label and the task use the helper's stored context.
     */
    public void uploadAllRecordings(Context context) {

        pd = new ProgressDialog(context);
        pd.setTitle(context.getString(R.string.dropbox));
        // The dialog can't be dismissed by Back or an outside touch, so the Cancel button is the
        // way to close it, including when no task is started below.
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setProgress(0);
        pd.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.cancel), new DropboxCancelListener(this));
        pd.show();

        // When the network is not allowed no task starts, and the dialog stays open until Cancel
        // is pressed.
        if (isNetworkAllowed()) {
            uploadTask = new DropboxUploadAllTask(this.context, DropboxClientHolder.getClient(), pd, this);
            uploadTask.execute();
        }
    }

    /**
     * Wi-Fi always allows uploads, a mobile connection allows them only when the Wi-Fi-only
     * setting is off, and no active network returns false.
     */
    public boolean isNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isWiFiActive = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        boolean is2GActive = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        boolean isWifiOnly = settings.isDropboxWifiOnly();
        return (is2GActive && !isWifiOnly) || isWiFiActive;
    }

    /**
     * Sends the file in one request to the Dropbox root under its own name, overwriting any
     * existing file. The record is set to 2 only when metadata comes back; every exception resets
     * it to 0 and returns false. A null metadata still returns true.
     */
    private Boolean uploadSmallFile(File file, RecordInfo record) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            FileMetadata metadata = DropboxClientHolder.getClient().files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            if (metadata != null) {
                CallRecordDatabase db = new CallRecordDatabase(context);
                record.setDropboxState(2);
                db.updateRecord(record);
                db.close();
            }
            return true;
        } catch (DbxException e) {
            CallRecordDatabase db = new CallRecordDatabase(context);
            record.setDropboxState(0);
            db.updateRecord(record);
            db.close();
            return false;
        } catch (IOException e) {
            CallRecordDatabase db = new CallRecordDatabase(context);
            record.setDropboxState(0);
            db.updateRecord(record);
            db.close();
            return false;
        } catch (Exception e) {
            CallRecordDatabase db = new CallRecordDatabase(context);
            record.setDropboxState(0);
            db.updateRecord(record);
            db.close();
            AppLog.log("!!!Dropbox", "File upload error: " + file.getName());
            return false;
        }

    }

    /**
     * Uploads the file at recordPath only if it exists. On success the file and its record are
     * deleted when the delete-uploaded setting is on; otherwise the record is set to 2. A missing
     * file or a false from uploadChunked leaves the state as it was, and any exception resets it
     * to 0. Returns true on every path, so callers learn the outcome only through the stored
     * state.
     */
    public Boolean uploadRecording(String recordPath, RecordInfo record) {
        try {
            AppLog.log("!!!Dropbox ", "Start uploading file " + recordPath);
            try {
                File recordFile = new File(recordPath);
                if (recordFile.exists()) {
                    if (uploadChunked(DropboxClientHolder.getClient(), recordFile, record)) {
                        AppLog.log("DropboxHelper", "File uploaded successfully" + recordPath);
                        CallRecordDatabase db = new CallRecordDatabase(context);
                        if (settings.isDropboxDeleteUploaded()) {
                            AppLog.log("DropboxHelper", "Delete uploaded " + record.getFilePath());

                            try {
                                // The database row is removed only when the file delete reports
                                // success.
                                if (new File(record.getFilePath()).delete()) {
                                    db.deleteRecord(record);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            AppLog.log("DropboxHelper", "Mark recording as uploaded" + record.getFilePath());

                            record.setDropboxState(2);
                            db.updateRecord(record);
                        }
                        db.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CallRecordDatabase db = new CallRecordDatabase(context);
                record.setDropboxState(0);
                db.updateRecord(record);
                db.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    /**
     * Larger files open an upload session with the first 8 MiB, append full 8 MiB chunks while
     * more than one chunk remains, and finish with the rest. A 20 MiB file goes to 8 at the start,
     * 16 after one append, then a 4 MiB finish. Returns false on a non-retryable error or after
     * five failed attempts.
     */
    private Boolean uploadChunked(DbxClientV2 dbxClient, File localFile, RecordInfo record) {

        long size = localFile.length();
        long uploaded = 0L;
        final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
        final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

        if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {
            return uploadSmallFile(localFile, record);
        }

        // Chunked uploader
        String sessionId = null;
        // Each attempt reopens the file and skips to uploaded, reusing sessionId once a session
        // exists, so a retry resumes from the last sent offset. An incorrect-offset error moves
        // uploaded to the server's offset and uses up an attempt.
        for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
            if (i > 0) {
                System.out.printf("Retrying chunked upload (%d / %d attempts)\n",
                        i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
            }

            try (FileInputStream iss = new FileInputStream(localFile)) {
                iss.skip(uploaded);
                // if this is a retry, make sure seek to the correct offset
                if (sessionId == null) {
                    sessionId = dbxClient.files().uploadSessionStart()
                            .uploadAndFinish(iss, CHUNKED_UPLOAD_CHUNK_SIZE)
                            .getSessionId();
                    // Counted as a full chunk because the file is at least 8 MiB here.
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    printProgress(uploaded, size);
                }

                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                // Strictly greater leaves between zero and one full chunk for the finish call; a
                // file of exactly 8 MiB finishes with zero bytes.
                while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                    dbxClient.files().uploadSessionAppendV2(cursor)
                            .uploadAndFinish(iss, CHUNKED_UPLOAD_CHUNK_SIZE);
                    uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    printProgress(uploaded, size);
                    cursor = new UploadSessionCursor(sessionId, uploaded);
                }

                long remaining = size - uploaded;
                // Unlike uploadSmallFile, this commits with ADD mode and the local modification
                // time.
                CommitInfo commitInfo = CommitInfo.newBuilder("/" + localFile.getName())
                        .withMode(WriteMode.ADD)
                        .withClientModified(new Date(localFile.lastModified()))
                        .build();
                FileMetadata metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                        .uploadAndFinish(iss, remaining);

                System.out.println(metadata.toStringMultiline());
                return true;
            } catch (RetryException ex) {
                try {
                    // Waits for the backoff the server asked for before the next attempt.
                    Thread.sleep(ex.getBackoffMillis());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } catch (NetworkIOException ex) {
                // Allow to retry
                continue;
            } catch (UploadSessionLookupErrorException ex) {
            /*
             * If we made it here, then the upload session went wrong. Check the type of error
             * and deal with each type.
             */
                if (ex.errorValue.isIncorrectOffset()) {
                    // Retry from the offset reported by the server
                    uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    // Some other error occurred so don't attempt to retry
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    return false;
                }
            } catch (UploadSessionFinishErrorException ex) {
        /*
         * If we made it here, then the upload session went wrong. Check the type of error
         * and deal with each type.
         */
                if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    // Retry from the offset reported by the server
                    uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    // Some other error occurred so don't attempt to retry
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    return false;
                }
            } catch (DbxException ex) {
                System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                return false;
            } catch (IOException ex) {
                System.err.println("Error reading from file \"" + localFile + "\": " + ex.getMessage());
                return false;
            }
        }

        // Reached when all five attempts end in retryable errors.
        return false;
    }

    /**
     * Prints bytes sent and the percentage: 8 MiB of 20 MiB prints 40.00%. Only uploadChunked
     * calls it, with a size of at least 8 MiB, so size is never zero.
     */
    private static void printProgress(long withOffset, long size) {
        System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n", withOffset, size, 100 * (withOffset / (double) size));
    }

}
