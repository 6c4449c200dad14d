/*
 * Hosts RecordingsFragment under a toolbar. Other code talks to it through two static flags:
 * created tells whether an instance is alive, and requestReload asks for the list to be rebuilt on
 * the next resume. Each creation also counts a run for the rate prompt and sends the user to
 * PermissionsActivity while any permission is missing.
 */
package polis.app.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RateDialog;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.permissions.PermissionChecker;
import polis.app.callrecorder.permissions.PermissionsActivity;
import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.settings.SettingsActivity;

/**
 * The recordings screen: a toolbar and RecordingsFragment.
 */
public class MainActivity extends AppCompatActivity {

    /** Starts after which the rate dialog is offered while no rating is stored. */
    static final int RATE_DIALOG_RUN_COUNT = 10;

    /**
     * Set in onCreate and cleared in onDestroy. It is static, so it describes the latest instance
     * only.
     */
    private static boolean created;
    private static boolean reloadRequested;

    public static boolean isCreated() {
        return created;
    }

    /** The list is shown anew on the next resume. */
    public static void requestReload() {
        reloadRequested = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // The theme must be set before super.onCreate, or the views inflate with the default
        // theme.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        created = true;
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showRecordingsFragment();
        }

        NotificationHelper notifications = NotificationHelper.getInstance();
        notifications.init(this);
        notifications.showStatusNotification(this);

        if (!PermissionChecker.hasAllPermissions(this)) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }

        // Every onCreate counts, including recreation after a rotation. The prompt appears from
        // the 10th creation on, and on every later one, until getRating returns something other
        // than 0.
        settings.setRunCount(settings.getRunCount() + 1);
        if (settings.getRating() == 0f && settings.getRunCount() >= RATE_DIALOG_RUN_COUNT) {
            new RateDialog(this).showRateDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before rebuilding, so one request causes exactly one reload.
        if (reloadRequested) {
            reloadRequested = false;
            showRecordingsFragment();
        }
    }

    @Override
    protected void onDestroy() {
        created = false;
        super.onDestroy();
    }

    public void showRecordingsFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main_general, new RecordingsFragment());
        // Allowing state loss lets this run after the state has been saved, where a plain commit
        // throws IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
