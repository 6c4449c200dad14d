package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

class ExternalPlayerChangeListener implements Preference.c_2 {
    final MediaPlayerActivity.PlayerPreferenceFragment fragment;

    ExternalPlayerChangeListener(MediaPlayerActivity.PlayerPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean a(Preference preference, Object newValue) {
        String expression = newValue.toString();
        if(expression.equals("true")){
            fragment.proximitySensorPref.d(false);
        }else{
            fragment.proximitySensorPref.d(true);
        }
        return true;
    }
}
