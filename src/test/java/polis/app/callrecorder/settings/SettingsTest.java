package polis.app.callrecorder.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.core.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Config settings;

    @Before
    public void setUp() throws Exception {
        settings = TestSupport.settings();
    }

    @Test
    public void darkThemeSwitchMakesTheScreensDark() {
        // The theme is applied when an activity is created, so the later checks build new
        // activities after the switch.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotEquals(R.style.AppThemeDark, activity.getThemeResId());
        TestSupport.click(activity, "theme");
        assertTrue(settings.isDarkTheme());
        assertEquals(R.style.AppThemeDark, Robolectric.buildActivity(SettingsActivity.class).setup().get().getThemeResId());
        assertEquals(R.style.AppThemeDark, Robolectric.buildActivity(RecordingActivity.class).setup().get().getThemeResId());
    }

    @Test
    public void summariesShowTheFilterAndTheConnectedClouds() {
        // A stored Dropbox token is enough for the cloud row to name Dropbox.
        TestSupport.prefs().edit().putBoolean("enable_filter", true).putString("dropbox_access_token", "token").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(TestSupport.texts(TestSupport.row(activity, "recording_filter")).contains("Enabled"));
        assertTrue(TestSupport.texts(TestSupport.row(activity, "cloud")).contains("Dropbox "));
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.click(activity, "storage");
        assertEquals("polis.app.callrecorder.storage.StorageActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Recording is on by default, so one click turns it off.
        TestSupport.click(activity, "enable_recording");
        assertFalse(settings.isServiceEnabled());
    }

    @Test
    public void recordingMethodSwapsTheFormatsAndDelaysRefuseNoNumber() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
        ListPreference method = (ListPreference) fragment.findPreference("recording_method");
        ListPreference format = (ListPreference) fragment.findPreference("fileFormat");
        // With the audio method the formats are wav and mp3.
        assertEquals(Arrays.asList("wav", "mp3"), Arrays.asList(format.getEntryValues()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        // setValue does not call the change listener, so it is called by hand first; setValue then
        // stores the value.
        assertTrue(method.getOnPreferenceChangeListener().onPreferenceChange(method, "media"));
        method.setValue("media");
        assertEquals("m4a", format.getEntryValues()[0].toString());
        assertEquals("amr", format.getEntryValues()[1].toString());
        assertEquals("media", settings.getRecordingMethod());

        EditTextPreference inCall = (EditTextPreference) fragment.findPreference("in_call_delay");
        // An empty or lone "." delay is refused; a fraction is accepted and read back as a float.
        assertFalse(inCall.getOnPreferenceChangeListener().onPreferenceChange(inCall, ""));
        assertFalse(inCall.getOnPreferenceChangeListener().onPreferenceChange(inCall, "."));
        assertTrue(inCall.getOnPreferenceChangeListener().onPreferenceChange(inCall, "1.5"));
        inCall.setText("1.5");
        assertEquals(1.5f, settings.getInCallDelay(), 0f);
    }

    @Test
    public void filteringMethodIsEnabledOnlyWithTheFilter() {
        RecordingFilterActivity activity = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        // filtering_method stays disabled until the filter itself is enabled.
        assertFalse(TestSupport.row(activity, "filtering_method").isEnabled());
        TestSupport.click(activity, "enable_filter");
        assertTrue(TestSupport.row(activity, "filtering_method").isEnabled());
        assertTrue(settings.isFilterEnabled());
    }

    @Test
    public void turningTheRecordingNotificationOffAsksFirst() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestSupport.click(activity, "recording_notification");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button leaves the notification on; only the positive button turns it off.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(settings.isRecordingNotificationEnabled());

        TestSupport.click(activity, "recording_notification");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(settings.isRecordingNotificationEnabled());
    }

    @Test
    public void saveQuestionNeedsPremium() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Without premium the click opens the purchase screen and the preference stays false.
        TestSupport.click(activity, "saveReocrdQuestion");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyPremiumActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(TestSupport.prefs().getBoolean("saveReocrdQuestion", false));
    }

    @Test
    public void externalPlayerDisablesTheProximitySensor() {
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        assertTrue(TestSupport.row(activity, "use_proximity_sensor").isEnabled());
        // Choosing the external player disables the proximity sensor row.
        TestSupport.click(activity, "useExternalPlayer");
        assertFalse(TestSupport.row(activity, "use_proximity_sensor").isEnabled());
        assertTrue(settings.isExternalPlayerEnabled());
    }
}
