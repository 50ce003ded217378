/*
 * Drives an external navigation app through the native alksdk messaging library: it launches the
 * app by explicit intent, opens a messaging connection, applies startup settings, sends
 * destinations or managed routes, and manages the app's license. Connection setup and every
 * license or version query block the calling thread. Each pairs a native request with a callback
 * method passed by name ("onConnectionEvent", "onResponse") and wakes the caller through
 * wait/notify on a lock. start must succeed before navigation, because the navigate methods return
 * FailureNotRunning unless the app has both started and connected. updateLicense chains
 * deactivate, reset, activate or extend requests and then restarts the app. State shared across
 * calls includes a static cached launch component, an installed flag and a count of consecutive
 * connection failures.
 */
package com.zenverix.mobile.amx.navigation.providers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.TextUtils;

import com.alk.sdk.AlkMsg;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static com.alk.sdk.AlkMsg.*;

/**
 * Defines the main integration point with CoPilot SDK API.
 */
public class CoPilotSDKClient {

    public static final String AMX_DEFAULT_CLIENT_PACKAGE_NAME = "com.zenverix.mobile.amx";
    public static final String AMX_DEFAULT_CLIENT_CLASS_NAME = AMX_DEFAULT_CLIENT_PACKAGE_NAME + ".Main";
    /**
     * Maps the negative license error codes from -701 through -754 to short text. Any code without
     * a case, such as -720, falls through to "unknown error".
     */
    public static 	String ToLicenseErrorString (int eError)
    {
        switch (eError)
        {
            case -701:	return "no license file";
            case -702:	return "in grace period";
            case -703:	return "license expired";
            case -704:	return "license file corrupt";
            case -705: 	return "grace period expired";
            case -706:	return "license/device mismatch";
            case -707:	return "write failed";
            case -708:	return "product mismatch";
            case -709:	return "enterprise mismatch";
            case -710:	return "no license";
            case -711: 	return "data region mismatch";
            case -712: 	return "read failed";
            case -713: 	return "license deactivated";
            case -714: 	return "license will expire";
            case -715: 	return "base key required";
            case -716: 	return "illegal device";
            case -717: 	return "data version mismatch";
            case -718: 	return "user limit exceeded";
            case -719: 	return "net share mismatch";
            case -721: 	return "license not found";
            case -722: 	return "free trial already used";
            case -723: 	return "android check failed";
            case -724: 	return "pcmtraffic promo exists";
            case -725: 	return "android check connection failed";
            case -726:  return "android check no response";
            case -727:  return "pass incorrect";
            case -728:  return "no pass";
            case -729:  return "pass doesn't match";
            case -730:  return "general pass error";
            case -731:	return "invalid feature";
            case -754:  return "cp pro product inactive";

            default:	return "unknown error";
        }
    }


    /**
     * Immutable snapshot built by the status request's extractResponse from the native
     * LicenseStatus structure; activated is true only when the native flag equals 1.
     */
    public class LicenseStatus
    {
        private final int _status;
        private final boolean _activated;
        private final int _daysRemaining;
        private final int _errorCode;

        LicenseStatus(int status, boolean activated, int daysRemaining,int errorCode)
        {
            _status = status;
            _activated = activated;
            _daysRemaining = daysRemaining;
            _errorCode = errorCode;
        }

        /**
         * Only a strictly positive code counts as an error here; zero and negative codes are
         * treated as no error.
         */
        public boolean isError()
        {
            return _errorCode > 0;
        }

        public int getStatus()
        {
            return _status;
        }

        public boolean isActivated() {
            return _activated;
        }

        public int getDaysRemaining() {
            return _daysRemaining;
        }

        /**
         * When isError is false the raw code is returned as decimal text, so a code of 0 gives "0"
         * rather than a description.
         */
        public String getErrorMessage()
        {
            if (isError())
            {
                return ToLicenseErrorString(_errorCode);
            }

            return String.valueOf(_errorCode);
        }
    }

    /**
     * Result of an activate, deactivate, reset or extend request, holding the action decoded from
     * the notification type and the error code reported with it.
     */
    public class LicenseActionResponse
    {
        private final LicenseAction _action;
        private final int _errorCode;

        public LicenseActionResponse(LicenseAction action, int errorCode)
        {
            _action = action;
            _errorCode = errorCode;
        }

        public LicenseAction getAction()
        {
            return _action;
        }

        /**
         * Any nonzero code is an error, so a reply carrying -703 reports "license expired" through
         * getErrorMessage.
         */
        public boolean isError()
        {
            return _errorCode != 0;
        }

        public String getErrorMessage()
        {
            if (isError())
            {
                return ToLicenseErrorString(_errorCode);
            }

            return String.valueOf(_errorCode);
        }
    }

    /**
     * License operations this client can request; None is produced only when a notification type
     * is not recognised.
     */
    public enum LicenseAction
    {
        None,
        Reset,
        Deactivate,
        Activate,
        Extend
    }

    /**
     * Pairs an action with the key it applies to; the status and action requests read the key and
     * the option from it when sending.
     */
    public class LicenseActionRequest
    {
        private final LicenseAction _action;
        private final String _key;

        public LicenseActionRequest(LicenseAction action, String key)
        {
            _action = action;
            _key = key;
        }

        public LicenseAction getAction()
        {
            return _action;
        }

