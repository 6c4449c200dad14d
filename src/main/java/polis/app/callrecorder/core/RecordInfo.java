package polis.app.callrecorder.core;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of tbl_records. The member names do not match what they hold; they are what the callers use:
 * fileSize = row id, filePath = contact name, contactName = call state ("In"/"Out"), format = file path,
 * callType = locked (1) or not (0), fileName = note, bitRate = Dropbox state, sampleRate = Google Drive state
 * (0 not uploaded, 1 uploading, 2 uploaded).
 */
public class RecordInfo {

    private long fileSize;
    private String filePath;
    private String phoneNumber;
    private String contactName;
    private Long dateMillis;
    private String format;
    private Integer callType = 0;
    private int durationMillis;
    private String fileName;
    private int bitRate;
    private int sampleRate;

    public RecordInfo() {
    }

    public RecordInfo(String contactName, String phoneNumber, String callState, Long callDate, int duration, String filePath, int locked) {
        this.filePath = contactName;
        this.phoneNumber = phoneNumber;
        this.contactName = callState;
        this.dateMillis = callDate;
        this.durationMillis = duration;
        this.format = filePath;
        this.callType = locked;
    }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long id) { fileSize = id; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String contactName) { filePath = contactName; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getContactName() { return contactName; }
    public void setContactName(String callState) { contactName = callState; }
    public Long getDateMillis() { return dateMillis; }
    public void setDateMillis(Long dateMillis) { this.dateMillis = dateMillis; }
    public String getFormat() { return format; }
    public void setFormat(String path) { format = path; }
    public Integer getCallType() { return callType; }
    public void setCallType(Integer locked) { callType = locked; }
    public int getDurationMillis() { return durationMillis; }
    public void setDurationMillis(int durationMillis) { this.durationMillis = durationMillis; }
    public String getFileName() { return fileName; }
    public void setFileName(String note) { fileName = note; }
    public int getBitRate() { return bitRate; }
    public void setBitRate(int dropboxState) { bitRate = dropboxState; }
    public int getSampleRate() { return sampleRate; }
    public void setSampleRate(int googleDriveState) { sampleRate = googleDriveState; }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public String formatDuration(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getDurationText() {
        return formatDuration(durationMillis);
    }

    public String getDateText() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(dateMillis));
    }
}
