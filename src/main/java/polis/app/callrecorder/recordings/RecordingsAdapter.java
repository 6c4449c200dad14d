/*
 * Binds RecordInfo items to recording rows in a RecyclerView and runs the actions of each row's
 * popup menu. selectedPositions is the shared selection state: setItemSelected, toggleSelection,
 * clearSelection and selectAll change it and notify the affected rows. onBindViewHolder reads it
 * to show either a check mark or the contact's picture. Taps and long presses go to the owning
 * RecordingsFragment, which decides whether to commit pending deletes, change the selection or
 * open a recording. Rename, note and delete-note change the RecordInfo in place, save it with
 * CallRecordDatabase, and refresh only that row.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.ContactLookup;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.filter.CallFilter;
import polis.app.callrecorder.notification.keeprec.ContactAdapter;
import polis.app.callrecorder.notification.keeprec.ContactInfo;
import polis.app.callrecorder.settings.RecordingFilterActivity;

public class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.RecordingViewHolder> {

    /**
     * Receives row taps and long presses, and holds the pending deletes checked on each tap.
     */
    RecordingsFragment listener;
    /**
     * Holds only true entries, keyed by adapter position, so its size is the number of selected
     * rows.
     */
    private SparseBooleanArray selectedPositions;
    List<RecordInfo> recordings;
    Context context;
    /**
     * Set to the most recently inflated row; each new view holder overwrites it.
     */
    private View rowView;
    /**
     * The contact picked from the rename suggestions, or null when the name was typed freely;
     * reset to null after each rename dialog.
     */
    private ContactInfo renameTarget;
    ContactLookup contactImageLoader;

    public RecordingsAdapter(RecordingsFragment listener, Context context, List<RecordInfo> items) {
        this.listener = listener;
        this.context = context;
        recordings = items;
        contactImageLoader = new ContactLookup(context);
        selectedPositions = new SparseBooleanArray();
    }

    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    public void clearSelection() {
        AppLog.log("RecordingsRecyclerViewAdapter", "Size of selected = " + String.valueOf(selectedPositions.size()));
        // Walks from the end because deleting a key shifts the later indexes; for keys {2, 5},
        // index 1 removes 5, then index 0 removes 2.
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            int key = selectedPositions.keyAt(i);
            AppLog.log("RecordingsRecyclerViewAdapter", "unselected = " + String.valueOf(key));
            selectedPositions.delete(key);
            notifyItemChanged(key);
        }
        AppLog.log("RecordingsRecyclerViewAdapter", "Size of selected = " + String.valueOf(selectedPositions.size()));
    }

    public void selectAll() {
        // Marks every current position, then notifies each row so it rebinds with a check mark.
        for (int i = 0; i < recordings.size(); i++) {
            selectedPositions.put(i, true);
            notifyItemChanged(i);
        }
    }

    @Override
    public void onBindViewHolder(final RecordingViewHolder holder, int position) {
        // The menu reads holder.getAdapterPosition() when an item is clicked, not the bound
        // position, so it acts on the row's current place in the list.
        holder.menuButton.setOnClickListener((View v) -> {
            PopupMenu menu = new PopupMenu(context, v);
            menu.getMenuInflater().inflate(R.menu.popup_menu, menu.getMenu());
            menu.setOnMenuItemClickListener((MenuItem item) -> {
                switch (item.getItemId()) {
                    case R.id.menu_rename:
                        showRenameDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        break;
                    case R.id.menu_note:
                        showNoteDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                        break;
                    case R.id.menu_add_to_filter:
                        addToFilter(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
                        break;
                    case R.id.menu_dail:
                        dialNumber(recordings.get(holder.getAdapterPosition()).getPhoneNumber());
                        break;
                    case R.id.menu_rec_info:
                        showRecordingInfo(recordings.get(holder.getAdapterPosition()));
                        break;
                }
                // Returning false reports that the click was not consumed; each case has already
                // run its action.
                return false;
            });
            menu.show();
        });
        // Show the selection state on the contact photo
        if (selectedPositions.get(position)) {
            holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
            ((View) holder.contactPhoto.getParent()).setSelected(true);
            ((View) holder.contactPhoto.getParent()).setActivated(true);
        } else {
            // Unselected rows show the picture looked up from the recording's phone number.
            holder.contactPhoto.setImageDrawable(contactImageLoader.lookupContactDrawable(recordings.get(position).getPhoneNumber()));
            ((View) holder.contactPhoto.getParent()).setSelected(false);
            ((View) holder.contactPhoto.getParent()).setActivated(false);
        }
        // A new listener is attached on each bind; it receives the adapter and the holder so it
        // can act on the row's current position.
        holder.contactPhoto.setOnClickListener(new RecordingClickListener(this, holder));

        // Any call state containing "In" counts as incoming; every other value shows the outgoing
        // icon.
        if (recordings.get(position).getCallState().contains("In"))
            holder.callStateIcon.setImageResource(R.drawable.call_incoming_normal);
        else
            holder.callStateIcon.setImageResource(R.drawable.call_outgoing_normal);
        if (recordings.get(position).getLocked() == 1) {
            holder.lockLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the lock's space in the layout, so rows line up whether or not they
            // are locked.
            holder.lockLayout.setVisibility(View.INVISIBLE);
        }

        holder.contactName.setText(recordings.get(position).getContactName());
        String note = recordings.get(position).getNote();
        // Both a null note and an empty note hide the note line; only non-empty text is shown.
        if (note == null)
            holder.note.setVisibility(View.GONE);
        else if (note.contentEquals(""))
            holder.note.setVisibility(View.GONE);
        else {
            holder.note.setVisibility(View.VISIBLE);
            holder.note.setText(recordings.get(position).getNote());
        }
        // Shows relative times down to the minute; for recordings older than a week, DateUtils
        // shows the absolute date and time.
        holder.callDate.setText(DateUtils.getRelativeDateTimeString(
                context,
                recordings.get(position).getDateMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                0));
        holder.callDuration.setText(recordings.get(position).getDurationText());
    }

    /**
     * Equals the number of selected rows, because deselecting removes the key instead of storing
     * false.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    @Override
    public RecordingsAdapter.RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recording, parent, false);
        return new RecordingViewHolder(rowView);
    }

    /**
     * The check mark is shown right away and then scaled, with ClearAnimationListener attached to
     * the animation.
     */
    private void animateSelect(RecordingViewHolder holder) {
        Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.scale);
        zoomOut.setAnimationListener(new ClearAnimationListener(this, holder));
        holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
        holder.contactPhoto.startAnimation(zoomOut);
    }

    /**
     * Starts with no picked contact; the dialog's buttons decide whether the typed text or a
     * suggestion is used.
     */
    private void showRenameDialog(RecordInfo record, int position) {
        renameTarget = null;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AppCompatAutoCompleteTextView editText = new AppCompatAutoCompleteTextView(context);
        editText.setText(record.getContactName());
        editText.selectAll();
        // The soft keyboard is requested one second later, after the dialog has had time to show
        // the field.
        editText.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 1000);
        // Choosing a suggestion keeps that contact and puts its display name in the field.
        editText.setOnItemClickListener((AdapterView<?> parent, View view, int _position, long id) -> {
            renameTarget = (ContactInfo) parent.getItemAtPosition(_position);
            editText.setText(renameTarget.getDisplayName());
        });
        String strRename = context.getString(R.string.rename);
        // The suggestion adapter starts from an empty list.
        ArrayList<ContactInfo> contactInfos = new ArrayList<>();
        ContactAdapter adapter = new ContactAdapter(context, contactInfos);
        editText.setAdapter(adapter);
        alert.setTitle(R.string.rename);
        alert.setView(editText);
        alert.setPositiveButton(strRename, (DialogInterface dialog, int whichButton) -> {
            // With free text, an unchanged name ends the dialog with no change; otherwise the
            // typed text is used as both the name and the number.
            if (renameTarget == null) {
                String newName = editText.getText().toString();
                if (newName.contentEquals(record.getContactName()))
                    return;
                renameTarget = new ContactInfo(editText.getText().toString(), editText.getText().toString());
            }
            File oldFile = new File(record.getFilePath());
            // Replaces every occurrence of the old number in the path; quoting keeps regex
            // characters literal, so "/rec/Out_5551234.amr" with the new number "5559876" becomes
            // "/rec/Out_5559876.amr".
            String newPath = record.getFilePath().replaceAll(Pattern.quote(record.getPhoneNumber()), Matcher.quoteReplacement(renameTarget.getNumber()));
            // The record and the database change only if the file rename succeeds; on failure, the
            // record keeps its old path, name and number.
            if (oldFile.renameTo(new File(newPath))) {
                CallRecordDatabase recordDatabase = new CallRecordDatabase(context);
                record.setFilePath(newPath);
                record.setContactName(renameTarget.getDisplayName());
                record.setPhoneNumber(renameTarget.getNumber());
                recordDatabase.updateRecord(record);
                recordDatabase.close();
                notifyItemChanged(position);
            }
            renameTarget = null;
        });
        alert.setNegativeButton(R.string.cancel, (DialogInterface dialog, int whichButton) -> {
            renameTarget = null;
        });
        alert.create().show();
    }

    private void dialNumber(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // Nothing happens on a device with no app that can handle the dial intent, instead of
        // startActivity throwing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            AppLog.log("RecordingsRecyclerViewAdapter", "dial to " + phoneNumber);
        }
    }

    public void toggleSelection(RecordingViewHolder holder, int position) {
        // A missing key reads as false, so an unselected row toggles to selected.
        boolean state = !selectedPositions.get(position);
        setItemSelected(holder, position, state);
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * Plays the same scale animation as selecting, but with ThumbnailAnimationListener attached.
     */
    private void animateDeselect(RecordingViewHolder holder) {
        Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.scale);
        zoomOut.setAnimationListener(new ThumbnailAnimationListener(this, holder));
        holder.contactPhoto.startAnimation(zoomOut);
    }

    /**
     * The dialog edits a copy of the note in a text field; the change is saved only by
     * SaveNoteListener.
     */
    private void showNoteDialog(RecordInfo recordInfo, int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        TextInputEditText editText = new TextInputEditText(context);
        editText.setText(recordInfo.getNote());
        String strAdd = context.getString(R.string.add);
        // Without a note the positive button reads Add; with a non-empty note it reads Save.
        if (!(recordInfo.getNote() == null)) {
            if (!recordInfo.getNote().contentEquals("")) {
                strAdd = context.getString(R.string.save);
            }
        }
        alert.setTitle(R.string.note);
        alert.setView(editText);
        alert.setPositiveButton(strAdd, new SaveNoteListener(this, recordInfo, editText, position));
        alert.setNegativeButton(R.string.cancel, new CancelListener(this));
        // The Delete button is added only when the label was switched to Save, meaning only when a
        // note already exists.
        if (strAdd.contentEquals(context.getString(R.string.save)))
            alert.setNeutralButton(R.string.delete, new DeleteNoteListener(this, recordInfo, position));
        alert.create().show();
    }

    /**
     * The context is cast to Activity to get its inflater, so this dialog needs an adapter built
     * with an Activity context.
     */
    private void showRecordingInfo(RecordInfo recordInfo) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.recording_item_info, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.info_contact_image);
        imageView.setImageDrawable(contactImageLoader.lookupContactDrawable(recordInfo.getPhoneNumber()));
        ImageView infoCallState = (ImageView) layout.findViewById(R.id.info_call_state);
        // A call state containing neither "In" nor "Out" leaves the icon as the layout sets it.
        if (recordInfo.getCallState().contains("In")) {
            infoCallState.setImageResource(R.drawable.call_incoming_normal);
        } else if (recordInfo.getCallState().contains("Out")) {
            infoCallState.setImageResource(R.drawable.call_outgoing_normal);
        }
        TextView infoText = (TextView) layout.findViewById(R.id.info_contact_name);
        infoText.setText(recordInfo.getContactName());
        infoText = (TextView) layout.findViewById(R.id.info_call_date);
        infoText.setText(recordInfo.getDateText());
        infoText = (TextView) layout.findViewById(R.id.info_call_duration);
        infoText.setText(recordInfo.getDurationText());
        infoText = (TextView) layout.findViewById(R.id.info_note);
        infoText.setText(recordInfo.getNote());
        infoText = (TextView) layout.findViewById(R.id.info_phone_number);
        infoText.setText(recordInfo.getPhoneNumber());
        infoText = (TextView) layout.findViewById(R.id.info_path);
        infoText.setText(recordInfo.getFilePath());
        infoText = (TextView) layout.findViewById(R.id.info_file_size);
        // File.length() returns 0 for a missing file, so a moved recording shows "0 B".
        infoText.setText(humanReadableByteCount(new File(recordInfo.getFilePath()).length(), true));
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(layout);
        alert.setPositiveButton(R.string.close, new CloseListener(this));
        alert.create().show();
    }

    /**
     * Scales a byte count to the largest fitting unit, using 1000 for SI units and 1024 for binary
     * ones.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit are printed as whole bytes, for example "999 B".
        if (bytes < unit) return bytes + " B";
        // The exponent picks the unit: 1,500,000 bytes in SI gives log(1.5e6)/log(1000) ≈ 2.06, so
        // exp is 2 and the prefix is "M", giving "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Binary mode adds "i", so 2048 bytes gives exp 1 and "2.0 KiB".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // The default locale sets the decimal separator.
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Saves the number as a call filter and then opens the filter settings screen, where the new
     * entry appears.
     */
    private void addToFilter(String phoneNumber) {
        CallRecordDatabase db = new CallRecordDatabase(context);
        db.insertFilter(new CallFilter(phoneNumber, context));
        db.close();
        Intent intent = new Intent(context, RecordingFilterActivity.class);
        context.startActivity(intent);
    }

    public void setItemSelected(RecordingViewHolder holder, int position, boolean state) {
        if (state) {
            // Deselecting deletes the key instead of storing false, so the size of the array is
            // always the selected count.
            selectedPositions.put(position, true);
            animateSelect(holder);
        } else {
            selectedPositions.delete(position);
            animateDeselect(holder);
        }
        AppLog.log("RecordingsRecyclerViewAdapter", "selected = " + String.valueOf(position));
        // Rebinding runs onBindViewHolder, which sets the check mark or the picture from the
        // updated state.
        notifyItemChanged(position);
    }

    /**
     * Inner class so its click handlers can read the adapter's selection and its listener.
     */
    public class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView contactPhoto;
        private FrameLayout lockLayout;
        private ImageView callStateIcon;
        private TextView note;
        private TextView contactName;
        private TextView callDate;
        private TextView callDuration;
        private CardView cardView;
        private ImageView menuButton;

        public RecordingViewHolder(View itemView) {
            super(itemView);
            contactPhoto = (ImageView) itemView.findViewById(R.id.contactPhoto);
            lockLayout = (FrameLayout) itemView.findViewById(R.id.frame_layout_lock);
            callStateIcon = (ImageView) itemView.findViewById(R.id.callState);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            callDate = (TextView) itemView.findViewById(R.id.callDate);
            callDuration = (TextView) itemView.findViewById(R.id.call_duration);
            contactPhoto = (ImageView) itemView.findViewById(R.id.contactPhoto);
            menuButton = (ImageView) itemView.findViewById(R.id.image_menu_more);
            note = (TextView) itemView.findViewById(R.id.note);
            cardView = (CardView) itemView.findViewById(R.id.record_card_view);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps have a fixed priority: pending deletes are committed first and that tap does
            // nothing else; next, in selection mode, the tap toggles the row; otherwise it opens
            // the recording.
            if (listener.pendingDeletes.size() > 0) {
                listener.commitPendingDeletes();
            } else if (selectedPositions.size() > 0) {
                listener.onItemSelectionChanged(this, getAdapterPosition());
            } else {
                listener.openRecording(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press commits any pending deletes and then toggles the row's selection;
            // returning true consumes the event, so no tap follows.
            listener.commitPendingDeletes();
            listener.onItemSelectionChanged(this, getAdapterPosition());
            return true;
        }
    }
}