        /**
         * Activate, Deactivate and the default case all share the offline EPK option, while Extend
         * and Reset each have their own. Callers pass the option's ordinal to the native call, so
         * the native side receives its position in the SDK enum rather than the constant itself.
         */
        public AlkMsg.EActivationOptions getActivationOption()
        {
            switch(_action)
            {
                case Activate:
                    return EActivationOptions.ACTIVATE_OPT_OFFLINE_EPK;

                case Deactivate:
                    return EActivationOptions.ACTIVATE_OPT_OFFLINE_EPK;

                case Extend:
                    return EActivationOptions.ACTIVATE_OPT_EXTEND_OFFLINE;

                case Reset:
                    return EActivationOptions.ACTIVATE_OPT_RESET_OFFLINE;

                default:
                    return EActivationOptions.ACTIVATE_OPT_OFFLINE_EPK;
            }
        }

        public String getKey()
        {
            return _key;
        }
    }

    /**
     * Fixed values for launching the app, timing, version gates, the config sections and keys
     * written by configure, and the config keys this client reads.
     */
    private static final ILog _logger = LogManager.getLogger("CoPilotSDKClient");
    private static final String PACKAGE_NAME = "com.alk.copilot";
    private static final String DEFAULT_COPILOT_PACKAGE_NAME = PACKAGE_NAME + ".market.uscanada.truck";
    private static final String COPILOT_ACTIVITY_CLASS_NAME = PACKAGE_NAME + ".CopilotActivity";
    /**
     * Milliseconds: startMessaging waits up to 30 s for the connected event, and startCoPilot and
     * shutdownCoPilot each pause 6 s after acting.
     */
    private static final int START_MESSAGING_TIMEOUT = 30000;
    private static final int SLEEP_AFTER_STARTUP_AND_SHUTDOWN = 6000;
    /**
     * Version thresholds compared part by part as four dot-separated integers by supportsLicensing
     * and requiresLicenseExtension.
     */
    private static final String MIN_VERSION_FOR_LICENSE_SUPPORT = "9.2.0.2179";
    private static final String MIN_VERSION_WITHOUT_LICENSE_DAYS = "10.9.0.754";
    private static final String CONFIG_SECTION_DOWNLOADS = "Download";
    private static final String CONFIG_SETTING_PREVENT_DOWNLOADS = "PreventDataDownload";
    private static final String CONFIG_SECTION_ROUTE_SYNC = "ROUTESYNC";
    private static final String CONFIG_SECTION_USER_SETTINGS = "USER SETTINGS";
    private static final String CONFIG_SECTION_APPLICATION = "APPLICATION";
    private static final String CONFIG_SETTING_SHOW_POPUPS = "Showpopups";
    private static final String CONFIG_SETTING_PLAY_WELCOME = "PlayWelcome";
    private static final String CONFIG_SETTING_SECOND_PASS = "SecondPass";
    /**
     * Keys shorter than this many characters are treated as absent by isLicenseKeySpecified.
     */
    private static final int MIN_KEY_LENGTH = 25;
    private static final String WAYPOINT_CUTOFF_DISTANCE_STRING = "COPILOTWAYPOINTCUTOFFDISTANCE";
    private static final String WAYPOINT_COMPLIANCE_LEVEL_STRING= "COPILOTWAYPOINTCOMPLIANCELEVEL";
    private static final String RE_LICENSING_CUTOFF_DAYS_STRING = "RELICENSINGCUTOFFDAYS";
    /**
     * checkAndStartMessaging marks the app as not installed once consecutive failures exceed this
     * count, which happens on the fourth failure in a row.
     */
    private static final int MAX_CHECK_AND_START_MESSAGING_FAILURES = 3;
    /**
     * Set once during class initialisation; isInstalled reports false for every instance if the
     * native library could not be loaded.
     */
    private static final boolean _libraryLoaded;

    /**
     * Loads the native library when the class initialises. It catches Throwable because a missing
     * or incompatible library raises UnsatisfiedLinkError, an Error rather than an Exception, and
     * a failure here would otherwise break class loading.
     */
    static
    {
        boolean loaded = false;
        try
        {
            System.loadLibrary("alksdk");
            loaded =true;
        }
        catch (Throwable e)
        {
            _logger.error("Failed to load alksdk on this device. Legacy CoPilot will not be usable.",e);
        }

        _libraryLoaded =loaded;
    }

    /**
     * Static, so the component found by getComponent is cached once per process and shared by all
     * instances.
     */
    private static ComponentName _componentName = null;

    /**
     * Blocking license status query: get(key) registers the callback, sends the request with the
     * key, and returns the decoded status once onResponse fires.
     */
    private final AsyncRequestResponse<String, LicenseStatus> _licenseStatus = new AsyncRequestResponse<String, LicenseStatus>(-251637757) {
        @Override
        void call(String... params) throws AsyncRequestException {
            // A negative handle means the request was not sent, so it throws at once instead of
            // waiting for a callback that will not arrive.
            int handle = Msg_LicenseStatus(params[0]);
            if (handle < 0)
            {
                throw new CoPilotSDKClient.AsyncRequestException(
                        "Unable to request license Status",
                        handle,
                        getRequestIdentifier());
            }
        }

        @Override
        LicenseStatus extractResponse(long dataPtr, int lInfoType) {
            AlkMsg.LicenseStatus status = new AlkMsg.LicenseStatus();
            Msg_GetLicenseStatus(dataPtr, lInfoType, status);
            return new LicenseStatus(status.lStatus, status.lActivated == 1, status.lDaysRemaining, status.lError);
        }
    };

