/*
 * Runs the sign-in screen: workers either type or scan an id and password, or, when automatic
 * login from an MCP device or the compliance module is on, wait while MonitorExternalLoginTask
 * reports a new user id. Each path ends in beginLogOn, which starts a LogOnTask whose result comes
 * back through onLogOnComplete. On success it opens RouteActivity. On failure during automatic
 * login it shows the error in the status text, restarts the monitor and schedules a re-check after
 * LOGIN_RETRY_INTERVAL. _retryHandler and _monitorExternalLoginTask hold the retry and monitor
 * state shared by these callbacks; onStop clears both and onResume rebuilds them.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.tasks.LogOnTask;
import com.zenverix.mobile.amx.tasks.MonitorExternalLoginTask;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.amx.ui.ApplicationTheme;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.Locale;

public class LogOnActivity extends ScannerActivity implements LogOnTask.ILogOnListener,
        MonitorExternalLoginTask.IExternalLoginChangedListener {

    private static final ILog _logger = LogManager.getLogger("LogOnActivity");
    /**
     * Delay in milliseconds before RetryExternalLoginRunnable re-checks the login mode after an
     * automatic login fails.
     */
    private static final int LOGIN_RETRY_INTERVAL = 60000; // 1 minute
    /**
     * Request code passed to startActivityForResult when ManageMCPActivity is opened from the
     * menu.
     */
    private static final int REQUEST_SELECT_DEVICE = 0;

    // This IntentFilter is used to register a local receiver for "software version" errors.
    private final IntentFilter _softwareUpgradeFilter = new IntentFilter("com.zenverix.mobile.amx.SoftwareVersionError");

    // This receiver handles software version errors by starting the mobile upgrade task.
    private final BroadcastReceiver _softwareUpgradeReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            // getStringExtra gives null for an absent extra, and both values go to
            // MobileUpgradeTask as they are.
            String mobileVersion = intent.getStringExtra("com.zenverix.mobile.amx.MobileSoftwareVersion");
            String serverVersion = intent.getStringExtra("com.zenverix.mobile.amx.ServerSoftwareVersion");

            MobileUpgradeTask upgradeTask = new MobileUpgradeTask(LogOnActivity.this, mobileVersion, serverVersion);
            upgradeTask.execute();
        }
    };

    /**
     * Used for three things: whether the compliance menu item stays, starting the module from the
     * menu, and deciding whether automatic login from the compliance module is on.
     */
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider
            = ModuleProvider.getComplianceModuleProvider();

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    private EditText _id;
    private EditText _password;
    private Button _logOnButton;
    private EditText _environmentId;
    private TextView _externalLoginStatusText;
    private View _credentialsContainer;
    private View _externalLoginStatusContainer;
    /**
     * At most one monitor is kept; it is null when none runs, and every replacement cancels the
     * old task first.
     */
    private MonitorExternalLoginTask _monitorExternalLoginTask;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity. Each
     * post is preceded by removeCallbacksAndMessages(null), so at most one retry is pending.
     */
    private final Handler _retryHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In demo mode none of the views are looked up; the activity hands off to DemoLauncher and
        // finishes.
        if (ConfigurationManager.getInstance().isDemo()) {
            _logger.infoFormat("Application is in demo mode. Starting DemoLauncher activity.");

            startActivity(new Intent(this, DemoLauncher.class));
            finish();
        } else {
            setContentView(R.layout.activity_logon);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            _toolbarHelper.onCreate(toolbar);

            _credentialsContainer = findViewById(R.id.credentials_container);
            _externalLoginStatusContainer = findViewById(R.id.external_login_status_container);
            _externalLoginStatusText = (TextView) findViewById(R.id.mcp_status_text);

            _logOnButton = (Button) findViewById(R.id.logOnButton);
            _logOnButton.setOnClickListener(view -> beginLogOn());

            _id = (EditText) findViewById(R.id.driver_id);
            // Caps typed input at the configured maximum, so longer text is cut off as it is
            // entered.
            _id.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConfigurationManager.getInstance()
                    .getProductFamily().getConfiguration().getMaxMobileLoginIdLength()) });

            _password = (EditText) findViewById(R.id.passwordText);
            _password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConfigurationManager.getInstance()
                    .getProductFamily().getConfiguration().getMaxMobileLoginPasswordLength()) });
            // Sets the default font and then masks the characters with the password
            // transformation.
            _password.setTypeface(Typeface.DEFAULT);
            _password.setTransformationMethod(new PasswordTransformationMethod());
            _password.setOnEditorActionListener((view, actionId, event) -> {
                // Either the IME Done action or a hardware Enter key-down starts the log-on;
                // returning true consumes the event, while false leaves other keys to the default
                // handling.
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    beginLogOn();
                    return true;
                }
                return false;
            });

            final ProductEnvironment currentEnvironment = ProductEnvironmentHelper.getCurrentEnvironment();
            // With no current environment the app restarts at the splash screen in a cleared task.
            // The return skips the rest of setup, so the environment field and help section stay
            // unset.
            if (currentEnvironment == null) {
                _logger.error("Couldn't find current environment, going back to the splash screen.");
                startActivity(new Intent(this, SplashScreenActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            _environmentId = (EditText) findViewById(R.id.environment_id);
            _environmentId.setText(currentEnvironment.getName());
            // TYPE_NULL keeps the soft keyboard from opening, so the field works as a button that
            // opens EnvironmentSettingsActivity.
            _environmentId.setInputType(InputType.TYPE_NULL);
            _environmentId.setOnClickListener(view -> {
                startActivity(new Intent(this, EnvironmentSettingsActivity.class));
            });

            SystemStatusBarHelper.recolorByTheme(this);

            setHelpSection(HelpSection.Login);
            _logger.info("LogOnActivity initialized");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
        // No up navigation from this screen.
        _toolbarHelper.setUpButtonEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_logon, menu);

        // Remove the MCP menu option if MCP integration is not enabled
        if(!ConfigurationManager.getInstance().isMCPIntegrationEnabled()) {
            menu.removeItem(R.id.select_mcp);
        }

        // Remove the compliance menu item if compliance is not enabled
        if (!RouteRules.isComplianceModuleEnabled() || !_complianceModuleProvider.isModuleInstalled(this)) {
            menu.removeItem(R.id.compliance);
        }

        // Keeps the night-mode check mark in line with the active theme.
        if (ApplicationTheme.getCurrent() == ApplicationTheme.ZenverixDark) {
            menu.findItem(R.id.toggle_night_mode).setChecked(true);
        }

        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // The home item is consumed and does nothing.
        if (itemId == android.R.id.home) {
            return true;
        } else if (itemId == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.compliance) {
            _complianceModuleProvider.startModule(this);
            return true;
        } else if(itemId == R.id.select_mcp) {
            onSelectMcpClicked();
            return true;
        } else if (itemId == R.id.toggle_night_mode) {
            toggleNightMode();
            return true;
        }
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onLogOnComplete(ResultTask.AsyncResult<Employee> result) {
        if(result.hasError()) {
            // Both flags are read again at result time, so a settings change during the log-on
            // decides how the error is shown.
            final boolean isAutomaticLoginFromMcpEnabled = isAutomaticLoginFromMcpEnabled();
            final boolean isAutomaticLoginFromComplianceModuleEnabled = isAutomaticLoginFromComplianceModuleEnabled();

            _logger.infoFormat("Login process finish with errors. isAutomaticLoginFromMcpEnabled: %b, isAutomaticLoginFromComplianceModuleEnabled: %b",
                    isAutomaticLoginFromMcpEnabled, isAutomaticLoginFromComplianceModuleEnabled);

            // During automatic login the error goes into the status text rather than a modal
            // dialog, so the screen keeps waiting for an external login.
            if(isAutomaticLoginFromMcpEnabled || isAutomaticLoginFromComplianceModuleEnabled) {
                // Update the status label for MCP
                _externalLoginStatusText.setText(getString(R.string.login_failed) + "\n" + result.getError().getLocalizedMessage());

                // Schedule another login attempt
                _retryHandler.removeCallbacksAndMessages(null);
                // After 60000 ms the runnable re-applies the login mode; it starts a monitor only
                // if none is running at that point.
                _retryHandler.postDelayed(new RetryExternalLoginRunnable(), LOGIN_RETRY_INTERVAL);

                if (_monitorExternalLoginTask != null) {
                    _monitorExternalLoginTask.cancel(true);
                }

                // The monitor is restarted with the id that just failed, whereas
                // updateExternalLoginProviderStatus starts it with null.
                _monitorExternalLoginTask = MonitorExternalLoginTask.createAndExecute(this, this, _id.getText().toString());
            } else {
                showMsgToUser(result.getError().getLocalizedMessage());
            }
        } else {
            _logger.infoFormat("Login process finish successfully");

            // Login was successful!
            startActivity(RouteActivity.getIntent(this, Route.State.NoRouteLoaded, Route.Type.Invalid));
            // Finishing removes the login screen from the back stack after RouteActivity starts.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register for software version errors
        _logger.debug("Registering SoftwareUpgrade broadcast receiver");
        // The receiver is registered only between onStart and onStop, so upgrade prompts appear
        // only while the screen is started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_softwareUpgradeReceiver, _softwareUpgradeFilter);
    }

    @Override
    protected void onStop() {
        _logger.debug("Removing callbacks and messages for retry handler");
        // Drops any pending retry so that no login work runs while the screen is stopped; onResume
        // starts the monitor again if automatic login still applies.
        _retryHandler.removeCallbacksAndMessages(null);

        _logger.debug("Cancelling external login monitor");
        if (_monitorExternalLoginTask != null) {
            _monitorExternalLoginTask.cancel(true);
            _monitorExternalLoginTask = null;
        }

        _logger.debug("Unregistering SoftwareUpgrade broadcast receiver");
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_softwareUpgradeReceiver);
        super.onStop();
    }

    private void beginLogOn() {
        // Clears any scheduled retry, so a log-on started by hand, by scan or by the monitor is
        // not followed by a stale re-check.
        _retryHandler.removeCallbacksAndMessages(null);
        // The id is trimmed and upper-cased in the default locale (" ab12 " becomes "AB12"); the
        // password is only trimmed. Only the id must be non-empty.
        final UserCredentials credentials = new UserCredentials(
                _id.getText().toString().trim().toUpperCase(Locale.getDefault()),
                _password.getText().toString().trim());
        if (credentials.getId().length() > 0) {
            // An id equal to this string resource, ignoring case, resets all configuration and
            // opens ExternalSettingsActivity in a fresh task instead of logging on.
            if (credentials.getId().equalsIgnoreCase(getString(R.string.external_settings_activity_login_string))) {
                _logger.info("User using phone number backdoor. Showing ExternalSettings activity");

                ConfigurationManager.getInstance().resetAll();
                startActivity(new Intent(this, ExternalSettingsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            } else {
                _logger.infoFormat("Starting logging process for worker: %s", credentials.getId());

                // LogOnTask reports back through onLogOnComplete, because this activity is its
                // listener.
                new LogOnTask(LogOnActivity.this, credentials).execute();
            }
        } else {
            _logger.debug("Worker is empty. Asking user to re-enter credentials");

            showMsgToUser(getString(R.string.please_enter_credentials));
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only its single button closes it.
     */
    private void showMsgToUser(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogOnActivity.this);
        builder.setMessage(msg).setCancelable(false)
            .setPositiveButton(getString(R.string.login_failed_confirm_button), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean isAutomaticLoginFromMcpEnabled() {
        // Needs both a stored MCP device address and the route rule; without an address the rule
        // alone is not enough.
        return (ConfigurationManager.getInstance().getMcpDeviceAddress() != null) && RouteRules.isAutomaticLoginFromMcpEnabled();
    }

    private boolean isAutomaticLoginFromComplianceModuleEnabled() {
        return RouteRules.isComplianceModuleEnabled() && _complianceModuleProvider.isModuleInstalled(this);
    }

    /**
     * Switches the screen between manual entry and waiting for an external login, and keeps the
     * monitor task in step with the chosen mode.
     */
    private void updateExternalLoginProviderStatus() {
        final boolean isAutomaticLoginFromMcpEnabled = isAutomaticLoginFromMcpEnabled();
        final boolean isAutomaticLoginFromComplianceModuleEnabled = isAutomaticLoginFromComplianceModuleEnabled();

        if (isAutomaticLoginFromMcpEnabled || isAutomaticLoginFromComplianceModuleEnabled) {
            _logger.infoFormat("Worker with automatic external login detected, isAutomaticLoginFromMcpEnabled: %b, isAutomaticLoginFromComplianceModuleEnabled: %b",
                    isAutomaticLoginFromMcpEnabled, isAutomaticLoginFromComplianceModuleEnabled);

            _id.setEnabled(false);
            _password.setEnabled(false);

            // INVISIBLE hides the credentials but keeps their layout space, while the manual
            // branch uses GONE for the status container.
            _credentialsContainer.setVisibility(View.INVISIBLE);
            _logOnButton.setEnabled(false);
            _externalLoginStatusContainer.setVisibility(View.VISIBLE);

            // Repeated calls, for example from each onResume or from a retry, do not start a
            // second monitor.
            if (_monitorExternalLoginTask == null) {
                _logger.debug("Executing MonitorExternalLoginTask...");
                _monitorExternalLoginTask = MonitorExternalLoginTask.createAndExecute(this, this, null);
            } else {
                _logger.debug("MonitorExternalLoginTask is already running.");
            }
        } else {
            _logger.infoFormat("Worker with manual login detected");

            _id.setEnabled(true);
            _password.setEnabled(true);

            _credentialsContainer.setVisibility(View.VISIBLE);
            _logOnButton.setEnabled(true);
            _externalLoginStatusContainer.setVisibility(View.GONE);

            // Leaving automatic mode stops any running monitor so it cannot fill the fields or
            // start a log-on.
            if (_monitorExternalLoginTask != null) {
                _monitorExternalLoginTask.cancel(true);
                _monitorExternalLoginTask = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ManifestProvider manifestProvider = new ManifestProvider();
        // An employee already in the manifest means someone is logged in, so the app restarts from
        // the splash screen in a cleared task.
        if (manifestProvider.getEmployee() != null) {
            _logger.warn("Invalid application state. Log on activity requested when an employee is already logged in. Restarting application to restore proper application state.");
            startActivity(new Intent(this, SplashScreenActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            updateExternalLoginProviderStatus();
        }
    }

    @Override
    public void onLoginStatus(String status) {
        // Progress text from the monitor goes straight to the status label.
        _externalLoginStatusText.setText(status);
    }

    @Override
    public void onLoginChanged(String newUserId) {
        // The reporting monitor has finished, so its reference is dropped before a new monitor may
        // be started.
        _monitorExternalLoginTask = null;
        _logger.info("Received login change to new user: " + newUserId);

        if (TextUtils.isEmpty(newUserId)) {
            _logger.info("New user id is empty. Executing again monitor external login.");
            // An empty id restarts the monitor with that same empty value, so waiting goes on
            // without a log-on attempt.
            _monitorExternalLoginTask = MonitorExternalLoginTask.createAndExecute(this, this, newUserId);
        } else {
            _id.setText(newUserId);

            final boolean isAutomaticLoginFromComplianceModuleEnabled = isAutomaticLoginFromComplianceModuleEnabled();
            // For compliance module logins the password is filled with the user id
            if (isAutomaticLoginFromComplianceModuleEnabled) {
                // Because the password is set to the user id, beginLogOn has both fields it needs.
                _password.setText(newUserId);
            }

            beginLogOn();
        }
    }

    @Override
    public void onSuccessfulScan(String scannedId) {
        _logger.debug("onScan");
        String scannedDriverId = _id.getText().toString();
        String scannedPassword = _password.getText().toString();

        // A scan fills the first empty field: the id, else the password, and neither when both
        // hold text. For example, a first scan fills the id, and a second fills the password and
        // starts the log-on.
        if ((scannedDriverId != null) && (scannedDriverId.isEmpty())) {
            _id.setText(scannedId);
        } else if ((scannedPassword != null) && (scannedPassword.isEmpty())) {
            _password.setText(scannedId);
        }

        // The beep plays on every scan, even when no field was changed.
        getSoundManager().playScanBeep();

        if ((_id.getText().length() > 0) && (_password.getText().length() > 0)) {
            beginLogOn();
        }

    }

    private void onSelectMcpClicked() {
        // Open the MCP Management screen to scan or select an MCP device
        startActivityForResult(new Intent(this, ManageMCPActivity.class), REQUEST_SELECT_DEVICE);
    }

    /**
     * Runs on the _retryHandler thread after the retry delay and re-applies the login mode.
     */
    private class RetryExternalLoginRunnable implements Runnable {
        @Override
        public void run() {
            updateExternalLoginProviderStatus();
        }
    }

    @Override
    public boolean isScanningEnabled() {
        // Scanning is always on for this screen, so scans reach onSuccessfulScan.
        return true;
    }
}
