/*
 * Loads the stored client ID and the phone sync flag from the ConfigurationManager into a text
 * field and a checkbox. The save button writes both back after a check, then restarts the task at
 * the splash screen so the new values are read from the start. Toolbar setup, menu creation and
 * item selection are forwarded to a ToolbarHelper.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;

/**
 * Reached from the log on screen with a special ID, after all configuration was reset. Sets the
 * client ID (the phone number the device reports to Homebase) and whether it must follow the
 * device's own number, then restarts the app from the splash screen.
 */
public class ExternalSettingsActivity extends BaseActivity
{
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    private EditText _clientId;
    private CheckBox _forcePhoneNumberSync;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        ConfigurationManager configManager = ConfigurationManager.getInstance();

        _clientId = findViewById(R.id.client_id);
        _clientId.setText(configManager.getInternalClientId());

        _forcePhoneNumberSync = findViewById(R.id.force_phone_number_sync);
        // Shows the stored flag, so the check in save sees the current setting unless the user
        // changes it.
        _forcePhoneNumberSync.setChecked(configManager.getForcePhoneNumberSync());

        findViewById(R.id.save_button).setOnClickListener(view -> save());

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
     * An empty client ID is refused unless the device's own number is to be used.
     */
    private void save()
    {
        // Trimmed, so an ID made only of spaces counts as empty.
        String clientId = _clientId.getText().toString().trim();

        // Example: a blank field with the box checked passes and stores an empty ID; a blank field
        // with the box unchecked shows the message and saves nothing.
        if (TextUtils.isEmpty(clientId) && !_forcePhoneNumberSync.isChecked())
        {
            DialogHelper.showMessageBox(this, getString(R.string.enter_valid_device_id));
            return;
        }

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        configManager.setClientId(clientId);
        // Both values are written before the restart, so the splash screen starts with them in
        // place.
        configManager.setForcePhoneNumberSync(_forcePhoneNumberSync.isChecked());

        // Clearing the task leaves no earlier screen under the splash screen, so back cannot
        // return to them.
        startActivity(new Intent(this, SplashScreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
