/*
 * Wraps the XRS application's text command protocol, carried over a bound IPC communicator
 * service, behind IXRSClient calls for login, drivers, trailers, inspections, HOS clocks, motion
 * and location. Every command is built with XRSCommand and passed through sendCommand. sendCommand
 * logs it, optionally pings first and starts XRS if the link is down, sends the string over the
 * binder, and throws XRSCommandException for any unsuccessful reply. Public methods then read
 * named values from the parsed XRSCommandResult, or swallow specific error codes that mean there
 * is nothing to report. Feature checks compare the XRS version, fetched once and cached in a
 * static field shared by all instances, against fixed minimum versions. A connection must be
 * obtained off the main thread, because obtaining it blocks until the service's connect callback
 * arrives.
 */
package com.zenverix.mobile.xrs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DutyClock;
import com.zenverix.mobile.base.entities.DutyClocks;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.util.Clock;
import com.xata.ignition.communicator.IIPCCommunicator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to provide interaction with the XRS Service's exposed commands.
 */
public class XRSServiceClient implements IXRSClient{
    //<editor-fold desc="Private Members">

    private static final String ADDRESS_PARAM_NAME = "addr";
    /**
     * The parameter keys and command names below are the literal tokens that XRSCommand puts into
     * command strings and that are read back from XRSCommandResult by key.
     */
    private static final String CALLBACK_ADDRESS_PARAM_NAME = "cbaddr";
    private static final String CALLBACK_EVENT_ARG_PARAM_NAME = "cbarg";
    private static final String CALLBACK_EVENT_TYPE_PARAM_NAME = "cbevent";
    private static final String CALLBACK_IPC_ID_PARAM_NAME = "ipcid";
    private static final String CALLBACK_API_VERSION = "1.0";
    private static final String CALLBACK_IPC_TYPE_BROADCAST = "broadcast";
    private static final String CALLBACK_IPC_TYPE_PARAM_NAME = "cbipctype";
    private static final String CALLBACK_IPC_TYPE_SOCKET = "socket";
    private static final String CLOCK_DATA_PARAM_NAME = "clock_data";
    private static final String CLOCK_ID_PARAM_NAME = "id";
    private static final String CONNECT_APPLICATION_COMMAND = "cbconnect";
    private static final String CONSECUTIVE_TIME_OFF_PARAM_NAME = "consectimeoff";
    private static final String DATA_TYPE_PARAM_NAME = "data_type";
    private static final String DISPLAY_VALUE_PARAM_NAME = "display_value";
    private static final String DRIVER_ID_COMMAND = "driverid";
    private static final String DRIVER_ID_PARAM_NAME = "did";
    private static final String DROP_TRAILER_COMMAND = "droptrailer";
    private static final String GET_HOOKED_TRAILERS_COMMAND = "gethookedtrailers";
    private static final String GET_HOS_STATUS_COMMAND = "hosstatus";
    private static final String GET_INSPECTED_TRAILERS_COMMAND = "getinsptrailers";
    private static final String GET_MOTION_STATE_COMMAND = "motionstate";
    private static final String HOOK_TRAILER_COMMAND = "hooktrailer";
    private static final String HOS_CLOCK_COMMAND = "hosclocks";
    private static final String LOCALIZED_TITLE_PARAM_NAME = "localized_title";
    private static final String LOGIN_COMMAND = "login";
    private static final String LOGOUT_COMMAND = "logout";
    private static final String MAX_VALUE_PARAM_NAME = "max_value";
    private static final String MODE_PARAM_NAME = "mode";
    private static final String MODE_SILENT = "silent";
    private static final String MODE_STANDARD = "standard";
    private static final String MOTION_PARAM_NAME = "motion";
    /**
     * isVehicleInMotion accepts only these two strings; any other reply value raises an Unknown
     * error.
     */
    private static final String MOTION_STATE_FALSE = "0";
    private static final String MOTION_STATE_TRUE = "1";
    private static final String NAME_PARAM_NAME = "name";
    private static final String PASSWORD_PARAM_NAME = "pwd";
    private static final String PING_COMMAND = "ping";
    private static final String POSTTRIP_COMMAND = "posttrip";
    private static final String PRETRIP_COMMAND = "pretrip";
    private static final String PRIMARY_PARAM_NAME = "primary";
    private static final String REGISTER_APPLICATION_COMMAND = "cbregister";
    private static final String RETRIEVE_AVL_DATA_COMMAND = "avl";
    /**
     * Sent as the value of the type parameter on the avl command in getLatestLocation.
     */
    private static final String RETRIEVE_AVL_ALL_DATA = "2";
    private static final String SPECIAL_CONDITION_PARAM_NAME = "special_condition";
    /**
     * The response key has the same text as the command name, hosstatus; getDutyStatus reads it
     * from that command's reply.
     */
    private static final String STATUS_PARAM_NAME = "hosstatus";
    private static final String TEXT_PARAM_NAME = "text";
    private static final String TYPE_PARAM_NAME = "type";
    private static final String TYPE_TRACTOR = "tractor";
    private static final String TYPE_TRAILER = "trailer";
    private static final String UNREGISTER_APPLICATION_COMMAND = "cbunregister";
    private static final String VALUE_PARAM_NAME = "value";
    private static final String VEHICLE_ID_COMMAND = "gettruckname";
    private static final String VERSION_COMMAND = "version";
    private static final String VERSION_PARAM_NAME = "version";
    /**
     * Cached version reported by XRS. It is static, so every client instance shares it, and it
     * stays null until the first getVersion call fills it. Nothing in this class clears it
     * afterwards.
     */
    private static XRSApplicationVersion _currentXRSVersion;
    private static final String GPS_DIRECTION_PARAM_NAME = "dir";
    private static final String GPS_TIME_PARAM_NAME = "gdat";
    private static final String LATITUDE_PARAM_NAME = "lat";
    private static final String LONGITUDE_PARAM_NAME = "lon";
    private static final String SPEED_PARAM_NAME = "spd";
    /**
     * Exact conversion factor: 1 mile per hour is 0.44704 metres per second, so a reported 60
     * becomes 26.8224.
     */
    private static final double MILES_PER_HOUR_TO_METERS_PER_SECOND_RATIO = 0.44704;
    /**
     * Scales a millisecond age to nanoseconds for Location's elapsed-realtime field; 1 ms is
     * 1,000,000 ns.
     */
    private static final int NANOSECONDS_PER_MILLISECOND = 1000000;
    private static final String REVIEW_CARRIER_EDITS_ACTION = "com.dorderix.hos.ui.action.HOST_CARRIER_REVIEW";
    private static final String REVIEW_UVA_ACTION = "com.dorderix.hos.ui.action.HOS_UVA_REVIEW";
    private static final String VIOLATION_PARAM_NAME = "violation";

