/*
 * Builds the passcode keypad in code and leaves setupContent to subclasses, which attach the key
 * listeners. The label, the four digit fields and the twelve buttons are kept in package-private
 * fields for those subclasses. setupContent runs last in onCreateView, after all views exist.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;

/**
 * The keypad screen: a label, four digit fields and twelve keys (index 0-9 the digits, 10 enter, 11 delete).
 */
public abstract class PasscodeFragment extends Fragment {

    /** Keys in the order they stand on the keypad. */
    private static final int[] KEYPAD_ORDER = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11};

    /**
     * Indexed by key value, not by position on the screen.
     */
    List<Button> keypadButtons = new ArrayList<>();
    List<TextView> passcodeDigitViews = new ArrayList<>();
    TextView enterPasscodeLabel;

    abstract void setupContent();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        enterPasscodeLabel = new TextView(inflater.getContext());
        enterPasscodeLabel.setText(R.string.enter_passcode);
        enterPasscodeLabel.setPadding(0, 48, 0, 24);
        root.addView(enterPasscodeLabel);

        LinearLayout digits = new LinearLayout(inflater.getContext());
        for (int i = 0; i < 4; i++) {
            TextView digit = new TextView(inflater.getContext());
            digit.setGravity(Gravity.CENTER);
            digit.setBackgroundResource(R.drawable.text_rounded_empty);
            // Sizes and margins are in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(96, 96);
            params.setMargins(12, 12, 12, 12);
            digits.addView(digit, params);
            passcodeDigitViews.add(digit);
        }
        root.addView(digits);

        GridLayout keypad = new GridLayout(inflater.getContext());
        // With three columns, KEYPAD_ORDER gives the rows 1 2 3, 4 5 6, 7 8 9 and OK 0 DEL.
        keypad.setColumnCount(3);
        for (int i = 0; i < 12; i++) {
            keypadButtons.add(new Button(inflater.getContext()));
        }
        for (int key : KEYPAD_ORDER) {
            // The buttons are created in key order and then added in screen order, so the list
            // index stays equal to the key value.
            Button button = keypadButtons.get(key);
            button.setText(key == 10 ? "OK" : key == 11 ? "DEL" : String.valueOf(key));
            keypad.addView(button);
        }
        root.addView(keypad);
        setupContent();
        return root;
    }
}
