/*
 * Polls an external source about once a second on the thread pool to find which driver is logged
 * on, and reports when that driver differs from the user the task started with. Each pass asks the
 * MCP device through a GrantClient when automatic MCP login is enabled; otherwise it asks the
 * compliance (XRS) module when that is enabled and installed. With neither available, the loop
 * stops and returns the previous user. Status and error texts go through publishProgress to
 * onLoginStatus. onPostExecute compares the returned id with the previous one and calls
 * onLoginChanged for a login, a change or a logoff. Instances are built only through
 * createAndExecute.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.grant.GrantClient;
import com.zenverix.mobile.base.grant.GrantClientException;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

/**
 * Task to monitor for external login events (ie: MCP, XRS).
 * <p/>
 *     This task <b>will</b> run on the thread pool executor. It continually runs until it is
 *     cancelled or a result is returned, sleeping for 1 second between each check.
 * </p>
 *
 */
public class MonitorExternalLoginTask extends AsyncTask<Void, String, String> {

    public interface IExternalLoginChangedListener {
        void onLoginStatus(String status);
        void onLoginChanged(String newUserId);
    }

    /**
     * Pause in milliseconds between polls, giving about one check per second.
     */
    private static final int SLEEP_TIMEOUT = 1000;

    private final IModuleProvider<IComplianceModule> _complianceModuleProvider =
            ModuleProvider.getComplianceModuleProvider();
    private final ILog _logger = LogManager.getLogger("MonitorExternalLoginTask");
    private final IExternalLoginChangedListener _listener;
    /**
     * Never null: the constructor turns null into "", so the equalsIgnoreCase calls on it cannot
     * throw.
     */
    private final String _previousUserId;
    private final Context _context;

