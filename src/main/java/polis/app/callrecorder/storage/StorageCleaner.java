/*
 * Deletes recordings older than the configured number of days. It loads every record from
 * CallRecordDatabase and compares each record's date with a cutoff. For each unlocked record older
 * than the cutoff, it removes the audio file and then the database row. startCleaning runs this
 * work on a new thread, and only when an interval is set.
 */
package polis.app.callrecorder.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class StorageCleaner {

    /**
     * Reused between runs. It is cleared before each load so records from an earlier run are not
     * processed twice.
     */
    private List<RecordInfo> recordings = new ArrayList<>();
    private Context context;
    private Config settings;

    public StorageCleaner(Context c)
    {
        context = c;
        settings = Config.getInstance();
        settings.init(c);
    }

    /**
     * Cutoff example: with an interval of 30, the calendar moves back 30 days from now. A record
     * dated 31 days ago is earlier than the cutoff and is deleted unless it is locked. A record
     * dated 29 days ago is kept.
     */
    final void cleanOldRecordings()
    {
        Calendar calendar = Calendar.getInstance();
        int daysToCalendar = settings.getCleanStorageInterval();
        calendar.add(Calendar.DATE, (0 - daysToCalendar));
        CallRecordDatabase db = new CallRecordDatabase(context);
        recordings.clear();
        recordings.addAll(db.getAllRecords());
        Calendar recordDate = Calendar.getInstance();

        for (int i = 0; i < recordings.size(); i++)
        {
            recordDate.setTimeInMillis(recordings.get(i).getDateMillis());
            // Only records with getLocked() equal to 0 can be deleted; any other value protects
            // the recording.
            if (recordDate.before(calendar) && recordings.get(i).getLocked() == 0)
            {
                // A failure on one record is logged and the loop moves on, so one bad file does
                // not stop the rest of the clean-up.
                try
                {
                    File file = new File(recordings.get(i).getFilePath());
                    file.delete();
                    db.deleteRecord(recordings.get(i));
                    AppLog.log("!!! Delete file: ", file.getName());
                } catch (Exception e)
                {
                    e.printStackTrace();
                    AppLog.log("CleanStorage", e.toString());
                }
            }
        }
        db.close();
    }

    /**
     * An interval of 0 means auto-delete is off, so no thread is started.
     */
    public void startCleaning()
    {
        if (settings.getCleanStorageInterval() != 0)
        {
            Thread periodicChecker = new Thread(new CleanerRunnable(this));
            periodicChecker.start();
        }
    }

}
