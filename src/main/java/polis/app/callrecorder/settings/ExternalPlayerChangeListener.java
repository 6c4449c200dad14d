/*
 * Disables the player screen's proximity sensor switch while the external player switch is on, and
 * enables it again when that switch is turned off. Every change is accepted.
 */
package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

class ExternalPlayerChangeListener implements Preference.OnPreferenceChangeListener {
    final MediaPlayerActivity.PlayerPreferenceFragment fragment;

    ExternalPlayerChangeListener(MediaPlayerActivity.PlayerPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String expression = newValue.toString();
        // newValue holds the switch's new boolean state, so its text is "true" only when the
        // switch is being turned on.
        if(expression.equals("true")){
            fragment.proximitySensorPref.setEnabled(false);
        }else{
            fragment.proximitySensorPref.setEnabled(true);
        }
        return true;
    }
}
