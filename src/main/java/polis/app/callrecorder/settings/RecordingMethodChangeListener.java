/*
 * Passes a newly chosen recording method to the fragment's applyRecordingMethod, which rebuilds
 * the file format choices and summaries, and then accepts the change.
 */
package polis.app.callrecorder.settings;

import android.preference.Preference;

class RecordingMethodChangeListener implements Preference.OnPreferenceChangeListener {
    final RecordingActivity.RecordingPreferenceFragment fragment;

    RecordingMethodChangeListener(RecordingActivity.RecordingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is passed directly because the preference has not stored it yet when this
        // listener runs.
        fragment.applyRecordingMethod(newValue.toString());
        return true;
    }
}