    /**
     * Blocking license action request. Deactivate goes to the native deactivate call and every
     * other action to the activate call, each with the option chosen by the request.
     */
    private final AsyncRequestResponse<LicenseActionRequest, LicenseActionResponse> _licenseAction = new AsyncRequestResponse<LicenseActionRequest, LicenseActionResponse>(-251637758) {
        @Override
        void call(LicenseActionRequest... requests) throws AsyncRequestException
        {
            LicenseActionRequest request = requests[0];
            int handle;

            if (request.getAction() == LicenseAction.Deactivate)
            {
                handle = Msg_DeactivateLicense(request.getKey(), request.getActivationOption().ordinal());
            }
            else
            {
                handle = Msg_ActivateLicense(request.getKey(), request.getActivationOption().ordinal());
            }

            if (handle < 0)
            {
                throw new CoPilotSDKClient.AsyncRequestException(
                        String.format("License action %s failed", request.getAction()),
                        handle,
                        getRequestIdentifier());
            }
        }

        @Override
        LicenseActionResponse extractResponse(long dataPtr, int lInfoType) {
            int[] typePtr = new int[1];
            int[] eErrorPtr = new int[1];
            Msg_GetLicenseNotification(dataPtr, lInfoType, typePtr, eErrorPtr);
            // Maps the notification type's ordinal back to an action: activation and deactivation
            // responses map directly, a general license notification is reported as Extend, and
            // anything else becomes None.
            LicenseAction action =
                    typePtr[0] == ELicenseResponseType.License_Activation_Response.ordinal() ? LicenseAction.Activate :
                            typePtr[0] == ELicenseResponseType.License_Deactivation_Response.ordinal() ? LicenseAction.Deactivate :
                                    typePtr[0] == ELicenseResponseType.License_Notification.ordinal() ? LicenseAction.Extend : LicenseAction.None;
            return new LicenseActionResponse(action, eErrorPtr[0]);
        }
    };

    /**
     * Blocking version query that returns the version label text, or null if extracting it fails.
     */
    private final AsyncRequestResponse<Void, String> _versionInformation = new AsyncRequestResponse<Void, String>(-251657936) {
        @Override
        void call(Void... params) {
            // The return value of the native call is not checked, so get() waits for the callback
            // whether or not the request was sent.
            Msg_RequestVersionInfo(-1, -1);
        }

        @Override
        public String extractResponse(long dataPtr, int lInfoType) {
            String version = null;
            //We currently don't support versions over 128 chars.
            int lArraySizeBytes = 128;

            try {
                // Each buffer is sized to the same 128-byte limit passed to the native call; only
                // the version label is decoded afterwards.
                byte[] pVersionLabelPtr = new byte[lArraySizeBytes];
                byte[] pPriceLabelPtr = new byte[lArraySizeBytes];
                byte[] pBuildNumberPtr = new byte[lArraySizeBytes];
                byte[] pDatabaseVersionPtr = new byte[lArraySizeBytes];

                Msg_GetVersionInfo(dataPtr, lInfoType, pVersionLabelPtr, lArraySizeBytes, pPriceLabelPtr,
                        lArraySizeBytes, pBuildNumberPtr, lArraySizeBytes, pDatabaseVersionPtr,lArraySizeBytes);
                // Decodes the whole buffer, then trims it; String.trim removes the trailing NUL
                // padding because those characters are at or below U+0020.
                version = new String(pVersionLabelPtr, 0, lArraySizeBytes, "UTF8").trim();
                _logger.info("Copilot version: " + version);
            } catch (Exception e) {
                _logger.error("OnVersionInfoReceived", e);
            }

            return version;
        }
    };

    /**
     * Accepts only a start point tagged ",1|", then zero or more "lat,lon|" waypoints, then a
     * destination tagged ",1". For example, "10,20,1|30,40|50,60,1" matches.
     */
    private final Pattern _routeSyncPathStringPattern =  Pattern.compile("-?\\d*,-?\\d*,1\\|(-?\\d*,-?\\d*\\|)*-?\\d*,-?\\d*,1");
    /**
     * Lock and monitor shared by startMessaging, which waits on it, and onConnectionEvent, which
     * notifies it.
     */
    private final Object _connectionSync = new Object();
    private final String _clientPackageName;
    private final String _clientClassName;
    /**
     * Starts true and is cleared when a launch finds no activity, when the package check fails, or
     * after repeated connection failures.
     */
    private boolean _isInstalled = true;
    /**
     * Consecutive failures of startMessaging inside checkAndStartMessaging; it is reset to zero on
     * a successful connection.
     */
    private int _numberOfCheckAndStartMessagingFailures = 0;

    /**
     * With empty client names, startCoPilot adds no client extras to the launch intent.
     */
    public CoPilotSDKClient() {
        this("", "");
    }

    public CoPilotSDKClient(String clientPackageName, String clientClassName) {
        _clientPackageName = clientPackageName;
        _clientClassName = clientClassName;
    }

    /**
     * Only this constructor checks the package manager; the others leave the installed flag true
     * until a launch or connection fails.
     */
    public CoPilotSDKClient(Context context, String clientPackageName, String clientClassName) {
        this(clientPackageName, clientClassName);
        _isInstalled = isCoPilotInstalled(context);
    }

