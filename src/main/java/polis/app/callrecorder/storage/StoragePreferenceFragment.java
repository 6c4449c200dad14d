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
    SwitchPreferenceCompat autoDeleteSwitch;
    private SwitchPreferenceCompat removableStorageSwitch;
    private ArrayList<String> storagePaths = new ArrayList<>();

    private void setAutoDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        builder.a(R.string.number_of_days);
        LayoutInflater inflater = LayoutInflater.from(k());
        View view = inflater.inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) A(), false);
        final EditText passInput = (EditText) view.findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.b(view);
        builder.c(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            int daysNumber = !passInput.getText().toString().equals("") ? Integer.valueOf(passInput.getText().toString()) : 0;

            if (daysNumber > 0)
            {
                ComponentName receiver = new ComponentName(c().getApplicationContext(), DeviceBootReceiver.class);
                c().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                autoDeleteSwitch.b(a(R.string.delete_automatically) + " > " + String.valueOf(daysNumber));
                CleanStorageScheduler.INSTANCE.schedule(k());
            } else
            {
                ComponentName receiver = new ComponentName(c().getApplicationContext(), DeviceBootReceiver.class);
                c().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                autoDeleteSwitch.f(false);
            }
            settings.setCleanStorageInterval(daysNumber);
        });
        builder.a(android.R.string.cancel, new AutoDeleteCancelListener(this));
        builder.c();
    }

    final void reloadStorageFragment()
    {
        StorageActivity sa = ((StorageActivity) c());
        sa.refreshStorageFragment();
    }

    final void showRemovableStorageDialog()
    {
        AlertDialog.Builder removableDialog = new AlertDialog.Builder(k());
        removableDialog.a(k().getString(R.string.deleted_recordings_if_uninstall));
        removableDialog.b(k().getString(R.string.use_removable_storage));
        removableDialog.a(true);
        removableDialog.c(k().getString(R.string.rateOk), (dialog, which) -> onConfirm(true));
        removableDialog.b(k().getString(R.string.cancel), (dialog, which) -> onConfirm(false));
        AlertDialog alert = removableDialog.a();
        alert.show();
    }

    @Override
    public void c(Bundle bundle)
    {
        super.c(bundle);

        settings = Config.getInstance();
        settings.init(c());

        d(R.xml.storage_preferances);
        removableStorageSwitch = (SwitchPreferenceCompat) a("removable_storage");
        SwitchPreferenceCompat hiddenFolder = (SwitchPreferenceCompat) a("hide_from_media_player");
        Preference importRecordings = a("import_recordings");
        Preference deleteOldRecordings = a("delete_old_recordings");

        autoDeleteSwitch = (SwitchPreferenceCompat) a("auto_delete_recordings");
        storagePaths.addAll(StorageUtils.getStorageDirectories(k()));
        removableStorageSwitch.e(storagePaths.size() > 1);

        removableStorageSwitch.a(new RemovableStorageChangeListener(this));
        hiddenFolder.a(preference -> {
            settings.updateNoMediaFile(settings.getStoragePath());
            reloadStorageFragment();
            return true;
        });

        importRecordings.a(preference -> {
            if (!NotificationHelper.isImporting())
            {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(k());
                nh.importRecordings(k());
            }
            return true;
        });
        autoDeleteSwitch = (SwitchPreferenceCompat) a("auto_delete_recordings");

        if (settings.getCleanStorageInterval() > 0)
            autoDeleteSwitch.b(a(R.string.delete_automatically)
                    + " > " + String.valueOf(settings.getCleanStorageInterval()));

        autoDeleteSwitch.a((preference, newValue) -> {
            if (newValue.toString().contentEquals("true"))
                setAutoDelete();
            else
                autoDeleteSwitch.b(a(R.string.delete_automatically));
            return true;
        });

        deleteOldRecordings.a(preference -> {
            if (!NotificationHelper.isCleaning())
            {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(k());
                nh.cleanOldRecordings(k());
            }
            return true;
        });
    }

    @Override
    public void onConfirm(boolean result)
    {
        if (result)
        {
            removableStorageSwitch.f(true);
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
    public void a(Bundle savedInstanceState, String rootKey)
    {
    }

}
