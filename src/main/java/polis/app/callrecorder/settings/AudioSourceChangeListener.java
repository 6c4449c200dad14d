/*
 * Shows the chosen audio source as the list preference's summary. When the user picks a value, its
 * matching entry label becomes the summary and the change is accepted.
 */
package polis.app.callrecorder.settings;

import android.preference.ListPreference;
import android.preference.Preference;

class AudioSourceChangeListener implements Preference.OnPreferenceChangeListener {
    final RecordingActivity.RecordingPreferenceFragment fragment;

    AudioSourceChangeListener(RecordingActivity.RecordingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        String value = newValue.toString();
        // newValue has to be one of the list's entry values so that this index points at the label
        // for that value.
        int prefIndex = listPreference.findIndexOfValue(value);
        CharSequence[] entries = listPreference.getEntries();
        preference.setSummary(entries[prefIndex]);
        return true;
    }
}
