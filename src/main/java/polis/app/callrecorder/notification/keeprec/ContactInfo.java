package polis.app.callrecorder.notification.keeprec;

/** A contact offered by the rename field: display name and number. */
public class ContactInfo {

    private final String displayName;
    private final String number;

    public ContactInfo(String displayName, String number) {
        this.displayName = displayName;
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
