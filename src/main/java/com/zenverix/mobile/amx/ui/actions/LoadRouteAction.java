/*
 * Confirms and then loads a route onto the device in a background progress task, optionally as a
 * read-only preview. The confirm action builds a LoadRouteTask from a snapshot of the caller's
 * options. The task asks the server for a route only when ManifestProvider holds none yet, and
 * after such a request it records the compliance duty status. In onPostExecute the task either
 * reports the failure, offering to suspend the route already on the device when the server answers
 * DeviceAlreadyLoaded, or clears stored locations, starts the location, messenger and device
 * status services, resets motion overlays and moves the route fragment to its next screen.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.ui.VehicleMotionOverlayManager;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.Date;
import java.util.List;

public class LoadRouteAction extends ConfirmAction
{
    /**
     * Inputs for a load request: which route, whether it is a preview only, and the equipment and
     * co-driver ids sent with the request.
     */
    public interface ILoadRouteOptions
    {
        boolean isReadOnly();
        RouteIdentity getRouteIdentity();
        List<EquipmentIdentity> getEquipment();
        List<String> getCoDriverIds();
    }

    /**
     * Host fragment. Its activity is this action's context, and it is handed to the task, which
     * later calls showNext on it.
     */
    private final RouteFragment _fragment;
    private final ILoadRouteOptions _options;

    public LoadRouteAction(RouteFragment fragment, ILoadRouteOptions options)
    {
        super(fragment.getActivity(), R.string.load_route, R.string.confirm_load_route);
        _fragment = fragment;
        _options = options;
    }

    @Override
    public void onConfirmed(Date effectiveDate)
    {
        // The options are copied into a LoadRouteOptions snapshot, so the task reads the values
        // held at confirmation time. The lists and the identity are shared, not copied.
        new LoadRouteTask(_fragment, new LoadRouteOptions(_options)).execute();
    }

    @Override
    protected String confirmMessage()
    {
        // A read-only load uses the preview confirmation text. The title passed to the super
        // constructor is load_route in both cases.
        return getStringAlias(_options.isReadOnly() ? R.string.confirm_preview_route : R.string.confirm_load_route);
    }

    @Override
    public String getLabel()
    {
        return getStringAlias(_options.isReadOnly() ? R.string.route_preview : R.string.load_route);
    }

    /**
     * Loads the route in doInBackground under a please-wait progress dialog. Any failure is kept
     * in _error so that onPostExecute can report it.
     */
    private static class LoadRouteTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void>
    {
        private final ILog _logger = LogManager.getLogger(LoadRouteTask.class.getSimpleName());
        private final LoadRouteOptions _options;
        /**
         * Set only by the catch in doInBackground. Null means the load succeeded and the setup in
         * onPostExecute should run.
         */
        private Throwable _error;
        private final Context _context;

        public LoadRouteTask(RouteFragment fragment, LoadRouteOptions options)
        {
            super(fragment, fragment.getString(R.string.please_wait));
            _options = options;
            // Read once in the constructor. It is used for the compliance module lookup, the error
            // strings and the suspend confirmation dialog.
            _context = getFragment().getContext();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                _logger.debug("doInBackground Loading route");

                ManifestProvider provider = new ManifestProvider();
                // A route already held locally is reused. No server request is made and the duty
                // status is not updated.
                Route loadedRoute = provider.getRoute();

                if (loadedRoute == null)
                {
                    ManifestManipulator manipulator = new ManifestManipulator();
                    // Any exception this throws is caught below and reported in onPostExecute.
                    manipulator.requestLoadRoute(provider.getEmployee(),
                            _options.getRouteIdentity(),
                            _options.getEquipment(),
                            _options.isReadOnly(),
                            _options.getCoDriverIds());
                    // Re-read after the request, so the debug line below logs the route the
                    // provider now holds.
                    loadedRoute = provider.getRoute();
                    tryUpdateEmployeeDutyStatus();
                }

                _logger.debug("doInBackground Loaded route: " + loadedRoute.getId());
            }
            catch (Exception ex)
            {
                // Every exception ends here, including one from the duty status update, and the
                // method returns null either way.
                _error = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (_error != null)
            {
                String errMsg;

                if (_error instanceof ManifestRequestException)
                {
                    String serverMsg = _error.getMessage();

                    ManifestRequestException e = (ManifestRequestException) _error;

                    // The server reports that another route is already loaded. Its message is
                    // joined with a suspend prompt, and a positive answer runs SuspendRouteAction
                    // on the same fragment instead of showing a toast.
                    if (e.getCode() == ErrorCode.DeviceAlreadyLoaded)
                    {
                        String message = serverMsg + Action.getStringAlias(R.string.suspend_route_confirmation);
                        DialogHelper.showConfirmationDialog(_context, message,
                                new DialogHelper.IDialogResultListener()
                                {
                                    @Override
                                    public void onDialogResult(DialogHelper.DialogResult dialogResult)
                                    {
                                        if (dialogResult == DialogHelper.DialogResult.Positive)
                                        {
                                            new SuspendRouteAction((RouteFragment) getFragment()).onClick();
                                        }
                                    }
                                });
                        // Returning here skips both the error toast and the service startup below.
                        return;
                    }
                    else
                    {
                        // Any other server error code wraps the server message in the server_error
                        // text.
                        errMsg = _context.getString(R.string.server_error, serverMsg);
                    }
                }
                else if (_error instanceof MessagingClientException)
                {
                    errMsg = _error.getLocalizedMessage();
                }
                else
                {
                    // An error of any other type is logged with its stack trace and shown only by
                    // its class name.
                    _error.printStackTrace();
                    _logger.error("Error during route load", _error);
                    errMsg = "Unhandled error occurred Exception: " + _error.getClass().getName();
                }

                Toast toast = Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG);
                // Places the toast at the top of the screen, offset 75 pixels down, instead of its
                // default position.
                toast.setGravity(Gravity.TOP, 0, 75);
                toast.show();

                // On failure nothing below runs, so the services are not started.
                return;
            }

            // Stored locations are deleted and their sequence reset before location tracking
            // starts for the newly loaded route.
            new LocationDataAccess(LocationDatabaseConnectionPool.getConnection()).deleteAllAndResetSequence();

            // Start services
            LocationService.start();
            MessengerService.start();
            DeviceStatusService.start();

            // Reset/rerun any location overlays
            VehicleMotionOverlayManager.getInstance().reinitialize();

            // The screen change runs only while the fragment is still added. The setup above runs
            // either way.
            if (getFragment().isAdded())
            {
                // A new provider reads the current route state and route type, which pick the next
                // screen.
                ManifestProvider manifestProvider = new ManifestProvider();
                ((RouteFragment) getFragment()).showNext(manifestProvider.getRouteState(),
                        manifestProvider.getRoute().getType());
            }
        }

        /**
         * Runs in doInBackground right after a server load. It does nothing unless RouteRules
         * enables compliance and the module is installed. The module is released in finally
         * whether or not the read fails. A ComplianceException is logged and swallowed, so the
         * load still succeeds without a status update.
         */
        private void tryUpdateEmployeeDutyStatus()
        {
            if (!RouteRules.isComplianceModuleEnabled())
            {
                return;
            }

            IModuleProvider<IComplianceModule> moduleProvider = ModuleProvider.getComplianceModuleProvider();
            if (moduleProvider.isModuleInstalled(_context))
            {
                IComplianceModule hosModule = moduleProvider.obtainModule(_context);
                if (hosModule != null)
                {
                    DutyStatus dutyStatus;
                    Date employeeStatusFrom;
                    try
                    {
                        dutyStatus = hosModule.getDutyStatus();
                        // The status time is the moment of reading, not a time supplied by the
                        // module.
                        employeeStatusFrom = new Date();
                    }
                    catch (ComplianceException e)
                    {
                        _logger.error("error fetching updated duty status", e);
                        return;
                    }
                    finally
                    {
                        moduleProvider.releaseModule(hosModule);
                    }
                    // Runs after the module is released. Any exception thrown here reaches
                    // doInBackground and is reported as a load failure.
                    new ManifestManipulator().updateEmployeeDutyStatus(dutyStatus, employeeStatusFrom);
                }
            }
        }
    }

    /**
     * Mutable holder of load options. The copy constructor takes each value from another
     * ILoadRouteOptions and shares its lists and identity objects.
     */
    public static class LoadRouteOptions implements ILoadRouteOptions
    {
        private boolean _isReadOnly;
        private RouteIdentity _routeIdentity;
        private List<EquipmentIdentity> _equipment;
        private List<String> _coDriverIds;

        public LoadRouteOptions(ILoadRouteOptions options)
        {
            _isReadOnly = options.isReadOnly();
            _routeIdentity = options.getRouteIdentity();
            _equipment = options.getEquipment();
            _coDriverIds = options.getCoDriverIds();
        }

        @Override
        public boolean isReadOnly()
        {
            return _isReadOnly;
        }

        public void setReadOnly(boolean readOnly)
        {
            _isReadOnly = readOnly;
        }

        @Override
        public RouteIdentity getRouteIdentity()
        {
            return _routeIdentity;
        }

        public void setRouteIdentity(RouteIdentity routeIdentity)
        {
            _routeIdentity = routeIdentity;
        }

        @Override
        public List<EquipmentIdentity> getEquipment()
        {
            return _equipment;
        }

        public void setEquipment(List<EquipmentIdentity> equipment)
        {
            _equipment = equipment;
        }

        @Override
        public List<String> getCoDriverIds()
        {
            return _coDriverIds;
        }

        public void setCoDriverIds(List<String> coDriverIds)
        {
            _coDriverIds = coDriverIds;
        }
    }
}
