package polis.app.callrecorder.settings;

import android.preference.ListPreference;
import android.preference.Preference;

class AudioSourceChangeListener implements Preference.OnPreferenceChangeListener {
    final RecordingActivity.RecordingPreferenceFragment activity;

    AudioSourceChangeListener(RecordingActivity.RecordingPreferenceFragment activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        String defaultValue = newValue.toString();
        int prefIndex = listPreference.findIndexOfValue(defaultValue);
        CharSequence[] entries = listPreference.getEntries();
        preference.setSummary(entries[prefIndex]);
        return true;
    }
}
