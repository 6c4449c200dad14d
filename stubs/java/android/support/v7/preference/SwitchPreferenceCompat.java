/*
 * Stand-in for preference-v7's SwitchPreferenceCompat (see Preference): a click offers the flipped value to the
 * change listener and, when it accepts, keeps it under the key.
 */
package android.support.v7.preference;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Switch;

public class SwitchPreferenceCompat extends Preference {

    boolean defaultValue;
    CharSequence summaryOn;
    CharSequence summaryOff;

    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    /**
     * Reads the stored value on every call; preference-v7 keeps the checked state in a field.
     */
    public boolean isChecked() {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public void setChecked(boolean checked) {
        getSharedPreferences().edit().putBoolean(key, checked).apply();
        notifyChanged();
    }

    @Override
    void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    CharSequence displayedSummary() {
        CharSequence state = isChecked() ? summaryOn : summaryOff;
        return state != null ? state : super.displayedSummary();
    }

    @Override
    void addWidget(LinearLayout row) {
        Switch widget = new Switch(row.getContext());
        widget.setClickable(false);
        widget.setFocusable(false);
        row.addView(widget);
    }

    @Override
    void bindWidget(LinearLayout row) {
        ((Switch) row.getChildAt(1)).setChecked(isChecked());
    }
}
