package polis.app.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.permissions.PermissionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheRecordingsOfTheDatabase() throws Exception {
        // Resets the shared singletons for this test's application before anything reads them.
        TestSupport.settings();
        TestSupport.grantAllPermissions();
        // The recordings are one and two minutes old, so the two rows have different dates.
        TestSupport.addRecording("5551234", "In", System.currentTimeMillis() - 60000, "");
        TestSupport.addRecording("5559876", "Out", System.currentTimeMillis() - 120000, "");

        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // The launcher activity is the passcode screen, which must then open MainActivity.
        assertEquals(PasscodeActivity.class.getName(), launch.getComponent().getClassName());
        Activity passcode = Robolectric.buildActivity(PasscodeActivity.class, launch).setup().get();
        Intent next = shadowOf(passcode).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets posted work such as loading the list finish before counting.
        TestSupport.idle();
        RecyclerView list = main.findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(TestSupport.texts(main).contains("5551234"));
        assertTrue(TestSupport.texts(main).contains("5559876"));
    }

    @Test
    public void missingPermissionsOpenThePermissionsScreen() throws Exception {
        // No permissions are granted here, so MainActivity must send the user to the permissions
        // screen.
        TestSupport.settings();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