    /**
     * Requires both that the app has not been ruled out and that the native library loaded.
     */
    public boolean isInstalled() {
        return _isInstalled && _libraryLoaded;
    }

    /**
     * Launches the app, connects and configures it; the boolean outcome is discarded, so callers
     * should check isRunning.
     */
    public void start(Context context) {
        checkAndStartMessaging(context);
    }

    public void stop() {
        shutdownCoPilot();
    }

    /**
     * Loads a trip and sends it without adding any stops, then frees the trip handle. It does
     * nothing unless the app is running.
     */
    public void clearRoute() {
        if (isRunning()) {
            int tripHandle = Msg_TripLoad(258, 0, -251657596);
            Msg_SendTrip(tripHandle, -1, -1, -251657596);
            Msg_ParserDelete(tripHandle);
        }
    }

    /**
     * Builds a managed route from the driving directions' paths, thinned by the cutoff distance,
     * and sends it with the configured compliance level. If no waypoint survives, the string fails
     * the pattern, or the send returns a non-positive handle, it falls back to navigateToLocation
     * with the destination alone.
     */
    public NavigatorRequestCode navigateToLocationUsingRouteSync(Context context, String name, Coordinate destination, DrivingDirection drivingDirections, Coordinate start) {
        _logger.debugFormat("navigateToLocationUsingRouteSync Location: %s Coordinate: (%s)", name, destination);
        if (isRunning()) {
            StringBuilder pathBuilder = new StringBuilder();
            // With the default config value of 20 this is 0.2, the minimum spacing compared
            // against CoordinateUtil.distanceBetween.
            double cutoff = getWaypointCutoffDistanceInMiles();
            Coordinate lastWaypoint = null;
            int totalWaypoints = 0;
            int waypoints = 0;

            // Without instructions, waypoints stays 0 and the code below falls back to a plain
            // destination trip.
            if (drivingDirections != null && !drivingDirections.getInstructions().isEmpty()) {
                for (DrivingDirection.Instruction instruction : drivingDirections.getInstructions()) {
                    // Ramp instructions contribute no interior points. Other instructions with
                    // more than two points drop their first and last; for a five-point path only
                    // indices 1 to 3 are kept. Paths of two or fewer points are used whole.
                    List<Coordinate> path = instruction.getIsForARamp()
                            ? new ArrayList<Coordinate>()
                            : instruction.getPath().size() > 2
                            ? instruction.getPath().subList(1, instruction.getPath().size() - 1)
                            : instruction.getPath();

                    // A ramp of more than two points contributes only its final point; path is a
                    // fresh list here, so adding to it leaves the instruction's own list
                    // untouched.
                    if (instruction.getIsForARamp() && instruction.getPath().size() > 2) {
                        path.add(instruction.getPath().get(instruction.getPath().size() - 1));
                    }

                    for (Coordinate p : path) {
                        // Add the first point once it is beyond the cutoff of the start point.
                        if (lastWaypoint == null && (start == null || CoordinateUtil.distanceBetween(start, p) > cutoff)) {
                            // The ",1" marker tags the first waypoint, as the route pattern
                            // requires; latitude and longitude are formatted with %d, so they are
                            // integer values.
                            pathBuilder.append(String.format(Locale.US, "%d,%d,1|", p.getLatitude(), p.getLongitude()));
                            waypoints++;
                            lastWaypoint = p;
                        }

                        // Include point if it is beyond the cutoff of both the last waypoint and the destination.
                        if (lastWaypoint != null
                                && CoordinateUtil.distanceBetween(lastWaypoint, p) > cutoff
                                && CoordinateUtil.distanceBetween(destination, p) > cutoff) {
                            pathBuilder.append(String.format(Locale.US, "%d,%d|", p.getLatitude(), p.getLongitude()));
                            waypoints++;
                            lastWaypoint = p;
                        }

                        // Counts every candidate point, kept or not, for the "Provided x of y" log
                        // line.
                        totalWaypoints++;
                    }
                }

                _logger.debugFormat("navigateToLocationUsingRouteSync Location: %s Provided %d of %d waypoints.", name, waypoints, totalWaypoints);
            }

            int managedRouteHandle = 0;

            // The destination is appended with the ",1" tag to close the path; it is never added
            // as an intermediate waypoint because points within the cutoff of it are skipped
            // above.
            if (waypoints > 0) {
                pathBuilder.append(String.format(Locale.US, "%d,%d,1", destination.getLatitude(), destination.getLongitude()));
                String pathToSend = pathBuilder.toString();
                _logger.debugFormat("navigateToLocationUsingRouteSync Path: %s", pathToSend);

                // A string that fails the pattern is never sent, so managedRouteHandle stays 0 and
                // the fallback below runs.
                if(_routeSyncPathStringPattern.matcher(pathToSend).matches()) {
                    managedRouteHandle = Msg_SendManagedRoute(
                            pathToSend,
                            getRouteSyncComplianceLevel(),
                            cutoff
                    );
                }
            }

            // A zero or negative handle means either nothing was sent or the native call rejected
            // the route.
            if (managedRouteHandle <= 0) {
                _logger.debugFormat(
                        "navigateToLocationUsingRouteSync Location: %s Error: %d Failing over to just sending the destination as a non-managed route.",
                        name,
                        managedRouteHandle
                );

                return navigateToLocation(context, name, destination);
            }

            // Sets the app's volume only after a route has been accepted.
            unMute(context);

            NavigatorRequestCode result = NavigatorRequestCode.Success;

            _logger.debugFormat("navigateToLocationUsingRouteSync Location: %s Success.", name);

            return result;
        } else {
            _logger.errorFormat("navigateToLocationUsingRouteSync Location: %s Failed because CoPilot is not running.", name);
        }

        return NavigatorRequestCode.FailureNotRunning;
    }

