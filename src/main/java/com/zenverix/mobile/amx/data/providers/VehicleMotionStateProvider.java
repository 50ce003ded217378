/*
 * Keeps a single shared view of whether the vehicle is UNKNOWN, IN_MOTION or STATIONARY, and
 * broadcasts each change through LocalBroadcastManager. On construction a background task asks
 * whether the compliance module can supply motion state, and its result picks the source. With
 * compliance, the state is fetched from the module in further background tasks. Without it, the
 * object registers for location-service status and location broadcasts and derives motion from
 * speed. Until that first task completes, _useCompliance is false and no receivers are registered.
 * Every change passes through setInMotion, which broadcasts only when the value differs.
 */
package com.zenverix.mobile.amx.data.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

/**
 * Provides methods to determine whether the vehicle is in motion and broadcasts state changes
 */
public class VehicleMotionStateProvider {

    /**
     * Local broadcast message for motion state changes
     */
    public static final String ACTION_MOTION_STATE_CHANGED = "com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.MotionStateChanged";
    /**
     * Serializable extra containing the current motion state on MotionStateChanged intents
     */
    public static final String EXTRA_CURRENT_MOTION_STATE = "com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.CurrentMotionState";
    private static final ILog _logger = LogManager.getLogger("VehicleMotionStateProvider");

