/*
 * Lists the base apk, any split apks and the files in the native library folder of a package. Each
 * entry has the form "path (N bytes)". If the package is missing, the list holds a single line
 * saying so instead.
 */
package polis.app.callrecorder.info;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The files of an installed package (its apks and native libraries), for the diagnostic text. */
public class PackageFileLister {

    public static List<String> listFiles(PackageManager packageManager, String packageName) {
        List<String> files = new ArrayList<>();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            addFile(files, info.sourceDir);
            if (info.splitSourceDirs != null) {
                for (String split : info.splitSourceDirs) {
                    addFile(files, split);
                }
            }
            if (info.nativeLibraryDir != null) {
                // listFiles returns null when the folder cannot be read, and then no libraries are
                // listed.
                File[] libraries = new File(info.nativeLibraryDir).listFiles();
                if (libraries != null) {
                    for (File library : libraries) {
                        addFile(files, library.getAbsolutePath());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            files.add(packageName + " is not installed");
        }
        return files;
    }

    private static void addFile(List<String> files, String path) {
        if (path != null) {
            // File.length gives 0 for a file that does not exist, so such a path is listed as "(0
            // bytes)".
            files.add(path + " (" + new File(path).length() + " bytes)");
        }
    }
}
