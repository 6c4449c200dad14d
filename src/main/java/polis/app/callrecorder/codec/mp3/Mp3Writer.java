/*
 * Writes MP3 byte chunks to a file on its own thread, in the order they are queued. write copies
 * each chunk into a synchronized queue and notifies mutex; run writes and flushes the head chunk
 * while holding mutex, and sleeps while the queue is empty or no stream is open. start opens the
 * file if no stream is open yet and then launches the thread; stop ends the thread, writes out the
 * remaining chunks and closes the stream.
 */
package polis.app.callrecorder.codec.mp3;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import polis.app.callrecorder.AppLog;

public class Mp3Writer implements Runnable {
    private List<byte[]> pendingData;
    private Thread writeThread;
    private boolean writing = false;
    private final Object mutex = new Object();
    private File f;
    private DataOutputStream vocfileDOS;

    public Mp3Writer() {
        this.pendingData = Collections.synchronizedList(new LinkedList<byte[]>());
    }

    public void stop() {
        if(!writing) {
            return;
        }

        // Clearing the flag before the interrupt lets the write thread leave its loop once its
        // wait ends.
        writing = false;
        this.writeThread.interrupt();
        this.writeThread = null;
        if(vocfileDOS != null) {
            // write out whatever is still queued, after the chunk that the write thread may be writing
            synchronized (mutex) {
                while (pendingData.size() > 0) {
                    try {
                        byte[] data = pendingData.remove(0);
                        vocfileDOS.write(data, 0, data.length);
                        vocfileDOS.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                vocfileDOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        AppLog.log("Mp3Writer", "Stopped");
        vocfileDOS = null;
        f = null;
    }

    public void start(String fileName) {
        if(writing) {
            return;
        }
        writing = true;
        // A stream left open by an earlier open call is reused instead of opening fileName again.
        if(vocfileDOS == null) {
            open(fileName);
        }
        writeThread = new Thread(this);
        writeThread.start();
    }

    @Override
    public void run() {
        while (writing) {
            synchronized (mutex) {
                if(pendingData.size() == 0 || vocfileDOS == null) {
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                try {
                    // The chunk is only read here and is removed after it is written; if the write
                    // fails it is removed anyway, so that chunk is dropped and later chunks still
                    // go out.
                    byte[] data = pendingData.get(0);
                    vocfileDOS.write(data, 0, data.length);
                    vocfileDOS.flush();
                    pendingData.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    pendingData.remove(0);
                }
            }
        }
    }

    public void open(String fileName) {
        // Any existing file of that name is deleted first so the recording starts empty; a failure
        // to open the stream is rethrown as IllegalStateException, and the stream is stored and
        // the waiting thread woken only when the file exists.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DataOutputStream vocfileDOS = null;
        try {
            FileOutputStream osToFile = new FileOutputStream(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(osToFile);
            vocfileDOS = new DataOutputStream(bos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot write " + fileName, e);
        }
        if (file.exists() && vocfileDOS != null) {
            f = file;
            this.vocfileDOS = vocfileDOS;
            synchronized (mutex) {
                mutex.notify();
            }
        }
    }

    public void write(byte[] data, int length) {
        // Only the first length bytes are copied, since the caller reuses its buffer, such as the
        // encoder's shared output buffer.
        byte[] buf = new byte[length];
        System.arraycopy(data, 0, buf,0, length);
        pendingData.add(buf);

        synchronized (mutex) {
            mutex.notify();
        }
    }
}
