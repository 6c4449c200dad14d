package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    private static void type(PasscodeFragment keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // keypadButtons is indexed by digit value, so '0'..'9' map to 0..9.
            keypad.keypadButtons.get(digit - '0').performClick();
        }
    }

    private static PasscodeFragment keypad(PasscodeActivity activity) {
        // Idles first so pending fragment transactions are committed before the keypad is looked
        // up.
        TestSupport.idle();
        return (PasscodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main_general);
    }

    /**
     * The launcher entry point, which is the path guarded by the passcode. ACTION_SETTINGS opens
     * the passcode settings instead.
     */
    private static PasscodeActivity launch() {
        return Robolectric.buildActivity(PasscodeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void setPasscodeThenTheAppAsksForIt() throws Exception {
        TestSupport.settings();
        PasscodeActivity settings = Robolectric.buildActivity(PasscodeActivity.class,
                new Intent(PasscodeActivity.ACTION_SETTINGS)).setup().get();
        TestSupport.click(settings, "set_passcode");
        PasscodeFragment setup = keypad(settings);
        type(setup, "1234");
        assertEquals(settings.getString(R.string.reenter_passcode), setup.enterPasscodeLabel.getText().toString());
        // A mismatched second entry shows a toast and starts the setup over at the first step.
        type(setup, "1235");
        assertEquals(settings.getString(R.string.passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.enter_passcode), setup.enterPasscodeLabel.getText().toString());
        type(setup, "1234");
        type(setup, "1234");
        TestSupport.idle();
        // After a matching entry, the settings fragment is shown again and the code is stored.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content_main_general) instanceof PasscodePreferencesFragment);
        assertEquals("1234", PasscodeStore.load());

        PasscodeActivity lock = launch();
        // With a passcode stored, launching does not open MainActivity until the code is entered.
        assertNull(shadowOf(lock).getNextStartedActivity());
        PasscodeFragment entry = keypad(lock);
        type(entry, "4321");
        assertEquals(lock.getString(R.string.wrong_passcode), entry.enterPasscodeLabel.getText().toString());
        // A wrong code clears the entered digits.
        assertEquals("", ((TextView) entry.passcodeDigitViews.get(0)).getText().toString());
        assertNull(shadowOf(lock).getNextStartedActivity());
        type(entry, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingThePasscodeOpensTheAppDirectly() throws Exception {
        TestSupport.settings();
        PasscodeStore.save("1234");
        PasscodeActivity settings = Robolectric.buildActivity(PasscodeActivity.class,
                new Intent(PasscodeActivity.ACTION_SETTINGS)).setup().get();
        TestSupport.click(settings, "remove_passcode");
        // Removing stores an empty string, after which launching opens MainActivity directly.
        assertEquals("", PasscodeStore.load());
        assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }
}
