package polis.app.callrecorder.core;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity offers the rate dialog on its tenth start while no rating is stored. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private MainActivity main;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        Config settings = TestSupport.settings();
        TestSupport.grantAllPermissions();
        // With 8 stored, the first start below brings the count to 9 without a dialog. The second
        // brings it to 10 and shows the dialog.
        settings.setRunCount(8);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
    }

    @Test
    public void fourStarsOrMoreOpenTheStorePage() {
        ((RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar)).setRating(4);
        // Choosing 4 stars opens the store page at once, with no button press, and stores the
        // rating.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=polis.app.callrecorder", store.getDataString());
        assertEquals(4f, Config.getInstance().getRating(), 0f);
    }

    @Test
    public void fewerStarsAskForFeedbackAndRefuseAnEmptyOne() {
        ((RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar)).setRating(2);
        // A rating below 4 shows the feedback field instead.
        View layout = dialog.findViewById(R.id.rate_dialog_edit_text_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        dialog.findViewById(R.id.rate_dialog_button).performClick();
        // An empty feedback gets an animation on the field and sends no mail.
        assertNotNull(layout.getAnimation());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((TextView) dialog.findViewById(R.id.rate_dialog_edit_text)).setText("Louder please");
        dialog.findViewById(R.id.rate_dialog_button).performClick();
        // The mail intent is wrapped in a chooser under EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body starts with the typed feedback, followed by the rating and the settings.
        assertTrue(text.startsWith("Louder please"));
        assertTrue(text.contains("Rating: 2.0"));
        assertTrue(text.contains("File format: wav"));
    }
}
