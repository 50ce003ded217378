/*
 * Lets the user pick the Bluetooth device to associate as the MCP, by hosting
 * SelectBluetoothDeviceFragment set up with the grant service UUID, the current device address and
 * recent addresses from the connection history database. Unless the activity was opened read-only,
 * a selection may first ask for confirmation, then pings the device in a ValidateMcpTask. On
 * success it logs the usage, stores the address in ConfigurationManager and returns the device as
 * the activity result. Confirming the already-associated device clears the association instead.
 * The fragment calls back for per-device descriptions, built from a driver-id query and history
 * timestamps joined with HTML line breaks.
 */
package com.zenverix.mobile.amx;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.McpConnectionHistoryDatabase;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.base.entities.McpConnectionInfo;
import com.zenverix.mobile.base.grant.GrantClient;
import com.zenverix.mobile.base.grant.GrantClientException;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Date;

public class ManageMCPActivity extends BaseActivity implements
        SelectBluetoothDeviceFragment.OnDeviceSelectedListener,
        SelectBluetoothDeviceFragment.IBluetoothDevicePresenter {
    /**
     * The key is the bare class name, while EXTRA_DEVICE adds a suffix, so the two never collide;
     * a true boolean under this key turns selections into no-ops.
     */
    public static final String EXTRA_IS_READONLY = ManageMCPActivity.class.getName();

    /**
     * The key to use on activity result intent that contains the BluetoothDevice associated with
     * this activity
     */
    public static String EXTRA_DEVICE = ManageMCPActivity.class.getName() + ".BluetoothDevice";

    /**
     * Descriptions are returned as HTML text, so entries are separated with this tag rather than a
     * newline character.
     */
    private static final String HTML_NEWLINE = "<br />";
    /**
     * Passed to GrantClient.setTimeout so that the driver-id lookup for each listed device can't
     * block the description indefinitely.
     */
    private static final int LOGIN_QUERY_TIMEOUT = 1000;
    private static final int RECENT_DEVICES_LIMIT = 5;
    
      // region Fields

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    private final ConfigurationManager _configuration = ConfigurationManager.getInstance();
    /**
     * Created in onCreate; the description builders and onMCPValidated use it, so they depend on
     * onCreate having run first.
     */
    private McpConnectionHistoryDatabase _connectionHistoryDb;

    // endregion

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_with_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        _connectionHistoryDb = new McpConnectionHistoryDatabase(this);
        ArrayList<String> recentDeviceAddresses = new ArrayList<>();
        for (McpConnectionInfo device : _connectionHistoryDb.getRecent(RECENT_DEVICES_LIMIT))
            recentDeviceAddresses.add(device.getAddress());

        // After recreation the fragment manager restores the existing fragment, so building it
        // again would discard that state; the recent list above is still computed on every
        // creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SelectBluetoothDeviceFragment.Builder()
                            .setUUID(GrantClient.SERVICE_UUID)
                            .setCurrentDeviceAddress(_configuration.getMcpDeviceAddress())
                            .setRecentDeviceAddresses(recentDeviceAddresses)
                            .setFilterUnknownServices(true)
                            .build())
                    .commit();
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar helper gets first chance at the item, and the superclass handles it only if
        // the helper returns false.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
    
    // endregion
    
    // region Event Handling
    
    @Override
    public void onBluetoothDeviceSelected(final BluetoothDevice device) {
        // In read-only mode the selection is ignored and the activity stays open with no result
        // set.
        if (getIntent().getBooleanExtra(EXTRA_IS_READONLY, false))
            return;

        final String clientId = _configuration.getInternalClientId();
        final String softwareVersion = _configuration.getSoftwareVersion();
        // A null address means no device is associated; otherwise the case-insensitive comparison
        // below decides between disconnecting and switching.
        String currentAddress = _configuration.getMcpDeviceAddress();
        
        // try to ping new device before associating with it
        if (currentAddress == null) {
            // no currently associated device, just attempt to ping the selected device
            new ValidateMcpTask(this, device, clientId, softwareVersion).execute();
        }
        else if (device.getAddress().equalsIgnoreCase(currentAddress)) {
            // the user selected the device already associated with us, so just prompt to disconnect
            DialogHelper.showConfirmationDialog(this, getString(R.string.confirm_disconnect_device_format, device.getName()), 
                    new DialogHelper.IDialogResultListener() {
                        @Override
                        public void onDialogResult(DialogHelper.DialogResult result) {
                            if (result != DialogHelper.DialogResult.Positive)
                                return;
                            // Finishing with null clears the stored address and returns RESULT_OK
                            // with a null device extra.
                            finishWithDevice(null);
                        }
                    });
        }
        else {
            // we're currently associated with another device, so confirm the change prior to sending
            //  a ping message to the selected device
            DialogHelper.showConfirmationDialog(this, getString(R.string.confirm_connect_device_format, device.getName()), 
                    new DialogHelper.IDialogResultListener() {
                        @Override
                        public void onDialogResult(DialogHelper.DialogResult result) {
                            if (result != DialogHelper.DialogResult.Positive)
                                return;
                            // Inside the anonymous listener, the outer instance must be named
                            // explicitly to serve as the task's activity.
                            new ValidateMcpTask(ManageMCPActivity.this, device, clientId, softwareVersion).execute();
                        }
                    });
        }
    }

    @Override
    public String getDescriptionForDevice(@NonNull Context context, @NonNull BluetoothDevice device) {
        // The driver-id line, when present, always comes before the history lines because it is
        // appended first.
        StringBuilder description = new StringBuilder();

        appendCurrentDriverId(description, device);
        appendConnectionInfo(description, device);

        return description.toString();
    }

    private void appendCurrentDriverId(StringBuilder description, @NonNull BluetoothDevice device) {
        // With automatic login from the MCP disabled, no connection is opened and no driver line
        // is shown.
        if (!RouteRules.isAutomaticLoginFromMcpEnabled())
            return;

        if (description.length() > 0)
            description.append(HTML_NEWLINE);
        // This opens a synchronous query to the device on whichever thread asks for the
        // description, bounded only by the timeout set next.
        GrantClient client = GrantClient.create(
                _configuration.getInternalClientId(),
                _configuration.getSoftwareVersion(),
                device.getAddress());
        try {
            client.setTimeout(LOGIN_QUERY_TIMEOUT);
            // A null or empty driver id is shown as the not-logged-in text rather than an empty
            // format.
            String driverId = client.getDriverId();
            description.append(
                    TextUtils.isEmpty(driverId)
                            ? getString(R.string.not_logged_in)
                            : getString(R.string.driver_id_format, driverId));
        } catch (Exception e) {
            // Ignore, nothing is appended when the device can't be queried
        } finally {
            // Closed in finally so the connection is released whether the query succeeded, timed
            // out or threw.
            client.close();
        }
    }

    private void appendConnectionInfo(StringBuilder description, @NonNull BluetoothDevice device) {
        // Devices with no history record get no timestamp lines at all.
        McpConnectionInfo connectionInfo = _connectionHistoryDb.getByAddress(device.getAddress());
        if (connectionInfo == null)
            return;

        // One reference instant is captured so that all relative times in this description are
        // measured against the same moment.
        long displayTime = System.currentTimeMillis();
        appendConnectionTime(description, R.string.last_used_format, displayTime, connectionInfo.getLastUsed());

        // Only display connection and network info for the current MCP
        if (!device.getAddress().equalsIgnoreCase(_configuration.getMcpDeviceAddress()))
            return;

        appendConnectionTime(description, R.string.last_connection_attempt, displayTime, connectionInfo.getLastConnectionAttempt());
        appendConnectionTime(description, R.string.last_connection_success, displayTime, connectionInfo.getLastConnectionSuccess());
        appendConnectionTime(description, R.string.last_network_attempt, displayTime, connectionInfo.getLastNetworkAttempt());
        appendConnectionTime(description, R.string.last_network_success, displayTime, connectionInfo.getLastNetworkSuccess());
    }

    /**
     * A null time prints the never string; otherwise, for example, a time 90 seconds before
     * displayTime becomes "1 minute ago" under second resolution, and that text is inserted into
     * the format resource.
     */
    private void appendConnectionTime(StringBuilder description, @StringRes int formatResId, long displayTime, Date time) {
        if (description.length() > 0)
            description.append(HTML_NEWLINE);

        description.append(getString(formatResId, time == null
                ? getString(R.string.never)
                : DateUtils.getRelativeTimeSpanString(time.getTime(), displayTime, DateUtils.SECOND_IN_MILLIS)));
    }

    // endregion

    // region Helpers
    
    private void onMCPValidated(BluetoothDevice device) {
        // Reached only from a successful ping, so devices that fail validation are never recorded
        // in the history.
        _connectionHistoryDb.logUsage(device.getAddress());
        _connectionHistoryDb.cleanupHistory();
        finishWithDevice(device);
    }
    
    private void finishWithDevice(BluetoothDevice device) {
        // save the new value and provide the result to the calling activity
        ConfigurationManager.getInstance().setMcpDeviceAddress(device == null ? null : device.getAddress());
        // The result code is OK for both connect and disconnect, so callers must check whether the
        // device extra is null.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE, device));
        finish();
    }
    
    /**
     * The activity stays open after the toast so the user can pick another device.
     */
    private void onMCPValidationFailed() {
        Toast.makeText(this, getString(R.string.device_did_not_respond), Toast.LENGTH_LONG).show();
    }

    // endregion

    // region AsyncTasks

    private static class ValidateMcpTask extends ProgressDialogFragment.ProgressTask<Void, Void, BluetoothDevice> {
        private final String _clientId;
        private final String _softwareVersion;
        private final BluetoothDevice _device;
        private final ILog _logger = LogManager.getLogger(ValidateMcpTask.class.getSimpleName());

        /**
         * The activity reference is handed to ProgressTask, which shows the connecting message
         * while the task runs.
         */
        public ValidateMcpTask(FragmentActivity activity, BluetoothDevice device, String clientId, String softwareVersion) {
            super(activity, activity.getString(R.string.connecting_to_device));
            this._device = device;
            this._clientId = clientId;
            this._softwareVersion = softwareVersion;
        }

        @Override
        protected BluetoothDevice doInBackground(Void... params) {
            // Runs in doInBackground, so the blocking ping stays off the UI thread.
            GrantClient client = GrantClient.create(_clientId, _softwareVersion, _device.getAddress());
            try {
                client.ping();
                // The device itself serves as the success signal, and null as the failure signal
                // for onPostExecute.
                return _device;
            } catch (GrantClientException e) {
                // Only GrantClientException is treated as a failed ping; any other exception is
                // not caught here.
                _logger.debug("error communicating with grant service: ", e);
                return null;
            } finally {
                client.close();
            }
        }

        @Override
        protected void onPostExecute(BluetoothDevice device) {
            super.onPostExecute(device);
            // The activity may be gone by the time the ping finishes, in which case the result is
            // dropped silently.
            ManageMCPActivity activity = (ManageMCPActivity) getActivity();
            if (activity == null)
                return;

            if (device == null)
                activity.onMCPValidationFailed();
            else
                activity.onMCPValidated(device);
        }
    }
    // endregion

}
