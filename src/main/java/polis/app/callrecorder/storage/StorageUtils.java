/*
 * Lists candidate storage roots for recordings, with results that depend on the Android version.
 * From API 19 on, it uses the app-specific external directories whose CallRecorder subfolder can
 * be written. On API 21 and 22 it also probes a fixed list of common SD-card paths. On older
 * versions it builds the list from the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
 * SECONDARY_STORAGE environment variables. Callers treat the first entry as primary and the second
 * as removable.
 */
package polis.app.callrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;

public class StorageUtils {
    public static ArrayList<String> getStorageDirectories(Context context) {
        // Final set of paths
        final ArrayList<String> availableDirectoriesPaths = new ArrayList<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // This branch covers API 19 and higher, because JELLY_BEAN_MR2 is API 18.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Returns one directory per mounted volume. An entry is null when its volume is
            // unavailable, which is why null entries are skipped below.
            File[] fsFiles = ContextCompat.getExternalFilesDirs(context, null);
            if ((fsFiles != null) && (fsFiles.length > 0))
            {
                for (File file : fsFiles)
                {
                    if (file != null)
                    {
                        String applicationSpecificAbsolutePath = file.getAbsolutePath();
                        File appDir = new File(applicationSpecificAbsolutePath + "/CallRecorder/");
                        // The CallRecorder subfolder is created first so that the write check
                        // tests the folder recordings will actually use. The parent path is the
                        // one that gets added.
                        appDir.mkdir();
                        if (appDir.canWrite())
                        {
                            AppLog.log("StorageUtils", applicationSpecificAbsolutePath + "\n");
                            availableDirectoriesPaths.add(applicationSpecificAbsolutePath);
                        }
                    }
                }
            } else
            {
                // If no app-specific directories are reported, the primary external storage root
                // is used instead.
                availableDirectoriesPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            // Only API 21 and 22 probe the fixed SD-card paths.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23)
            {
                ArrayList<String> result = new ArrayList<>();
                result.addAll(Arrays.asList(getKnownSdCardPaths()));

                for (String sdPath : result)
                {
                    try
                    {
                        File sdAppPath = new File(sdPath + "/CallRecorder/");
                        // A path counts only if its CallRecorder subfolder exists and can be
                        // written. It is skipped if exactly the same string is already in the
                        // list.
                        if (sdAppPath.canWrite())
                        {
                            boolean fail = false;
                            for (String directory : availableDirectoriesPaths)
                            {
                                if (directory.contentEquals(sdPath))
                                {
                                    fail = true;
                                }
                            }
                            if (!fail)
                                availableDirectoriesPaths.add(sdPath);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } else
        {
            final Pattern DIR_SEPARATOR = Pattern.compile("/");

            // Add all available storages
            if (TextUtils.isEmpty(rawEmulatedStorageTarget))
            {
                // Device has physical external storage; use plain paths.
                if (TextUtils.isEmpty(rawExternalStorage))
                    // EXTERNAL_STORAGE undefined; falling back to default.
                    availableDirectoriesPaths.add("/storage/sdcard0");
                else
                    availableDirectoriesPaths.add(rawExternalStorage);
            } else
            {
                // Device has emulated storage; external storage paths should have
                // userId burned into them.
                final String rawUserId;
                // API 17 and higher: the user id is the last part of the primary path if that part
                // is numeric. Example: /storage/emulated/0 gives "0", so the target plus "/0" is
                // added. A non-numeric last part leaves the id empty, and the target is added
                // unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    final String[] folders = DIR_SEPARATOR.split(path);
                    final String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try
                    {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored)
                    {
                    }
                    rawUserId = isDigit ? lastFolder : "";
                } else
                {
                    rawUserId = "";
                }
                // /storage/emulated/0[1,2,...]
                if (TextUtils.isEmpty(rawUserId))
                    availableDirectoriesPaths.add(rawEmulatedStorageTarget);
                else
                    availableDirectoriesPaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
            // Add all secondary storages
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
            {
                // All Secondary SD-CARDs split into array
                final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                // On Android, File.pathSeparator is ":". Each part is added as it is, with no
                // check that it exists or can be written.
                Collections.addAll(availableDirectoriesPaths, rawSecondaryStorages);
            }
        }
        return availableDirectoriesPaths;
    }

    /**
     * Fixed list of candidate SD-card mount points that getStorageDirectories checks on API 21 and
     * 22. Each call returns a new array.
     */
    private static String[] getKnownSdCardPaths() {
        return new String[]{"/storage/sdcard0", "/storage/sdcard1", "/storage/extsdcard", "/storage/sdcard0/external_sdcard", "/mnt/extsdcard", "/mnt/sdcard/external_sd",
                "/mnt/external_sd", "/mnt/media_rw/sdcard1", "/removable/microsd", "/mnt/emmc", "/storage/external_SD", "/storage/ext_sd", "/storage/removable/sdcard1",
                "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/sdcard1", "/sdcard2", "/storage/microsd"
        };
    }
}
