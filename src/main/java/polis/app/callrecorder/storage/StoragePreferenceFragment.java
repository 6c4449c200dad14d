/*
 * Storage settings screen. It handles the choice of removable storage, hiding recordings from the
 * media player, importing recordings, and deleting old recordings either once or automatically.
 * Turning on auto-delete opens a dialog that asks for a number of days. Confirming a positive
 * number enables DeviceBootReceiver and schedules CleanStorageScheduler. Turning on removable
 * storage opens a dialog that reports its answer through onConfirm. Every change to the storage
 * location ends with reloadStorageFragment, so the stats on the host StorageActivity stay current.
 */
package polis.app.callrecorder.storage;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.notification.NotificationHelper;

public class StoragePreferenceFragment extends PreferenceFragmentCompat implements ConfirmationCallback
{
    Config settings;
    /**
     * Package-private so that AutoDeleteCancelListener can uncheck it when the days dialog is
     * cancelled.
     */
    SwitchPreferenceCompat autoDeleteSwitch;
    private SwitchPreferenceCompat removableStorageSwitch;
    /**
     * Filled once in onCreate from StorageUtils.getStorageDirectories. onConfirm uses index 1 as
     * the removable location.
     */
    private ArrayList<String> storagePaths = new ArrayList<>();

    /**
     * The OK handler reads the days field. An empty field counts as 0, and 0 or less turns
     * auto-delete off. Example: entering 7 enables the boot receiver, sets the title to the
     * delete-automatically text followed by " > 7", schedules cleaning, and stores 7. Entering 0
     * disables the receiver, unchecks the switch, and stores 0.
     */
    private void setAutoDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.number_of_days);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) getView(), false);
        final EditText daysInput = (EditText) view.findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            int daysNumber = !daysInput.getText().toString().equals("") ? Integer.parseInt(daysInput.getText().toString()) : 0;

            if (daysNumber > 0)
            {
                ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
                // Turns on the boot receiver in the package manager. DONT_KILL_APP keeps the app
                // process running while its component state changes.
                getActivity().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                autoDeleteSwitch.setTitle(getString(R.string.delete_automatically) + " > " + daysNumber);
                CleanStorageScheduler.INSTANCE.schedule(getContext());
            } else
            {
                ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
                getActivity().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                autoDeleteSwitch.setChecked(false);
            }
            // The value is stored in both branches, so a rejected entry also saves 0, the value
            // that startCleaning treats as off.
            settings.setCleanStorageInterval(daysNumber);
        });
        builder.setNegativeButton(android.R.string.cancel, new AutoDeleteCancelListener(this));
        builder.show();
    }

    /**
     * Works only while this fragment is hosted by StorageActivity, because of the cast.
     */
    final void reloadStorageFragment()
    {
        StorageActivity activity = ((StorageActivity) getActivity());
        activity.refreshStorageFragment();
    }

    /**
     * Both buttons lead to onConfirm: OK with true and Cancel with false. Closing the dialog
     * another way, since it is cancelable, calls neither.
     */
    final void showRemovableStorageDialog()
    {
        AlertDialog.Builder removableDialog = new AlertDialog.Builder(getContext());
        removableDialog.setMessage(getContext().getString(R.string.deleted_recordings_if_uninstall));
        removableDialog.setTitle(getContext().getString(R.string.use_removable_storage));
        removableDialog.setCancelable(true);
        removableDialog.setPositiveButton(getContext().getString(R.string.rateOk), (dialog, which) -> onConfirm(true));
        removableDialog.setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> onConfirm(false));
        AlertDialog alert = removableDialog.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        settings = Config.getInstance();
        // Config must be initialised before the saved clean interval is read further down.
        settings.init(getActivity());

        // Preferences are loaded here from XML, and onCreatePreferences is left empty.
        addPreferencesFromResource(R.xml.storage_preferances);
        removableStorageSwitch = (SwitchPreferenceCompat) findPreference("removable_storage");
        SwitchPreferenceCompat hiddenFolder = (SwitchPreferenceCompat) findPreference("hide_from_media_player");
        Preference importRecordings = findPreference("import_recordings");
        Preference deleteOldRecordings = findPreference("delete_old_recordings");

        autoDeleteSwitch = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");
        storagePaths.addAll(StorageUtils.getStorageDirectories(getContext()));
        // The removable option appears only when at least two directories were found. That
        // guarantees index 1 exists whenever onConfirm can be reached.
        removableStorageSwitch.setVisible(storagePaths.size() > 1);

        removableStorageSwitch.setOnPreferenceChangeListener(new RemovableStorageChangeListener(this));
        hiddenFolder.setOnPreferenceClickListener(preference -> {
            // Applies the .nomedia state to the current folder, then refreshes the stats, because
            // the file count depends on whether the folder is hidden.
            settings.updateNoMediaFile(settings.getStoragePath());
            reloadStorageFragment();
            return true;
        });

        importRecordings.setOnPreferenceClickListener(preference -> {
            // This check prevents a second import from starting while one is already running.
            if (!NotificationHelper.isImporting())
            {
                NotificationHelper notifications = NotificationHelper.getInstance();
                notifications.init(getContext());
                notifications.importRecordings(getContext());
            }
            return true;
        });

        // When an interval is saved, the title shows it, for example the delete-automatically text
        // followed by " > 14".
        if (settings.getCleanStorageInterval() > 0)
            autoDeleteSwitch.setTitle(getString(R.string.delete_automatically)
                    + " > " + String.valueOf(settings.getCleanStorageInterval()));

        // Turning the switch on does not save anything yet; the days dialog does that. Turning it
        // off clears the interval to 0 right away.
        autoDeleteSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            if (newValue.toString().contentEquals("true"))
                setAutoDelete();
            else
            {
                autoDeleteSwitch.setTitle(getString(R.string.delete_automatically));
                settings.setCleanStorageInterval(0);
            }
            return true;
        });

        deleteOldRecordings.setOnPreferenceClickListener(preference -> {
            // A manual clean-up starts only if no clean-up is already running.
            if (!NotificationHelper.isCleaning())
            {
                NotificationHelper notifications = NotificationHelper.getInstance();
                notifications.init(getContext());
                notifications.cleanOldRecordings(getContext());
            }
            return true;
        });
    }

    @Override
    public void onConfirm(boolean result)
    {
        // Accepting moves storage to a CallRecorder folder under the second directory in
        // storagePaths and marks the switch on. Declining goes back to the default path and leaves
        // the switch off. The stats are refreshed in both cases.
        if (result)
        {
            removableStorageSwitch.setChecked(true);
            settings.updateNoMediaFile(storagePaths.get(1) + "/CallRecorder/");
            settings.setPath(storagePaths.get(1) + "/CallRecorder/");
        } else
        {
            settings.setDefaultPath();
            settings.updateNoMediaFile(settings.getStoragePath());
        }
        reloadStorageFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

}
