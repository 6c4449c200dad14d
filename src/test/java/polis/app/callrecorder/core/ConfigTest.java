package polis.app.callrecorder.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

import polis.app.callrecorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void defaultsMatchThePreferenceScreens() throws Exception {
        Config settings = TestSupport.settings();
        assertTrue(settings.isServiceEnabled());
        assertEquals("audio", settings.getRecordingMethod());
        assertEquals("wav", settings.getFileFormat());
        assertEquals("1", settings.getAudioSource());
        // The in-call delay defaults to 0 seconds.
        assertEquals(0f, settings.getInCallDelay(), 0f);
        assertTrue(settings.isRecordingNotificationEnabled());
        assertFalse(settings.isPremium());
        assertFalse(settings.isDropboxConnected());
        assertTrue(settings.getStoragePath().endsWith("/CallRecorder/"));
    }

    @Test
    public void savedValuesAreReadBack() throws Exception {
        Config settings = TestSupport.settings();
        // An in-call delay that does not parse, such as "x", reads back as 0.
        TestSupport.prefs().edit().putString("out_call_delay", "2.5").putString("in_call_delay", "x").commit();
        assertEquals(2.5f, settings.getOutCallDelay(), 0f);
        assertEquals(0f, settings.getInCallDelay(), 0f);
        settings.setPath("/sdcard1/CallRecorder/");
        assertEquals("/sdcard1/CallRecorder/", settings.getStoragePath());
        // setDefaultPath restores the default folder after a custom path was set.
        settings.setDefaultPath();
        assertTrue(settings.getStoragePath().endsWith("/CallRecorder/"));
        int first = settings.getNotificationCounter();
        settings.incrementNotificationCounter();
        assertEquals(first + 1, settings.getNotificationCounter());
        // Relies on reset returning the counter to the value a fresh store starts with.
        settings.resetNotificationCounter();
        assertEquals(first, settings.getNotificationCounter());
    }

    @Test
    public void recordTextsShowDurationAndDate() {
        // GregorianCalendar months count from 0, so 2 is March. A length of 65000 ms is 1 min 5 s.
        RecordInfo record = new RecordInfo("Ann", "5551234", "In", new GregorianCalendar(2026, 2, 4, 17, 45).getTimeInMillis(), 65000, "/x.wav", 0);
        assertEquals("1:05", record.getDurationText());
        // 3723000 ms is 1 h 2 min 3 s, so hours appear. 999 ms is under a second and truncates to
        // 0:00.
        assertEquals("1:02:03", record.formatDuration(3723000));
        assertEquals("0:00", record.formatDuration(999));
        assertTrue(record.getDateText().contains("2026"));
    }
}
