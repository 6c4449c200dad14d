/*
 * Hosts the storage screen: a toolbar with an up arrow, plus the layout that holds the
 * StorageFragment stats view. StorageFragment and StoragePreferenceFragment both depend on this
 * host. The preference fragment casts its activity to this class to ask for a stats refresh, and
 * refreshStorageFragment passes that request to the stats fragment by its layout id.
 */
package polis.app.callrecorder.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

public class StorageActivity extends AppCompatActivity
{

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Config has to be initialised here because the theme choice is read before anything else
        // happens.
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // setTheme only takes effect if it runs before super.onCreate and setContentView build the
        // views, so this order must stay.
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_activity);
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        mActionBarToolbar.setTitle(getString(R.string.storage));
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon acts like the system Back button.
        mActionBarToolbar.setNavigationOnClickListener(new ToolbarBackListener(this));
    }

    /**
     * Looks up the fragment declared in the layout as storage_fragment and starts a new background
     * stats calculation. It relies on that fragment already being attached.
     */
    public void refreshStorageFragment()
    {
        StorageFragment sf = ((StorageFragment)getSupportFragmentManager().findFragmentById(R.id.storage_fragment));
        sf.updateStorageInfo();
    }
}
