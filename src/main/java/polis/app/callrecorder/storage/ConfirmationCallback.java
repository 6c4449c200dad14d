package polis.app.callrecorder.storage;

/** The answer of a confirmation dialog. */
public interface ConfirmationCallback {
    /**
     * result is whether the user confirmed.
     */
    void onConfirm(boolean result);
}
