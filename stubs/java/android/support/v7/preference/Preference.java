/*
 * Stand-in for com.android.support:preference-v7, which no registry serves. A preference shows as one row
 * (title, summary) of its PreferenceFragmentCompat, keeps its value in the default SharedPreferences, calls its
 * listeners, and opens its <intent> when clicked and no click listener took the click.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    private final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    Intent intent;
    private boolean enabled = true;
    private boolean visible = true;
    private OnPreferenceClickListener clickListener;
    private OnPreferenceChangeListener changeListener;
    private LinearLayout row;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    SharedPreferences getSharedPreferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setSummary(int summaryResId) {
        setSummary(context.getText(summaryResId));
    }

    /**
     * Unlike preference-v7, which also tells preferences that depend on this one, the stub only
     * redraws this row.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    void onClick() {
    }

    void performClick() {
        if (!enabled) {
            return;
        }
        onClick();
        if (clickListener != null && clickListener.onPreferenceClick(this)) {
            return;
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    CharSequence displayedSummary() {
        return summary;
    }

    /** The row that shows this preference; the row's tag is the key. */
    View createRow(Context themed) {
        row = new LinearLayout(themed);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(32, 24, 32, 24);
        row.setTag(key);
        LinearLayout texts = new LinearLayout(themed);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(new TextView(themed));
        texts.addView(new TextView(themed));
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addWidget(row);
        row.setOnClickListener(v -> performClick());
        notifyChanged();
        return row;
    }

    void addWidget(LinearLayout row) {
    }

    void bindWidget(LinearLayout row) {
    }

    void notifyChanged() {
        if (row == null) {
            return;
        }
        LinearLayout texts = (LinearLayout) row.getChildAt(0);
        ((TextView) texts.getChildAt(0)).setText(title);
        TextView summaryView = (TextView) texts.getChildAt(1);
        CharSequence shown = displayedSummary();
        summaryView.setText(shown);
        summaryView.setVisibility(shown == null || shown.length() == 0 ? View.GONE : View.VISIBLE);
        row.setEnabled(enabled);
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setEnabled(enabled);
        }
        row.setAlpha(enabled ? 1f : 0.4f);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        bindWidget(row);
    }
}
