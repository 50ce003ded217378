/*
 * Asks the user's preferred navigation app to initialize itself for a destination, off the UI
 * thread behind a progress dialog, and reports the outcome to an optional listener. doInBackground
 * builds a NavigationInformation for the destination and enriches it only with what the chosen
 * navigator says it supports: vehicle equipment and hazmat types. When the manifest has no
 * assigned equipment and the compliance module is both enabled and installed, equipment is rebuilt
 * from that module's identity list instead. onPostExecute then turns the navigator's request code
 * into a success callback or a localized error message.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask intended to send request to navigation app to initialize itself.
 */
@SuppressWarnings ({"RedundantSuppression", "ClassWithTooManyDependencies"})
public class RequestInitializeNavigationAppTask extends ProgressDialogFragment.ProgressTask<Void, Void, NavigatorRequestCode> {
    private static final ILog _logger = LogManager.getLogger("RequestInitializeNavigationAppTask");

    private final Destination _destination;
    private final IInitializationRequestListener _listener;
    // Resolved once per task at construction and used both to decide whether the compliance module
    // applies and to obtain and release it.
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();

    // The listener may be null, in which case the result is only shown through the progress dialog
    // and no callback fires.
    public RequestInitializeNavigationAppTask(final FragmentActivity activity, final IInitializationRequestListener listener, final Destination destination) {
        super(activity, activity.getString(R.string.launching_navigation));
        _listener = listener;
        _destination = destination;
    }

    public RequestInitializeNavigationAppTask(final FragmentActivity activity, final Destination destination) {
        this(activity, null, destination);
    }

    @Override
    protected NavigatorRequestCode doInBackground(final Void... params) {
        // The application context is used rather than the activity, so background work does not
        // depend on the activity still being alive.
        final Context context = ZenverixApplication.getInstance().getApplicationContext();

        final NavigationInformation navInfo = new NavigationInformation(_destination, NavigatorAction.Navigate);

        final INavigator navigator = Navigator.getPreferredNavigator(context);
        final ManifestProvider manifestProvider = new ManifestProvider();

        if(navigator.supportsVehicleInformation()) {
            List<Equipment> equipmentList = manifestProvider.getAssignedEquipment();
            List<EquipmentType> equipmentTypes = manifestProvider.getEquipmentTypes();

            // The fallback applies only when the manifest gives a null or empty list and the
            // compliance module applies; a non-empty manifest list is always kept as is.
            if((equipmentList == null || equipmentList.isEmpty()) && requireComplianceModuleEquipment(context)) {
                _logger.debug("Trying to grab equipment from XRS module for NavigationInformation.");
                equipmentList = getEquipmentListFromXRS(context);
                // Types are replaced by an empty list because equipment from the compliance module
                // carries only type ids, not the manifest's type records.
                equipmentTypes = new ArrayList<>();
            }

            navInfo.setEquipment(equipmentList, equipmentTypes);
        }
        // Hazmat types come from the manifest in every case, independent of where the equipment
        // came from.
        if(navigator.supportsHazmat()) {
            navInfo.setHazmatTypes(manifestProvider.getAllHazmatTypes());
        }

        // The navigator's request code is passed unchanged to onPostExecute on the UI thread.
        return navigator.initializeApp(context, navInfo);
    }

    @Override
    protected void onPostExecute(final NavigatorRequestCode result) {
        super.onPostExecute(result);

        if(_listener == null) {
            return;
        }

        if(result == NavigatorRequestCode.Success) {
            _listener.onInitializationComplete();
        }
        else {
            // Any code other than Success is mapped to its own string resource, so each failure
            // kind reaches the listener as a user-facing message.
            _listener.onInitializationError(getActivity().getString(result.getLocalizedStringResource()));
        }
    }

    // Converts each identity into an Equipment with the same id and type id; an empty identity
    // list yields an empty equipment list, never null.
    private List<Equipment> getEquipmentListFromXRS(final Context context) {
        List<EquipmentIdentity> equipmentIdentityList = getEquipmentIdentityList(context);
        List<Equipment> equipmentList = new ArrayList<>();
        for(EquipmentIdentity equipmentIdentity: equipmentIdentityList) {
            Equipment equipment = new Equipment(equipmentIdentity.getId(), equipmentIdentity.getEquipmentTypeId(), true);
            equipmentList.add(equipment);
        }
        return equipmentList;
    }

    private boolean requireComplianceModuleEquipment(Context context) {
        // Both conditions must hold; a module that is enabled by route rules but not installed
        // does not count.
        return RouteRules.isComplianceModuleEnabled() && _complianceModuleProvider.isModuleInstalled(context);
    }

    // Never throws and never returns null: every failure path ends in an empty list, so the caller
    // can iterate safely.
    private List<EquipmentIdentity> getEquipmentIdentityList(Context context) {
        if(requireComplianceModuleEquipment(context)) {
            IComplianceModule complianceModule = null;
            try {
                // The module is held only for this one read and is released in the finally block
                // on every path.
                complianceModule = _complianceModuleProvider.obtainModule(context);
                if(complianceModule != null) {
                    return complianceModule.getEquipmentList();
                }
                else {
                    // This exception is caught by the catch just below, so a missing module ends
                    // up logged and returned as an empty list rather than propagated.
                    throw new ComplianceException(context.getString(R.string.error_communicating_with_xrs));
                }
            }
            catch(Exception ex) {
                // The exception itself is not logged, only the fact that one occurred.
                _logger.error("Caught an exception when trying to get equipment identity list from XRS.");
            }
            finally {
                // Runs even when obtainModule threw or returned null, in which case releaseModule
                // receives null.
                _complianceModuleProvider.releaseModule(complianceModule);
            }
            return new ArrayList<>();
        }
        else {
            _logger.warn("Compliance module isn't enabled or installed. Empty equipment list is returned.");
            return new ArrayList<>();
        }
    }

    /**
     * Callback interface to inform clients about completion and/or error
     */
    @SuppressWarnings("RedundantSuppression")
    public interface IInitializationRequestListener {
        /**
         * Invoked on successful initialization request
         */
        void onInitializationComplete();

        /**
         * Invoked if initialization request errors
         *
         * @param errorMessage    Error description for the user.
         */
        void onInitializationError(String errorMessage);
    }
}
