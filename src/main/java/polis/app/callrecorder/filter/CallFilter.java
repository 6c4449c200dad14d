/*
 * Holds one number of the recording filter together with its row id.
 */
package polis.app.callrecorder.filter;

import android.content.Context;

/** A number of the recording filter (tbl_recording_filter). */
public class CallFilter {

    private long id;
    private String phoneNumber;

    /**
     * Leaves id at 0 and the number at null until the setters fill them.
     */
    public CallFilter() {
    }

    public CallFilter(String phoneNumber, Context context) {
        setPhoneNumber(phoneNumber, context);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber, Context context) {
        this.phoneNumber = phoneNumber;
    }
}
