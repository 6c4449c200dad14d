/*
 * Shows the passcode settings. "Set" swaps in SetPasscodeFragment; "remove" stores an empty
 * passcode, which PasscodeActivity treats as no passcode at all.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.R;

/** Passcode settings: set or change the passcode, or remove it. */
public class PasscodePreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.passcode_preferances);
        Preference setPasscode = findPreference("set_passcode");
        Preference removePasscode = findPreference("remove_passcode");
        // Removal can be chosen only while a passcode is stored.
        removePasscode.setEnabled(!PasscodeStore.load().isEmpty());
        setPasscode.setOnPreferenceClickListener(preference -> {
            getFragmentManager().beginTransaction().replace(R.id.content_main_general, new SetPasscodeFragment()).commit();
            return true;
        });
        removePasscode.setOnPreferenceClickListener(preference -> {
            PasscodeStore.save("");
            // The preference is disabled at once, because this screen is not rebuilt after the
            // passcode is removed.
            removePasscode.setEnabled(false);
            return true;
        });
    }
}