    private IntentFilter _locationStatusFilter = new IntentFilter("com.zenverix.mobile.amx.services.LocationService.StatusChanged");
    /**
     * A status extra that is missing reaches setLocationServiceStatus as null; since null is not
     * Good, that resets the state to UNKNOWN.
     */
    private BroadcastReceiver _locationStatusReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            LocationService.Status locationService = (LocationService.Status) intent.getSerializableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentStatus");
            setLocationServiceStatus(locationService);
        }
    };

    private IntentFilter _locationChangedFilter = new IntentFilter("com.zenverix.mobile.amx.services.LocationService.LocationUpdated");
    private BroadcastReceiver _locationChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            Location loc = intent.getParcelableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
            onLocationUpdated(loc);
        }
    };

    /**
     * Created lazily by getInstance() and then reused.
     */
    private static VehicleMotionStateProvider _instance;
    private MotionState _motionState = MotionState.UNKNOWN;
    private LocationService.Status _locationServiceStatus = LocationService.Status.Unknown;
    /**
     * Stays false until the confirmation task's onPostExecute reports otherwise.
     */
    private boolean _useCompliance;
    /**
     * Number of consecutive fixes faster than the in-motion speed received while the location
     * status is Good.
     */
    private int _speedCounter = 0;

    /**
     * Sets the current state. If the state changed from the current state, MotionStateChanged broadcast is sent.
     *
     * @param state Motion state of the vehicle
     */
    public void setInMotion(MotionState state) {
        // Setting the current state again sends nothing, so a run of STATIONARY fixes produces a
        // single broadcast.
        if (_motionState != state) {
            _motionState = state;
            _logger.debug(String.format("Broadcasting motion state changed. New state: %s", state.toString()));
            // The enum travels as a serializable extra under EXTRA_CURRENT_MOTION_STATE.
            Intent broadcast = new Intent(ACTION_MOTION_STATE_CHANGED).putExtra(EXTRA_CURRENT_MOTION_STATE, _motionState);
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(broadcast);
        }
    }

    /**
     * Current motion state of the vehicle
     * NOTE: When enabled, the state will come from the compliance module instead of location service.
     * This can take a while, so UNKNOWN state may be returned until the compliance module provides it.
     *
     * @return Current motion state of the vehicle
     */
    public MotionState getCurrentMotionState() {
        //If compliance is used but state is unavailable fetch it in the background and return unknown for now
        if (_motionState == MotionState.UNKNOWN && _useCompliance) {
            // Each call made while the state is UNKNOWN and compliance is in use starts another
            // task; its result arrives later through setInMotion.
            new RetrieveMotionStateFromComplianceModuleTask().execute();
        }
        return _motionState;
    }

    /**
     * Singleton, gets current instance of VehicleMotionStateProvider
     *
     * @return Current instance of VehicleMotionStateProvider
     */
    public static VehicleMotionStateProvider getInstance() {
        if (_instance == null) {
            _instance = new VehicleMotionStateProvider();
        }
        return _instance;
    }

    private VehicleMotionStateProvider() {
        // The task reports back through getInstance() instead of holding a reference to this
        // object.
        new ConfirmComplianceCanProvideMotionStateTask().execute();
    }

    private void setLocationServiceStatus(LocationService.Status status) {
        _locationServiceStatus = status;
        // Any status other than Good clears the fast-fix count and forces UNKNOWN.
        if (_locationServiceStatus != LocationService.Status.Good) {
            _speedCounter = 0;
            setInMotion(MotionState.UNKNOWN);
        }
    }

    private void setUseCompliance(boolean compliance) {
        _useCompliance = compliance;
        if (!compliance) {
            // Receivers are registered only on the location path; the compliance path registers
            // none.
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).registerReceiver(_locationStatusReceiver, _locationStatusFilter);
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).registerReceiver(_locationChangedReceiver, _locationChangedFilter);
        } else {
            new RetrieveMotionStateFromComplianceModuleTask().execute();
        }
    }

    private void onLocationUpdated(Location loc) {
        // The speed must be strictly greater than RouteRules.getInMotionSpeed(). While the status
        // is not Good, the && skips reading the speed entirely.
        if ((_locationServiceStatus == LocationService.Status.Good) && loc.getSpeed() > RouteRules.getInMotionSpeed()) {
            _speedCounter++;
            // The switch happens exactly on the third consecutive fast fix: fast, fast, fast gives
            // IN_MOTION. A fourth fast fix raises the count to 4 and changes nothing.
            if (_speedCounter == 3) {
                setInMotion(MotionState.IN_MOTION);
            }
        } else {
            // A single slow fix resets the count and marks STATIONARY; any fix while status is not
            // Good resets the count and marks UNKNOWN.
            _speedCounter = 0;
            setInMotion(_locationServiceStatus == LocationService.Status.Good ? MotionState.STATIONARY : MotionState.UNKNOWN);
        }
    }

    /**
     * Possible motion states of the vehicle
     */
    public enum MotionState {
        UNKNOWN,
        IN_MOTION,
        STATIONARY;

        /**
         * Converts the compliance module's boolean; it never yields UNKNOWN.
         */
        public static MotionState toMotionState(boolean state) {
            return state ? IN_MOTION : STATIONARY;
        }
    }

    private static class ConfirmComplianceCanProvideMotionStateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            _logger.debug("Checking whether motion state is available from compliance module");
            ZenverixApplication application = ZenverixApplication.getInstance();
            IModuleProvider<IComplianceModule> provider = ModuleProvider.getComplianceModuleProvider();
            // Reports false when RouteRules disables the compliance module or the module is not
            // installed.
            if (!RouteRules.isComplianceModuleEnabled() || !provider.isModuleInstalled(application))
                return false;

            IComplianceModule complianceModule = provider.obtainModule(application);
            if (complianceModule == null) {
                return false;
            }
            try {
                // Every path after a successful obtainModule releases the module in the finally
                // block.
                return complianceModule.isMotionStateAvailable();
            } catch (ComplianceException e) {
                return false;
            } finally {
                provider.releaseModule(complianceModule);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread and fixes the motion source for this instance.
            VehicleMotionStateProvider.getInstance().setUseCompliance(result);
        }
    }

    private static class RetrieveMotionStateFromComplianceModuleTask extends AsyncTask<Void, Void, MotionState> {

        @Override
        protected MotionState doInBackground(Void... params) {
            MotionState result = retrieveMotionState();
            // UNKNOWN is logged as an error whatever its cause, including the module not being
            // installed.
            if (result == MotionState.UNKNOWN)
                _logger.error("error retrieving motion state");
            return result;
        }

        @Override
        protected void onPostExecute(MotionState result) {
            super.onPostExecute(result);
            // An UNKNOWN result is passed on as well, and it broadcasts only if the current state
            // was something else.
            VehicleMotionStateProvider.getInstance().setInMotion(result);
        }

        private MotionState retrieveMotionState() {
            _logger.debug("retrieving motion state from compliance module");
            ZenverixApplication application = ZenverixApplication.getInstance();
            IModuleProvider<IComplianceModule> provider = ModuleProvider.getComplianceModuleProvider();
            // Unlike the confirmation task, this one does not check
            // RouteRules.isComplianceModuleEnabled().
            if (!provider.isModuleInstalled(application))
                return MotionState.UNKNOWN;

            IComplianceModule complianceModule = provider.obtainModule(application);
            if (complianceModule == null) {
                return MotionState.UNKNOWN;
            }
            try {
                return MotionState.toMotionState(complianceModule.isVehicleInMotion());

            } catch (ComplianceException e) {
                return MotionState.UNKNOWN;
            } finally {
                provider.releaseModule(complianceModule);
            }
        }
    }
}
