/*
 * Reads and writes the app's settings through one lazily created instance. init must be called
 * before any other method, because every getter and setter uses prefs, which init sets. The keys
 * match the preference screens, so a value saved by a settings screen is the value read here. The
 * premium state is the exception: it comes from PlayBilling rather than from the preferences.
 */
package polis.app.callrecorder.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBilling;

import java.io.File;
import java.io.IOException;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.storage.StorageUtils;

/**
 * The app's settings, kept in the default SharedPreferences under the keys of the preference XMLs, so that what
 * a settings screen saves is what the app reads.
 */
public class Config {

    public static final String PREMIUM_SKU = "premium";
    /**
     * Notification ids start here and return here when the counter is reset.
     */
    private static final int FIRST_NOTIFICATION_ID = 10;
    private static Config instance;

    private Context context;
    private SharedPreferences prefs;

    private Config() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * PlayBilling is queried on every call; nothing is cached here.
     */
    public boolean isPremium() {
        return PlayBilling.isPurchased(PREMIUM_SKU);
    }

    public boolean isServiceEnabled() {
        return prefs.getBoolean("enable_recording", true);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("theme", false);
    }

    public boolean isNotificationEnabled() {
        return prefs.getBoolean("notification_enabled", true);
    }

    public boolean isRecordingNotificationEnabled() {
        return prefs.getBoolean("recording_notification", true);
    }

    public String getRecordingMethod() {
        return prefs.getString("recording_method", "audio");
    }

    public String getFileFormat() {
        return prefs.getString("fileFormat", "wav");
    }

    /** A MediaRecorder.AudioSource number, as the list preference keeps it. */
    public String getAudioSource() {
        return prefs.getString("audioSource", "1");
    }

    /** Seconds to wait after an incoming call is answered before recording. */
    public float getInCallDelay() {
        return parseSeconds(prefs.getString("in_call_delay", "0"));
    }

    public float getOutCallDelay() {
        return parseSeconds(prefs.getString("out_call_delay", "0"));
    }

    /**
     * A list value such as "1.5" gives 1.5 seconds. Text that is not a number gives 0, meaning no
     * delay.
     */
    private static float parseSeconds(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public boolean isFilterEnabled() {
        return prefs.getBoolean("enable_filter", false);
    }

    /** The filtering method: true records only the numbers of the filter, false never records them. */
    public boolean isFilterRecordingListedOnly() {
        return prefs.getBoolean("filtering_method", false);
    }

    public boolean isExternalPlayerEnabled() {
        return prefs.getBoolean("useExternalPlayer", false);
    }

    public boolean isProximitySensorUsed() {
        return prefs.getBoolean("use_proximity_sensor", true);
    }

    public float getPlayerYCoordinate() {
        return prefs.getFloat("player_y", 0f);
    }

    public void setPlayerYCoordinate(float y) {
        prefs.edit().putFloat("player_y", y).apply();
    }

    public boolean isHiddenFromMediaPlayer() {
        return prefs.getBoolean("hide_from_media_player", false);
    }

    /**
     * A stored path is used as it is. When none is stored, the path is computed again on every
     * call.
     */
    public String getStoragePath() {
        String path = prefs.getString("storage_path", null);
        return path != null ? path : defaultPath();
    }

    private String defaultPath() {
        List<String> directories = StorageUtils.getStorageDirectories(context);
        // The first reported storage directory is used, or external storage when the list is
        // empty. A root "/x" gives "/x/CallRecorder/", with the trailing slash.
        String root = directories.isEmpty() ? Environment.getExternalStorageDirectory().getAbsolutePath() : directories.get(0);
        return root + "/CallRecorder/";
    }

    public void setPath(String path) {
        prefs.edit().putString("storage_path", path).apply();
    }

    public void setDefaultPath() {
        // Removing the key rather than storing the default lets getStoragePath recompute the path
        // from the current storage directories.
        prefs.edit().remove("storage_path").apply();
    }

    /** Keeps a .nomedia file in the folder while "hide from media player" is on, and none while it is off. */
    public void updateNoMediaFile(String path) {
        File folder = new File(path);
        // The folder is created first, so that createNewFile does not fail because a parent is
        // missing. If the marker already exists or is already absent, the file calls just return
        // false.
        folder.mkdirs();
        File noMedia = new File(folder, ".nomedia");
        try {
            if (isHiddenFromMediaPlayer()) {
                noMedia.createNewFile();
            } else {
                noMedia.delete();
            }
        } catch (IOException e) {
            AppLog.log("Config", e.toString());
        }
    }

    /** Days after which recordings are deleted; 0 keeps them. */
    public int getCleanStorageInterval() {
        return prefs.getInt("clean_storage_interval", 0);
    }

    public void setCleanStorageInterval(int days) {
        prefs.edit().putInt("clean_storage_interval", days).apply();
    }

    public int getNotificationCounter() {
        // Starts at FIRST_NOTIFICATION_ID while nothing is stored.
        return prefs.getInt("notification_counter", FIRST_NOTIFICATION_ID);
    }

    public void incrementNotificationCounter() {
        // Reads, then writes with the asynchronous apply; two calls racing can both write the same
        // value.
        prefs.edit().putInt("notification_counter", getNotificationCounter() + 1).apply();
    }

    public void resetNotificationCounter() {
        prefs.edit().putInt("notification_counter", FIRST_NOTIFICATION_ID).apply();
    }

    public void setLastRecordingSuccessful(boolean successful) {
        prefs.edit().putBoolean("last_recording_successful", successful).apply();
    }

    public int getRunCount() {
        return prefs.getInt("run_count", 0);
    }

    public void setRunCount(int count) {
        prefs.edit().putInt("run_count", count).apply();
    }

    public float getRating() {
        return prefs.getFloat("rating", 0f);
    }

    public void setRating(float rating) {
        prefs.edit().putFloat("rating", rating).apply();
    }

    public String getDropboxAccessToken() {
        return prefs.getString("dropbox_access_token", null);
    }

    public void setDropboxAccessToken(String token) {
        prefs.edit().putString("dropbox_access_token", token).apply();
    }

    public void clearDropboxAccessToken() {
        prefs.edit().remove("dropbox_access_token").apply();
    }

    public boolean isDropboxConnected() {
        // The connection state is derived from the presence of a stored token;
        // clearDropboxAccessToken therefore disconnects.
        return getDropboxAccessToken() != null;
    }

    public boolean isDropboxWifiOnly() {
        return prefs.getBoolean("dropbox_wifi_only", false);
    }

    public boolean isDropboxDeleteUploaded() {
        return prefs.getBoolean("dropbox_delete_uploaded_records", false);
    }

    public boolean isGoogleDriveConnected() {
        return prefs.getBoolean("google_drive_connected", false);
    }

    public void setGoogleDriveConnected(boolean connected) {
        prefs.edit().putBoolean("google_drive_connected", connected).apply();
    }

    public void setGoogleDriveEmail(String email) {
        prefs.edit().putString("google_drive_email", email).apply();
    }

    public String getGoogleDriveFolderId() {
        return prefs.getString("google_drive_folder_id", null);
    }

    public void setGoogleDriveFolderId(String folderId) {
        prefs.edit().putString("google_drive_folder_id", folderId).apply();
    }

    public boolean isGoogleDriveWifiOnly() {
        return prefs.getBoolean("google_drive_wifi_only", false);
    }

    public boolean isGoogleDriveDeleteUploaded() {
        return prefs.getBoolean("google_drive_delete_uploaded_records", false);
    }
}
