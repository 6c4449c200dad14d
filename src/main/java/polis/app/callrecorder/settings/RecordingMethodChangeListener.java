package polis.app.callrecorder.settings;

import android.preference.Preference;

class RecordingMethodChangeListener implements Preference.OnPreferenceChangeListener {
    final RecordingActivity.RecordingPreferenceFragment activity;

    RecordingMethodChangeListener(RecordingActivity.RecordingPreferenceFragment activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.applyRecordingMethod(newValue.toString());
        return true;
    }
}