    /**
     * Minimum version of XRS that supports the broadcast callback IPC type including the major and minor parts
     */
    private static final XRSApplicationVersion BROADCAST_CALLBACK_IPC_MINIMUM_VERSION = new XRSApplicationVersion(4, 60);

    /**
     * Special case: when the XRS major minor version is 3.65, the broadcast callback requires at least this patch version.
     */
    private static final XRSApplicationVersion BROADCAST_CALLBACK_IPC_MINIMUM_VERSION_FOR_3_65 = new XRSApplicationVersion(3, 65, 7);

    /**
     * Minimum version of XRS that supports the Motion api IPC type
     */
    private static final XRSApplicationVersion MOTION_API_IPC_MINIMUM_VERSION = new XRSApplicationVersion(4, 80);

    /**
     * Minimum version of XRS that supports retrieving coDriver info
     */
    private static final XRSApplicationVersion CO_DRIVER_INFO_MINIMUM_VERSION = new XRSApplicationVersion(5, 30);

    /**
     * Minimum version of XRS that supports launching the review UVA screen
     */
    private static final XRSApplicationVersion UVA_INFO_MINIMUM_VERSION = new XRSApplicationVersion(5, 60);

    /**
     * Minimum version of XRS that supports Review and Sign carrier edits
     */
    private static final XRSApplicationVersion CARRIER_EDITS_INFO_MINIMUM_VERSION = new XRSApplicationVersion(5, 60);

    /**
     * Minimum version of XRS that supports adding consecutive time off to hosstatus command
     */
    private static final XRSApplicationVersion CONSECUTIVE_TIME_OFF_IN_HOSSTATUS_MINIMUM_VERSION = new XRSApplicationVersion(5, 60);

    /**
     * sendCommand logs commands with these names, and their replies, at verbose rather than debug
     * level. Matching uses the command name only, so any parameters on the command do not matter.
     */
    private static final List<String> FREQUENT_COMMANDS = Arrays.asList(PING_COMMAND, DRIVER_ID_COMMAND, RETRIEVE_AVL_DATA_COMMAND, CONNECT_APPLICATION_COMMAND);
    private final ILog _logger = LogManager.getLogger("XRSServiceClient");
    /**
     * The bound service connection. Every command goes through its service, and activate and close
     * also use it, so it must stay valid for the life of this client.
     */
    private final XRSServiceConnection _connection;
    /**
     * Explicit component intent naming the communicator service inside the XRS package, so binding
     * reaches that one service only.
     */
    private static final Intent XRS_COMMUNICATOR_INTENT = new Intent().setComponent(new ComponentName(XRSApplication.XRS_PACKAGE_NAME, "com.xata.ignition.communicator.IPCCommunicator"));

    //</editor-fold>

    //<editor-fold desc="Constructors">

    /**
     * Initializes a connection to the XRSService.
     *
     * @param context Context in which this was created.
     * @throws InterruptedException if the service connection is interrupted.
     */
    public XRSServiceClient(Context context) throws InterruptedException {
        // Blocks until the service connects, so the main-thread rule of obtainConnection applies
        // to this constructor too.
        this(obtainConnection(context));
    }

    /**
     * Lets callers reuse a connection they already hold. No ping is made here, so the link is
     * first checked on the first command sent.
     */
    public XRSServiceClient(XRSServiceConnection connection) {
        _connection = connection;
    }

    //</editor-fold>

    //<editor-fold desc="Public Methods">

