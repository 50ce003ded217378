package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.CannedTextMessageDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DrivingDirectionDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.TaskDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.util.Alarm;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.messaging.entities.RouteStartMessage;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayRequestMessage;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.UserCredentialsHash;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Manifest operations for the worker: logon, start of day, route retrieval and route reset. In
 * demo mode, DemoMessenger builds every server response and no request is sent.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    @NonNull
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    @NonNull
    private final MessageHelper _messageHelper = new MessageHelper();
    @NonNull
    private final ConfigurationManager _config = ConfigurationManager.getInstance();
    @NonNull
    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();


    /**
     * Remove all non-route-less local data and reset route.
     */
    public void resetRoute()
    {
        // Checked exceptions are rethrown unchecked
        try
        {
            _logger.info("Resetting route data.");

            LocationService.stop();

            Analytics.getInstance().clearAllUsage();

            // Delete all the manifest data
            DatabaseConnection db = DatabaseConnectionPool.getTransaction();
            // All deletions share one transaction, which is marked successful only at the end. An
            // exception in any step leaves it unmarked and skips the broadcast and notification
            // updates below.
            try
            {
                isInTransit(db, false);
                // These config writes go through _config rather than db, so they are not part of
                // the transaction above.
                _config.setIsSharedRoute(false);
                _config.setShareOrigin("");

                new LineItemDataAccess(db).deleteAll();
                new OrderDataAccess(db).deleteAll();
                new StopDataAccess(db).deleteAll();
                new RouteDataAccess(db).deleteAll();
                new SignatureDataAccess(db).deleteAll();
                new NotificationDataAccess(db).deleteRouteNotifications();
                LockHelper.clearAllLocks();

                // If messages still exist, keep the sequence row for Messages and delete all but routeless messages.
                // Otherwise delete all messages and reset the sequence.
                MessageDataAccess messageDataAccess = new MessageDataAccess(db);
                // This is decided once, before either delete changes the table. The
                // survey-response cleanup further down relies on this pre-delete answer.
                boolean routeHasSentMessages = messageDataAccess.retrieveAll().size() != 0;
                if (routeHasSentMessages)
                {
                    _logger.info("Reset Route - some messages still exist, deleting all but routeless and keeping sequence row for Messages!");
                    // The remaining messages keep their sequence row, so new message ids continue
                    // from the current value instead of restarting.
                    messageDataAccess.deleteAllExceptForRouteless();
                }
                else
                {
                    _logger.info("Reset Route - no messages, deleting sequence row for Messages!");
                    messageDataAccess.deleteAllAndResetSequence();
                }

                {
                    FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess =
                        new FormControlInstanceWriteDataAccess(db);

                    // With anytime surveys, only responses for assignments performed on a route
                    // are removed, so routeless survey responses survive the reset. Without them,
                    // every form control instance goes.
                    if (_config.getProductFamily().getConfiguration().isAnytimeSurveySupported())
                    {
                        // Remove all form control instances associated with route assignments.
                        for (SurveyAssignment surveyAssignment : new SurveyAssignmentReadDataAccess(db).retrieveAll())
                        {
                            if (surveyAssignment.getPerformedAt().isAssociatedWithRoute())
                            {
                                formControlInstanceWriteDataAccess.deleteResponsesForAssignment(surveyAssignment);
                            }
                        }
                    }
                    else
                    {
                        formControlInstanceWriteDataAccess.deleteAll();
                    }

                    // This is needed only when messages were kept. Otherwise
                    // deleteAllAndResetSequence has already removed every message.
                    if (routeHasSentMessages)
                    {
                        messageDataAccess.deleteAllSurveyResponsesInRouteContext();
                    }
                }

                new NotificationDataAccess(db).deleteAll();
                new DrivingDirectionDataAccess(db).deleteAllAndResetSequence();
                // Routeless survey assignments are kept, matching the routeless responses kept
                // above.
                new SurveyAssignmentWriteDataAccess(db).deleteAllExceptForRouteless();
                new SurveyAssignmentRuleDataAccess(db).deleteAllAndResetSequence();
                new StationaryPointDataAccess(db).deleteAllAndResetSequence();
                new GroupStopDataAccess(db).deleteAllAndResetSequence();
                new TaskDataAccess(db).deleteAll();
                new RouteOptimizationDataAccess(db).deleteAllAndResetSequence();

                // Equipment is unassigned only when the route rule asks for it. Otherwise
                // assignments carry over to the next route.
                if (RouteRules.shouldResetEquipmentOnRouteCompletion())
                {
                    // Unassign all equipment when we're done with the current route.
                    new EquipmentDataAccess(db).unassignAll();
                }

                new Alarm().cancel(1);

                _tripComputer.reset(db);

                db.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(db);
            }
            // This is sent after the connection is returned, so listeners that read the database
            // see the reset data. It is never sent if a step above throws.
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.RouteReset"));

            // Remove the demo data, if applicable
            if (DemoFactory.isDemo())
            {
                DemoMessenger.resetDemoState();
            }
            notifyNotificationContentChanged();
            // Every notification was deleted above, so all counts are zero without querying.
            fireNotificationCountChanged(0, 0, 0, 0);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Request a logon message based on the user credentials
     */
    public void requestLogOn(@NonNull final UserCredentials userCredentials)
        throws ManifestRequestException, MessagingClientException
    {

        Message returnMessage;

        // Demo credentials never reach the server. Config is reset and the demo flag set before
        // the demo response is built, so later calls take the demo path.
        if (DemoFactory.isDemoUserCredentials(userCredentials))
        {
            _logger.debug("Credentials are for demo mode. Create demo logon response.");

            _config.reset();
            DemoFactory.setIsDemo(true);
            returnMessage = DemoMessenger.createLogonResponseMessage(userCredentials);
        }
        else
        {
            // Clearing the flag stops a previous demo session from steering later requests to
            // DemoMessenger.
            DemoFactory.setIsDemo(false);

            _logger.debug("Create requestLogOn message for login worker into the app.");

            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("requestLogOn", _config, false);
            LogonMessage message = createLogonMessage(userCredentials);
            returnMessage = messagingClient.sendAndReceiveMessage(message);
        }

        // A response of any type other than the three checked here returns without logging on and
        // without throwing.
        if (MessageType.LogonResponse == returnMessage.getType())
        {
            LogonResponseMessage logonResponse = (LogonResponseMessage) returnMessage;
            _config.updateUserSettings(logonResponse.getOptions());


            // The employee keeps the password as entered, not the hashed value sent in the logon
            // message.
            Employee employee = new Employee(
                                    new PrimaryKey(),
                                    _config.getRegion(),
                                    logonResponse.getUserId(),
                                    logonResponse.getWorkerId(),
                                    logonResponse.isDriver(),
                                    logonResponse.getFirstName(),
                                    logonResponse.getLastName(),
                                    userCredentials.getPassword());

            _logger.infoFormat("Logon successful for %s", employee.toString());

            logOn(employee,
                  logonResponse.getAssignedRegions(),
                  logonResponse.getRoutelessSurveys(),
                  logonResponse.getRoutelessSurveyAssignments(),
                  logonResponse.getEquipmentTypes(),
                  logonResponse.getUdfMetadata() != null
                  ? logonResponse.getUdfMetadata().getMetadataList() : new ArrayList<>());
        }
        else if(MessageType.ErrorMessage == returnMessage.getType())
        {
            ErrorMessage errorMessage = (ErrorMessage) returnMessage;
            throw new ManifestRequestException(errorMessage);
        }
        else if(MessageType.SoftwareVersionError == returnMessage.getType())
        {
            SoftwareVersionErrorMessage versionError = (SoftwareVersionErrorMessage) returnMessage;

            // When an override is allowed, the app adopts the server's expected mobile version and
            // logs on again. On the second pass the versions compare equal, so a repeated mismatch
            // ends in the error path below instead of recursing again.
            if (new InternalConfigurationManager(ZenverixApplication.getInstance()).isSoftwareVersionOverridable())
            {
                String currentAppVersions = _config.getSoftwareVersion();
                String currentMobVer = versionError.getCurrentSoftwareVersion().getCurrentMobileVersion();

                // Check current vs expected version. If different try to logon.
                if (currentAppVersions != null && !currentAppVersions.equals(currentMobVer))
                {
                    _logger.warnFormat("SoftwareVersionError. Does not match current %s and expected %s version. Overriding app version to %s expected.",
                        currentAppVersions, currentMobVer, currentMobVer);
                    _config.setSoftwareVersion(currentMobVer);
                    requestLogOn(userCredentials);
                    // The nested call has already run the long-haul demo scheduling, so returning
                    // here prevents a second tender from being posted.
                    return;
                }
                else
                {
                    if (currentAppVersions == null)
                    {
                        _logger.error("SoftwareVersionError. Override(true) but current version is null.");
                    }
                    else
                    {
                        _logger.warnFormat("SoftwareVersionError. Override(true) but current %s and %s expected are equals.",
                            currentAppVersions, currentMobVer);
                    }
                }
            }

            _logger.errorFormat("Login received SoftwareVersionError with message: current mobile version(%s), current server version(%s)",
                                versionError.getCurrentSoftwareVersion().getCurrentMobileVersion(),
                                versionError.getCurrentSoftwareVersion().getCurrentServerVersion());

            fireSoftwareVersionError(versionError);
            throw new ManifestRequestException(ErrorCode.SoftwareVersionMismatch);
        }

        if (DemoFactory.isLongHaulDemo())
        {
            // 1000 * 60 * 2 = 120000 ms, so the demo tender arrives two minutes after logon, on
            // the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The tender is processed before the demo state is marked Tendered.
                serverProcessRouteTender(DemoMessenger.createRouteTenderMessage());
                DemoMessenger.setRouteTenderState(RouteTenderState.Tendered);
            }, 1000 * 60 * 2);
        }
    }

    @NonNull
    private LogonMessage createLogonMessage(@NonNull final UserCredentials credentials)
    {
        // A plain logon never asks to invalidate the route.
        return createLogonMessage(credentials, false);
    }

    @NonNull
    private LogonMessage createLogonMessage(@NonNull final UserCredentials credentials, final boolean invalidateRoute)
    {
        String password = credentials.getPassword();
        // The password is hashed unless the product family allows clear text passwords.
        if (!_productFamilyConfig.isClearTextPasswordsEnabled())
        {
            try
            {
                password = new UserCredentialsHash(credentials).getValueAsString();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return new LogonMessage(_config.getRegion(), credentials.getId(), password, invalidateRoute);

    }

    public void requestStartDay(Employee employee, Date dateTime, ServiceLocationIdentity yard)
        throws ManifestRequestException, MessagingClientException
    {
        // A null employee makes this a no-op: nothing is sent and nothing is thrown.
        if (employee != null)
        {
            _logger.info("requestStartDay for" + employee);

            Message returnMessage;

            if (DemoFactory.isDemoUserCredentials(employee.getCredentials()))
            {
                returnMessage = DemoMessenger.createStartDay(employee, yard);
            }
            else
            {
                StartDayRequestMessage message = new StartDayRequestMessage(_config.getRegion(),
                    employee.getCredentials(), yard, new MaintenanceItemsHash(new ManifestProvider().getMaintenanceItems()));
                message.setPosition(new ManifestProvider().getCurrentCoordinate(900000));
                // A position is required only when no yard is given. The check runs before
                // anything is sent, and the demo path skips it.
                if (yard == null && (message.getPosition() == null || !message.getPosition().hasValue()))
                {
                    // No yard is specified and there is no location data
                    throw new ManifestRequestException(ErrorCode.NoLocationAvailable);
                }

                MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("requestStartDay", _config);

                returnMessage = messagingClient.sendAndReceiveMessage(message);
            }

            if (MessageType.StartDay == returnMessage.getType())
            {
                StartDayMessage message = (StartDayMessage) returnMessage;
                DatabaseConnection db = null;
                try
                {
                    db = DatabaseConnectionPool.getTransaction();

                    RouteDataAccess routeDataAccess = new RouteDataAccess(db);
                    // When a route is already stored, the incoming one is dropped. The return
                    // still passes through finally, so the connection is returned, but the
                    // location table is left alone and no broadcast is sent.
                    Route existingRoute = routeDataAccess.retrieveFirst();

                    // We already have a route so don't process the incoming route.
                    if(existingRoute != null)
                    {
                        return;
                    }

                    // Service locations are cleared before the new route is stored.
                    new ServiceLocationDataAccess(db).deleteAllAndResetSequence();

                    isInTransit(db, true);
                    _config.updateUserSettings(message.getManifest().getRegionOptions().getSettings());

                    Route route = message.getManifest().getRoute();
                    route.setType(Route.Type.OnTrack);
                    routeDataAccess.insert(route);

                    updateMaintenanceItems(db, message.getMaintenanceItems());
                    new CannedTextMessageDataAccess(db).deleteAll();

                    // Set AutoCaptured datetimes for Start/Depart.
                    Route routeWithStartValues = routeDataAccess.retrieveFirst();
                    DateTimeSet newStart = new DateTimeSet(routeWithStartValues.getStart().getPlanned(), dateTime, DataQuality.AutoCaptured);
                    DateTimeSet newDepart = new DateTimeSet(routeWithStartValues.getDepart().getPlanned(), dateTime, DataQuality.AutoCaptured);
                    routeDataAccess.updateStart(routeWithStartValues,newStart);
                    routeDataAccess.updateDepart(routeWithStartValues, newDepart);

                    // Create Route Start Message
                    RouteStartMessage startMessage = new RouteStartMessage();
                    startMessage.setStart(dateTime);
                    startMessage.setStartTimeDataQuality(DataQuality.AutoCaptured);
                    // The start message is queued in the same transaction as the route, so both
                    // are committed or neither is.
                    new MessageDataAccess(db).insert(startMessage);

                    _tripComputer.reset(db);

                    Analytics.getInstance().logEvent("startDay");

                    db.setTransactionSuccessful();
                }
                finally
                {
                    DatabaseConnectionPool.returnConnection(db);
                }

                // Location data lives in a separate database with its own transaction. It is
                // cleared only after the route transaction has finished, and a failure here leaves
                // the new route in place.
                DatabaseConnection localDb = LocationDatabaseConnectionPool.getTransaction();
                try
                {
                    new LocationDataAccess(localDb).deleteAllAndResetSequence();
                    localDb.setTransactionSuccessful();
                }
                finally
                {
                    LocationDatabaseConnectionPool.returnConnection(localDb);
                }

                // The RouteLoaded broadcast is sent only after both databases are updated.
                LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.RouteLoaded"));
            }
            else if (MessageType.ErrorMessage == returnMessage.getType())
            {
                throw new ManifestRequestException((ErrorMessage) returnMessage);
            }
            else if (MessageType.SoftwareVersionError == returnMessage.getType())
            {
                // Unlike logon, a version mismatch here is not overridden and fires no
                // version-error event.
                throw new ManifestRequestException(ErrorCode.SoftwareVersionMismatch);
            }
        }
    }

    /**
     * Get all possible routes already assigned specifically to the employee.
     *
     * @param employee  The employee
     * @return  A list of available routes
     */
    private List<Route> requestAssignedRoutes(Employee employee) throws ManifestRequestException, MessagingClientException
    {
        if (employee == null)
        {
            throw new IllegalArgumentException("Employee must not be null");
        }
        // For demo credentials, a single demo route is returned.
        if (DemoFactory.isDemoUserCredentials(employee.getCredentials()))
        {
            ArrayList<Route> routes = new ArrayList<>();
            routes.add(DemoMessenger.createRouteLoad(employee).getManifest().getRoute());
            return routes;
        }
        AssignedRoutesRequestMessage request = new AssignedRoutesRequestMessage();
        request.setRegionId(employee.getRegion());
        request.setUserId(employee.getCredentials().getId());
        // With clear text passwords enabled, the password itself goes in the hashed-user field.
        if (_productFamilyConfig.isClearTextPasswordsEnabled())
        {
            request.setHashedUser(employee.getCredentials().getPassword());
        }
        else
        {
            try
            {
                UserCredentialsHash userCredentialsHash = new UserCredentialsHash(employee.getCredentials());
                request.setHashedUser(userCredentialsHash.getValueAsString());
            }
            catch (Exception e)
            {
                // If hashing fails, the request is still sent without a hashed user.
                _logger.error("unable to hash user credentials", e);
            }
        }
        MessagingClient client = MessageHelper.configureSimpleMessagingClient("requestAssignedRoutes");
        AssignedRoutesMessage message = _messageHelper.validateMessageType(client.sendAndReceiveMessage(request), AssignedRoutesMessage.class, true);
        return message.getRoutes();
    }

    /**
     * Get all possible routes the driver could take for the given equipment and matching the given constraints.
     *
     * @param employee   the employee that will drive the routes
     * @param constraintFlags    retrieve routes flags
     * @param equipmentIdentities    equipment to use for selecting available routes
     * @return  A list of available routes
     */
    public List<Route> requestAvailableRoutes(Employee employee, final RetrieveRoutesType constraintFlags, final List<EquipmentIdentity> equipmentIdentities)
        throws ManifestRequestException, MessagingClientException
    {
        if (employee == null)
        {
            throw new IllegalArgumentException("Employee must not be null");
        }

        // If select route is not supported, get the routes assigned to the employee
        if (!_config.getProductFamily().getConfiguration().isSelectRouteSupported())
        {
            return requestAssignedRoutes(employee);
        }
        
        RetrieveRoutesRequestMessage requestMessage = new RetrieveRoutesRequestMessage(constraintFlags);
        requestMessage.setUserId(employee.getCredentials().getId());
        requestMessage.setEquipmentIds(equipmentIdentities);

        ManifestProvider manifestProvider = new ManifestProvider();

        Employee coDriver = manifestProvider.getCoDriver();
        // A co-driver is sent only when one is present, as a one-element list.
        if(coDriver != null)
        {
            requestMessage.setCoDriverLoginList(Collections.singletonList(coDriver.getId()));
        }

        requestMessage.setCurrentPosition(manifestProvider.getCurrentCoordinate(900000));

        RetrieveRoutesResponseMessage responseMessage;
        // Demo mode here follows the global flag set at logon, not the employee's credentials.
        if (DemoFactory.isDemo())
        {
            responseMessage = DemoMessenger.createRetrieveRoutesResponseMessage(requestMessage);
        }
        else
        {
            MessagingClient client = MessageHelper.configureSimpleMessagingClient("requestAvailableRoutes");
            RetrieveRoutesResponseMessage responseInterim = _messageHelper.validateMessageType(
                    client.sendAndReceiveMessage(requestMessage),
                    RetrieveRoutesResponseMessage.class,
                    true);

            responseMessage = responseInterim;
        }

        return responseMessage.getRoutes();
    }

    /**
     * Get the child routes of the current route.
     *
     * @return  A list of available routes
     */
    public List<Route> requestChildRoutes() throws ManifestRequestException, MessagingClientException
    {
        RetrieveRoutesRequestMessage requestMessage = new RetrieveRoutesRequestMessage(RetrieveRoutesType.ChildRoutes);
        // This requires a route to be loaded, since its identifier becomes the parent route id.
        requestMessage.setParentRouteId(new ManifestProvider().getRoute().getIdentifier());

        RetrieveRoutesResponseMessage responseMessage;
        if (DemoFactory.isDemo())
        {
            responseMessage = DemoMessenger.createRetrieveRoutesResponseMessage(requestMessage);
        }
        else
        {
            MessagingClient client = MessageHelper.configureSimpleMessagingClient("requestChildRoutes");
            responseMessage = _messageHelper.validateMessageType(
                    client.sendAndReceiveMessage(requestMessage),
                    RetrieveRoutesResponseMessage.class,
                    true);
        }

        return responseMessage.getRoutes();
    }

}
