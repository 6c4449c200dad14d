/*
 * Stand-in for preference-v7's PreferenceFragmentCompat (see Preference): shows the rows of its preferences in a
 * scrolling list.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceScreen preferenceScreen;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Each call replaces the screen, whereas preference-v7 merges a later resource into the
        // existing screen.
        preferenceScreen = PreferenceManager.inflate(getActivity(), preferencesResId);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        if (preferenceScreen != null) {
            for (Preference preference : preferenceScreen.preferences) {
                list.addView(preference.createRow(inflater.getContext()));
            }
        }
        scrollView.addView(list);
        return scrollView;
    }
}
