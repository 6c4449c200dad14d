package polis.app.callrecorder.info;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTheVersionAndSendsAndCleansTheLog() throws Exception {
        TestSupport.settings();
        File log = new File(Environment.getExternalStorageDirectory(), "call_recorder.log");
        // While enable_log is off, logging creates no file.
        AppLog.log("Test", "before logging is on");
        assertFalse(log.exists());
        TestSupport.prefs().edit().putBoolean("enable_log", true).commit();
        AppLog.log("Test", "a logged line");

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
        assertEquals("1.0", fragment.findPreference("about").getSummary());
        int count = fragment.getPreferenceScreen().getPreferenceCount();
        // Send and clean are found by position as the last two entries. Adding an entry after them
        // breaks these lookups.
        Preference send = fragment.getPreferenceScreen().getPreference(count - 2);
        Preference clean = fragment.getPreferenceScreen().getPreference(count - 1);

        send.getOnPreferenceClickListener().onPreferenceClick(send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("a logged line"));
        // After sending, the log file also holds the app version line.
        assertTrue(text.contains("App version: 1.0"));

        clean.getOnPreferenceClickListener().onPreferenceClick(clean);
        // Cleaning deletes the log file.
        assertFalse(log.exists());
    }
}