    /**
     * Sends a single-stop trip to the given coordinate. Success depends only on the send result; a
     * failed stop add is logged, and the trip is still sent.
     */
    public NavigatorRequestCode navigateToLocation(Context context, String name, Coordinate coordinate) {
        _logger.debugFormat("navigateToLocation Location: %s Coordinate: (%s)", name, coordinate);
        if (isRunning()) {
            // The same trip-load arguments as clearRoute; the returned handle must be freed with
            // Msg_ParserDelete once the trip has been sent.
            int tripHandle = Msg_TripLoad(258, 0, -251657596);

            int result = Msg_TripAddStopWithHouseNum(
                    tripHandle,
                    name,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    coordinate.getLatitude(),
                    coordinate.getLongitude(),
                    -251657596,
                    null,
                    null,
                    null,
                    0);

            if (result <= 0) {
                _logger.errorFormat("navigateToLocation Location: %s Adding destination stop for trip %d Failed %d", name, tripHandle, result);
            }

            result = Msg_SendTrip(
                    tripHandle,
                    -1,
                    -1,
                    -251657596);

            // Frees the trip handle before the result is checked, so it is released on both the
            // success and failure paths.
            Msg_ParserDelete(tripHandle);

            // A positive send result is success; zero or negative yields FailureUnknown.
            if (result > 0) {
                unMute(context);

                NavigatorRequestCode result2 = NavigatorRequestCode.Success;

                _logger.debugFormat("navigateToLocation Location: %s Success.", name);

                return result2;
            }

            _logger.errorFormat("navigateToLocation Location: %s SendTripFailed %d", name, result);

            return NavigatorRequestCode.FailureUnknown;

        }

        _logger.errorFormat("navigateToLocation Location: %s Failed because CoPilot is not running.", name);
        return NavigatorRequestCode.FailureNotRunning;
    }

    /**
     * True only when the native side reports both a started session and a live connection, each as
     * a positive result.
     */
    public boolean isRunning() {
        return hasStarted() && isConnected();
    }

    /**
     * Picks the launch target once per process. It takes the first installed package whose name
     * starts with the base prefix and is not the default truck package; if none is found, it uses
     * the base package itself. The activity class name is the same in every case.
     */
    public ComponentName getComponent(Context context) {
        if (_componentName == null) {
            final List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (final ApplicationInfo applicationInfo : apps) {
                if (applicationInfo.packageName.startsWith(PACKAGE_NAME) && !applicationInfo.packageName.equals(DEFAULT_COPILOT_PACKAGE_NAME)) {
                    _componentName = new ComponentName(applicationInfo.packageName, COPILOT_ACTIVITY_CLASS_NAME);
                    break;
                }
            }

            // Reached both when nothing matched and when only the excluded default package is
            // installed.
            if (_componentName == null) {
                _componentName = new ComponentName(PACKAGE_NAME, COPILOT_ACTIVITY_CLASS_NAME);
            }
        }

        return _componentName;
    }

    /**
     * Returns null for a key that is null, empty or shorter than 25 characters, and also when the
     * request fails or is interrupted, so callers cannot tell these cases apart.
     */
    public LicenseStatus getLicenseStatus(String key) {
        LicenseStatus result = null;

        if (isLicenseKeySpecified(key)) {
            try {
                result = _licenseStatus.get(key);
            } catch (InterruptedException | AsyncRequestException e) {
                //Do nothing
            }
        }

        return result;
    }

