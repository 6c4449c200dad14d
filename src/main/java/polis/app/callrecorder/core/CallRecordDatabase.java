/*
 * Stores call recordings and per-number recording filters in a local SQLite database named
 * "callRecorder" at schema version 4, and maps rows to and from RecordInfo and CallFilter objects.
 * Inserting or refreshing a record resolves the contact name through ContactLookup, and inserting
 * reads the audio length from the recorded file with MediaPlayer. Reads select every column and
 * pick values by position, so they depend on the column order fixed in the CREATE statements. Most
 * public methods open the helper's database, do one job and close it. onUpgrade adds missing
 * columns step by step, and onCreate rebuilds the tables.
 */
package polis.app.callrecorder.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.filter.CallFilter;

public class CallRecordDatabase
        extends SQLiteOpenHelper
{
    /**
     * Used to build ContactLookup instances and to load the localized label shown for hidden
     * numbers.
     */
    private Context context;

    public CallRecordDatabase(Context context)
    {
        // No cursor factory is given. Raising the version number makes the helper call onUpgrade
        // with the stored old version.
        super(context, "callRecorder", null, 4);
        this.context = context;
    }

    /**
     * Upgrade step to the version 3 layout. It also creates the filter table, because databases
     * older than version 3 do not have one.
     */
    private void addNoteAndCloudColumns(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE tbl_records ADD COLUMN note TEXT");
        database.execSQL("ALTER TABLE tbl_records ADD COLUMN cloud INTEGER DEFAULT 0");
        database.execSQL("CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);");
    }

    /**
     * Upgrade step to the version 4 layout: one upload flag per cloud service, each defaulting to
     * 0 on existing rows.
     */
    private void addCloudServiceColumns(SQLiteDatabase database){
        database.execSQL("ALTER TABLE tbl_records ADD COLUMN dropbox INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE tbl_records ADD COLUMN google_drive INTEGER DEFAULT 0");
    }

    /**
     * Wipes all records and filters by dropping and recreating both tables with the full version 4
     * layout. The handle is closed afterwards, so later calls reopen the database through the
     * helper.
     */
    public void resetTables()
    {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS tbl_records");
        // This column order fixes the cursor indexes the readers use: 0 id, 1 contact_name, 2
        // phone_number, 3 call_state, 4 call_time, 5 file_name, 6 isLocked, 7 call_duration, 8
        // note, 9 cloud, 10 dropbox, 11 google_drive.
        database.execSQL("CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER,call_duration INTEGER,note TEXT,cloud INTEGER DEFAULT 0,dropbox INTEGER DEFAULT 0,google_drive INTEGER DEFAULT 0);");
        database.execSQL("DROP TABLE IF EXISTS tbl_recording_filter");
        database.execSQL("CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);");
        database.close();
    }

    /**
     * Returns every record, newest call first, or an empty list when the table has no rows.
     */
    public ArrayList<RecordInfo> getAllRecords()
    {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM tbl_records ORDER BY call_time DESC", null);
        if (cursor.moveToFirst())
        {
            RecordInfo record;
            do
            {
                record = new RecordInfo();
                // The id is read as text and parsed to int. This depends on the id column always
                // holding an integer.
                record.setId(Integer.parseInt(cursor.getString(0)));
                record.setContactName(cursor.getString(1));
                record.setPhoneNumber(cursor.getString(2));
                record.setCallState(cursor.getString(3));
                record.setDateMillis(Long.valueOf(cursor.getLong(4)));
                record.setFilePath(cursor.getString(5));
                record.setLocked(cursor.getInt(6));
                record.setDurationMillis(cursor.getInt(7));
                // Index 9 (cloud) is skipped. Only the two service flags at 10 and 11 are loaded.
                record.setNote(cursor.getString(8));
                record.setDropboxState(cursor.getInt(10));
                record.setGoogleDriveState(cursor.getInt(11));
                // Only the returned object gets the localized label. The stored contact_name for
                // such rows stays "hidden".
                if (record.getPhoneNumber().equals("hidden")) {
                    record.setContactName(this.context.getString(R.string.hidden));
                }
                list.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * Rewrites contact_name on every row from the current contacts. For example, a stored number
     * with no contact match gets the number itself as its name, and a "hidden" row keeps "hidden".
     */
    public void refreshContactNames()
    {
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM tbl_records", null);
        if (cursor.moveToFirst()) {
            do
            {
                String phoneNumber = cursor.getString(2);
                // A new ContactLookup is created for each row, so each iteration runs a separate
                // contacts query.
                String contactName = new ContactLookup(this.context).lookupContactName(phoneNumber);
                ContentValues values = new ContentValues();
                if (phoneNumber.equals("hidden")) {
                    values.put("contact_name", phoneNumber);
                }else if (contactName.equals("unknown")) {
                    values.put("contact_name", phoneNumber);
                } else {
                    values.put("contact_name", contactName);
                }
                // Each update targets one row by id while the cursor over the same table is still
                // open.
                database.update("tbl_records", values, "id = ?", new String[] { String.valueOf(cursor.getString(0)) });
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
    }

    /**
     * Besides first creation, onCreate is reached from the onUpgrade fallback. That is why the
     * records table is dropped first and the filter table uses IF NOT EXISTS, which keeps existing
     * filters.
     */
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS tbl_records");
        database.execSQL("CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER,call_duration INTEGER,note TEXT,cloud INTEGER DEFAULT 0,dropbox INTEGER DEFAULT 0,google_drive INTEGER DEFAULT 0);");
        database.execSQL("CREATE TABLE IF NOT EXISTS tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);");
    }

    /**
     * Each branch applies, in schema order, the steps missing between the two versions: duration
     * (v2), note, cloud and filter table (v3), service flags (v4). For example, 2 to 4 runs the v3
     * and v4 steps. Any other pair falls through to onCreate, which drops all stored records.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if ((newVersion == 2) && (oldVersion == 1)) {
            addCallDurationColumn(database);
        } else if ((newVersion == 3) && (oldVersion == 2)) {
            addNoteAndCloudColumns(database);
        } else if ((newVersion == 3) && (oldVersion == 1)) {
            addCallDurationColumn(database);
            addNoteAndCloudColumns(database);
        } else if ((newVersion == 4) && (oldVersion == 3)) {
            addCloudServiceColumns(database);
        } else if ((newVersion == 4) && (oldVersion == 2)) {
            addNoteAndCloudColumns(database);
            addCloudServiceColumns(database);
        } else if ((newVersion == 4) && (oldVersion == 1)) {
            addCallDurationColumn(database);
            addNoteAndCloudColumns(database);
            addCloudServiceColumns(database);
        } else {
            onCreate(database);
        }
    }

    /**
     * Returns the file's playback length in milliseconds as reported by MediaPlayer. If the source
     * cannot be set or prepared, the exception is logged and 0 is returned.
     */
    private int readDuration(String filePath)
    {
        MediaPlayer player = new MediaPlayer();
        int duration = 0;
        try
        {
            player.setDataSource(filePath);
            player.prepare();
            duration = player.getDuration();
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            AppLog.log("DB", "!!!duration = " + String.valueOf(duration));
        }
        catch (IllegalArgumentException e)
        {
            AppLog.log("DB", e.toString());
        }
        catch (IllegalStateException e)
        {
            AppLog.log("DB", e.toString());
        }
        catch (IOException e)
        {
            AppLog.log("DB", e.toString());
        }
        finally
        {
            player.release();
        }
        return duration;
    }

    /**
     * Deletes only the database row matched by id. The audio file at file_name is not touched
     * here.
     */
    public void deleteRecord(RecordInfo record)
    {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tbl_records", "id = ?", new String[] { String.valueOf(record.getId()) });
        database.close();
    }

    private void addCallDurationColumn(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE tbl_records ADD COLUMN call_duration INTEGER");
    }

    /**
     * Saves a new recording and returns the same object with its new row id and measured duration.
     * note and the cloud flags are not written, so they take their column defaults.
     */
    public RecordInfo insertRecord(RecordInfo record)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        String contactName = new ContactLookup(this.context).lookupContactName(record.getPhoneNumber());
        // The stored name falls back to the raw number when the number is "hidden" or the lookup
        // gives "unknown".
        if (record.getPhoneNumber().equals("hidden")) {
            values.put("contact_name", record.getPhoneNumber());
        } else if (contactName.equals("unknown")) {
            values.put("contact_name", record.getPhoneNumber());
        } else {
            values.put("contact_name", contactName);
        }
        // The returned object receives the raw lookup result, which can be "unknown" or "hidden".
        // The stored row holds the number instead in those cases.
        record.setContactName(contactName);
        // The file must already exist at getFilePath() for the duration to be read. Otherwise the
        // duration is 0.
        record.setDurationMillis(readDuration(record.getFilePath()));
        values.put("phone_number", record.getPhoneNumber());
        values.put("call_state", record.getCallState());
        values.put("call_time", record.getDateMillis());
        values.put("file_name", record.getFilePath());
        values.put("isLocked", record.getLocked());
        values.put("call_duration", Integer.valueOf(record.getDurationMillis()));
        try
        {
            // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the
            // record's id.
            long id = database.insert("tbl_records", null, values);
            record.setId(id);
            return record;
        }
        finally
        {
            database.close();
        }
    }

    /**
     * Resets the dropbox flag to 0 on every row: an empty where clause applies the update without
     * a filter. cloud and google_drive are left as they are.
     */
    public void clearCloudFlags()
    {
        SQLiteDatabase database = getWritableDatabase();
        try
        {
            ContentValues values = new ContentValues();
            values.put("dropbox", 0);
            database.update("tbl_records", values, "", new String[0]);
            return;
        }
        finally
        {
            database.close();
        }
    }

    /**
     * Overwrites every column except cloud on the row whose id matches. If no row matches, nothing
     * changes.
     */
    public void updateRecord(RecordInfo record)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contact_name", record.getContactName());
        values.put("phone_number", record.getPhoneNumber());
        values.put("call_state", record.getCallState());
        values.put("call_time", record.getDateMillis());
        values.put("file_name", record.getFilePath());
        values.put("isLocked", record.getLocked());
        values.put("call_duration", Integer.valueOf(record.getDurationMillis()));
        values.put("note", record.getNote());
        values.put("dropbox", record.getDropboxState());
        values.put("google_drive", record.getGoogleDriveState());
        database.update("tbl_records", values, "id = ?", new String[] { String.valueOf(record.getId()) });
        database.close();
    }

    /**
     * Deletes the filter row with the filter's id.
     */
    public void deleteFilter(CallFilter filter)
    {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tbl_recording_filter", "id = ?", new String[] { String.valueOf(filter.getId()) });
        database.close();
    }

    /**
     * Reports whether any file_name contains fileName as a substring. A '%' or '_' inside fileName
     * still acts as a LIKE wildcard, because it is bound inside the pattern.
     */
    public boolean hasRecordingFor(String fileName)
    {
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM tbl_records WHERE file_name LIKE ?", new String[] { "%" + fileName + "%" });
        if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Returns records, newest first, whose name, number or note contains the query.
     */
    public ArrayList<RecordInfo> searchRecords(String query)
    {
        // Single quotes are removed because the text is placed inside quoted SQL literals. For
        // example, "O'Neil" is searched as "ONeil".
        String text = query.replace("'", "");
        ArrayList list = new ArrayList();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM tbl_records WHERE contact_name LIKE '%" + text + "%' OR phone_number LIKE '%" + text + "%' OR note LIKE '%" + text + "%' ORDER BY call_time DESC", null);
        if (cursor.moveToFirst()) {
            do
            {
                RecordInfo record = new RecordInfo();
                record.setId(Integer.parseInt(cursor.getString(0)));
                record.setContactName(cursor.getString(1));
                record.setPhoneNumber(cursor.getString(2));
                record.setCallState(cursor.getString(3));
                record.setDateMillis(Long.valueOf(cursor.getLong(4)));
                record.setFilePath(cursor.getString(5));
                record.setLocked(cursor.getInt(6));
                record.setDurationMillis(cursor.getInt(7));
                record.setNote(cursor.getString(8));
                record.setDropboxState(cursor.getInt(10));
                record.setGoogleDriveState(cursor.getInt(11));
                if (record.getPhoneNumber().equals("hidden")) {
                    record.setContactName(this.context.getString(R.string.hidden));
                }
                list.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * Returns all filters in id order, which is insertion order for AUTOINCREMENT keys.
     */
    public ArrayList<CallFilter> getAllFilters()
    {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM tbl_recording_filter ORDER BY id", null);
        if (cursor.moveToFirst())
        {
            CallFilter filter;
            do
            {
                filter = new CallFilter();
                filter.setId(Integer.parseInt(cursor.getString(0)));
                // setPhoneNumber also takes the context, so CallFilter may resolve extra data when
                // the number is set.
                filter.setPhoneNumber(cursor.getString(1), this.context);
                list.add(filter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * When no row has this id, a RecordInfo with default fields is returned rather than null.
     * Unlike the list readers, it does not replace "hidden" with the localized label.
     */
    public RecordInfo getRecordById(long id)
    {
        RecordInfo record = new RecordInfo();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT  * FROM tbl_records WHERE ID = " + id, null);
        if (cursor.moveToFirst())
        {
            record.setId(Integer.parseInt(cursor.getString(0)));
            record.setContactName(cursor.getString(1));
            record.setPhoneNumber(cursor.getString(2));
            record.setCallState(cursor.getString(3));
            record.setDateMillis(Long.valueOf(cursor.getLong(4)));
            record.setFilePath(cursor.getString(5));
            record.setLocked(cursor.getInt(6));
            record.setDurationMillis(cursor.getInt(7));
            record.setNote(cursor.getString(8));
            record.setDropboxState(cursor.getInt(10));
            record.setGoogleDriveState(cursor.getInt(11));
        }
        cursor.close();
        return record;
    }

    /**
     * Adds a filter only if no existing filter has the same phone number. It returns the filter
     * with its new id, or null for a duplicate. Duplicates are caught by this query, not by a
     * table constraint.
     */
    public CallFilter insertFilter(CallFilter filter)
    {
        String query = "SELECT  * FROM tbl_recording_filter WHERE phone_number=?";
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(filter.getPhoneNumber()) });
        if (cursor.getCount() == 0)
        {
            ContentValues values = new ContentValues();
            values.put("phone_number", filter.getPhoneNumber());
            values.put("state", Integer.valueOf(0));
            try
            {
                long id = database.insert("tbl_recording_filter", null, values);
                filter.setId(id);
                return filter;
            }
            finally
            {
                database.close();
                cursor.close();
            }
        }
        cursor.close();
        return null;
    }
}
