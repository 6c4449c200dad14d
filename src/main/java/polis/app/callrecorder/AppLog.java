/*
 * Writes each line to logcat at its level and, when the "enable_log" preference is on, also
 * appends it to a log file in external storage. log is an alias for debug. The preference is read
 * again on every line, so turning it on or off applies from the next call.
 */
package polis.app.callrecorder;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: lines go to logcat and, while the "enable_log" setting is on, to call_recorder.log in external
 * storage, the file that InfoActivity sends and deletes.
 */
public class AppLog {

    public static final LogConfig logConfig = new LogConfig();

    public static class LogConfig {
        /**
         * With no application context yet this returns false, so lines logged that early reach
         * logcat only.
         */
        public boolean isEnabled() {
            Context context = App.getContext();
            return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_log", false);
        }
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        write("I", tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        write("D", tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        write("E", tag, message);
    }

    /**
     * Synchronized so that lines from different threads are appended whole and in call order. The
     * file is opened in append mode and closed after every line.
     */
    private static synchronized void write(String level, String tag, String message) {
        if (!logConfig.isEnabled()) {
            return;
        }
        File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
        try (FileWriter writer = new FileWriter(log, true)) {
            // Locale.US keeps the timestamp in ASCII digits whatever the device language.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A failed write is reported to logcat only, so logging never throws to its caller.
            Log.e("AppLog", e.toString());
        }
    }
}
