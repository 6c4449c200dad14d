/*
 * Collects the AndroidLame encoder settings and hands them to the encoder through build(). The
 * defaults are 44100 Hz input, one channel and 128 kbit/s.
 */
package polis.app.callrecorder.codec.lib.mp3;

/** The settings of an AndroidLame encoder. */
public class ConfigParams {

    int inSampleRate = 44100;
    int outChannels = 1;
    int outBitrate = 128;
    /**
     * Stays 0 until setOutSampleRate is called.
     */
    int outSampleRate;

    public void setInSampleRate(int sampleRate) {
        inSampleRate = sampleRate;
    }

    public void setOutChannels(int channels) {
        outChannels = channels;
    }

    /** kbit/s */
    public void setOutBitrate(int bitrate) {
        outBitrate = bitrate;
    }

    public void setOutSampleRate(int sampleRate) {
        outSampleRate = sampleRate;
    }

    /**
     * The encoder reads the package-private fields of this object.
     */
    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