    public static XRSServiceConnection obtainConnection(Context context) throws InterruptedException {
        // Must run off the main thread. queue.take below waits for onServiceConnected, which
        // Android delivers on the main thread, so waiting there would never return.
        ensureNotOnMainThread(context);
        // Capacity-one hand-off between the binder callback and the caller waiting below.
        BlockingQueue<IIPCCommunicator> queue = new LinkedBlockingQueue<>(1);
        ServiceConnection serviceConnection = new ServiceConnection() {

            // Only the first binder delivered is handed over. A later reconnect is ignored, so the
            // returned XRSServiceConnection keeps the interface from the first connect.
            private volatile boolean _connectedAtLeastOnce = false;

            public void onServiceConnected(ComponentName name, IBinder service) {
                if (_connectedAtLeastOnce) {
                    return;
                }
                _connectedAtLeastOnce = true;
                try {
                    // Wraps the raw binder in the AIDL proxy so that sendCommandToServer can be
                    // called across processes.
                    IIPCCommunicator thisService = IIPCCommunicator.Stub.asInterface(service);
                    // Wakes the thread blocked in queue.take.
                    queue.put(thisService);
                } catch (InterruptedException iex) {
                    // interrupted while handing over the service; nothing else to do here
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                // nothing to do
            }
        };
        boolean boundAtStart = false;
        // From API 34 the bind also passes BIND_ALLOW_ACTIVITY_STARTS, which lets the bound
        // service start activities; earlier releases use only BIND_AUTO_CREATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boundAtStart = context.bindService(XRS_COMMUNICATOR_INTENT, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS);
        } else {
            boundAtStart = context.bindService(XRS_COMMUNICATOR_INTENT, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound. In that case no callback
        // would ever arrive, and queue.take would hang forever instead of failing here.
        if (!boundAtStart) {
            throw new AssertionError("Unable to obtain a connection to XRS service");
        }
        // Blocks until the first onServiceConnected; an interrupt while waiting propagates to the
        // caller as InterruptedException.
        return new XRSServiceConnection(context, serviceConnection, queue.take());
    }

    /**
     * Returns true only when the connection reports itself bound and a ping round trip returns a
     * text value. The ping is sent with activate false because the activating send path calls
     * isConnected itself and would otherwise recurse without end. A NotConnected error becomes
     * false; any other error code is rethrown.
     */
    @Override
    public boolean isConnected() throws XRSCommandException {
        boolean result = false;

        if (!_connection.isConnected()) {
            return result;
        }

        try {
            //Check that the connection is actually available
            XRSCommandResult pingResult = sendCommand(new XRSCommand(PING_COMMAND), false);

            result = (pingResult.isSuccess() && pingResult.getValue(TEXT_PARAM_NAME, null) != null);
        } catch (XRSCommandException xrsCommandException) {
            if (xrsCommandException.getErrorCode() != XRSCommandErrorCode.NotConnected) {
                throw xrsCommandException;
            }
        }

        return result;
    }

    /**
     * Logs in with mode silent. AlreadyLoggedIn, LoginInProgress and NotLoggedIn replies count as
     * no error, so a caller cannot tell them from success; any other code is rethrown.
     */
    @Override
    public void login(String driverId, String password) throws XRSCommandException {
        try {
            XRSCommand loginCommand = new XRSCommand(LOGIN_COMMAND);
            loginCommand.param(DRIVER_ID_PARAM_NAME, driverId);
            loginCommand.param(PASSWORD_PARAM_NAME, password);
            loginCommand.param(MODE_PARAM_NAME, MODE_SILENT);

            XRSCommandResult result = sendCommand(loginCommand);
            _logger.debug("login result: " + result);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case AlreadyLoggedIn:
                case LoginInProgress:
                case NotLoggedIn:
                    break;
                default:
                    throw xrsCommandException;
            }
        }
    }

    @Override
    public void logout(String driverId) throws XRSCommandException {
        try {
            XRSCommand logoutCommand = new XRSCommand(LOGOUT_COMMAND);
            logoutCommand.param(DRIVER_ID_PARAM_NAME, driverId);

            sendCommand(logoutCommand);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case NotLoggedIn:
                    break;
                default:
                    throw xrsCommandException;
            }
        }
    }

    /**
     * Runs the blocking logout on a new thread, and the listener is called on that thread, not the
     * caller's. With a null listener the outcome is dropped. Only XRSCommandException reaches
     * onFailure; any other runtime error ends the thread with no callback.
     */
    @Override
    public void logout(final String driverId, final IXRSClient.ILogoutListener listener) {
        new Thread(() -> {
            try {
                logout(driverId);

                if (listener != null) {
                    listener.onSuccess(driverId);
                }
            } catch (XRSCommandException e) {
                if (listener != null) {
                    listener.onFailure(e);
                }
            }
        }).start();
    }

    /**
     * Sends the version command only while the static cache is null; later calls from any instance
     * return the cached value without contacting XRS. If fromVersionString yields null, nothing is
     * cached and the next call asks again.
     */
    @Override
    public XRSApplicationVersion getVersion() throws XRSCommandException {


        if (_currentXRSVersion == null) {
            XRSCommandResult versionResult = sendCommand(new XRSCommand(VERSION_COMMAND));
            _currentXRSVersion = XRSApplicationVersion.fromVersionString(versionResult.getValue(TEXT_PARAM_NAME, null));
        }

        return _currentXRSVersion;
    }

    /**
     * Sends the boolean as the text true or false to choose the primary or the other driver. A
     * NotLoggedIn reply yields null instead of an exception, and isAnyDriverLoggedIn and
     * isDriverLoggedIn rely on that.
     */
    @Override
    public String getDriverId(boolean primary) throws XRSCommandException {
        String result = null;

        try {
            XRSCommand driverIdCommand = new XRSCommand(DRIVER_ID_COMMAND);
            driverIdCommand.param(PRIMARY_PARAM_NAME, Boolean.toString(primary));

            result = sendCommand(driverIdCommand).getValue(DRIVER_ID_PARAM_NAME, null);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case NotLoggedIn:
                    break;
                default:
                    throw xrsCommandException;
            }
        }

