package polis.app.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.notification.NotificationHelper;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's context and settings, recordings on disk and in the database, the screen's texts. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh Config, NotificationHelper, recordings list state and FileProvider roots for this test's application. */
    public static Config settings() throws Exception {
        // Cleared by reflection so getInstance builds a new helper for this application; the field
        // name must match NotificationHelper's.
        Field instance = NotificationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static state survives between tests in the same JVM, so it is cleared here too.
        Field actionMode = polis.app.callrecorder.recordings.RecordingsFragment.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        actionMode.set(null, null);
        // FileProvider caches its roots in a static map; cached roots would point at an earlier
        // test's directories.
        Field fileProviderRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
        Config settings = Config.getInstance();
        // Config is not replaced, only initialised again with this application.
        settings.init(app());
        return settings;
    }

    public static void grantAllPermissions() throws Exception {
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Runs everything queued on the main looper.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recording file in the storage path, named as the recorder names it, with its row. */
    public static RecordInfo addRecording(String number, String callState, long callDate, String note) throws IOException {
        Config settings = Config.getInstance();
        File folder = new File(settings.getStoragePath());
        folder.mkdirs();
        // The same name form as RecordingService.fileName.
        File file = new File(folder, new java.text.SimpleDateFormat("yyyy_MM_dd_HH_mm", java.util.Locale.US)
                .format(new java.util.Date(callDate)) + "_" + number + "_" + callState + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1000 zero bytes, so the file exists and is not empty; its content is no real WAV.
            out.write(new byte[1000]);
        }
        CallRecordDatabase db = new CallRecordDatabase(app());
        // The contact name and note go in with a second update of the stored record.
        RecordInfo record = db.insertRecord(new RecordInfo(null, number, callState, callDate, 0, file.getAbsolutePath(), 0));
        record.setContactName(number);
        record.setNote(note);
        db.updateRecord(record);
        db.close();
        return record;
    }

    public static List<RecordInfo> records() {
        CallRecordDatabase db = new CallRecordDatabase(app());
        List<RecordInfo> records = db.getAllRecords();
        db.close();
        return records;
    }

    /** The row of a preference (or any view tagged with key) on the activity's screen. */
    public static View row(Activity activity, String key) {
        // Preference rows are found by their tag, so key must be set as the row's tag.
        return activity.getWindow().getDecorView().findViewWithTag(key);
    }

    /** Taps the row of a preference. */
    public static void click(Activity activity, String key) {
        row(activity, key).performClick();
        // Runs the work the click posted.
        idle();
    }

    public static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The texts of the visible TextViews under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Unlike Launcher.printTexts, empty texts are kept, so the list matches every visible
        // TextView.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
