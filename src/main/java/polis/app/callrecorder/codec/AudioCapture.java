package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.NotificationHelper;

/**
 * Reads mono 16-bit PCM on its own thread and hands each non-empty read to the listener. Call
 * setListener before start, because run calls the listener without a null check.
 */
public abstract class AudioCapture implements Runnable {
    private static String tag = "RecordAudio";
    Context context;

    public volatile boolean recording;
    public boolean usingMicFallback = false;
    public NativeAudioRecord recorder;
    public int bufferSize;
    public int sampleRate;
    public int minBufferSize;
    public short[] buffer;
    public Thread thread;
    public AudioDataCallback listener;
    private int warmupCount = 0;


    public AudioCapture(int audioSource, int sampleRate, Context context) {

        AppLog.info("TAG", " Constructor");
        this.sampleRate = sampleRate;
        this.context = context;

        if (recording)
            return;

        // The result is in bytes. The platform returns a negative error code when the rate or
        // format is unsupported.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        try{
            recorder = new NativeAudioRecord(context, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                // Source could not be initialized, fall back to MIC
                AppLog.info(tag, "Switched to AudioSource = MIC");
                recorder.release();
                recorder = new NativeAudioRecord(context, MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                usingMicFallback = true;
            }
        }
        catch (Exception e){
            AppLog.info(tag, e.toString());
            // Use an explicit fallback to MIC
            AppLog.info(tag, "Switched to AudioSource = MIC");
            recorder = new NativeAudioRecord(context, MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            usingMicFallback = true;
        }

    }

    public void setListener(AudioDataCallback listener) {
        this.listener = listener;
    }

    /**
     * The order matters: clearing recording ends the loop, and the recorder is stopped and
     * released only after the thread is done. The wait is capped at 2 s. If stop runs on the
     * capture thread itself, it skips the join, since that thread cannot wait on itself.
     */
    public void stop() {
        if (!recording)
            return;

        recording = false;

        thread.interrupt();
        // the last read lands before the recorder is stopped and released
        if (thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        recorder.stop();
        recorder.release();
    }

    @Override
    public void run() {
        while (recording) {
            int readSize = recorder.read(buffer, 0, bufferSize);

            // The count stops at 5, so it equals 1 only after the very first read. The
            // notification below fires at most once per instance.
            if (warmupCount < 5) {
                warmupCount++;
            }

            // Error codes are only logged, and the loop reads again at once.
            if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
                AppLog.info(tag, "ERROR_INVALID_OPERATION");

            } else if (readSize == AudioRecord.ERROR_BAD_VALUE) {
                AppLog.info(tag, "ERROR_BAD_VALUE");

            } else if (readSize == 0) {

                if (warmupCount == 1) {
                    AppLog.info(tag, "ANOTHER RECORDER IS RUNNING");

                    NotificationHelper notifications = NotificationHelper.getInstance();
                    notifications.resetNotifications(context);
                    notifications.showErrorNotification(context, context.getString(R.string.another_call_recording_app_is_running));
                }

            } else {
                listener.onAudioData(buffer, readSize);
            }
        }
    }

    public void start() {
        if (recording)
            return;

        // Bytes are halved into 16-bit samples, for example 3584 bytes becomes 1792 shorts.
        buffer = new short[minBufferSize / 2];
        recorder.startRecording();
        // This is set before the thread starts so that run's loop does not exit immediately.
        recording = true;

        thread = new Thread(this);
        thread.start();
    }
}