    /**
     * Does nothing on app versions below the licensing minimum. If the previous license is active,
     * it deactivates and stops the app when no new key is given, swaps keys when the key changed
     * (deactivate old, reset and activate new, restart), or extends when the version needs it and
     * the days remaining are below the cutoff. If the previous license is not active, it resets
     * and activates the new key and restarts.
     */
    public void updateLicense(Context context, String licenseKey, String previousLicenseKey) {
        if (supportsLicensing()) {
            try {
                _logger.info("Update license. Obtaining license status");
                LicenseStatus previousLicenseStatus = getLicenseStatus(previousLicenseKey);

                // A null status, caused by a missing or short previous key or a failed query, is
                // treated as not activated.
                if (previousLicenseStatus != null && previousLicenseStatus.isActivated()) {
                    _logger.infoFormat(
                            "Update license. Current license is activated. Days remaining: %d",
                            previousLicenseStatus.getDaysRemaining());

                    if (!isLicenseKeySpecified(licenseKey)) {
                        _logger.info("No longer licensed. Deactivating previous license.");
                        deactivateLicense(previousLicenseKey);
                        _logger.info("No longer licensed. Previous license is deactivated.");
                        _logger.info("No longer licensed. Stopping CoPilot.");
                        shutdownCoPilot();
                    } else if (!licenseKey.equalsIgnoreCase(previousLicenseKey)) {
                        _logger.info("License changed. Deactivating previous license.");
                        deactivateLicense(previousLicenseKey);
                        _logger.info("License changed. Previous license deactivated.");
                        _logger.info("License changed. Resetting current license.");
                        resetLicense(licenseKey);
                        _logger.info("License changed. Current license resetting.");
                        _logger.info("License changed. Activating current license.");
                        activateLicense(licenseKey);
                        _logger.info("License changed. Current license activated.");
                        _logger.info("License changed. Stopping and restarting CoPilot.");
                        shutdownCoPilot();
                        checkAndStartMessaging(context);
                        _logger.info("License changed. Restart complete.");
                    } else if (requiresLicenseExtension()) {
                        int cutOff = getReLicensingCutOffDaysRemaining();

                        if (previousLicenseStatus.getDaysRemaining() < cutOff) {
                            _logger.info("License needs re-licensing. Extend current license.");
                            extendLicense(licenseKey);
                            _logger.info("Re-license complete. Stopping and restarting CoPilot.");
                            shutdownCoPilot();
                            checkAndStartMessaging(context);
                            _logger.info("Re-license complete. Restart complete.");
                        }
                    }
                } else {
                    // A short or missing new key leaves everything unchanged here.
                    _logger.info("Update license. Current license is not activated.");

                    if (isLicenseKeySpecified(licenseKey)) {
                        _logger.info("Activate license. Resetting current license.");
                        resetLicense(licenseKey);
                        _logger.info("Activate license. Reset current license.");
                        _logger.info("Activate license. Activating current license.");
                        activateLicense(licenseKey);
                        _logger.info("Activate license. Activated current license.");
                        _logger.info("Activate license. Stopping and restarting CoPilot.");
                        shutdownCoPilot();
                        checkAndStartMessaging(context);
                        _logger.info("Activate license. Restart complete.");
                    }
                }
            } catch (AsyncRequestException e) {
                _logger.error("Update license. AsyncRequestException", e);
            } catch (InterruptedException e) {
                _logger.error("Update license. InterruptedException", e);
            }
        }
    }

    /**
     * The four license helpers block until the response notification arrives; the response's error
     * code is returned, not thrown.
     */
    public LicenseActionResponse deactivateLicense(String licenseKey) throws AsyncRequestException, InterruptedException {
        return _licenseAction.get(new LicenseActionRequest
                (LicenseAction.Deactivate, licenseKey));
    }

    public LicenseActionResponse activateLicense(String licenseKey) throws AsyncRequestException, InterruptedException {
        return _licenseAction.get(new LicenseActionRequest
                (LicenseAction.Activate, licenseKey));
    }

    public LicenseActionResponse resetLicense(String licenseKey) throws AsyncRequestException, InterruptedException {
        return _licenseAction.get(new LicenseActionRequest
                (LicenseAction.Reset, licenseKey));
    }

    public LicenseActionResponse extendLicense(String licenseKey) throws AsyncRequestException, InterruptedException {
        return _licenseAction.get(new LicenseActionRequest
                (LicenseAction.Extend, licenseKey));
    }

    public boolean isCoPilot10OrHigher()
    {
        String version = getVersion();

        if(TextUtils.isEmpty(version))
        {
            return false;
        }

        String[] parts = version.split("[.]");

        // Reached for a string made only of dots, such as "...", because split drops the trailing
        // empty strings and leaves no parts.
        if(parts.length == 0)
        {
            return false;
        }

        return Integer.parseInt(parts[0]) >= 10;
    }

    private boolean hasStarted() {
        int result = Msg_HasStarted();
        return result > 0;
    }

    private boolean isConnected() {
        int result = Msg_IsConnected();
        return result > 0;
    }

    /**
     * Launches the app, then connects if not already connected. configure runs whether or not the
     * connection succeeded, except after the failure that exceeds the limit, which marks the app
     * as not installed and returns false.
     */
    private boolean checkAndStartMessaging(Context context) {
        startCoPilot(context);

        if (!isConnected()) {
            if (startMessaging()) {
                _numberOfCheckAndStartMessagingFailures = 0;
            } else {
                _logger.error("checkAndStartMessaging Start messaging failed");
                _numberOfCheckAndStartMessagingFailures++;

                if (_numberOfCheckAndStartMessagingFailures > MAX_CHECK_AND_START_MESSAGING_FAILURES) {
                    _logger.error("checkAndStartMessaging Reached max number of start failures. Assuming CoPilot is not correctly installed.");
                    _isInstalled = false;
                    return false;
                }
            }
        }

        configure();
        return isRunning();
    }

    /**
     * Writes four integer config values: PlayWelcome and Showpopups off, SecondPass on,
     * PreventDataDownload off.
     */
    private void configure() {
        Msg_ConfigSetIntVal(CONFIG_SECTION_APPLICATION, CONFIG_SETTING_PLAY_WELCOME, 0);
        Msg_ConfigSetIntVal(CONFIG_SECTION_USER_SETTINGS, CONFIG_SETTING_SHOW_POPUPS, 0);
        Msg_ConfigSetIntVal(CONFIG_SECTION_ROUTE_SYNC, CONFIG_SETTING_SECOND_PASS, 1);
        Msg_ConfigSetIntVal(CONFIG_SECTION_DOWNLOADS, CONFIG_SETTING_PREVENT_DOWNLOADS, 0);
    }

