/*
 * Stand-in for preference-v7's PreferenceScreen (see Preference): the root of an inflated preference XML.
 */
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {

    final List<Preference> preferences = new ArrayList<>();

    public PreferenceScreen(Context context) {
        super(context);
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
