package polis.app.callrecorder.core;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** One row of tbl_records. Upload states: 0 not uploaded, 1 uploading, 2 uploaded. */
public class RecordInfo {

    private long id;
    private String contactName;
    private String phoneNumber;
    private String callState;
    /**
     * getDateText needs this set, as it unboxes it.
     */
    private Long dateMillis;
    private String filePath;
    /**
     * Starts at 0, not locked.
     */
    private Integer locked = 0;
    private int durationMillis;
    private String note;
    /**
     * Upload states as in the class comment, as is googleDriveState.
     */
    private int dropboxState;
    private int googleDriveState;

    public RecordInfo() {
    }

    /**
     * duration is in milliseconds; id stays 0 until it is set.
     */
    public RecordInfo(String contactName, String phoneNumber, String callState, Long callDate, int duration, String filePath, int locked) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.dateMillis = callDate;
        this.durationMillis = duration;
        this.filePath = filePath;
        this.locked = locked;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    /** "In" or "Out". */
    public String getCallState() { return callState; }
    public void setCallState(String callState) { this.callState = callState; }
    public Long getDateMillis() { return dateMillis; }
    public void setDateMillis(Long dateMillis) { this.dateMillis = dateMillis; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    /** 1 locked, 0 not. */
    public Integer getLocked() { return locked; }
    public void setLocked(Integer locked) { this.locked = locked; }
    public int getDurationMillis() { return durationMillis; }
    public void setDurationMillis(int durationMillis) { this.durationMillis = durationMillis; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public int getDropboxState() { return dropboxState; }
    public void setDropboxState(int dropboxState) { this.dropboxState = dropboxState; }
    public int getGoogleDriveState() { return googleDriveState; }
    public void setGoogleDriveState(int googleDriveState) { this.googleDriveState = googleDriveState; }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public String formatDuration(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // Minutes within the hour: 3725 s shows 02, not 62.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getDurationText() {
        return formatDuration(durationMillis);
    }

    public String getDateText() {
        // Date and time in the device's locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(dateMillis));
    }
}
