package polis.app.callrecorder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.aac.AacEncoder;
import polis.app.callrecorder.codec.aac.EncoderOutput;
import polis.app.callrecorder.codec.mp3.Mp3Encoder;
import polis.app.callrecorder.codec.mp3.Mp3Recorder;
import polis.app.callrecorder.codec.mp3.Mp3Writer;
import polis.app.callrecorder.codec.wav.WavRecorder;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.notification.NotificationHelper;

/**
 * Records the call in the foreground: after the in- or out-call delay it starts the recorder that Config names
 * (audio: WAV or MP3; media: M4A or AMR) and, when the call ends, stops it and keeps the recording.
 */
public class RecordingService extends Service {

    static final String ACTION_START = "polis.app.callrecorder.START_RECORDING";
    static final String ACTION_STOP = "polis.app.callrecorder.STOP_RECORDING";
    static final String EXTRA_NUMBER = "number";
    static final String EXTRA_CALL_STATE = "call_state";
    /** NotificationHelper's recording progress notification. */
    private static final int PROGRESS_NOTIFICATION_ID = 1;
    /**
     * 16 kHz, used for WAV and MP3 only.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Main looper: pendingStart and stopRecorder are only read and written on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingStart;
    private Runnable stopRecorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a recording is pending or running is ignored, so one call has one
        // recorder.
        if (intent != null && ACTION_START.equals(intent.getAction()) && pendingStart == null && stopRecorder == null) {
            NotificationHelper notifications = NotificationHelper.getInstance();
            notifications.init(this);
            Notification notification = notifications.buildRecordingProgress(this, true);
            if (notification != null) {
                // Without a notification the service is not put in the foreground.
                startForeground(PROGRESS_NOTIFICATION_ID, notification);
            }
            String number = intent.getStringExtra(EXTRA_NUMBER);
            String callState = intent.getStringExtra(EXTRA_CALL_STATE);
            Config settings = Config.getInstance();
            settings.init(this);
            // Any call state other than "In" uses the out-call delay; the seconds are turned into
            // milliseconds, so 1.5 gives 1500 ms.
            float delaySeconds = "In".equals(callState) ? settings.getInCallDelay() : settings.getOutCallDelay();
            pendingStart = () -> {
                // Cleared before the recorder starts, so a later start or stop sees no pending
                // start.
                pendingStart = null;
                startRecorder(settings, number, callState);
            };
            handler.postDelayed(pendingStart, (long) (delaySeconds * 1000));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
            // Taken and cleared on the main thread, so a second stop cannot run the same recorder
            // twice.
            Runnable stop = stopRecorder;
            stopRecorder = null;
            // Stopping can wait on encoders and files, up to 5 s for media, so it runs off the
            // main thread.
            new Thread(() -> {
                if (stop != null) {
                    stop.run();
                }
                handler.post(() -> {
                    if (pendingStart == null && stopRecorder == null) { // no new call started meanwhile
                        finishRecording();
                    }
                });
            }).start();
        }
        // The service is not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    /** yyyy_MM_dd_HH_mm_number_In|Out.ext, the form that NotificationHelper.importFolder reads back. */
    static String fileName(long callDate, String number, String callState, String extension) {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US).format(new Date(callDate))
                + "_" + number + "_" + callState + "." + extension;
    }

    private void startRecorder(Config settings, String number, String callState) {
        String format = settings.getFileFormat();
        // The setting must hold an integer; otherwise parseInt throws and the error notification
        // below is shown.
        int audioSource = Integer.parseInt(settings.getAudioSource());
        // The call date is when recording starts, after the delay, not when the call began.
        long callDate = System.currentTimeMillis();
        File folder = new File(settings.getStoragePath());
        // The result is ignored; a folder that can't be made fails when the file is opened, and
        // that is reported below.
        folder.mkdirs();
        String path = new File(folder, fileName(callDate, number, callState, format)).getAbsolutePath();
        try {
            if ("media".equals(settings.getRecordingMethod())) {
                EncoderOutput output = new EncoderOutput(path, format);
                new AacEncoder(audioSource, output, null, this, format);
                output.startRecording();
                stopRecorder = () -> {
                    try {
                        // Waits up to 5 s for the file; the recording is saved even if the wait
                        // ran out.
                        output.stopRecording(5000);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set; the recording is still saved.
                        Thread.currentThread().interrupt();
                    }
                    RecordingSaver.saveRecording(this, number, callState, callDate, path);
                };
            } else if ("mp3".equals(format)) {
                Mp3Recorder recorder = new Mp3Recorder(audioSource, SAMPLE_RATE, this);
                Mp3Encoder encoder = new Mp3Encoder(SAMPLE_RATE);
                Mp3Writer writer = new Mp3Writer();
                encoder.setWriter(writer);
                recorder.setListener(encoder);
                // The file is opened before the encoder and recorder that feed it start.
                writer.start(path);
                try {
                    encoder.start();
                    recorder.start();
                } catch (RuntimeException e) {
                    writer.stop();
                    encoder.stop();
                    throw e;
                }
                stopRecorder = () -> {
                    // Stops in the order the data flows: source, encoder, then the file.
                    recorder.stop();
                    encoder.stop();
                    writer.stop();
                    RecordingSaver.saveRecording(this, number, callState, callDate, path);
                };
            } else {
                WavRecorder recorder = new WavRecorder(audioSource, path, SAMPLE_RATE, this, number, callState, callDate);
                recorder.start();
                // No RecordingSaver step is added here; WavRecorder is given the call's details
                // itself.
                stopRecorder = recorder::stop;
            }
        } catch (Exception e) {
            // A failed start leaves stopRecorder null, so the stop only ends the service.
            AppLog.error("RecordingService", e.toString());
            NotificationHelper notifications = NotificationHelper.getInstance();
            notifications.init(this);
            notifications.showErrorNotification(this, e.toString());
        }
    }

    private void finishRecording() {
        // Drops the foreground state and removes its notification.
        stopForeground(true);
        NotificationHelper.getInstance().buildRecordingProgress(this, false);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