        return result;
    }

    /**
     * Builds an Employee from the driverid reply. It returns null when a non-primary driver is
     * asked for but the XRS version lacks co-driver info, when the id is empty, or on NotLoggedIn.
     * The version check runs first, so this method never sends a non-primary request to an older
     * XRS build.
     */
    @Override
    public Employee getDriver(boolean primary) throws XRSCommandException {
        Employee result = null;

        try {

            if (!primary && !isCoDriverInfoAvailable()) {
                return result;
            }

            XRSCommand driverIdCommand = new XRSCommand(DRIVER_ID_COMMAND);
            driverIdCommand.param(PRIMARY_PARAM_NAME, Boolean.toString(primary));

            XRSCommandResult commandResult = sendCommand(driverIdCommand);

            String driverId = commandResult.getValue(DRIVER_ID_PARAM_NAME, null);
            String driverName = commandResult.getValue(NAME_PARAM_NAME, null);

            if (!TextUtils.isEmpty(driverId)) {
                String firstName = "";
                String lastName = "";
                if (!TextUtils.isEmpty(driverName)) {
                    // The name is split on single spaces: the first token becomes the first name
                    // and the second the last name, and later tokens are not used. For "A B C"
                    // that gives A and B; a single token leaves the last name empty.
                    String[] driverNameParts = driverName.split(" ");
                    if (driverNameParts.length > 0) {
                        firstName = driverNameParts[0];
                        lastName = driverNameParts.length > 1?driverNameParts[1] : "";
                    }
                }
                // The driver id fills two argument positions; the other string fields are empty,
                // the boolean is true and the key is a fresh PrimaryKey.
                result = new Employee(
                        new PrimaryKey(),
                        "",
                        driverId,
                        "",
                        true,
                        firstName,
                        lastName,
                        driverId);
            }
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case NotLoggedIn:
                    break;
                default:
                    throw xrsCommandException;
            }
        }

        return result;
    }

    /**
     * Returns the vehicle followed by its trailers, or an empty list when no primary driver is
     * logged in. RouteRules decides which trailers: inspected trailers when a pre-trip DVIR is
     * required for trailers, otherwise hooked ones. A NoPreTripInspection or NoLinkedTruck error
     * discards even the vehicle already added and returns an empty list.
     */
    @Override
    public List<EquipmentIdentity> getEquipmentList() throws ComplianceException {
        List<EquipmentIdentity> result;
        if(!isAnyDriverLoggedIn()) {
            result = new ArrayList<>();
        }
        else {
            try {
                result = new ArrayList<>();
                // With a null address, gettruckname is sent without an addr parameter.
                String vId = getVehicleId(null);
                if (!TextUtils.isEmpty(vId)) {
                    result.add(new EquipmentIdentity(vId,""));
                }
                if (RouteRules.isComplianceModulePreTripDVIRRequiredForTrailers()) {
                    result.addAll(getInspectedTrailers());
                }
                else {
                    result.addAll(getHookedTrailers());
                }

            } catch (XRSCommandException xrsCommandException) {
                switch (xrsCommandException.getErrorCode()) {
                    case NoPreTripInspection:
                    case NoLinkedTruck:
                        result = new ArrayList<>();
                        break;
                    default:
                        throw xrsCommandException;
                }
            }
        }
        return result;
    }

    /**
     * Never throws: send errors and JSON errors are logged, and the DutyClocks built so far is
     * returned, possibly with no clocks. The special condition defaults to none when the reply
     * lacks it.
     */
    @Override
    public DutyClocks getHosClockByDriverId(String driverId)
    {
        DutyClocks hosClocks = new DutyClocks();
        
        try {
            XRSCommand clocksCommand = new XRSCommand(HOS_CLOCK_COMMAND);
            clocksCommand.param(DRIVER_ID_PARAM_NAME, driverId);
            
            XRSCommandResult result = sendCommand(clocksCommand);

            if (result.isSuccess()) {
                String hosClocksData = result.getValue(CLOCK_DATA_PARAM_NAME, null);

                String specialCondition = result.getValue(SPECIAL_CONDITION_PARAM_NAME, "none");
                hosClocks.setSpecialCondition(specialCondition);

                try {
                    ArrayList<DutyClock> hosClockList = hosClocks.getClocks();
                    // clock_data holds a JSON array of clock objects. A malformed value throws
                    // JSONException, which stops parsing and keeps any clocks already added.
                    JSONArray hosClocksArray = new JSONArray(hosClocksData);
                    for (int i = 0; i < hosClocksArray.length(); ++i) {
                        JSONObject hosClock = hosClocksArray.getJSONObject(i);

                        String dataType = hosClock.optString(DATA_TYPE_PARAM_NAME, "");
                        // Entries without a data_type are skipped, but i still advances, so
                        // sequence numbers and fallback ids follow the array position, not the
                        // count of kept clocks.
                        if (!dataType.isEmpty()) {
                            //Values and max values of the "time" data type are divided by 60; other types are kept as returned.
                            int divideBy = 1;
                            // Example: for the time type a value of 3600 becomes 60.0. The max
                            // value is read as an int and divided as an int, so 659 becomes 10.
                            if (dataType.equals("time")) {
                                divideBy = 60;
                            }

                            DutyClock clock = new DutyClock();
                            clock.setSequence(i);
                            // A missing id falls back to clockId plus the array index, e.g.
                            // clockId2 for the third entry; Locale.US keeps the digits ASCII.
                            String clockName = hosClock.optString(CLOCK_ID_PARAM_NAME, String.format(Locale.US, "clockId%d", i));
                            clock.setId(clockName);
                            clock.setType(dataType);
                            clock.setLocalizedTitle(hosClock.optString(LOCALIZED_TITLE_PARAM_NAME, ""));
                            clock.setValueFormatted(hosClock.optString(DISPLAY_VALUE_PARAM_NAME, ""));
                            clock.setValue(hosClock.optDouble(VALUE_PARAM_NAME, 0) / divideBy);
                            clock.setMaxValue(hosClock.optInt(MAX_VALUE_PARAM_NAME, 0) / divideBy);
                            clock.setInViolation(hosClock.optBoolean(VIOLATION_PARAM_NAME, false));
                            // Every parsed clock is marked available, and violation defaults to
                            // false when absent.
                            clock.setAvailable(true);

                            hosClockList.add(clock);
                        }
                    }
                } catch (JSONException e) {
                    _logger.error("Caught an exception when trying to parse hosClock data from XRS module with message: " + e.getMessage(), e);
                }
            }
        } catch (XRSCommandException e) {
            _logger.error("Caught an exception when trying to send command to XRS module with message: " + e.getMessage(), e);
        }

        return hosClocks;
    }

    /**
     * Starts a tractor pre-trip with the name ?. If the command fails for any reason, including
     * NotConnected, XRS is started through activate and no error reaches the caller.
     */
    @Override
    public void startPreTripDVIR() {
        try {
            XRSCommand pretripCommand = new XRSCommand(PRETRIP_COMMAND);
            pretripCommand.param(TYPE_PARAM_NAME, TYPE_TRACTOR);
            pretripCommand.param(NAME_PARAM_NAME, "?");
            pretripCommand.param(MODE_PARAM_NAME, MODE_STANDARD);

            sendCommand(pretripCommand);
        } catch (XRSCommandException e) {
            activate();
        }
    }

    /**
     * Post-trip targets the first inspected trailer when there is one, otherwise the tractor with
     * the name ?. Failures, including one from the inspected-trailer lookup, are absorbed by
     * starting XRS.
     */
    @Override
    public void startPostTripDVIR() {
        try {
            List<EquipmentIdentity> inspectedTrailers = getInspectedTrailers();

            XRSCommand posttripCommand = new XRSCommand(POSTTRIP_COMMAND);
            posttripCommand.param(MODE_PARAM_NAME, MODE_STANDARD);
            if (!inspectedTrailers.isEmpty()) {

                posttripCommand.param(TYPE_PARAM_NAME, TYPE_TRAILER);
                posttripCommand.param(NAME_PARAM_NAME, inspectedTrailers.get(0).getId());
            } else {
                posttripCommand.param(TYPE_PARAM_NAME, TYPE_TRACTOR);
                posttripCommand.param(NAME_PARAM_NAME, "?");
            }

            sendCommand(posttripCommand);
        } catch (XRSCommandException e) {
            activate();
        }
    }

    /**
     * Unlike the tractor pre-trip, every error here goes to the caller.
     */
    @Override
    public void startPreTripTrailerDVIR(String trailerId) throws XRSCommandException {
        XRSCommand pretripCommand = new XRSCommand(PRETRIP_COMMAND);
        pretripCommand.param(TYPE_PARAM_NAME, TYPE_TRAILER);
        pretripCommand.param(NAME_PARAM_NAME, trailerId);
        pretripCommand.param(MODE_PARAM_NAME, MODE_STANDARD);

        sendCommand(pretripCommand);
    }

    /**
     * NoPreTripInspection is ignored, so a post-trip for a trailer that had no pre-trip returns
     * quietly.
     */
    @Override
    public void startPostTripTrailerDVIR(String trailerId) throws XRSCommandException {
        try {
            XRSCommand posttripCommand = new XRSCommand(POSTTRIP_COMMAND);
            posttripCommand.param(TYPE_PARAM_NAME, TYPE_TRAILER);
            posttripCommand.param(NAME_PARAM_NAME, trailerId);
            posttripCommand.param(MODE_PARAM_NAME, MODE_STANDARD);

            sendCommand(posttripCommand);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case NoPreTripInspection:
                    break;
                default:
                    throw xrsCommandException;
            }
        }
    }

    /**
     * AlreadyAssociated counts as success, so hooking an already hooked trailer can be repeated
     * without error.
     */
    @Override
    public void hookTrailer(String trailerId) throws XRSCommandException {
        try {
            XRSCommand hookTrailerCommand = new XRSCommand(HOOK_TRAILER_COMMAND);
            hookTrailerCommand.param(NAME_PARAM_NAME, trailerId);

            sendCommand(hookTrailerCommand);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case AlreadyAssociated:
                    break;
                default:
                    throw xrsCommandException;
            }
        }
    }

    /**
     * Errors with code Other are swallowed; every other code is rethrown.
     */
    @Override
    public void dropTrailer(String trailerId) throws XRSCommandException {
        try {
            XRSCommand dropTrailerCommand = new XRSCommand(DROP_TRAILER_COMMAND);
            dropTrailerCommand.param(NAME_PARAM_NAME, trailerId);

            sendCommand(dropTrailerCommand);
        } catch (XRSCommandException xrsCommandException) {
            switch (xrsCommandException.getErrorCode()) {
                case Other:
                    break;
                default:
                    throw xrsCommandException;
            }
        }
    }

    /**
     * True when a primary driver id is present. A NotLoggedIn reply comes back from getDriverId as
     * null and so gives false.
     */
    @Override
    public boolean isAnyDriverLoggedIn() throws XRSCommandException {
        String driverId = getDriverId(true);
        return !TextUtils.isEmpty(driverId);
    }

    /**
     * Compares only against the primary driver, ignoring case; a null driverId argument gives
     * false.
     */
    @Override
    public boolean isDriverLoggedIn(String driverId) throws XRSCommandException {
        String currentDriverId = getDriverId(true);
        return !TextUtils.isEmpty(currentDriverId)
                && currentDriverId.equalsIgnoreCase(driverId);
    }

    /**
     * Starts XRS through XRSApplication.start with the connection's context; the DVIR methods use
     * this as their fallback when a command fails.
     */
    @Override
    public void activate() {
        XRSApplication.start(getConnection().getContext());
    }

    /**
     * Starts the carrier edits activity by implicit action from the application instance.
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context.
     */
    @Override
    public void switchToCarrierEditsScreen() {
        Intent intent = new Intent(REVIEW_CARRIER_EDITS_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZenverixApplication.getInstance().startActivity(intent);
    }

    /**
     * Same launch pattern as switchToCarrierEditsScreen, with the UVA action.
     */
    @Override
    public void switchToUVAScreen() {
        Intent intent = new Intent(REVIEW_UVA_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZenverixApplication.getInstance().startActivity(intent);
    }

    /**
     * Developer builds always qualify. Otherwise 4.60 or later passes on major and minor alone,
     * and the 3.65 line is the one exception below that, qualifying only from patch 7. So 3.65.7
     * passes, while 3.65.6 and 3.70 do not.
     */
    @Override
    public boolean isBroadcastCallbackServiceSupported() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(BROADCAST_CALLBACK_IPC_MINIMUM_VERSION)
                || (version.isSameMajorMinorVersion(new XRSApplicationVersion(3, 65))
                        && version.isSameOrNewerVersion(BROADCAST_CALLBACK_IPC_MINIMUM_VERSION_FOR_3_65));

        return result;
    }

    /**
     * The feature checks share one rule: a developer build, or a major and minor version at or
     * above the minimum, with the patch part ignored. Motion needs 4.80. Each check goes through
     * getVersion, so only the first call contacts XRS.
     */
    @Override
    public boolean isMotionStateAvailable() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(MOTION_API_IPC_MINIMUM_VERSION);

        return result;
    }

    /**
     * Co-driver info needs 5.30; getDriver calls this before asking for a non-primary driver.
     */
    @Override
    public boolean isCoDriverInfoAvailable() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(CO_DRIVER_INFO_MINIMUM_VERSION);

        return result;
    }

    /**
     * The UVA screen needs 5.60.
     */
    @Override
    public boolean isUVAInfoAvailable() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(UVA_INFO_MINIMUM_VERSION);

        return result;
    }

    /**
     * Carrier edits need 5.60, the same minimum as UVA.
     */
    @Override
    public boolean isCarrierEditsInfoAvailable() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(CARRIER_EDITS_INFO_MINIMUM_VERSION);

        return result;
    }

    /**
     * Consecutive time off in the hosstatus reply needs 5.60; getConsecutiveTimeOffText throws if
     * that field comes back empty.
     */
    @Override
    public boolean isConsecutiveTimeOffAvailable() throws XRSCommandException {
        boolean result;
        XRSApplicationVersion version = getVersion();
        result = version.isDeveloperBuild()
                || version.isSameOrNewerMajorMinorVersion(CONSECUTIVE_TIME_OFF_IN_HOSSTATUS_MINIMUM_VERSION);

        return result;
    }

    /**
     * Registers for callbacks delivered as broadcasts, with the given action as the address.
     * Returns the ipcid that XRS assigns, or null when the reply lacks one. That id is what
     * subscribeToCallbackServiceEvents and unregisterApplicationFromCallbackService take.
     */
    @Override
    public String registerApplicationWithBroadcastCallbackService(String action) throws XRSCommandException {
        String result;

        XRSCommand registerCommand = new XRSCommand(REGISTER_APPLICATION_COMMAND);
        registerCommand.param(VERSION_PARAM_NAME, CALLBACK_API_VERSION);
        registerCommand.param(CALLBACK_IPC_TYPE_PARAM_NAME, CALLBACK_IPC_TYPE_BROADCAST);
        registerCommand.param(CALLBACK_ADDRESS_PARAM_NAME, action);

        XRSCommandResult command = sendCommand(registerCommand);
        result = command.getValue(CALLBACK_IPC_ID_PARAM_NAME, null);
        if (result == null) {
            _logger.debugFormat("Failed to register with callback API with code %s error %s",
                    command.getValue(TEXT_PARAM_NAME, "No description"));
        }

        return result;
    }

    /**
     * Socket variant: the local port number, as text, is the callback address, so port 5000 is
     * sent as cbaddr 5000. A null return means no ipcid came back.
     */
    @Override
    public String registerApplicationWithCallbackService(int port) throws XRSCommandException {
        String result;

        XRSCommand registerCommand = new XRSCommand(REGISTER_APPLICATION_COMMAND);
        registerCommand.param(VERSION_PARAM_NAME, CALLBACK_API_VERSION);
        registerCommand.param(CALLBACK_IPC_TYPE_PARAM_NAME, CALLBACK_IPC_TYPE_SOCKET);
        registerCommand.param(CALLBACK_ADDRESS_PARAM_NAME, String.valueOf(port));

        XRSCommandResult command = sendCommand(registerCommand);
        result = command.getValue(CALLBACK_IPC_ID_PARAM_NAME, null);
        if (result == null) {
            _logger.debugFormat("Failed to register with callback API with code %s error %s",
                    command.getValue(TEXT_PARAM_NAME, "No description"));
        }

        return result;
    }

    /**
     * Any error reply reaches the caller unchanged.
     */
    @Override
    public void unregisterApplicationFromCallbackService(String ipcId) throws XRSCommandException {
        XRSCommand unregisterCommand = new XRSCommand(UNREGISTER_APPLICATION_COMMAND);
        unregisterCommand.param(CALLBACK_IPC_ID_PARAM_NAME, ipcId);

        sendCommand(unregisterCommand);
    }

    /**
     * Subscribes one event type at a time, pairing types and args by index; when args run short,
     * the missing ones become empty and no cbarg is sent. For types {a, b} and args {x}, b is
     * subscribed without an argument. Failures are logged per event and never stop the loop or
     * reach the caller; IPCEventConnected is logged only at verbose.
     */
    @Override
    public void subscribeToCallbackServiceEvents(String ipcIdIn, String[] eventTypesIn, String[] eventArgsIn) {
        for (int i = 0; i < eventTypesIn.length; i++) {
            String eventType = eventTypesIn[i];
            String eventArg;

            if (eventArgsIn.length > i) {
                eventArg = eventArgsIn[i];
            } else {
                eventArg = "";
            }

            _logger.verboseFormat("Subscribing to XRS callback event type %s with args %s", eventType, eventArg);
            try {
                subscribeToCallbackServiceEvent(ipcIdIn, eventType, eventArg);
                _logger.debugFormat("Subscription to XRS callback succeeded. event type %s with args %s", eventType, eventArg);
            } catch (XRSCommandException commandException) {
                if (commandException.getErrorCode() == XRSCommandErrorCode.IPCEventConnected) {
                    _logger.verbose(commandException.getLocalizedMessage());
                } else {
                    _logger.error(commandException.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Builds one cbconnect command; a null or empty arg leaves cbarg out instead of sending it
     * blank.
     */
    private XRSCommandResult subscribeToCallbackServiceEvent(String ipcId, String eventType, String eventArg) throws XRSCommandException {
        XRSCommand connectCommand = new XRSCommand(CONNECT_APPLICATION_COMMAND);
        connectCommand.param(CALLBACK_EVENT_TYPE_PARAM_NAME, eventType);
        connectCommand.param(CALLBACK_IPC_ID_PARAM_NAME, ipcId);
        connectCommand.param(VERSION_PARAM_NAME, CALLBACK_API_VERSION);
        if (eventArg != null && !eventArg.isEmpty()) {
            connectCommand.param(CALLBACK_EVENT_ARG_PARAM_NAME, eventArg);
        }
        return sendCommand(connectCommand);
    }

    /**
     * Default send path, which checks the connection first and starts XRS if it is down.
     */
    private XRSCommandResult sendCommand(XRSCommand command) throws XRSCommandException {
        return sendCommand(command, true);
    }

    /**
     * With activate true, a failed connectivity check starts XRS and throws NotConnected, and the
     * command is not sent on this call. Each activated send therefore costs an extra ping round
     * trip. An unsuccessful reply becomes an XRSCommandException carrying that result, so every
     * returned result is successful. Binder RemoteExceptions are wrapped as well.
     */
    private XRSCommandResult sendCommand(XRSCommand command, boolean activate) throws XRSCommandException {
        // Built once and used for both logging and sending.
        String commandString = command.build();

        // Polling commands log at verbose level to keep debug logs readable. A login command is
        // logged by name only, because its built string carries the password.
        if (FREQUENT_COMMANDS.contains(command.getCommand())) {
            _logger.verboseFormat("send command %s", commandString);
        } else if (LOGIN_COMMAND.equals(command.getCommand())) {
            _logger.debugFormat("send command %s", command.getCommand());
        } else {
            _logger.debugFormat("send command %s", commandString);
        }

        if (activate && !isConnected()) {
            _logger.debug("Unable to connect to the XRS application. Starting the XRS application.");
            XRSApplication.start(getConnection().getContext());

            throw new XRSCommandException(XRSCommandErrorCode.NotConnected, "Not connected to the XRS application");
        }

        try {
            String resultString = getConnection().getService().sendCommandToServer(commandString);

            if (FREQUENT_COMMANDS.contains(command.getCommand())) {
                _logger.verboseFormat("received response %s", resultString);
            } else {
                _logger.debugFormat("received response %s", resultString);
            }

            XRSCommandResult result = XRSCommandResult.parse(resultString);
            if (!result.isSuccess()) {
                throw new XRSCommandException(result);
            }

            return result;
        } catch (RemoteException e) {
            throw new XRSCommandException(e);
        }
    }

    @Override
    public void close() {
        if (getConnection().isConnected()) {
            getConnection().close();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Private Methods">

    private String getVehicleId(String address) throws XRSCommandException {
        // Sends gettruckname, adding addr only when an address is given, and reduces the returned
        // name to its first ID through parseVehicleId; a missing name yields null.
        String result = null;

        XRSCommand vehicleIdCommand = new XRSCommand(VEHICLE_ID_COMMAND);
        if (!TextUtils.isEmpty(address)) {
            vehicleIdCommand.param(ADDRESS_PARAM_NAME, address);
        }

        XRSCommandResult commandResult = sendCommand(vehicleIdCommand);
        String vehicleIdToParse = commandResult.getValue(NAME_PARAM_NAME, null);

        result = parseVehicleId(vehicleIdToParse);

        return result;
    }

    /**
     * The vehicle name may contain more than one ID separated by '/' or ' ' (ex: TemplateID/Trailer ID).
     * Returns the first part when there is more than one, otherwise the value unchanged.
     */
    private String parseVehicleId(String vehicleIdToParse) {
        // Splits on any single slash or space: TRK1/TRL2 and TRK1 TRL2 give TRK1, while /TRL2 has
        // an empty first part and is returned whole. A value with no separator, or null, is
        // returned as is.
        String vehicleId = vehicleIdToParse;

        if (!TextUtils.isEmpty(vehicleIdToParse)) {

            String[] parsedData;

            parsedData = vehicleIdToParse.split("[/ ]");

            if (parsedData.length > 1 && !TextUtils.isEmpty(parsedData[0])) {
                vehicleId = parsedData[0];
            }
        }

        return vehicleId;
    }

    /**
     * The list of inspected trailers from XRS is a comma separated list of entries of the form
     * trailerId#driverId.
     * @return a list of trailers by trailerId
     */
    private List<EquipmentIdentity> getInspectedTrailers() throws XRSCommandException {
        // Example: a reply of T1#D7,,T2#D9 gives trailers T1 and T2. Empty entries and entries
        // starting with # are skipped, and the part after # is dropped. NoPreTripInspection yields
        // an empty list.
        List<EquipmentIdentity> trailers = new ArrayList<>();

        try {
            XRSCommandResult commandResult = sendCommand(new XRSCommand(GET_INSPECTED_TRAILERS_COMMAND));
            String trailerList = commandResult.getValue(NAME_PARAM_NAME, null);

            if (!TextUtils.isEmpty(trailerList)) {
                String[] parsedData = trailerList.split(",");
                for (String item : parsedData) {
                    if (!TextUtils.isEmpty(item)) {
                        String[] parsedValues = item.split("#");
                        if (parsedValues.length > 0) {
                            String id = parsedValues[0];
                            if (!TextUtils.isEmpty(id)) {
                                trailers.add(new EquipmentIdentity(id,""));
                            }
                        }
                    }
                }
            }
        }
        catch (XRSCommandException e) {
            switch (e.getErrorCode()) {
                case NoPreTripInspection:
                    break;
                default:
                    throw e;
            }
        }

        return trailers;
    }

    private List<EquipmentIdentity> getHookedTrailers() throws XRSCommandException {
        // Parses the reply exactly as getInspectedTrailers does; NoPreTripInspection,
        // NoLinkedTruck and NoHookedTrailers all yield an empty list instead of an error.
        List<EquipmentIdentity> trailers = new ArrayList<>();

        try {
            XRSCommandResult commandResult = sendCommand(new XRSCommand(GET_HOOKED_TRAILERS_COMMAND));
            String trailerList = commandResult.getValue(NAME_PARAM_NAME, null);

            if (!TextUtils.isEmpty(trailerList)) {
                String[] parsedData = trailerList.split(",");
                for (String item : parsedData) {
                    if (!TextUtils.isEmpty(item)) {
                        String[] parsedValues = item.split("#");
                        if (parsedValues.length > 0) {
                            String id = parsedValues[0];
                            if (!TextUtils.isEmpty(id)) {
                                trailers.add(new EquipmentIdentity(id,""));
                            }
                        }
                    }
                }
            }
        }
        catch (XRSCommandException e) {
            switch (e.getErrorCode()) {
                case NoPreTripInspection:
                case NoLinkedTruck:
                case NoHookedTrailers:
                    break;
                default:
                    throw e;
            }
        }

        return trailers;
    }

    /**
     * Parses the motion value strictly: 1 is true and 0 is false, and an empty or any other value
     * throws an Unknown error. The XRS version is not checked here.
     */
    @Override
    public boolean isVehicleInMotion() throws XRSCommandException {
        boolean result;
        XRSCommandResult commandResult = sendCommand(new XRSCommand(GET_MOTION_STATE_COMMAND));

        String value = commandResult.getValue(MOTION_PARAM_NAME, null);
        if (TextUtils.isEmpty(value)) {
            throw new XRSCommandException(XRSCommandErrorCode.Unknown, "Received Empty response");
        }

        if (value.equals(MOTION_STATE_TRUE)) {
            result = true;
        }
        else if (value.equals(MOTION_STATE_FALSE)){
            result = false;
        }
        else {
            throw new XRSCommandException(XRSCommandErrorCode.Unknown, String.format("Expected value of %s is '%s' or '%s'. Recieved: %s", MOTION_PARAM_NAME, MOTION_STATE_FALSE, MOTION_STATE_TRUE, value));
        }

        return result;
    }

    /**
     * Reads the hosstatus field of the hosstatus reply and maps it with DutyStatus.fromString; an
     * empty or absent field throws Unknown.
     */
    @Override
    public DutyStatus getDutyStatus() throws XRSCommandException {
        DutyStatus result;
        XRSCommandResult commandResult = sendCommand(new XRSCommand(GET_HOS_STATUS_COMMAND));

        String value =  commandResult.getValue(STATUS_PARAM_NAME, null);
        if (TextUtils.isEmpty(value)) {
            throw new XRSCommandException(XRSCommandErrorCode.Unknown, "Received Empty response");
        }

        result = DutyStatus.fromString(value);

        return result;
    }

    /**
     * Sends the hosstatus command again and returns consectimeoff as raw text; an empty or absent
     * field throws Unknown.
     */
    @Override
    public String getConsecutiveTimeOffText() throws XRSCommandException{
        String result;
        XRSCommandResult commandResult = sendCommand(new XRSCommand(GET_HOS_STATUS_COMMAND));

        String value =  commandResult.getValue(CONSECUTIVE_TIME_OFF_PARAM_NAME, null);
        if (TextUtils.isEmpty(value)) {
            throw new XRSCommandException(XRSCommandErrorCode.Unknown, "Received Empty response");
        }

        result = value;

        return result;
    }

    /**
     * Builds a Location from the avl reply. Missing numeric fields default to 0, speed is
     * converted to metres per second, and the gdat text is parsed as UTC.
     */
    @Override
    public Location getLatestLocation() throws ComplianceException {
        XRSCommand locationCommand = new XRSCommand(RETRIEVE_AVL_DATA_COMMAND);
        locationCommand.param(TYPE_PARAM_NAME, RETRIEVE_AVL_ALL_DATA);

        XRSCommandResult result = sendCommand(locationCommand);

        Location location = new Location("Compliance");

        double lat = result.getValue(LATITUDE_PARAM_NAME, 0.0);
        double lng = result.getValue(LONGITUDE_PARAM_NAME, 0.0);
        // Example: 50 in the reply becomes 22.352 m/s.
        double speed = result.getValue(SPEED_PARAM_NAME, 0.0) * MILES_PER_HOUR_TO_METERS_PER_SECOND_RATIO;
        double direction = result.getValue(GPS_DIRECTION_PARAM_NAME, 0.0);

        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed((float) speed);
        location.setBearing((float) direction);

        String dateString = result.getValue(GPS_TIME_PARAM_NAME, "");
        // The pattern expects year-month-day then hours:minutes:seconds; Locale.ENGLISH keeps
        // parsing independent of the device locale.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(dateString);
            if (date != null) {
                location.setTime(date.getTime());
            }
        } catch (ParseException e) {
            _logger.debugFormat("Could not parse location date of %s", dateString);
        }

        // Backdates the elapsed-realtime stamp by the sample's age. A sample 2000 ms old gives a
        // timeDiff of 2,000,000,000 ns, so the stamp is now minus two seconds. A sample dated now
        // or in the future gets the current value.
        long realTime = SystemClock.elapsedRealtimeNanos();
        long timeDiff = (Clock.currentGMT().getTime() - location.getTime()) * NANOSECONDS_PER_MILLISECOND;
        if (timeDiff > 0) {
            location.setElapsedRealtimeNanos(realTime - timeDiff);
        } else {
            location.setElapsedRealtimeNanos(realTime);
        }

        return location;
    }

    private XRSServiceConnection getConnection() {
        return _connection;
    }

    /**
     * Looper.myLooper is null on threads without a looper, and those pass; only the context's main
     * looper is refused.
     */
    private static void ensureNotOnMainThread(Context context) {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
    }

    //</editor-fold>
}
