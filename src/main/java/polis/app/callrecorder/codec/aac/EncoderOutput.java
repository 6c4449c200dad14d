package polis.app.callrecorder.codec.aac;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;

/**
 * The MediaMuxer that writes the encoded track to the file: MPEG-4 for "m4a", 3GPP for "amr".
 */
public class EncoderOutput {

    private final MediaMuxer muxer;
    private EncoderBase encoder;
    private boolean started;
    private boolean finished;

    public EncoderOutput(String path, String format) throws IOException {
        // Any format other than "amr" gets an MPEG-4 container.
        int outputFormat = "amr".equals(format) ? MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        muxer = new MediaMuxer(path, outputFormat);
    }

    void setEncoder(EncoderBase encoder) {
        this.encoder = encoder;
    }

    /**
     * If prepare fails, the muxer is released and waiters are woken before the error goes to the
     * caller.
     */
    public void startRecording() throws IOException {
        try {
            encoder.prepare();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        encoder.start();
    }

    /** Asks the encoder to finish and waits up to timeoutMillis for the file to be complete. */
    public synchronized boolean stopRecording(long timeoutMillis) throws InterruptedException {
        encoder.stop();
        long end = System.currentTimeMillis() + timeoutMillis;
        // The loop covers early wakeups; each wait is at least 1 ms because wait(0) would wait
        // without limit.
        while (!finished && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        // False when the timeout ran out before the encoder released the output.
        return finished;
    }

    synchronized int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    synchronized boolean start() {
        // Only the first call starts the muxer.
        if (!started) {
            muxer.start();
            started = true;
        }
        return true;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(track, data, info);
    }

    synchronized void stop() {
        try {
            // MediaMuxer.stop throws if the muxer never started.
            if (started) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            AppLog.error("EncoderOutput", e.toString());
        }
        // Set even when stopping threw, so stopRecording returns once stop has run.
        finished = true;
        notifyAll();
    }
}
