/*
 * Checks an edited in-call delay before it is stored. Empty text and a lone dot are refused, and
 * any other text is accepted and shown as the summary.
 */
package polis.app.callrecorder.settings;

import android.preference.Preference;

class InCallDelayChangeListener implements Preference.OnPreferenceChangeListener {
    final RecordingActivity.RecordingPreferenceFragment fragment;

    InCallDelayChangeListener(RecordingActivity.RecordingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false keeps the previous value and summary. For example, clearing the field
        // leaves the old delay in place.
        if (newValue.toString().length() > 0 &&
                !newValue.toString().contentEquals(".")) {
            preference.setSummary(newValue.toString());
            return true;
        }
        return false;
    }
}
