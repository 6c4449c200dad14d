/*
 * Keeps the passcode as one string in the app's default SharedPreferences: save writes it with
 * apply, and load gives an empty string when none was saved.
 */
package polis.app.callrecorder.passcode;

import android.preference.PreferenceManager;

import polis.app.callrecorder.App;

/** The app's passcode; an empty passcode means none. */
public class PasscodeStore {

    private static final String KEY = "passcode";

    public static void save(String passcode) {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString(KEY, passcode).apply();
    }

    static String load() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(KEY, "");
    }
}