    public static MonitorExternalLoginTask createAndExecute(
            IExternalLoginChangedListener listener, Context context, String previousUserId) {

        MonitorExternalLoginTask task = new MonitorExternalLoginTask(listener, context, previousUserId);
        // Running on the thread pool keeps this long polling loop from occupying AsyncTask's
        // default serial executor and delaying other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    @Override
    protected String doInBackground(Void... params) {
        _logger.info("Monitoring for external logon/logoff");
        // The waiting prompt is shown up front only when nobody was logged on when monitoring
        // began.
        if (TextUtils.isEmpty(_previousUserId)) {
            publishProgress(_context.getString(R.string.waiting_for_external_login));
        }

        // Ends on cancellation, when a differing id is returned, or at the break. Cancellation is
        // only noticed at the top of a pass, so it can take up to one poll plus one sleep.
        while(!this.isCancelled()) {
            if (RouteRules.isAutomaticLoginFromMcpEnabled()) {
                _logger.info("Trying to login to MCP using Grant provider...");
                String mcpDeviceAddress = ConfigurationManager.getInstance().getMcpDeviceAddress();
                String internalClientId = ConfigurationManager.getInstance().getInternalClientId();
                String softwareVersion = ConfigurationManager.getInstance().getSoftwareVersion();

                // Without an address this pass only logs a warning, then sleeps and retries on the
                // next pass.
                if (mcpDeviceAddress != null) {
                    // try-with-resources closes the client on every pass, including the pass that
                    // returns an id.
                    try ( GrantClient grantClient = GrantClient.create(internalClientId, softwareVersion,
                            mcpDeviceAddress)) {
                        String driverId = grantClient.getDriverId();

                        // The comparison ignores case, so a previous "d100" and a reported "D100"
                        // count as the same driver and polling continues. A null driverId compares
                        // unequal and is returned, which onPostExecute treats as a logoff.
                        if (!_previousUserId.equalsIgnoreCase(driverId)) {
                            _context.getString(R.string.login_changed_to, driverId);
                            return driverId;
                        }
                    } catch (GrantClientException e) {
                        // Both catch blocks log and publish the same error text, then the loop
                        // carries on to the next pass.
                        _logger.error("Caught a grant client exception when trying to connect to MCP: " + e.getMessage(), e);
                        publishProgress(_context.getString(R.string.error_communicating_with_mcp));
                    } catch (Exception e) {
                        _logger.error("Caught an exception when trying to connect to MCP: " + e.getMessage(), e);
                        publishProgress(_context.getString(R.string.error_communicating_with_mcp));
                    }
                } else {
                    _logger.warn("Could not login into MCP. MCP device address not found.");
                }
            } else if (RouteRules.isComplianceModuleEnabled() &&
                    _complianceModuleProvider.isModuleInstalled(_context)) {
                _logger.info("Trying to login using XRS client provider...");
                // Declared outside the try so the finally block can release whatever was obtained,
                // including null when obtainModule threw or returned null.
                IComplianceModule module = null;
                try {
                    module = _complianceModuleProvider.obtainModule(_context);
                    if (module == null) {
                        _logger.error("Unable to obtain the XRS compliance module.");
                        publishProgress(_context.getString(R.string.error_communicating_with_xrs));
                    } else {
                        String driverId = module.getDriverId(true);
                        // Nobody logged on at start and nobody on the module: keep waiting and
                        // activate the module. A previous "" with a driverId "D7" falls to the
                        // next branch and returns "D7". A previous "D5" with an empty driverId
                        // returns "", which is reported as a logoff.
                        if (TextUtils.isEmpty(_previousUserId) && TextUtils.isEmpty(driverId)) {
                            _logger.info("Waiting for XRS external to be active.");
                            publishProgress(_context.getString(R.string.waiting_for_external_login));
                            module.activate();
                        } else if (!_previousUserId.equalsIgnoreCase(driverId)) {
                            return driverId;
                        }
                    }
                } catch (ComplianceException e) {
                    _logger.error("Unable to communicate with with the XRS compliance module. Error: "
                            + e.getMessage(), e);
                    publishProgress(_context.getString(R.string.error_communicating_with_xrs));
                } finally {
                    _complianceModuleProvider.releaseModule(module);
                }
            } else {
                _logger.info("No external login provider is available");

                // Breaking skips the sleep and returns the previous id, so onPostExecute sees no
                // change and does not call onLoginChanged.
                break;
            }

            try {
                // An interrupt from cancel(true) is swallowed here; the loop then sees isCancelled
                // and exits.
                Thread.sleep(SLEEP_TIMEOUT);
            }
            catch (InterruptedException ignored) { }
        }

        // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so this value
        // reaches the listener only after the break.
        return _previousUserId;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Empty progress arrays and a missing listener are ignored.
        if (values.length > 0 && _listener != null) {
            _logger.debug("Reporting login status change: " + values[0]);
            _listener.onLoginStatus(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String newUserId) {
        super.onPostExecute(newUserId);

        _logger.debugFormat("Monitoring for external logon/logoff finished.");

        if (_listener != null) {
            // An empty result means nobody is logged on. A logoff is reported only if someone was
            // logged on before, so "" followed by "" reports nothing.
            if (TextUtils.isEmpty(newUserId)) {
                if (!TextUtils.isEmpty(_previousUserId)) {
                    _logger.info("Monitor reporting logoff for (" + _previousUserId + ")");
                    _listener.onLoginChanged(newUserId);
                }
            } else if (!_previousUserId.equalsIgnoreCase(newUserId)) {
                if (TextUtils.isEmpty(_previousUserId)) {
                    _logger.info("Monitor reporting login for (" + newUserId + ")");
                } else {
                    _logger.info("Monitor reporting login change from (" + _previousUserId +
                            ") to (" + newUserId + ")");
                }
                _listener.onLoginChanged(newUserId);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Runs in place of onPostExecute after cancellation, so the listener is not told of any
        // change.
        _logger.debugFormat("Monitor external login task cancelled");
    }

    /**
     * Private so that construction always goes through createAndExecute, which also starts the
     * task.
     */
    private MonitorExternalLoginTask(IExternalLoginChangedListener listener, Context context,
            String currentUserId) {
        _listener = listener;
        _previousUserId = currentUserId == null ? "" : currentUserId;
        _context = context;
    }
}
