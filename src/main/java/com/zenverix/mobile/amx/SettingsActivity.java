/*
 * Hosts a PreferenceFragment inside the shared toolbar layout. The fragment's preferences are
 * defined in an XML resource and kept in the internal configuration's shared preferences file, so
 * they take effect through whatever reads that file. The activity itself only forwards toolbar
 * setup and menu events to a ToolbarHelper.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.businesslogic.InternalConfigurationManager;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;

/**
 * Shows the settings the internal configuration keeps: the integration overrides (which switch the
 * MCP log on on or off) and the CoPilot street names with waypoints.
 */
public class SettingsActivity extends BaseActivity
{
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // The framework restores the fragment after recreation, so it is added only on a first
        // start.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }

        // Recolours the system status bar to match the theme.
        SystemStatusBarHelper.recolorByTheme(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items the helper does not consume fall through to the default handling.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The preferences write straight into the internal configuration's file under its keys.
     */
    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Must come before addPreferencesFromResource; otherwise the preferences would bind to
            // the default shared preferences file.
            getPreferenceManager().setSharedPreferencesName(InternalConfigurationManager.CONFIGURATION_NAME);
            addPreferencesFromResource(R.xml.internal_config_settings);
        }
    }
}
