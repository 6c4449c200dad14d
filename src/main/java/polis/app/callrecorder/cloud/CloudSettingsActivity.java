/*
 * Shows the cloud settings screen: the activity applies the saved theme, sets up a toolbar with an
 * up arrow and places a preference fragment in its content area. The fragment opens the Dropbox or
 * Google Drive settings screen for premium users and the purchase screen for everyone else. It
 * also marks each provider whose Config flag reports it connected.
 */
package polis.app.callrecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.core.Config;

public class CloudSettingsActivity extends AppCompatActivity
{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Config settings = Config.getInstance();
		// Config is initialised before the theme flag is read; the same getInstance and init
		// pairing comes before every settings read in these screens.
		settings.init(getApplicationContext());
		// The theme is applied before super.onCreate and setContentView, because Android only uses
		// a theme that is set before the views are inflated.
		if (settings.isDarkTheme())
			setTheme(R.style.AppThemeDark);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_general);
		myToolbar.setTitle(getString(R.string.cloud));
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow acts like the back button and closes this screen.
		myToolbar.setNavigationOnClickListener(v -> {
			onBackPressed();
		});
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.content_main_general, new CloudSettingsFragment())
				.commit();
	}

	public static class CloudSettingsFragment extends PreferenceFragment
	{
		Config        settings;
		Preference    dropboxPreference;
		Preference    googleDrivePreference;

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.cloud_preferances);
			settings = Config.getInstance();
			settings.init(getActivity());

			dropboxPreference = getPreferenceScreen().findPreference("dropbox");
			dropboxPreference.setOnPreferenceClickListener(preference ->
			{
				// Premium is checked on every click rather than once when the screen is created.
				if (settings.isPremium()) {
					getActivity().startActivity(new Intent(getActivity(), DropboxPreferencesActivity.class));
				} else
					openBuyPremium();
				// Returning true tells the preference framework that the click has been handled.
				return true;
			});
			googleDrivePreference = getPreferenceScreen().findPreference("google_drive");
			googleDrivePreference.setOnPreferenceClickListener(preference ->
			{
				if (settings.isPremium()) {
					getActivity().startActivity(new Intent(getActivity(), GoogleDrivePreferencesActivity.class));
				} else
					openBuyPremium();
				return true;
			});
			updateSummaries();
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Summaries are refreshed on resume, so connecting or disconnecting a provider on its
			// own screen shows up when the user comes back here.
			updateSummaries();
		}

		private void openBuyPremium()
		{
			getActivity().startActivity(new Intent(getActivity(), BuyPremiumActivity.class));
		}

		/**
		 * A connected provider shows the enabled text; otherwise its summary is cleared to an
		 * empty string.
		 */
		private void updateSummaries()
		{
			if (settings.isDropboxConnected())
				dropboxPreference.setSummary(getString(R.string.enabled));
			else
				dropboxPreference.setSummary("");

			if (settings.isGoogleDriveConnected())
				googleDrivePreference.setSummary(getString(R.string.enabled));
			else
				googleDrivePreference.setSummary("");
		}

	}

}
