/*
 * Supplies contact suggestions for the rename field. Each row shows the display name on the first
 * line and the number on the second. Its filter queries the phone contacts for the typed text and
 * replaces the adapter's items with the matches. Picking a row puts the display name into the
 * field.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The contacts (name, number) whose name or number holds what was typed in the rename field. */
public class ContactAdapter extends ArrayAdapter<ContactInfo> {

    public ContactAdapter(Context context, ArrayList<ContactInfo> contacts) {
        // ArrayAdapter fills text1 with ContactInfo.toString, which is the display name; getView
        // adds the number in text2.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getNumber());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Empty or null input gives an empty result instead of listing every contact.
                List<ContactInfo> found = new ArrayList<>();
                if (constraint != null && constraint.length() > 0) {
                    // Wrapped in % for LIKE, so "ann" matches any name or number containing it,
                    // such as "Joanna". The rows are phone entries, so a contact with two numbers
                    // appears twice.
                    String like = "%" + constraint + "%";
                    try (Cursor cursor = getContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                            new String[]{like, like}, null)) {
                        // The query may return a null cursor, which is treated as no matches.
                        while (cursor != null && cursor.moveToNext()) {
                            found.add(new ContactInfo(cursor.getString(0), cursor.getString(1)));
                        }
                    } catch (SecurityException e) {
                        // no contacts permission: nothing to offer
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering. The old suggestions are dropped
                // before the new ones are added.
                clear();
                addAll((List<ContactInfo>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Decides the text placed in the field when a suggestion is chosen.
                return ((ContactInfo) resultValue).getDisplayName();
            }
        };
    }
}
