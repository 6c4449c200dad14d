package polis.app.callrecorder.codec;

/**
 * Only the first length samples are valid. The array is refilled on the next read, so copy it to
 * keep it.
 */
public abstract class AudioDataCallback {
    public abstract void onAudioData(short[] buffer, int length);
}
