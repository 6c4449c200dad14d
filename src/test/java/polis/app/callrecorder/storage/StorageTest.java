package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.notification.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Config settings;

    @Before
    public void setUp() throws Exception {
        settings = TestSupport.settings();
        TestSupport.grantAllPermissions();
    }

    /**
     * Polls up to 100 times at 20 ms (about 2 s) until the view has text, because the storage
     * values appear after the screen starts. It gives whatever text is there when the limit runs
     * out, which may be empty.
     */
    private static String text(StorageActivity activity, int id) throws InterruptedException {
        for (int i = 0; i < 100 && ((TextView) activity.findViewById(id)).getText().length() == 0; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 200 × 20 ms (about 4 s) while busy holds, then runs TestSupport.idle once either
     * way. A timeout does not fail here; the assertions that follow catch it.
     */
    private static void waitWhile(java.util.function.BooleanSupplier busy) throws InterruptedException {
        for (int i = 0; i < 200 && busy.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        TestSupport.idle();
    }

    @Test
    public void storageScreenCountsTheRecordingsAndHidesThemFromTheMediaPlayer() throws Exception {
        TestSupport.addRecording("5551111", "In", System.currentTimeMillis(), "");
        TestSupport.addRecording("5552222", "Out", System.currentTimeMillis() - 60000, "");
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        assertEquals("2", text(activity, R.id.text_sd_card_total_files_value));
        assertEquals("2.0 kB", text(activity, R.id.text_sd_card_memory_occupied_value));
        assertTrue(text(activity, R.id.text_sd_card_free_memory_value).endsWith("B"));
        assertEquals(View.GONE, TestSupport.row(activity, "removable_storage").getVisibility());

        ((TextView) activity.findViewById(R.id.text_sd_card_total_files_value)).setText("");
        // The first click creates .nomedia and the second removes it.
        TestSupport.click(activity, "hide_from_media_player");
        assertTrue(new File(settings.getStoragePath(), ".nomedia").exists());
        assertEquals("2", text(activity, R.id.text_sd_card_total_files_value));
        TestSupport.click(activity, "hide_from_media_player");
        assertFalse(new File(settings.getStoragePath(), ".nomedia").exists());
    }

    @Test
    public void importAddsTheRecordingsNamedInTheRecordersForm() throws Exception {
        File folder = new File(settings.getStoragePath());
        folder.mkdirs();
        // Names follow the form year_month_day_hour_minute_number_state, with an optional _lock
        // before the extension. The .txt file does not fit this form, so only two records are
        // expected.
        new File(folder, "2026_03_04_17_45_5551234_In.wav").createNewFile();
        new File(folder, "2026_03_05_09_05_5559876_Out_lock.mp3").createNewFile();
        new File(folder, "notes_2026.txt").createNewFile();
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        TestSupport.click(activity, "import_recordings");
        waitWhile(NotificationHelper::isImporting);
        List<RecordInfo> records = TestSupport.records();
        assertEquals(2, records.size());
        // The later-dated file comes first.
        assertEquals("5559876", records.get(0).getPhoneNumber());
        assertEquals("Out", records.get(0).getCallState());
        assertEquals(1, (int) records.get(0).getLocked());
        assertEquals("In", records.get(1).getCallState());
        assertEquals(0, (int) records.get(1).getLocked());
    }

    @Test
    public void deleteOldRecordingsKeepsLockedAndRecentOnes() throws Exception {
        long now = System.currentTimeMillis();
        // Ages are 10 days, 10 days plus 1 minute (locked) and 7 days minus 1 hour. With a 7-day
        // interval, only the first should go.
        TestSupport.addRecording("5551111", "In", now - 10 * DAY, "");
        RecordInfo locked = TestSupport.addRecording("5552222", "In", now - 10 * DAY - 60000, "");
        locked.setLocked(1);
        new CallRecordDatabase(TestSupport.app()).updateRecord(locked);
        TestSupport.addRecording("5553333", "Out", now - 7 * DAY + 3600000, "");
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();

        // With the interval TestSupport.settings() leaves in place, cleaning removes nothing.
        TestSupport.click(activity, "delete_old_recordings");
        waitWhile(NotificationHelper::isCleaning);
        assertEquals(3, TestSupport.records().size());

        settings.setCleanStorageInterval(7);
        TestSupport.click(activity, "delete_old_recordings");
        waitWhile(NotificationHelper::isCleaning);
        List<RecordInfo> left = TestSupport.records();
        assertEquals(2, left.size());
        assertEquals("5553333", left.get(0).getPhoneNumber());
        assertEquals("5552222", left.get(1).getPhoneNumber());
        // The deleted record's file is gone from disk as well.
        assertEquals(2, new File(settings.getStoragePath()).list().length);
    }

    @Test
    public void deleteAutomaticallyAsksForDaysAndSchedulesTheCleaner() throws Exception {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        ComponentName bootReceiver = new ComponentName(activity, DeviceBootReceiver.class);
        TestSupport.click(activity, "auto_delete_recordings");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText("7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(7, settings.getCleanStorageInterval());
        // The boot receiver is enabled so the cleaner can be scheduled again after a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(bootReceiver));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        // Eight days is past the 7-day interval, so the fired alarm should remove this record.
        TestSupport.addRecording("5551111", "In", System.currentTimeMillis() - 8 * DAY, "");
        alarms.fireAlarm(alarm);
        TestSupport.idle();
        waitWhile(() -> !TestSupport.records().isEmpty());
        assertTrue(TestSupport.records().isEmpty());

        // While auto-delete is on, a click turns it off at once (interval 0) without a dialog.
        TestSupport.click(activity, "auto_delete_recordings");
        assertEquals(0, settings.getCleanStorageInterval());
        TestSupport.click(activity, "auto_delete_recordings");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, settings.getCleanStorageInterval());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager().getComponentEnabledSetting(bootReceiver));
        // The switch is child 1 of the row.
        assertFalse(((android.widget.Switch) ((android.view.ViewGroup) TestSupport.row(activity, "auto_delete_recordings")).getChildAt(1)).isChecked());
    }

    @Test
    public void afterBootTheCleanerIsScheduledAgainAndTheStatusShows() {
        // A nonzero interval at boot reschedules the alarm and posts exactly one notification.
        settings.setCleanStorageInterval(5);
        new DeviceBootReceiver().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(1, shadowOf((android.app.NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
