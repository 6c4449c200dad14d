package polis.app.callrecorder.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private PermissionsActivity askForPermissions() throws Exception {
        TestSupport.settings();
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity.findViewById(R.id.permissions_button_ok).performClick();
        return activity;
    }

    @Test
    public void okAsksForTheMissingPermissionsAndAllGrantedFinishes() throws Exception {
        PermissionsActivity activity = askForPermissions();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains("android.permission.RECORD_AUDIO"));
        // No permissions are granted in this test, so all 9 are requested.
        assertEquals(9, asked.length);
        // A zeroed int array means every result is PERMISSION_GRANTED.
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(80, asked, granted);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDenialOpensTheHelpPage() throws Exception {
        PermissionsActivity activity = askForPermissions();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // A single denied permission is enough to open the help page and finish.
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(80, asked, results);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://app-help.example/permissions/", help.getDataString());
        assertTrue(activity.isFinishing());
    }
}
