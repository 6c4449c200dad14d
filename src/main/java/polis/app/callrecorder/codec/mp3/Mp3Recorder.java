/*
 * Sets up the shared capture base for MP3 use by doubling its buffer size, and on start allocates
 * a sample buffer, starts the recorder and launches the capture thread.
 */
package polis.app.callrecorder.codec.mp3;

import android.content.Context;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioCapture;

public class Mp3Recorder extends AudioCapture {

    public Mp3Recorder(int audioSource, int sampleRate, Context context) {
        super(audioSource, sampleRate, context);
        bufferSize = minBufferSize * 2;
    }

    @Override
    public void start() {
        if(recording) {
            AppLog.log("Mp3Recorder", "is recoding");
            return;
        }

        // At 8000 Hz this allocates 8000 * 2 * 1 * 5 = 80000 shorts.
        buffer = new short[sampleRate * 2 * 1 * 5];
        recorder.startRecording();

        recording = true;
        thread = new Thread(this);
        thread.start();
    }
}
