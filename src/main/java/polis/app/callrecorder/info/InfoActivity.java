/*
 * Shows the app's info screen. The activity applies the configured theme, sets up a toolbar whose
 * up arrow acts as back, and hosts InfoFragment, which fills a preference list from XML. The
 * fragment puts the installed version name under the "about" entry. Only when AppLog.logConfig is
 * enabled, it also adds a LOG section with two entries: one appends device and settings details to
 * call_recorder.log on external storage and mails that file, the other deletes the file. Config is
 * initialised in both the activity and the fragment before any of its values are read.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Config is loaded before super.onCreate because setTheme only takes effect if it is
        // called before the activity's views are created; after setContentView the default theme
        // would stay in place.
        Config config = Config.getInstance();
        config.init(getApplicationContext());
        if (config.isDarkTheme()) {
            AppLog.log("InforActivity: ","Set dark theme");
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.info));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation icon and the system back key take the same path, so leaving this screen
        // goes through onBackPressed either way.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // replace keeps a single InfoFragment in the container; after a recreation the fragment
        // manager may already hold one, and replace swaps it out rather than stacking a second
        // copy.
        getFragmentManager().beginTransaction().replace(R.id.content_main_general, new InfoFragment()).commit();
    }

    public static class InfoFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.info_preferances);

            final PackageManager pm = getActivity().getPackageManager();
            // packageInfo stays null if the lookup of the app's own package fails; the "about"
            // summary then keeps whatever the XML defines, and the send handler below copes with
            // the null.
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
                Preference aboutPreference = (Preference) getPreferenceScreen().findPreference("about");
                aboutPreference.setSummary(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The click lambda needs an effectively final copy, hence info, which may be null.
            final PackageInfo info = packageInfo;
            final Config config = Config.getInstance();
            config.init(getActivity().getApplicationContext());

            // The LOG category and both of its entries exist only when logging is enabled;
            // otherwise the screen shows just the XML entries.
            if (AppLog.logConfig.isEnabled()) {

                PreferenceCategory category = new PreferenceCategory(getActivity());
                category.setTitle("LOG");
                getPreferenceScreen().addPreference(category);

                Preference logPreference = new Preference(getActivity());
                logPreference.setTitle("Send LOG to developer");
                getPreferenceScreen().addPreference(logPreference);
                logPreference.setOnPreferenceClickListener(preference -> {

                    // The report is plain text with one "Key: value" per line, built from Build
                    // fields, the app version and the current Config values.
                    String deviceInfo = "Manufacturer: " + Build.MANUFACTURER + "\n";
                    deviceInfo += "Brand: " + Build.BRAND + "\n";
                    deviceInfo += "Product: " + Build.PRODUCT + "\n";
                    deviceInfo += "Model: " + Build.MODEL + "\n";
                    deviceInfo += "Android: " + Build.VERSION.RELEASE + "\n";
                    // If the version lookup failed, info is null and this dereference throws; the
                    // catch skips only this line, so the rest of the report is still built.
                    try {
                        deviceInfo += "App version: " + info.versionName + "\n";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    deviceInfo += "Recording method: " + config.getRecordingMethod() + "\n";
                    deviceInfo += "Audio Source: " + config.getAudioSource() + "\n";
                    deviceInfo += "File format: " + config.getFileFormat() + "\n";
                    deviceInfo += "Delay for incoming: " + String.valueOf(config.getInCallDelay()) + "\n";
                    deviceInfo += "Delay for outgoing: " + String.valueOf(config.getOutCallDelay()) + "\n";
                    deviceInfo += "Storage: " + config.getStoragePath() + "\n";

                    // Each entry that PackageFileLister returns for the app's package becomes a
                    // line prefixed "REC: ". The second package's entries are added as "KEY: "
                    // lines only when it has a launch intent; getLaunchIntentForPackage returns
                    // null when that package is not installed or has no launcher activity.
                    List<String> callRecorderFiles = PackageFileLister.listFiles(pm, "polis.app.callrecorder");
                    for (String callRecFile : callRecorderFiles) {
                        deviceInfo += "\nREC: " + callRecFile;
                    }
                    String callkeyName = "polis.app.callrecorder.pro";
                    if (pm.getLaunchIntentForPackage(callkeyName) != null) {
                        List<String> callkeyFiles = PackageFileLister.listFiles(pm, "polis.app.callrecorder.pro");
                        for (String callkeyFile : callkeyFiles) {
                            deviceInfo += "\nKEY: " + callkeyFile;
                        }
                    }

                    // The log file sits at the root of external storage. It is created if missing,
                    // so the append below and the attachment have a file to use.
                    File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
                    if (!log.exists()) {
                        try {
                            log.createNewFile();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    try {
                        // FileWriter with true appends, so each tap adds a new report block after
                        // the existing log instead of overwriting it. try-with-resources closes
                        // the writer even when the write fails.
                        try (BufferedWriter fos = new BufferedWriter(new FileWriter(log, true))) {
                            fos.append("InforActivity: \n" + deviceInfo);
                            fos.newLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                    sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Call Recorder - LOG");
                    sendEmail.putExtra(Intent.EXTRA_TEXT, "LOG file is attached");
                    // The chooser opens only when the file exists. If it could not be created, the
                    // tap does nothing visible but still returns true as handled.
                    if (log.exists()) {
                        sendEmail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
                        startActivity(Intent.createChooser(sendEmail, "Send email..."));
                        AppLog.log("LOG", "started sending email");
                    }

                    return true;
                });

                Preference resetPreference = new Preference(getActivity());
                resetPreference.setTitle("Clean Log file");
                getPreferenceScreen().addPreference(resetPreference);
                // After the log is deleted, the next send creates an empty file and writes only
                // the fresh report into it.
                resetPreference.setOnPreferenceClickListener(preference -> {
                    File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
                    if (log.exists()) {
                        try {
                            log.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // false leaves the click to the preference's default handling.
                    return false;
                });
            }
        }
    }
}
