package polis.app.callrecorder.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.vending.billing.PlayBilling;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxHelper;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Covers the cloud settings screen, the Dropbox and Google Drive screens and the GCM upload
 * service. All of them read the shared Config from TestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private Config settings;

    @Before
    public void setUp() throws Exception {
        settings = TestSupport.settings();
        TestSupport.grantAllPermissions();
    }

    @After
    public void tearDown() {
        // The premium flag is set through a static PlayBilling call, so it outlives the test
        // instance. It is cleared here so a purchase granted in one test cannot unlock the cloud
        // screens in another.
        PlayBilling.setPurchasedForTest("premium", false);
    }

    /**
     * Builds a fresh settings activity on each call, so the current premium state is read again.
     * It returns the activity the click started. If nothing was started the result is null and the
     * caller's getComponent throws.
     */
    private static Intent clickCloud(String key) {
        CloudSettingsActivity activity = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cloudScreensOpenOnlyWithPremium() {
        // Without premium, both cloud entries lead to the purchase screen instead of their own
        // settings.
        assertEquals(BuyPremiumActivity.class.getName(), clickCloud("dropbox").getComponent().getClassName());
        assertEquals(BuyPremiumActivity.class.getName(), clickCloud("google_drive").getComponent().getClassName());
        PlayBilling.setPurchasedForTest("premium", true);
        assertEquals(DropboxPreferencesActivity.class.getName(), clickCloud("dropbox").getComponent().getClassName());
        assertEquals(GoogleDrivePreferencesActivity.class.getName(), clickCloud("google_drive").getComponent().getClassName());
    }

    @Test
    public void summariesSayEnabledForAConnectedCloud() {
        // Only Dropbox gets an access token. Google Drive's summary is expected to be an empty
        // string, not a "disabled" text.
        settings.setDropboxAccessToken("token");
        CloudSettingsActivity activity = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
        assertEquals("Enabled", fragment.findPreference("dropbox").getSummary());
        assertEquals("", fragment.findPreference("google_drive").getSummary());
    }

    @Test
    public void aPurchaseIsAnsweredUnpaid() {
        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        // Reaches the buy control by position: the second child of the first view under the
        // content frame. Reordering that layout breaks this line.
        android.view.ViewGroup offer = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        offer.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        // The purchase is not completed here, so premium stays off and the screen stays open for
        // another attempt.
        assertFalse(settings.isPremium());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dropboxLinkSignsInAndUnlinkClearsTheTokenAndFlags() throws Exception {
        DropboxPreferencesActivity activity = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup().get();
        // The sync row is disabled until an account is linked.
        assertFalse(TestSupport.row(activity, "dropbox_sync").isEnabled());
        TestSupport.click(activity, "dropbox_link");
        assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.addRecording("5551111", "In", System.currentTimeMillis(), "");
        CallRecordDatabase db = new CallRecordDatabase(TestSupport.app());
        // Puts every record into Dropbox state 2, so that logging out is seen to reset all rows
        // and not just one.
        db.getWritableDatabase().execSQL("UPDATE tbl_records SET dropbox = 2");
        settings.setDropboxAccessToken("token");
        // Rebuilt after the token is stored, because the screen reads the connected state when it
        // is created.
        activity = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup().get();
        assertTrue(TestSupport.texts(TestSupport.row(activity, "dropbox_link")).contains("Log out"));
        assertTrue(TestSupport.row(activity, "dropbox_sync").isEnabled());
        TestSupport.click(activity, "dropbox_link");
        assertFalse(settings.isDropboxConnected());
        assertTrue(TestSupport.texts(TestSupport.row(activity, "dropbox_link")).contains("Log in"));
        // A sum of 0 shows that every row went back to state 0.
        android.database.Cursor cursor = db.getReadableDatabase().rawQuery("SELECT SUM(dropbox) FROM tbl_records", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void dropboxSyncUploadsWhatIsNotUploadedAndAFailureResetsTheState() throws Exception {
        RecordInfo pending = TestSupport.addRecording("5551111", "In", System.currentTimeMillis(), "");
        RecordInfo uploaded = TestSupport.addRecording("5552222", "In", System.currentTimeMillis() - 60000, "");
        // Only this older record is marked uploaded; the newer one keeps the default state.
        uploaded.setDropboxState(2);
        new CallRecordDatabase(TestSupport.app()).updateRecord(uploaded);
        settings.setDropboxAccessToken("token");
        DropboxPreferencesActivity activity = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup().get();
        TestSupport.click(activity, "dropbox_sync");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls for up to 300 × 50 ms = 15 s. The looper is idled each time so the background sync
        // can post its results and dismiss the dialog.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertFalse(progress.isShowing());
        // The maximum is 2 here, with one pending record and one already in state 2.
        assertEquals(2, progress.getMax());
        // records() lists newest first, so index 0 is the pending record, now back at 0, and index
        // 1 is the uploaded one, still at 2.
        assertEquals(0, TestSupport.records().get(0).getDropboxState());
        assertEquals(2, TestSupport.records().get(1).getDropboxState());
    }

    @Test
    public void wifiOnlyAllowsOnlyWifi() {
        settings.setDropboxAccessToken("token");
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        DropboxHelper helper = new DropboxHelper(TestSupport.app());
        // While wifi-only is unset, a connected mobile network is allowed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(helper.isNetworkAllowed());
        TestSupport.prefs().edit().putBoolean("dropbox_wifi_only", true).commit();
        assertFalse(helper.isNetworkAllowed());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(helper.isNetworkAllowed());
        // Having no active network at all is never allowed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(helper.isNetworkAllowed());
    }

    @Test
    public void googleDriveLinkSignsInAndUnlinkSignsOut() {
        GoogleDrivePreferencesActivity activity = Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup().get();
        assertFalse(TestSupport.row(activity, "google_drive_sync").isEnabled());
        TestSupport.click(activity, "google_drive_link");
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The intent's text is the failure message, so an unexpected sign-in target can be seen.
        assertTrue(signIn.intent.toString(), signIn.intent.getComponent().getClassName().contains("SignInHubActivity"));

        // The sign-in result goes straight to the fragment with request code 100 and a default
        // account.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        activity.getSupportFragmentManager().findFragmentById(R.id.content_main_general)
                .onActivityResult(100, Activity.RESULT_OK, result);
        // The connected flag is set asynchronously, so the loop idles up to 100 times before
        // asserting.
        for (int i = 0; i < 100 && !settings.isGoogleDriveConnected(); i++) {
            TestSupport.idle();
        }
        assertTrue(settings.isGoogleDriveConnected());
        assertTrue(TestSupport.row(activity, "google_drive_sync").isEnabled());
        assertTrue(TestSupport.row(activity, "google_drive_wifi_only").isEnabled());
        assertTrue(TestSupport.row(activity, "google_drive_delete_uploaded_records").isEnabled());

        // Once linked, the same row logs out and disables the dependent rows again.
        TestSupport.click(activity, "google_drive_link");
        assertFalse(settings.isGoogleDriveConnected());
        assertFalse(TestSupport.row(activity, "google_drive_sync").isEnabled());
        assertTrue(TestSupport.texts(TestSupport.row(activity, "google_drive_link")).contains("Log in"));
    }

    @Test
    public void uploadAfterARecordingRunsByTagAndFailsForADeletedRecord() throws Exception {
        settings.setDropboxAccessToken("token");
        // Logging is turned on so the service writes the log file read below.
        TestSupport.prefs().edit().putBoolean("enable_log", true).commit();
        RecordInfo record = TestSupport.addRecording("5551111", "In", System.currentTimeMillis(), "");
        RecordInfo second = TestSupport.addRecording("5552222", "In", System.currentTimeMillis(), "");
        GCMService.scheduleDropboxSync(TestSupport.app(), record.getId());
        GCMService.scheduleDropboxSync(TestSupport.app(), second.getId());
        // Each scheduled sync appears as a start of GCMService. Every one is drained and run with
        // start id 1 until none are left.
        for (Intent scheduled; (scheduled = shadowOf(TestSupport.app()).getNextStartedService()) != null; ) {
            assertEquals(GCMService.class.getName(), scheduled.getComponent().getClassName());
            Robolectric.buildService(GCMService.class, scheduled).create().startCommand(0, 1);
        }
        String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "call_recorder.log").toPath()));
        assertTrue("both recordings are uploaded", log.contains("Execute Dropbox upload : 5551111") && log.contains("Execute Dropbox upload : 5552222"));

        GCMService service = Robolectric.buildService(GCMService.class).create().get();
        Bundle extras = new Bundle();
        extras.putLong("id", record.getId());
        // The Google Drive tag returns success for an id that still exists.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(new TaskParams("oneoff_sync_google_drive", extras)));
        new CallRecordDatabase(TestSupport.app()).deleteRecord(record);
        // After the record is deleted, the Dropbox task for its id reports failure.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(new TaskParams("oneoff_sync_dropbox", extras)));
    }
}
