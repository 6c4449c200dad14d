package polis.app.callrecorder.service;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import polis.app.callrecorder.TestSupport;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.filter.CallFilter;
import polis.app.callrecorder.notification.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls come as the phone's broadcasts; the microphone is Robolectric's AudioRecord source, a 16-bit tone. */
@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {

    private Application app;
    private Config settings;
    /**
     * Written by the recording thread and read by the test thread, hence volatile; static, so
     * answer() resets it for each call.
     */
    private static volatile int bytesRead;

    @Before
    public void setUp() throws Exception {
        settings = TestSupport.settings();
        TestSupport.grantAllPermissions();
        app = TestSupport.app();
        // All three read paths give the same tone, so the test holds whichever buffer kind the
        // service reads with.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read takes real time, so a 600 ms call yields about 30 reads rather than a
                // flood.
                pause();
                for (int i = 0; i < size; i++) {
                    data[offset + i] = tone(i);
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pause();
                // size is in bytes: size / 2 samples, each written low byte first, as 16-bit PCM
                // in a WAV is stored.
                for (int i = 0; i < size / 2; i++) {
                    data[offset + 2 * i] = (byte) tone(i);
                    data[offset + 2 * i + 1] = (byte) (tone(i) >> 8);
                }
                // Only byte-array reads are counted; the WAV test compares this total with the
                // data chunk size.
                bytesRead += size;
                return size;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                pause();
                for (int i = 0; i < size / 2; i++) {
                    buffer.putShort(2 * i, tone(i));
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static short tone(int i) {
        // Amplitude 8000 out of 32767, about 19 samples per period; tone(0) is 0 and tone(1) is
        // about 2617, which is what shows the sample order in the file.
        return (short) (8000 * Math.sin(i / 3.0));
    }

    /** A read takes 20 ms; one under way at the hang-up still ends 100 ms later. */
    private static void pause() {
        // Interrupting the recording thread at the hang-up must not cut a read short, so the first
        // interrupt only lengthens it by 100 ms.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException again) {
                // A second interrupt is passed back on by restoring the flag, so the reader still
                // sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // The broadcast receiver runs on the main looper, so it has to be idled before the next
        // state is sent.
        TestSupport.idle();
    }

    /**
     * Rings (as Android 9 does, once without the number and once with it) or dials number, answers; returns the
     * started recording service, or null when nothing records.
     */
    private ServiceController<RecordingService> answer(String number, boolean incoming) {
        bytesRead = 0;
        if (incoming) {
            // The first RINGING has no number and the second has it; the receiver has to keep the
            // number from the later one.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        } else {
            // For outgoing calls the number only arrives in NEW_OUTGOING_CALL, before OFFHOOK.
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
            TestSupport.idle();
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // OFFHOOK is what starts the service; no started intent means the receiver chose not to
        // record.
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            // The hang-up still queues a stop intent; draining it keeps a later answer() in the
            // same test from taking it as its own start.
            while (shadowOf(app).getNextStartedService() != null) {
                // the hang-up's stop, with nothing recording
            }
            return null;
        }
        return Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
    }

    /** Hangs up and waits for the service to keep the recording and stop. */
    private RecordInfo hangUp(ServiceController<RecordingService> service) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // IDLE queues a stop intent, which is delivered by hand with the next start id.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitStop(service);
        List<RecordInfo> records = TestSupport.records();
        assertEquals(1, records.size());
        return records.get(0);
    }

    /** Waits for the service's background stop to end and the service to stop itself. */
    private static void awaitStop(ServiceController<RecordingService> service) throws InterruptedException {
        // At most 200 × 50 ms = 10 s. The looper is idled each round so results posted by the
        // background stop run. A timeout does not fail here; the caller's asserts do.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
    }

    private RecordInfo record(String method, String format, String number, boolean incoming) throws Exception {
        settings.init(app);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recording_method", method).putString("fileFormat", format).commit();
        ServiceController<RecordingService> service = answer(number, incoming);
        TestSupport.idle();
        // About 600 ms of sound at 20 ms per read.
        Thread.sleep(600);
        return hangUp(service);
    }

    private static byte[] head(File file, int length) throws Exception {
        byte[] head = new byte[length];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(head);
        }
        return head;
    }

    @Test
    public void incomingCallIsRecordedToWavAndListed() throws Exception {
        RecordInfo record = record("audio", "wav", "5551234", true);
        assertEquals("5551234", record.getPhoneNumber());
        assertEquals("In", record.getCallState());
        File file = new File(record.getFilePath());
        assertTrue(file.getName().endsWith("_5551234_In.wav"));

        // Canonical 44-byte little-endian WAV header: RIFF size at 4, sample rate at 24, data size
        // at 40.
        ByteBuffer header = ByteBuffer.wrap(head(file, 44)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(head(file, 4)));
        int dataBytes = header.getInt(40);
        assertTrue(dataBytes > 0);
        assertEquals(file.length() - 44, dataBytes);
        // Lets a read still under way finish, so a read that missed the file would show up as
        // bytesRead greater than dataBytes.
        Thread.sleep(200);
        assertEquals("every read is in the file, the one under way at the hang-up too", bytesRead, dataBytes);
        assertEquals(36 + dataBytes, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        // The second sample, at offset 46, is used because the first, tone(0), is 0 and would pass
        // with either byte order.
        assertEquals(tone(1), ByteBuffer.wrap(head(file, 48)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort(46));

        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("5551234", shadowOf(notifications).getNotification(10).extras.getString(android.app.Notification.EXTRA_TITLE));
        // After the saved-call notice (id 10) the counter stands at 11. Dismissing notification 3
        // through its delete intent brings it back to 10.
        assertEquals(11, settings.getNotificationCounter());
        shadowOf(notifications).getNotification(3).deleteIntent.send();
        TestSupport.idle();
        assertEquals(10, settings.getNotificationCounter());
    }

    @Test
    public void outgoingCallIsRecordedToMp3Frames() throws Exception {
        RecordInfo record = record("audio", "mp3", "5559876", false);
        assertEquals("Out", record.getCallState());
        byte[] head = head(new File(record.getFilePath()), 2);
        // An MPEG audio frame starts with 11 set sync bits: all of the first byte and the top
        // three bits of the second.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);
    }

    /** The phone's encoders for the media method. */
    private static void addEncoder(String mimeType, int sampleRate) {
        // The media method only finds encoders added to the shadow codec list: one mono encoder
        // per mime type, named after it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mimeType).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(mimeType, sampleRate, 1)).build()).build());
    }

    @Test
    public void mediaMethodMuxesM4aAndAmr() throws Exception {
        addEncoder("audio/mp4a-latm", 44100);
        addEncoder("audio/3gpp", 8000);
        RecordInfo m4a = record("media", "m4a", "5551111", true);
        assertTrue(m4a.getFilePath().endsWith(".m4a"));
        assertTrue(new File(m4a.getFilePath()).length() > 0);
        // hangUp() expects exactly one record, so the first recording's row is cleared before the
        // second.
        new CallRecordDatabase(app).resetTables();
        RecordInfo amr = record("media", "amr", "5552222", true);
        assertTrue(amr.getFilePath().endsWith(".amr"));
        assertTrue(new File(amr.getFilePath()).length() > 0);
    }

    @Test
    public void hiddenNumberIsRecordedAsHidden() throws Exception {
        // A null number leaves out EXTRA_INCOMING_NUMBER altogether.
        RecordInfo record = record("audio", "wav", null, true);
        assertEquals("hidden", record.getPhoneNumber());
        assertTrue(record.getFilePath().endsWith("_hidden_In.wav"));
    }

    @Test
    public void nothingIsRecordedWhileRecordingIsOff() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_recording", false).commit();
        assertNull(answer("5551234", true));
    }

    @Test
    public void filterRecordsOnlyOrNeverItsNumbers() throws Exception {
        CallRecordDatabase db = new CallRecordDatabase(app);
        db.insertFilter(new CallFilter("5551234", app));
        db.close();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // With filtering_method true only listed numbers are recorded; with false, listed numbers
        // never are.
        prefs.edit().putBoolean("enable_filter", true).putBoolean("filtering_method", true).commit();
        assertNull(answer("5550000", true));
        prefs.edit().putBoolean("filtering_method", false).commit();
        assertNull(answer("5551234", true));
        ServiceController<RecordingService> recorded = answer("5550000", false);
        assertEquals("5550000", hangUp(recorded).getPhoneNumber());
    }

    @Test
    public void aRecordingThatCannotBeWrittenShowsAnError() throws Exception {
        File plainFile = new File(app.getFilesDir(), "plain");
        assertTrue(plainFile.createNewFile());
        // The folder would have to sit inside a regular file, so it cannot be created and writing
        // fails.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_path", plainFile + "/CallRecorder").commit();
        ServiceController<RecordingService> service = answer("5551234", true);
        TestSupport.idle();
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Error during recording", shadowOf(notifications).getNotification(2).extras.getString(android.app.Notification.EXTRA_TITLE));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitStop(service);
        // Even after the error, the hang-up must still stop the service, and nothing is listed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(TestSupport.records().isEmpty());
    }

    @Test
    public void aCallThatStartsWhileTheLastIsSavedKeepsRecording() throws Exception {
        ServiceController<RecordingService> service = answer("5551234", true);
        TestSupport.idle();
        Thread.sleep(300);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The next call's start arrives while the stop from startId 2 is still saving on its
        // background thread.
        service.withIntent(new Intent(app, RecordingService.class).setAction(RecordingService.ACTION_START)
                .putExtra(RecordingService.EXTRA_NUMBER, "5555678").putExtra(RecordingService.EXTRA_CALL_STATE, "In")).startCommand(0, 3);
        // Waits up to 5 s for the first call to be saved.
        for (int i = 0; i < 100 && TestSupport.records().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        TestSupport.idle();
        // The save finishing must not stop the service while the second call is recording.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(300);
        service.withIntent(new Intent(app, RecordingService.class).setAction(RecordingService.ACTION_STOP)).startCommand(0, 4);
        awaitStop(service);
        assertEquals("5555678", TestSupport.records().get(0).getPhoneNumber());
    }

    @Test
    public void recordingWaitsForTheCallDelay() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("in_call_delay", "2").commit();
        File folder = new File(settings.getStoragePath());
        ServiceController<RecordingService> service = answer("5551234", true);
        // idleFor moves the main looper's clock, so the delay of "2" (1.5 s, then 2.1 s in all)
        // passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(new File(folder, "x").getParentFile().list((dir, name) -> name.endsWith(".wav")).length > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, folder.list((dir, name) -> name.endsWith(".wav")).length);
        hangUp(service);
    }

    @Test
    public void importReadsTheRecordingFileNamesBack() throws Exception {
        // Month 2 is the third month, because Calendar months start at 0.
        long callDate = new java.util.GregorianCalendar(2026, 2, 4, 17, 45).getTimeInMillis();
        File folder = new File(settings.getStoragePath());
        folder.mkdirs();
        new File(folder, RecordingService.fileName(callDate, "+15551234", "Out", "mp3")).createNewFile();
        NotificationHelper notifications = NotificationHelper.getInstance();
        notifications.init(app);
        notifications.importRecordings(app);
        // Import runs in the background; polls up to 5 s.
        for (int i = 0; i < 100 && NotificationHelper.isImporting(); i++) {
            Thread.sleep(50);
        }
        List<RecordInfo> records = TestSupport.records();
        assertEquals(1, records.size());
        assertEquals("+15551234", records.get(0).getPhoneNumber());
        assertEquals("Out", records.get(0).getCallState());
        // Only whole minutes are compared.
        assertEquals(callDate / 60000, records.get(0).getDateMillis() / 60000);
    }
}
