/*
 * Opens MainActivity straight away when no passcode is stored, which is shown by
 * PasscodeStore.load() returning an empty string. Otherwise it shows EnterPasscodeFragment, which
 * reads four digits and calls openMain once they match. The ACTION_SETTINGS intent shows
 * PasscodePreferencesFragment instead, even when no passcode is set.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/**
 * What the launcher and the notifications open: asks for the stored passcode when there is one, then opens
 * MainActivity. Opened with ACTION_SETTINGS it shows the passcode settings.
 */
public class PasscodeActivity extends AppCompatActivity {

    public static final String ACTION_SETTINGS = "polis.app.callrecorder.PASSCODE_SETTINGS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        boolean showSettings = ACTION_SETTINGS.equals(getIntent().getAction());
        // This check comes before setContentView, so with no passcode the keypad is never built.
        if (!showSettings && PasscodeStore.load().isEmpty()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.passcode));
        setSupportActionBar(toolbar);
        // After recreation the fragment manager restores the shown fragment, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            Fragment content = showSettings ? new PasscodePreferencesFragment() : new EnterPasscodeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, content).commit();
        }
    }

    void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps the passcode screen out of the back stack.
        finish();
    }

    /** Asks for the stored passcode; a wrong one clears the digits and says so. */
    public static class EnterPasscodeFragment extends PasscodeFragment {

        @Override
        void setupContent() {
            // The button at list position i is key i: 0-9 are digits, 10 is enter and 11 is
            // delete.
            for (int i = 0; i < 12; i++) {
                final int key = i;
                keypadButtons.get(i).setOnClickListener(v -> onKeyPressed(key));
            }
        }

        private void onKeyPressed(int key) {
            int index = 0;
            // index ends at the first empty field, which is also the number of digits entered.
            while (index < 4 && passcodeDigitViews.get(index).getText().length() > 0) {
                index++;
            }
            // With two digits entered, delete clears field 1 and a digit fills field 2. Enter (10)
            // matches neither branch, so it does nothing.
            if (key == 11 && index > 0) {
                setDigit(index - 1, "");
            } else if (key < 10 && index < 4) {
                setDigit(index++, String.valueOf(key));
                // The fourth digit starts the check; no enter key is needed.
                if (index == 4) {
                    checkPasscode();
                }
            }
        }

        private void setDigit(int index, String digit) {
            passcodeDigitViews.get(index).setText(digit);
            passcodeDigitViews.get(index).setBackgroundResource(digit.isEmpty() ? R.drawable.text_rounded_empty : R.drawable.text_rounded_filled);
        }

        private void checkPasscode() {
            String passcode = "";
            for (int i = 0; i < 4; i++) {
                passcode += passcodeDigitViews.get(i).getText();
            }
            // The four digits are compared with the stored string. A match opens MainActivity;
            // otherwise every field is cleared and the label reports the error, so the user starts
            // again from the first field.
            if (passcode.equals(PasscodeStore.load())) {
                ((PasscodeActivity) getActivity()).openMain();
            } else {
                for (int i = 0; i < 4; i++) {
                    setDigit(i, "");
                }
                enterPasscodeLabel.setText(R.string.wrong_passcode);
            }
        }
    }
}
