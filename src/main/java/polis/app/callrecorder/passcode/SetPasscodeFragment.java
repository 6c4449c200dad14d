/*
 * Lets the user choose a four-digit passcode by typing it twice on a 12-key keypad, or save an
 * empty one with the enter key. The digit views inherited from PasscodeFragment are the only
 * record of how many digits have been typed. onKeyPressed counts the filled views, applies the
 * key, and at four digits passes the joined text to onPasscodeEntered. On the first round that
 * method stores the digits and asks for re-entry; on the second it compares the two entries. A
 * match goes to finishSetup, which saves through PasscodeStore and replaces the screen with
 * PasscodePreferencesFragment; a mismatch restarts from the first round.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class SetPasscodeFragment extends PasscodeFragment {

    /**
     * Digits from the first round, kept while the user re-enters them for comparison.
     */
    private String enteredPasscode = "";
    /**
     * False during the first entry and true during the confirming entry; a mismatch sets it back
     * to false.
     */
    private boolean awaitingReentry = false;

    @Override
    void setupContent() {
        setupKeypad();
    }

    public void setupKeypad() {
        // Keys 0 to 9 type that digit, key 10 is enter and key 11 is delete, as the switch in
        // onKeyPressed handles them.
        for (int i = 0; i < 12; i++) {
            final int tag = i;
            keypadButtons.get(i)
                    .setOnClickListener(v -> onKeyPressed(tag));
        }
    }

    private void onKeyPressed(int key) {
        // The count of filled views is the cursor; for example, with "1" and "2" shown the index
        // is 2, and pressing 7 fills view 2 and raises it to 3.
        int index = 0;
        for (int i = 0; i < 4; i++) {
            if (passcodeDigitViews.get(i).getText().length() > 0) {
                index++;
            }
        }

        switch (key) {
            case 10: // finishes with an empty passcode
                onEnterPressed();
                break;
            case 11: // delete key
                // Delete does nothing when no digit is shown, so the index never goes below zero.
                if (index != 0) {
                    passcodeDigitViews.get(index - 1).setText("");
                    passcodeDigitViews.get(index - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    index--;
                }
                break;
            default:
                // A fifth digit is ignored, but four filled views are cleared or replaced as soon
                // as the fourth is typed.
                if (index < 4) {
                    passcodeDigitViews.get(index).setText(String.valueOf(key));
                    passcodeDigitViews.get(index).setBackgroundResource(R.drawable.text_rounded_filled);
                    index++;
                }
                break;
        }

        // Reached right after the fourth digit; the four view texts are joined in order, so 1, 2,
        // 7, 9 becomes "1279".
        if (index >= 4) {
            String passcode = "";
            for (int i = 0; i < 4; i++) {
                passcode += passcodeDigitViews.get(i).getText();
            }
            onPasscodeEntered(passcode);
        }
    }

    private void clearDigits() {
        for (int i = 0; i < 4; i++) {
            passcodeDigitViews.get(i).setText("");
            passcodeDigitViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void onEnterPressed() {
        finishSetup("");
    }

    private void onPasscodeEntered(String passcode) {
        if (!awaitingReentry) {
            awaitingReentry = true;
            enteredPasscode = passcode;
            enterPasscodeLabel.setText(R.string.reenter_passcode);
            clearDigits();
        } else {
            // Both entries are compared as exact strings.
            if (enteredPasscode.contentEquals(passcode)) {
                finishSetup(passcode);
            } else {
                // Resetting the flag means the next four digits are treated as a new first entry,
                // not as another confirmation.
                awaitingReentry = false;
                enterPasscodeLabel.setText(R.string.enter_passcode);
                clearDigits();
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.passcode_did_not_match,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void finishSetup(String passcode) {
        // An empty string is saved when enter is pressed, so the enter key stores an empty
        // passcode.
        PasscodeStore.save(passcode);
        FragmentManager fragmentManager = getFragmentManager();
        PasscodePreferencesFragment fragment = new PasscodePreferencesFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main_general, fragment);
        fragmentTransaction.commit();
    }
}
