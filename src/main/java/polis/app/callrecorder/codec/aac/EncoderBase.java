package polis.app.callrecorder.codec.aac;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;

/**
 * A MediaCodec encoder whose output goes to one track of an EncoderOutput. The subclass feeds it with encode()
 * and drain(); once stop is requested, drain() ends the stream, writes its last frames and releases the codec.
 */
public abstract class EncoderBase {

    /**
     * How long each dequeue waits for a buffer: 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    protected int trackIndex;
    protected volatile boolean endOfStream;
    protected boolean muxerStarted;
    protected MediaCodec mediaCodec;
    protected final EncoderListener listener;
    protected volatile boolean running;
    protected volatile boolean stopRequested;

    private final EncoderOutput output;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long startTimeUs;
    private long lastPresentationTimeUs;

    public EncoderBase(EncoderOutput output, EncoderListener listener) {
        this.output = output;
        this.listener = listener;
        output.setEncoder(this);
    }

    protected abstract void prepare() throws IOException;

    protected void start() {
        // Microseconds, the unit of MediaCodec presentation times.
        startTimeUs = System.nanoTime() / 1000;
        running = true;
        stopRequested = false;
    }

    protected void stop() {
        stopRequested = true;
    }

    /** Microseconds since start, never going back. */
    protected long presentationTimeUs() {
        long time = System.nanoTime() / 1000 - startTimeUs;
        // The max keeps times from ever going back, so successive samples never get an earlier
        // time.
        lastPresentationTimeUs = Math.max(time, lastPresentationTimeUs);
        return lastPresentationTimeUs;
    }

    /** Queues length bytes of PCM, in as many input buffers as they need, or the end of the stream when buffer is null. */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        while (mediaCodec != null && !endOfStream) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // With no free input buffer, the end of the stream or a stop gives up instead of
                // spinning; the next drain() queues the end of the stream again.
                if (buffer == null || stopRequested) {
                    return;
                }
                drain(); // frees input buffers for the rest of the PCM
                continue;
            }
            if (buffer == null) {
                mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                endOfStream = true;
                return;
            }
            ByteBuffer input = mediaCodec.getInputBuffer(index);
            input.clear();
            // A chunk larger than the input buffer is split. For example, 4096 bytes into
            // 3000-byte buffers go as 3000 then 1096, both with the same presentation time.
            int size = Math.min(buffer.remaining(), input.remaining());
            // The duplicate bounds the copy without touching buffer's limit; buffer's position is
            // advanced by hand below.
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + size);
            input.put(part);
            buffer.position(buffer.position() + size);
            mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            if (!buffer.hasRemaining()) {
                return;
            }
        }
    }

    /** Writes what the codec has encoded to the output; after a stop request, to the end of the stream. */
    protected void drain() {
        if (mediaCodec == null) {
            return;
        }
        // Once stop is requested the end of stream is queued first, so the loop below runs until
        // the codec hands it back.
        if (stopRequested && !endOfStream) {
            encode(null, 0, presentationTimeUs());
        }
        while (true) {
            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added only once the codec reports its real output format.
                trackIndex = output.addTrack(mediaCodec.getOutputFormat());
                muxerStarted = output.start();
            } else if (index >= 0) {
                ByteBuffer encoded = mediaCodec.getOutputBuffer(index);
                // Codec config data is already in the output format, so it is not written as a
                // sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                // Samples that come before the muxer has started are dropped.
                if (bufferInfo.size > 0 && muxerStarted) {
                    output.writeSampleData(trackIndex, encoded, bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    release();
                    return;
                }
            } else if (!endOfStream) {
                return;
            }
        }
    }

    /**
     * Releases the codec and then the output; codec errors are only logged, so the muxer is still
     * closed and stopRecording woken.
     */
    private void release() {
        running = false;
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e) {
            AppLog.error("EncoderBase", e.toString());
        }
        mediaCodec = null;
        output.stop();
    }
}
