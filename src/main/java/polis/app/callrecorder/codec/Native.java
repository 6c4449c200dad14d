package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioRecord;

/**
 * Entry points into the native library "cr", loaded when this class is first used. Callers only
 * log the int results.
 */
public class Native {
    static {
        System.loadLibrary("cr");
    }

    public native static String getLString(Context context);

    public native static boolean getBool(Context context);

    public native static int start3(Context context, AudioRecord recorder);

    public native static int start7(Context context, AudioRecord recorder);

    public native static int start8(Context context, AudioRecord recorder);

    public native static int stop7();

    public native static int stop8();
}
