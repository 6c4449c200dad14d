/*
 * Checks and requests the runtime permissions the recorder needs, and handles the user's answer.
 * getMissingPermissions and hasAllPermissions test the same nine permissions: one lists those not
 * granted so they can be requested, the other reports whether all are granted.
 * handlePermissionResult receives the result forwarded from PermissionsActivity. If every
 * requested permission was granted, it finishes that activity with RESULT_OK. Otherwise, it opens
 * a help page in a browser and finishes the activity without setting a result. Both finishing
 * paths act only when the stored context is a PermissionsActivity, so with any other context
 * handlePermissionResult does nothing.
 */
package polis.app.callrecorder.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionChecker {

    /**
     * Used for the permission checks and, when it is a PermissionsActivity, for finishing that
     * activity.
     */
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Sets RESULT_OK before finish so the result reaches the caller; with a context that is not a
     * PermissionsActivity, nothing happens.
     */
    private void finishWithResult() {
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).setResult(Activity.RESULT_OK);
            ((PermissionsActivity) context).finish();
        }
    }

    /**
     * Checks the nine permissions in a fixed order and collects each one not granted; the list is
     * empty when all are granted, and it is built fresh on each call.
     */
    public ArrayList<String> getMissingPermissions() {
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }
        // INTERNET and ACCESS_NETWORK_STATE are normal-level permissions that are granted at
        // install time when declared, so they appear here only if the manifest does not declare
        // them.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        return missingPermissions;
    }

    /**
     * Must test the same nine permissions as getMissingPermissions; otherwise the OK button could
     * skip a request or ask for an empty list.
     */
    public static boolean hasAllPermissions(Context context) {
        boolean hasRecordAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasWriteExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasInternetPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasNetworkState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasModifySettings = ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasProcessCalls = ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCallLog = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;

        // True only when all nine checks passed; a single missing permission makes the whole
        // result false.
        return (hasRecordAudio &&
                hasWriteExternalStorage &&
                hasPhoneState &&
                hasProcessCalls &&
                hasCallLog &&
                hasReadContacts &&
                hasInternetPermission &&
                hasNetworkState &&
                hasModifySettings);
    }

    /**
     * The request code is not checked, so any permission result passed in is treated the same way.
     */
    public void handlePermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty array counts as not granted, so a cancelled request leads to the help page
        // instead of success.
        boolean allGranted = permissions.length > 0; // empty when the request was cancelled
        if (permissions.length > 0) {
            // A single denied entry is enough to clear the flag; later entries cannot set it back.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        }
        if (allGranted) {
            finishWithResult();
        } else {
            // On denial, the help page opens in a browser and the activity finishes without
            // setting a result.
            if (context instanceof PermissionsActivity) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/permissions/"));
                context.startActivity(intent);
                ((PermissionsActivity) context).finish();
            }
        }
    }
}
