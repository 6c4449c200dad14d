package polis.app.callrecorder.codec;

import polis.app.callrecorder.AppLog;

/**
 * Runs on the main thread after a delay. action is the capture mode: 0 calls start3, 1 calls stop7
 * and 2 calls stop8. Any other value does nothing.
 */
class RecorderCommand implements Runnable {
    final NativeAudioRecord recorder;
    final int action;

    RecorderCommand(NativeAudioRecord recorder, int action) {
        this.recorder = recorder;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                int start3;
                AppLog.info(NativeAudioRecord.getTag(), "Using Api3! Send3 start now");
                start3 = Native.start3(recorder.context, recorder.recordInstance);
                AppLog.info(NativeAudioRecord.getTag(), "Start3 result " + start3);
                break;
            }
            case 1: {
                // Stop7 command
                int stop7 = Native.stop7();
                AppLog.info(NativeAudioRecord.getTag(), "Stop7 result " + stop7);
                break;
            }
            case 2: {
                // Stop8 command
                int stop8 = Native.stop8();
                AppLog.info(NativeAudioRecord.getTag(), "Stop8 result " + stop8);
                break;
            }
        }
    }
}
