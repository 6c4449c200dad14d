/*
 * Encodes 16-bit PCM chunks to MP3 on its own thread and hands the encoded bytes to an Mp3Writer.
 * Audio arrives through onAudioData, which copies each chunk into a synchronized queue and wakes
 * the encode thread through mutex. run takes chunks in arrival order, encodes them with the LAME
 * client and forwards any output bytes. start builds the mono encoder and the thread; stop ends
 * the thread, encodes what is left, then flushes and closes the encoder, so setWriter must be
 * called before any audio is encoded.
 */
package polis.app.callrecorder.codec.mp3;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioDataCallback;
import polis.app.callrecorder.codec.lib.mp3.AndroidLame;
import polis.app.callrecorder.codec.lib.mp3.ConfigParams;

public class Mp3Encoder extends AudioDataCallback implements Runnable{
    private List<short[]> pcmQueue;
    private volatile boolean isRecording;
    private Thread recordThread;
    private int sampleRate = 0;
    private Mp3Writer writerThread;

    private AndroidLame lameClient;
    private byte[] mp3buffer;
    private final Object mutex;

    public Mp3Encoder(int sampleRate) {
        this.sampleRate = sampleRate;
        this.pcmQueue = Collections.synchronizedList(new LinkedList<short[]>());
        this.mutex = new Object();

        int minBufferSize = this.sampleRate * 2;
        // Output buffer sized from the sample rate: at 8000 Hz, minBufferSize is 16000 and the
        // buffer holds 7200 + 24000 = 31200 bytes; the same buffer is reused for every encode and
        // flush, and Mp3Writer.write copies out what it is given.
        this.mp3buffer = new byte[(int)(7200 + minBufferSize * 1.5)];
    }

    @Override
    public void onAudioData(short[] data, int length) {
        // Chunks shorter than 160 samples are dropped without being encoded.
        if(length < 160)
            return;

        // The caller's array is copied because the queued chunk is encoded later on another
        // thread.
        short[] buf = new short[length];
        System.arraycopy(data, 0, buf,0, length);
        pcmQueue.add(buf);

        synchronized (mutex) {
            mutex.notify();
        }
    }

    public void stop() {
        if(!isRecording) {
            return;
        }

        AppLog.log("Mp3Codec", "Stop Recording");
        Thread thread = recordThread;
        recordThread.interrupt();
        recordThread = null;
        isRecording = false;
        // the record thread ends before this one uses the encoder
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // encode whatever is still queued
        while(pcmQueue.size() > 0) {
            try {
                short[] buffer = pcmQueue.remove(0);
                // The mono chunk is passed as both the left and the right input.
                int result = this.lameClient.encode(buffer, buffer, buffer.length, mp3buffer);
                if (result > 0) {
                    writerThread.write(mp3buffer, result);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        int result = this.lameClient.flush(mp3buffer);
        if (result > 0) {
            writerThread.write(mp3buffer, result);
        }
        this.lameClient.close();
        AppLog.log("Mp3Codec", "Stoped");
    }

    @Override
    public void run() {
        while(isRecording) {
            synchronized (mutex) {
                // Waits while the queue is empty; a notify from onAudioData or the interrupt from
                // stop ends the wait, and the loop then rechecks isRecording.
                if(pcmQueue.size() == 0) {
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                try {
                    short[] buffer = pcmQueue.remove(0);
                    int result = this.lameClient.encode(buffer, buffer, buffer.length, mp3buffer);
                    if (result > 0) {
                        writerThread.write(mp3buffer, result);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setWriter(Mp3Writer writerThread) {
        this.writerThread = writerThread;
    }

    public void start() {
        if(isRecording) {
            return;
        }

        isRecording = true;

        ConfigParams params = new ConfigParams();
        params.setInSampleRate(sampleRate);
        params.setOutChannels(1);
        params.setOutBitrate(32);
        params.setOutSampleRate(sampleRate);
        this.lameClient = params.build();

        recordThread = new Thread(this);
        recordThread.start();
    }
}