    /**
     * Holds the lock from the start-up call through the wait. The connection callback must take
     * the same lock to notify, so a connected event on another thread cannot be missed before the
     * wait begins. The outcome is judged afterwards by querying the native state, not by whether
     * the wait ended early.
     */
    private boolean startMessaging() {
        synchronized (_connectionSync) {
            _logger.debug("Requesting a messaging connection...");
            int startMessagingResult = Msg_HasStarted();

            // Skips the start-up call when a session already exists; start-up registers
            // onConnectionEvent by name on this object.
            if (startMessagingResult <= 0) {
                startMessagingResult = Msg_StartUp("onConnectionEvent", null, true, true, true, 0, this);
            }

            if (startMessagingResult <= 0) {
                _logger.debug("Messaging connection request failed.");
                return false;
            }

            try {
                _logger.debug("Waiting for a messaging connection...");
                // Returns after a notify or after 30 s, whichever comes first.
                _connectionSync.wait(START_MESSAGING_TIMEOUT);
            } catch (InterruptedException e) {
                _logger.debug("Timeout waiting for a messaging connection.");
            }
        }

        return hasStarted() && isConnected();
    }

    /**
     * Native callback invoked by the name registered in startMessaging. The event type is an
     * ordinal into ConnEventType, and only the connected event wakes the waiting thread.
     */
    private void onConnectionEvent(int eventType, int eventData) {
        if (ConnEventType.values()[eventType] == ConnEventType.CET_Connected) {
            synchronized (_connectionSync) {
                _logger.debug("Messaging connected.");
                _connectionSync.notify();
            }
        }
    }

