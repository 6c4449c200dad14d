/*
 * Shows three figures for the current recording folder: the number of files, the space they use,
 * and the free space on that volume. onCreateView stores rootView and Config, then calls
 * updateStorageInfo. That method runs a StorageStatsLoader on a background thread. The loader
 * calls countFiles, getDirectorySize, getFreeSpaceBytes and formatSize, and then posts the results
 * back to the UI thread. rootView and settings must be set before any load starts, because the
 * loader reads both of them.
 */
package polis.app.callrecorder.storage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

public class StorageFragment extends Fragment
{
    View rootView;
    Config settings;

    /**
     * Free space in bytes on the volume that holds the storage path, as reported by
     * File.getFreeSpace.
     */
    long getFreeSpaceBytes()
    {
        String path = settings.getStoragePath();
        File statFs = new File(path);
        return statFs.getFreeSpace();
    }

    /**
     * Counts the direct entries of the storage folder, including subfolders and the .nomedia file.
     * File.listFiles returns null when the path is missing or is not a directory, so the length
     * call throws, the exception is caught, and the result stays 0.
     */
    int countFiles()
    {
        String path = settings.getStoragePath();
        AppLog.log("StorageFragment", "Current Storage = " + path);
        File f = new File(path);
        int result = 0;
        try
        {
            result = f.listFiles().length;
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            AppLog.log("StorageFragment", e.toString());
        }
        return result;
    }

    /**
     * The file scan runs off the main thread; StorageStatsLoader sends the results back to the UI
     * thread itself.
     */
    public void updateStorageInfo()
    {
        Thread updateStorageThread = new Thread(new StorageStatsLoader(this));
        updateStorageThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds up file lengths in this folder and in every subfolder, recursively. It returns 0 when
     * the path does not exist, is not a directory, or cannot be listed.
     */
    static long getDirectorySize(String path)
    {
        long size = 0;
        File file = new File(path);
        if (file.exists() && file.isDirectory())
        {
            File[] fileList = null;
            try
            {
                fileList = file.listFiles();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (fileList == null)
                return 0;

            for (File aFileList : file.listFiles())
            {
                if (aFileList.isFile())
                {
                    System.out.println(aFileList.getName() + " " + aFileList.length());
                    size += aFileList.length();
                } else
                    size += getDirectorySize(aFileList.getPath());
            }
        }
        return size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView has to be set before updateStorageInfo below, because the StorageStatsLoader
        // constructor gets its Activity from rootView.
        View rootView = inflater.inflate(R.layout.storage_fragment, container, false);
        this.rootView = rootView;
        settings = Config.getInstance();
        settings.init(getActivity().getApplicationContext());

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle(getString(R.string.storage));
        }
        updateStorageInfo();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Turns a byte count into a short readable text. The exponent is the whole number of times the
     * unit fits. Example: 1500 with si gives exp 1, prefix k, and "1.5 kB". Example: 2048 without
     * si uses 1024, prefix Ki, and gives "2.0 KiB". Values below one unit are shown as plain
     * bytes, such as "999 B".
     */
    static String formatSize(long size, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (size < unit)
            return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
    }
}
