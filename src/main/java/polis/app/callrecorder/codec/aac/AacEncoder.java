package polis.app.callrecorder.codec.aac;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.codec.NativeAudioRecord;
import polis.app.callrecorder.notification.NotificationHelper;

/**
 * Captures mono PCM on its own thread and feeds it to MediaCodec. The settings are static, so
 * constructing any instance changes them for every instance.
 */
public class AacEncoder extends EncoderBase {

    private static String mimeType = "audio/mp4a-latm";
    private static int sampleRate = 44100;
    private static int bitRate = 64000;
    public static int frameBytes = 1024;
    public static int bufferMultiplier = 25;
    private int audioSource;

    EncodeThread audioThread = null;
    Context context;
    private int warmupCount = 0;

    public AacEncoder(int audioSource, EncoderOutput output, EncoderListener listener, Context context, String format) {
        super(output, listener);
        this.context = context;
        this.audioSource = audioSource;

        // An unrecognised format keeps whatever static values were last set; at class load these
        // are the m4a values.
        switch (format) {
            case "m4a":
                mimeType = "audio/mp4a-latm";
                sampleRate = 44100;
                bitRate = 64000;
                frameBytes = 1024;
                bufferMultiplier = 25;
                break;

            case "amr":
                mimeType = "audio/3gpp";
                sampleRate = 8000;
                bitRate = 12200;
                frameBytes = 160;
                bufferMultiplier = 20;
                break;
        }
    }

    @Override
    protected void prepare() throws IOException {
        trackIndex = -1;
        endOfStream = false;

        muxerStarted = false;

        MediaCodec probe = MediaCodec.createEncoderByType(mimeType);
        boolean found = probe.getCodecInfo() != null;
        probe.release();
        // prepare returns without creating mediaCodec and without calling onPrepared.
        if (!found) {
            AppLog.error("MediaAudioEncoder", "Unable to find an appropriate codec for " + mimeType);
            return;
        }

        final MediaFormat audioFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        AppLog.debug("MediaAudioEncoder", "format: " + audioFormat);
        mediaCodec = MediaCodec.createEncoderByType(mimeType);
        mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        // Listener failures are logged so that prepare still completes.
        if (listener != null) {
            try {
                listener.onPrepared(this);
            } catch (Exception e) {
                Log.e("MediaAudioEncoder", "prepare:", e);
            }
        }
    }

    @Override
    protected void stop() {
        // Clearing the reference lets a later start create a fresh thread. The old thread exits
        // through the running and stopRequested flags.
        audioThread = null;
        super.stop();
    }

    @Override
    protected void start() {
        super.start();
        // create and execute audio capturing thread
        if (audioThread == null) {
            audioThread = new EncodeThread();
            audioThread.start();
        }
    }

    private class EncodeThread extends Thread {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); // in bytes

            // m4a gives 1024 * 25 = 25600 bytes and amr gives 160 * 20 = 3200. If that is below
            // the minimum, round up to a multiple of frameBytes and double it. For example, a
            // minimum of 3528 gives (3 + 1) * 1024 * 2 = 8192.
            int bufferSize = frameBytes * bufferMultiplier;
            if (bufferSize < minBufferSize)
                bufferSize = ((minBufferSize / frameBytes) + 1) * frameBytes * 2;

            NativeAudioRecord audioRecord = null;
            try {
                try {
                    audioRecord = new NativeAudioRecord(context, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        // Source could not be initialized, fall back to MIC
                        AppLog.info("MediaAudioEncoder", "Switched to AudioSource = MIC");
                        // The field is overwritten, so later threads of this encoder also start on
                        // MIC.
                        audioSource = MediaRecorder.AudioSource.MIC;
                        audioRecord.release();
                        audioRecord = new NativeAudioRecord(context, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    }
                } catch (IllegalArgumentException e) {
                    // Use an explicit fallback to MIC
                    AppLog.info("MediaAudioEncoder", e.toString());
                    AppLog.info("MediaAudioEncoder", "Switched to AudioSource = MIC");
                    audioSource = MediaRecorder.AudioSource.MIC;
                    audioRecord = new NativeAudioRecord(context, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                }

                // A stop during setup ends here, and the outer finally still releases the
                // recorder.
                if (!running) {
                    return;
                }

                AppLog.info("MediaAudioEncoder", "AudioThread:start audio recording");
                // One direct frame per read: 1024 bytes (512 samples) for m4a, or 160 bytes for
                // amr.
                final ByteBuffer buf = ByteBuffer.allocateDirect(frameBytes);
                int readBytes;
                audioRecord.startRecording();

                try {
                    for (; running && !stopRequested && !endOfStream; ) {
                        // read audio data
                        buf.clear();
                        // read does not move the buffer position, so the position is set to
                        // readBytes and then flipped, which makes the limit equal to the bytes
                        // read.
                        readBytes = audioRecord.read(buf, frameBytes);

                        // Same one-shot first-read check as in AudioCapture.
                        if (warmupCount < 5) {
                            warmupCount++;
                        }

                        if (readBytes == AudioRecord.ERROR_INVALID_OPERATION) {
                            AppLog.info("MediaAudioEncoder", "ERROR_INVALID_OPERATION");
                            continue;
                        }

                        if (readBytes == AudioRecord.ERROR_BAD_VALUE) {
                            AppLog.info("MediaAudioEncoder", "ERROR_BAD_VALUE");
                            continue;
                        }


                        if (readBytes == 0) {

                            if (warmupCount == 1) {
                                AppLog.info("MediaAudioEncoder", "ANOTHER RECORDER IS RUNNING");

                                NotificationHelper notifications = NotificationHelper.getInstance();
                                notifications.resetNotifications(context);
                                notifications.showErrorNotification(context, context.getString(R.string.another_call_recording_app_is_running));
                            }
                            continue;
                        }

                        if (readBytes > 0) {
                            // set audio data to encoder
                            buf.position(readBytes);
                            buf.flip();
                            encode(buf, readBytes, presentationTimeUs());
                            drain();
                        }
                    }
                    // Flush any encoder output still pending after the loop ends.
                    drain();
                } finally {
                    // The recorder is stopped even if encode or drain throws. Release happens in
                    // the outer finally, which also covers failures before startRecording.
                    audioRecord.stop();
                }
            } catch (final Exception e) {
                android.util.Log.e("MediaAudioEncoder", "AudioThread#run", e);
            } finally {
                if (audioRecord != null) {
                    try { audioRecord.release(); } catch (Exception e) {
                        android.util.Log.e("MediaAudioEncoder", "AudioThread#run", e);
                    }
                }
            }
        }
    }
}
