package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.notification.NotificationHelper;

/**
 * An AudioRecord that calls into the native library on construction and again after a delay once
 * recording starts. detectCaptureMode picks which call.
 */
public class NativeAudioRecord extends AudioRecord {
    private static String tag = "AudioRecordWrapper";
    Context context;
    private Config state;
    NativeAudioRecord recordInstance;

    public NativeAudioRecord(Context context, int audioSource, int sampleRateInHertz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        super(audioSource, sampleRateInHertz, channelConfig, audioFormat, bufferSizeInBytes);
        this.context = context;
        // RecorderCommand passes this reference to Native.start3.
        this.recordInstance = this;

        state = Config.getInstance();
        // Config is initialised here because startRecording and stop may write to it.
        state.init(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mode 1 calls start7 and mode 2 calls start8. Mode 0 makes no call here; its start3
            // call comes later from startRecording.
            if (detectCaptureMode() == 1) {
                int start7 = Native.start7(context, this);
                AppLog.info(tag, "Start7 result " + start7);
            } else if (detectCaptureMode() == 2) {
                int start8 = Native.start8(context, this);
                AppLog.info(tag, "Start8 result " + start8);
            }
        }
    }

    static String getTag() {
        return tag;
    }

    @Override
    public void startRecording() {

        NotificationHelper notifications = NotificationHelper.getInstance();
        notifications.init(context);

        try {
            super.startRecording();

            int mode = detectCaptureMode();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The delay is 200 ms for modes 1 and 2 and 3200 ms for mode 0. The command runs
                // on the main looper, whatever thread calls this.
                int actionDelay = 200;
                if (mode == 0) {
                    actionDelay = 3200;
                }

                Handler handler = new Handler(Looper.getMainLooper());
                RecorderCommand runnable = new RecorderCommand(NativeAudioRecord.this, mode);
                handler.postDelayed(runnable, actionDelay);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();

            notifications.showTroubleshootNotification(context);
            AppLog.info(tag, "set false recording state");
            state.setLastRecordingSuccessful(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        NotificationHelper notifications = NotificationHelper.getInstance();
        notifications.init(context);
        try {
            // AudioRecord.stop throws on an uninitialised recorder, so it is skipped in that case.
            if (this.getState() == STATE_INITIALIZED) {
                super.stop();
            }
        } catch (Exception e) {

            notifications.showTroubleshootNotification(context);
            e.printStackTrace();
            AppLog.info(tag, "set false recording state");
            state.setLastRecordingSuccessful(false);

        }
    }

    /**
     * Returns 0 for HUAWEI on M and later, 2 on O and later, and 1 otherwise. If reading the
     * manufacturer fails, brand stays "" and the version checks decide.
     */
    private static int detectCaptureMode() {
        String brand = "";
        try {
            brand = android.os.Build.MANUFACTURER;
            brand = brand.toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            AppLog.info(tag, e.toString());
        }

        AppLog.info(tag, brand);

        int response = 2;

        if (brand.equals("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            response = 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                response = 2;
            } else {
                response = 1;
            }
        }

        return response;

    }
}
