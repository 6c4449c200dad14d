package polis.app.callrecorder.codec.aac;

/** Told when an encoder's codec is configured and started. */
public interface EncoderListener {
    void onPrepared(EncoderBase encoder);
}
