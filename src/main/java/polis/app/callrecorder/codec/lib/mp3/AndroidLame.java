package polis.app.callrecorder.codec.lib.mp3;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * MP3 encoder over jump3r, a pure-Java LAME. The input is mono 16-bit PCM: the left channel is encoded (the
 * callers pass the same samples as left and right). LAME picks the output sample rate for the input rate.
 */
public class AndroidLame {

    private final LameEncoder encoder;
    private final byte[] pcm;
    private final byte[] encoded;

    AndroidLame(ConfigParams params) {
        AudioFormat input = new AudioFormat(params.inSampleRate, 16, 1, true, false);
        int channelMode = params.outChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
        encoder = new LameEncoder(input, params.outBitrate, channelMode, LameEncoder.QUALITY_MIDDLE, false);
        // Both buffers are sized by the encoder; encode feeds at most pcm.length / 2 samples per
        // call.
        pcm = new byte[encoder.getPCMBufferSize()];
        encoded = new byte[encoder.getMP3BufferSize()];
    }

    /** Encodes samples of left into mp3buf; returns the number of MP3 bytes written. */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int written = 0;
        int sample = 0;
        while (sample < samples) {
            // For example, with a 4608-byte pcm buffer, 5000 samples go as 2304, 2304 and 392.
            int count = Math.min(samples - sample, pcm.length / 2);
            for (int i = 0; i < count; i++) {
                // Little-endian as the AudioFormat says, low byte first.
                pcm[2 * i] = (byte) left[sample + i];
                pcm[2 * i + 1] = (byte) (left[sample + i] >> 8);
            }
            int length = encoder.encodeBuffer(pcm, 0, count * 2, encoded);
            // mp3buf must have room for every byte of the whole call.
            System.arraycopy(encoded, 0, mp3buf, written, length);
            written += length;
            sample += count;
        }
        return written;
    }

    /** Writes the encoder's last frames into mp3buf; returns the number of MP3 bytes written. */
    public int flush(byte[] mp3buf) {
        // Call once, at the end; it returns the frames LAME still holds.
        int length = encoder.encodeFinish(encoded);
        System.arraycopy(encoded, 0, mp3buf, 0, length);
        return length;
    }

    public void close() {
        encoder.close();
    }
}
