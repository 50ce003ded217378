/*
 * Hosts a preference fragment that edits the internal configuration's shared preferences and sets
 * the activity's _changed flag on any change. The environment list is handled by hand: its
 * listener stores the matching ProductEnvironment in the ConfigurationManager at once. Other keys
 * reach _changed through the shared preferences listener, which is registered between onResume and
 * onPause. A back press first checks that an environment and a client ID exist; if settings
 * changed, it stores the environment again and restarts the task.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.InternalConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Chooses the product environment (one of the application's environments, or the custom Homebase
 * when that is switched on) and the client ID. Leaving with valid, changed settings restarts the
 * app at the splash screen, which then refreshes the client options against the new environment.
 */
public class EnvironmentSettingsActivity extends BaseActivity
{
    /**
     * The ID RNMobileApplication gives the custom Homebase environment.
     */
    private static final String CUSTOM_ENVIRONMENT_ID = "environment_custom";

    private final ILog _logger = LogManager.getLogger("EnvironmentSettingsActivity");
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    /**
     * Set only by the fragment and read on back press to choose between a plain finish and a
     * restart; it is not saved in the instance state, so it starts false after recreation.
     */
    private boolean _changed;

    public static Intent getIntent(Context context)
    {
        return new Intent(context, EnvironmentSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new EnvironmentSettingsFragment())
                    .commit();
        }

        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, _onBackPressedCallback);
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
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Settings that cannot start the app keep the screen open. Unchanged settings just close it.
     */
    private final OnBackPressedCallback _onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            ConfigurationManager configManager = ConfigurationManager.getInstance();
            ProductEnvironment environment = ProductEnvironmentHelper.getCurrentEnvironment();

            // Example: with an environment chosen but an empty client ID, the message shows and
            // the screen stays open, whether or not anything changed.
            if (environment == null || TextUtils.isEmpty(ClientIdProvider.getExternalClientId()))
            {
                DialogHelper.showMessageBox(EnvironmentSettingsActivity.this, getString(R.string.environment_settings_invalid_message));
                return;
            }

            if (!_changed)
            {
                finish();
                return;
            }

            // The custom environment keeps the URL it was built with, so an edited custom Homebase
            // is written into it before it is stored.
            if (CUSTOM_ENVIRONMENT_ID.equals(environment.getId()))
            {
                environment.setUrl(configManager.getCustomHomebaseURL());
            }
            // Stored again on every changed exit, not only when the list was used, so changes made
            // through other keys also reach the stored environment.
            configManager.setProductEnvironment(environment);

            _logger.infoFormat("Environment set to %s, restarting from the splash screen.", environment);
            // CLEAR_TASK with NEW_TASK removes every screen of the task, so nothing opened under
            // the old settings stays on the back stack.
            startActivity(new Intent(EnvironmentSettingsActivity.this, SplashScreenActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    };

    /**
     * Shows the settings kept by the internal configuration (client ID, custom Homebase) and the
     * environment choice, which is stored in the configuration by hand.
     */
    public static class EnvironmentSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Key of the list preference in the settings XML.
         */
        private static final String KEY_ENVIRONMENT = "environment";

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Must come before addPreferencesFromResource, so the preferences bind to the internal
            // configuration's file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(InternalConfigurationManager.CONFIGURATION_NAME);
            addPreferencesFromResource(R.xml.environment_settings);

            // Returning true lets the ListPreference also persist the chosen ID.
            findPreference(KEY_ENVIRONMENT).setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue is one of the entry values, that is an environment ID set by
                // updateSummaries.
                ConfigurationManager.getInstance().setProductEnvironment(ProductEnvironmentHelper.getEnvironment((String) newValue));
                onSettingsChanged();
                return true;
            });

            updateSummaries();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Listens only while resumed; onPause removes the same listener, so registrations
            // never pile up.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Any key counts as a change, including the list preference's own save after its
            // listener has already run.
            onSettingsChanged();
        }

        /**
         * Requires the host to be an EnvironmentSettingsActivity, since the cast fails otherwise;
         * the summaries are refreshed so they show the new values.
         */
        private void onSettingsChanged()
        {
            ((EnvironmentSettingsActivity) getActivity())._changed = true;
            updateSummaries();
        }

        /**
         * The environment list is rebuilt each time, because switching the custom Homebase adds
         * or removes its environment.
         */
        private void updateSummaries()
        {
            ProductEnvironment[] environments = ZenverixApplication.getInstance().getEnvironments();
            // Parallel arrays: entry i shows names[i] and stores ids[i], so a choice maps back to
            // an environment ID.
            CharSequence[] names = new CharSequence[environments.length];
            CharSequence[] ids = new CharSequence[environments.length];
            for (int i = 0; i < environments.length; i++)
            {
                names[i] = environments[i].getName();
                ids[i] = environments[i].getId();
            }

            ListPreference environmentPreference = (ListPreference) findPreference(KEY_ENVIRONMENT);
            environmentPreference.setEntries(names);
            environmentPreference.setEntryValues(ids);

            ProductEnvironment current = ProductEnvironmentHelper.getCurrentEnvironment();
            // With no current environment, the list value is cleared and the summary asks for a
            // choice.
            environmentPreference.setValue(current == null ? null : current.getId());
            environmentPreference.setSummary(current == null ? getString(R.string.select_environment) : current.getName());

            String clientId = ClientIdProvider.getExternalClientId();
            // The summary shows ClientIdProvider's value, not the preference text, and prompts for
            // an ID when that value is empty.
            findPreference(InternalConfigurationManager.KEY_DEVICE_ID)
                    .setSummary(TextUtils.isEmpty(clientId) ? getString(R.string.enter_device_id) : clientId);

            // Each summary shows the stored text; the cast requires these three keys to be
            // EditTextPreferences in the XML.
            for (String key : new String[] { "key_custom_homebase_protocol", "key_custom_homebase_host", "key_custom_homebase_port" })
            {
                EditTextPreference preference = (EditTextPreference) findPreference(key);
                preference.setSummary(preference.getText());
            }
        }
    }
}