    /**
     * Launches the chosen activity in a new task and pauses 6 s so the app can come up. A missing
     * activity clears the installed flag and returns false.
     */
    private boolean startCoPilot(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(getComponent(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both client names must be non-empty for either extra to be sent.
        if (!TextUtils.isEmpty(_clientPackageName) && !TextUtils.isEmpty(_clientClassName)) {
            intent.putExtra("SDK_CLIENT_PACKAGE_NAME", _clientPackageName);
            intent.putExtra("SDK_CLIENT_CLASS_NAME", _clientClassName);
        }

        try {
            context.startActivity(intent);
            sleep(SLEEP_AFTER_STARTUP_AND_SHUTDOWN);
            return true;
        } catch (ActivityNotFoundException anfe) {
            _isInstalled = false;
            return false;
        }
    }

    /**
     * Asks a running app to exit and waits 6 s. It returns true when nothing was running and false
     * only if the exit message could not be sent.
     */
    private boolean shutdownCoPilot() {
        if (isRunning()) {
            int sendResult = Msg_SendAppExit(0, -1);
            if (sendResult <= 0) {
                return false;
            }

            sleep(SLEEP_AFTER_STARTUP_AND_SHUTDOWN);
        }

        return true;
    }

    /**
     * Sends the device's maximum music-stream volume as generic data message 41. It is skipped
     * when the app is not running, the audio service is unavailable, or the maximum is 0.
     */
    private void unMute(Context context) {
        if (isRunning()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (volume > 0) {
                    Msg_SendGenericData(41, volume, -1, -1);
                }
            }
        }
    }

    /**
     * Interruption ends the pause early, and the interrupt is not reported to the caller.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            //Do nothing
        }
    }

    /**
     * Blocks on a version request; it returns null if the request fails or the thread is
     * interrupted.
     */
    private String getVersion() {
        String result = null;

        try {
            result = _versionInformation.get();
        } catch (InterruptedException | AsyncRequestException e) {
            //Do nothing
        }

        return result;
    }

    private boolean supportsLicensing() {
        String installedVersion = getVersion();
        boolean result = false;

        if (!TextUtils.isEmpty(installedVersion)) {
            String[] installedVersionParts = installedVersion.split("[.]");
            String[] minVersionParts = MIN_VERSION_FOR_LICENSE_SUPPORT.split("[.]");
            // Set before the loop so a version equal in every part returns true.
            result = true;

            if (installedVersionParts.length != minVersionParts.length) {
                return false;
            }

            for (int i = 0; i < minVersionParts.length; i++) {
                int installedVersionPart;
                int minimumVersionPart;

                try {
                    installedVersionPart = Integer.parseInt(installedVersionParts[i]);
                    minimumVersionPart = Integer.parseInt(minVersionParts[i]);
                } catch (Exception e) {
                    return false;
                }

                if (installedVersionPart > minimumVersionPart) {
                    return true;
                } else if (installedVersionPart < minimumVersionPart) {
                    return false;
                }
            }
        }

        return result;
    }

    private boolean requiresLicenseExtension()
    {
        String installedVersion = getVersion();
        boolean result = false;

        if (!TextUtils.isEmpty(installedVersion)) {
            String[] installedVersionParts = installedVersion.split("[.]");
            String[] minVersionParts = MIN_VERSION_WITHOUT_LICENSE_DAYS.split("[.]");

            if (installedVersionParts.length != minVersionParts.length) {
                return false;
            }

            for (int i = 0; i < minVersionParts.length; i++) {
                int installedVersionPart;
                int minimumVersionPart;

                try {
                    installedVersionPart = Integer.parseInt(installedVersionParts[i]);
                    minimumVersionPart = Integer.parseInt(minVersionParts[i]);
                } catch (Exception e) {
                    return false;
                }

                if (installedVersionPart > minimumVersionPart) {
                    return false;
                } else if (installedVersionPart < minimumVersionPart) {
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * A key counts only when it is non-null and at least 25 characters long, so shorter strings
     * behave as no key.
     */
    private boolean isLicenseKeySpecified(String licenseKey) {
        if (TextUtils.isEmpty(licenseKey)) {
            return false;
        }

        return licenseKey.length() >= MIN_KEY_LENGTH;
    }

    /**
     * Checks only the exact base package name, not the prefixed variants that getComponent can
     * pick.
     */
    private boolean isCoPilotInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * The config value is a whole-number percentage, so 20 becomes 0.2 and 150 becomes 1.5.
     */
    private static double getWaypointCutoffDistanceInMiles() {
        int percent = ConfigurationManager.getInstance().getValue(WAYPOINT_CUTOFF_DISTANCE_STRING, 20);
        return percent / 100.0;
    }

    /**
     * Compliance level sent with a managed route; 1 when unset.
     */
    private static int getRouteSyncComplianceLevel() {
        return ConfigurationManager.getInstance().getValue(WAYPOINT_COMPLIANCE_LEVEL_STRING, 1);
    }

    /**
     * Days-remaining threshold below which updateLicense extends the license; 30 when unset.
     */
    private static int getReLicensingCutOffDaysRemaining() { return ConfigurationManager.getInstance().getValue
            (RE_LICENSING_CUTOFF_DAYS_STRING, 30);
    }

    /**
     * Abstracts the threading and message handling required to make an async request to CoPilot and get a response.
     * Uses a lock to facilitate the wait/notify processing of the async operations.
     * On response, must call the onResponse method.
     *
     * @param <RequestParameterType> The type of the parameter to pass to the request. Use Void as the type if no parameters required.
     * @param <ResponseType>         The type of the response from CoPilot to be returned when notified.
     */
    abstract class AsyncRequestResponse<RequestParameterType, ResponseType> {
        /**
         * Fixed identifier passed to the native option call to register and unregister the
         * callback; it is also reported in AsyncRequestException.
         */
        private final int _identifier;
        private final Object _syncObject = new Object();
        /**
         * Written by onResponse and read by get only after the completion flag is set under
         * _syncObject.
         */
        private ResponseType _response;
        /**
         * Completion flag that get clears before each request; it guards the wait loop against
         * spurious wakeups.
         */
        private boolean _isUpdated;

        AsyncRequestResponse(int lIdentifier) {
            _identifier = lIdentifier;
        }

        public int getRequestIdentifier() {
            return _identifier;
        }

        /**
         * Wraps the requested async operation in a handler and begins request to CoPilot thread once.
         * Synchronously waits for the operation to finish and returns the result.
         *
         * @param requests Parameters specific to the requested operation.
         * @return ResponseType Extracted response from the operation from Copilot.
         */
        public ResponseType get(RequestParameterType... requests) throws InterruptedException, AsyncRequestException {
            // Holding the lock while sending means a response cannot set the flag until wait
            // releases the lock. If begin throws, the lock is released and the exception
            // propagates without waiting.
            synchronized (_syncObject) {
                _isUpdated = false;
                begin(requests);

                while (!_isUpdated) {
                    // Waits with no timeout, so the call returns only once onResponse has run for
                    // this request.
                    _syncObject.wait();
                }

                return _response;
            }
        }

        /**
         * Called by the operation handler when the operation is complete to notify the response has been received.
         */
        public final void onResponse(long dataPtr, int lInfoType) {
            // Unregisters the callback first, so later notifications for this identifier are not
            // routed here until the next begin.
            Msg_UpdateOptions(_identifier, false, false, "onResponse", 0, this);
            // Decodes the native data before taking the lock, then publishes the result by setting
            // the flag and notifying all waiters.
            _response = extractResponse(dataPtr, lInfoType);

            synchronized (_syncObject) {
                _isUpdated = true;
                _syncObject.notifyAll();
            }
        }

        /**
         * Sends the request to CoPilot.
         */
        abstract void call(RequestParameterType... requests) throws AsyncRequestException;

        /**
         * Extracts the data from the response.
         */
        abstract ResponseType extractResponse(long dataPtr, int lInfoType);

        /**
         * Wraps the requested async operation into handling configuration and begins operation
         */
        private void begin(RequestParameterType... requests) throws AsyncRequestException {
            // Registers onResponse on this object before sending, so a reply that arrives quickly
            // is not missed.
            Msg_UpdateOptions(_identifier, true, false, "onResponse", 0, this);
            call(requests);
        }
    }

    /**
     * Raised when a native request returns a negative handle; it carries that value as the error
     * code together with the request identifier.
     */
    class AsyncRequestException extends Exception
    {
        private final int _identifier;
        private final int _errorCode;
        public AsyncRequestException(String message, int errorCode, int requestIdentifier)
        {
            super(message);
            _identifier = requestIdentifier;
            _errorCode = errorCode;
        }

        @Override
        public String getMessage() {
            // Appends the identifier and error code to the message, so logged failures show which
            // request failed and with which native result.
            return super.getMessage() + " Identifier: " + getRequestIdentifier() + " Error Code: " + getErrorCode();
        }

        public int getRequestIdentifier()
        {
            return _identifier;
        }

        public int getErrorCode()
        {
            return _errorCode;
        }
    }
}
