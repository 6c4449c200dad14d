/*
 * Shows the permissions screen and forwards the system's permission answer to a PermissionChecker.
 * onCreate loads Config to choose the theme, then builds a toolbar with an up arrow and places
 * PermissionsFragment in the content frame. The fragment's OK button requests any missing
 * permissions with request code 80. The system then calls onRequestPermissionsResult, which hands
 * the answer to the activity's permissionChecker; that checker either finishes the activity or
 * opens a help page.
 */
package polis.app.callrecorder.permissions;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

public class PermissionsActivity extends AppCompatActivity {

    public PermissionChecker permissionChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config is set up before it is read, because the theme choice depends on it.
        Config config = Config.getInstance();
        config.init(getApplicationContext());

        // The theme must be set before super.onCreate and setContentView, or the views would be
        // inflated with the default theme.
        if (config.isDarkTheme()) {
            AppLog.log("PermissionsActivity", "Set dark theme");
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        // Created here so the fragment can reach it through the activity and so that permission
        // results can be forwarded to it.
        permissionChecker = new PermissionChecker(this);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.permissions));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar arrow acts like the back button.
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PermissionsFragment permissionsFragment = new PermissionsFragment();
        fragmentTransaction.replace(R.id.content_main_general, permissionsFragment);
        fragmentTransaction.commit();
    }

    /**
     * Public static so the system can recreate the fragment with its no-argument constructor.
     */
    public static class PermissionsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_permissions, container, false);
            Button okButton = (Button) view.findViewById(R.id.permissions_button_ok);
            okButton.setOnClickListener((View v) -> {
                // If all permissions are already granted, the button does nothing and the activity
                // stays open.
                if (!PermissionChecker.hasAllPermissions(getContext())) {

                    // getMissingPermissions is called twice: once for the contents and once to
                    // size the array; the result comes back through the activity's
                    // onRequestPermissionsResult with request code 80.
                    ActivityCompat.requestPermissions(getActivity(), ((PermissionsActivity) getActivity()).permissionChecker.getMissingPermissions()
                            .toArray(new String[((PermissionsActivity) getActivity()).permissionChecker.getMissingPermissions().size()]), 80);
                }
            });
            return view;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // All results are passed on unchanged; the checker does not check the request code.
        permissionChecker.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
