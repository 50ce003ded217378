package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DrivingDirectionDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.UserDefinedFieldMetadataDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;
import com.zenverix.mobile.base.util.Analytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores server route-load responses in the local database. All writes for one route go through a
 * single pooled transaction.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();
    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();

    /**
     * Does nothing when employee is null. Demo credentials get a built-in response with no server
     * call. The request is flagged for accept/decline, and the route is stored inactive.
     */
    public void requestTenderedRoute(Employee employee, RouteIdentity routeIdentity) throws ManifestRequestException, MessagingClientException {
        if(employee != null) {
            Message responseMessage;

            this._logger.debug("requestTenderedRoute for" + employee);
            if(DemoFactory.isDemoUserCredentials(employee.getCredentials())) {
                responseMessage = DemoMessenger.createRouteLoad(employee, routeIdentity);
            }
            else {
                UserCredentials creds = employee.getCredentials();

                MaintenanceItemsHash maintenanceItems = new MaintenanceItemsHash(new ManifestProvider().getMaintenanceItems());

                RouteLoadRequestMessage requestMessage;

                requestMessage = new RouteLoadRequestMessage(this._config.getRegion(), creds, maintenanceItems);
                requestMessage.setRouteIdentity(routeIdentity);
                requestMessage.setForAcceptDecline(true);
                requestMessage.setCurrentPosition(new ManifestProvider().getCurrentCoordinate(900000));

                responseMessage = MessageHelper.configureSimpleMessagingClient("requestTenderedRoute", this._config)
                        .sendAndReceiveMessage(requestMessage);
            }

            RouteLoadMessage routeLoadMessage = this._messageHelper.validateMessageType(responseMessage, RouteLoadMessage.class, true);
            ManifestWithDetails manifest = routeLoadMessage.getManifest();

            // Starts as null so the finally block still runs if getTransaction throws. In that
            // case returnConnection receives null.
            DatabaseConnection writeDb = null;
            try {
                writeDb = DatabaseConnectionPool.getTransaction();
                RouteDataAccess routeDAO = new RouteDataAccess(writeDb);

                // Only one tendered route is kept at a time
                if(routeDAO.retrieveTenderedRoute() != null) {
                    // Returns before setTransactionSuccessful, so the new route is never marked
                    // for commit. The server request has already been made, and its response is
                    // dropped.
                    return;
                }

                Route newRoute = manifest.getRoute();
                newRoute.setType(Route.Type.Delivery);
                newRoute.setIsActive(false);
                routeDAO.insert(newRoute);
                updateMaintenanceItems(writeDb, routeLoadMessage.getMaintenanceItems());

                StopDataAccess stopDAO = new StopDataAccess(writeDb);
                OrderDataAccess orderDAO = new OrderDataAccess(writeDb);
                LineItemDataAccess lineItemDAO = new LineItemDataAccess(writeDb);

                boolean completed;
                for(StopWithOrdersWithLineItems stopWithDetails : manifest.getStops()) {
                    Stop stop = stopWithDetails.getStop();
                    stop.setServerStopHash(stopWithDetails.getStopHash());
                    stop.setServerDetailsHash(stopWithDetails.getOrdersWithLineItemsHash());
                    stop.setSource(QuantityItemSource.PLANNED);

                    // Initial quantities are only set up for stops that are not yet completed
                    completed = stop.isCompleted();
                    // Completed stops keep the quantities they were received with. Only open
                    // stops, and their orders and line items, get initial quantities.
                    if (!completed) {
                        setupInitialQuantity(stop.getQuantity(), DetailLevel.Stop);
                    }
                    stopDAO.insert(stop);

                    // Only stops of type Stop have orders and line items stored. Other stop types
                    // store just the stop row.
                    if(stop.getType() == StopType.Stop) {
                        for (OrderWithLineItems orderWithLIs : stopWithDetails.getOrdersWithLineItems()) {
                            if (!completed) {
                                setupInitialQuantity(orderWithLIs.getOrder().getQuantity(), DetailLevel.Order);
                            }
                            orderWithLIs.getOrder().setSource(QuantityItemSource.PLANNED);
                            orderDAO.insert(orderWithLIs.getOrder());

                            // With a null line item list the order is stored alone, and no order
                            // rollup happens.
                            if (orderWithLIs.getLineItems() != null) {
                                for (LineItem lineItem : orderWithLIs.getLineItems()) {
                                    if (!completed) {
                                        setupInitialQuantity(lineItem.getQuantity(), DetailLevel.LineItem);
                                    }
                                }

                                // All line items are stored as planned
                                lineItemDAO.insertAll(orderWithLIs.getLineItems(), QuantityItemSource.PLANNED);

                                // Runs after insertAll because the rollup reads through
                                // lineItemDAO. It applies only when all sizes are hidden and the
                                // detail level is LineItem.
                                if ((!completed) && (RouteRules.hideAllSizes()) && (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem))
                                    rollupOrder(writeDb, lineItemDAO, orderWithLIs.getOrder());
                            }
                        }

                        // Runs after every order of the stop has been inserted. It applies when
                        // sizes are hidden and the detail level is Order or LineItem.
                        if ((!completed) && (RouteRules.hideAllSizes()) && (RouteRules.getCurrentDetailLevel() != DetailLevel.Stop))
                            rollupStop(writeDb, orderDAO, stop);

                    }
                }

                // Runs after all stops are inserted, so the last stop already exists.
                if (newRoute.getLastStopIsDestination()) {
                    updateLastStopAsDestination(writeDb, newRoute);
                }

                writeDb.setTransactionSuccessful();
            } finally {
                DatabaseConnectionPool.returnConnection(writeDb);
            }
        }
    }

    public void requestLoadRoute(final Employee employee, final RouteIdentity routeIdentity, List<EquipmentIdentity> equipmentList, boolean isReadOnly)
            throws ManifestRequestException, MessagingClientException {

        // With null co-drivers, no co-driver ids are set on the request.
        requestLoadRoute(employee, routeIdentity, equipmentList, isReadOnly, null);
    }

    /**
     * Does nothing when employee is null. Any earlier route must be gone, because an existing
     * route stops the load before anything is written.
     */
    public void requestLoadRoute(final Employee employee, final RouteIdentity routeIdentity, List<EquipmentIdentity> equipmentList, boolean isReadOnly, List<String> coDriverIds)
            throws ManifestRequestException, MessagingClientException {
        if(employee != null) {
            this._logger.infoFormat("requestRouteLoad; employee=%s; routeID=%s; equipment=%s; isReadOnly=%s; coDrivers=%s", employee,
                    routeIdentity != null ? routeIdentity.getId() : "null", equipmentList, isReadOnly, coDriverIds);
            Message responseMessage;

            if(DemoFactory.isDemoUserCredentials(employee.getCredentials())) {
                responseMessage = DemoMessenger.createRouteLoad(employee, routeIdentity);

                // The cast assumes the demo messenger returns a RouteLoadMessage. A preview
                // (read-only) load is not marked as loaded.
                RouteLoadMessage castedMsg = (RouteLoadMessage) responseMessage;
                castedMsg.getManifest().getRoute().setLoaded(!isReadOnly);
            }
            else {
                UserCredentials creds = employee.getCredentials();

                MaintenanceItemsHash maintenanceItems = new MaintenanceItemsHash(new ManifestProvider().getMaintenanceItems());

                RouteLoadRequestMessage newRequestMessage = new RouteLoadRequestMessage(this._config.getRegion(), creds, maintenanceItems);
                newRequestMessage.setRouteIdentity(routeIdentity);
                newRequestMessage.setForPreview(isReadOnly);
                newRequestMessage.setCurrentPosition(new ManifestProvider().getCurrentCoordinate(900000));
                if (coDriverIds != null) {
                    newRequestMessage.setCoDriverIds(coDriverIds);
                }
                // Equipment is sent only when a list is given and either equipment updates or the
                // compliance module is enabled.
                if (equipmentList != null && (RouteRules.isEquipmentUpdateEnabled(employee) || RouteRules.isComplianceModuleEnabled())) {
                    newRequestMessage.setEquipment(equipmentList);
                }

                responseMessage = MessageHelper.configureSimpleMessagingClient("requestLoadRoute", this._config)
                        .sendAndReceiveMessage(newRequestMessage);
            }

            RouteLoadMessage routeLoadMessage = this._messageHelper.validateMessageType(responseMessage, RouteLoadMessage.class, true);
            ManifestWithDetails manifest = routeLoadMessage.getManifest();

            DatabaseConnection writeDb = null;

            try {
                writeDb = DatabaseConnectionPool.getTransaction();
                RouteDataAccess routeDAO = new RouteDataAccess(writeDb);

                // A route is already loaded
                if(routeDAO.retrieveFirst() != null) {
                    return;
                }

                // Service locations are cleared and the in-transit state is reset before the new
                // route is written.
                new ServiceLocationDataAccess(writeDb).deleteAllAndResetSequence();
                isInTransit(writeDb, false);

                // Region settings are applied before any RouteRules check in this load.
                _config.updateUserSettings(manifest.getRegionOptions().getSettings());

                // These checks only log; the load continues either way.
                if (!RouteRules.isPreferredDataSourceForRouteStateChanges()) {
                    _logger.warn(
                            "Route state messages (Arrival, Departure, etc.) will not be processed in this device because the preferred data source for route state changes is \"Server\".");
                }
                if (!RouteRules.isPreferredDataSourceForWorkerStatus()) {
                    _logger.warn(
                            "Worker status messages will not be processed in this device because the preferred data source for worker status is \"Telematics Device\".");
                }

                Route newRoute = manifest.getRoute();
                // The type is forced to Delivery. Unlike the tendered route, the active flag is
                // left as received.
                newRoute.setType(Route.Type.Delivery);

                routeDAO.insert(newRoute);

                MessageDataAccess messageDAO = new MessageDataAccess(writeDb);
                StopDataAccess stopDAO = new StopDataAccess(writeDb);
                OrderDataAccess orderDAO = new OrderDataAccess(writeDb);
                LineItemDataAccess lineItemDAO = new LineItemDataAccess(writeDb);
                ConsigneeHistoryDataAccess consigneeDAO = new ConsigneeHistoryDataAccess(writeDb);

                boolean completed;
                // Clear old route messages; if the route already has processed messages,
                // the local message sequence continues after the last one
                messageDAO.deleteAllExceptForRouteless();
                // The sequence continues after the last message the server says was processed. For
                // example, a last id of 41 makes the next local id 42. A value of 0 or less
                // restarts the sequence at 0.
                long lastProcessedMsgId = newRoute.getLastMessageId();
                if (lastProcessedMsgId > 0) {
                    _logger.warnFormat("Route %s already has processed messages, local message sequence will be adjusted.", newRoute.getId());
                    messageDAO.setSequence(newRoute.getLastMessageId() + 1);
                }
                else {
                    _logger.infoFormat("Route %s has no processed messages, setting message sequence to 0.", newRoute.getId());
                    messageDAO.setSequence(0);
                }


                // Consignee history is cleared once here. It is filled per stop only when the rule
                // is on and the location has history.
                consigneeDAO.deleteAllAndResetSequence();

                for(StopWithOrdersWithLineItems stopWithDetails : manifest.getStops()) {
                    Stop stop = stopWithDetails.getStop();
                    stop.setServerStopHash(stopWithDetails.getStopHash());
                    stop.setServerDetailsHash(stopWithDetails.getOrdersWithLineItemsHash());
                    stop.setSource(QuantityItemSource.PLANNED);

                    // Initial quantities are only set up for stops that are not yet completed
                    completed = stop.isCompleted();
                    if (!completed) {
                        setupInitialQuantity(stop.getQuantity(), DetailLevel.Stop);
                    }
                    stopDAO.insert(stop);

                    if(stop.getType() == StopType.Stop) {
                        for (OrderWithLineItems orderWithLIs : stopWithDetails.getOrdersWithLineItems()) {
                            if (!completed) {
                                setupInitialQuantity(orderWithLIs.getOrder().getQuantity(), DetailLevel.Order);
                            }
                            orderWithLIs.getOrder().setSource(QuantityItemSource.PLANNED);
                            orderDAO.insert(orderWithLIs.getOrder());

                            if (orderWithLIs.getLineItems() != null) {
                                for (LineItem lineItem : orderWithLIs.getLineItems()) {
                                    if (!completed) {
                                        setupInitialQuantity(lineItem.getQuantity(), DetailLevel.LineItem);
                                    }
                                }

                                // All line items are stored as planned
                                lineItemDAO.insertAll(orderWithLIs.getLineItems(), QuantityItemSource.PLANNED);

                                if ((!completed) && (RouteRules.hideAllSizes()) && (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem))
                                    rollupOrder(writeDb, lineItemDAO, orderWithLIs.getOrder());
                            }
                        }

                        if ((!completed) && (RouteRules.hideAllSizes()) && (RouteRules.getCurrentDetailLevel() != DetailLevel.Stop))
                            rollupStop(writeDb, orderDAO, stop);

                        // This is inside the StopType.Stop branch, so other stop types never add
                        // consignee history.
                        if (RouteRules.showConsigneeHistory() && stop.getLocation().hasConsigneeHistory())
                            consigneeDAO.insertAll(stop.getLocation().getConsigneeHistory());
                    }
                }

                if (newRoute.getLastStopIsDestination()) {
                    updateLastStopAsDestination(writeDb, newRoute);
                }

                AlertDataAccess alertDAO = new AlertDataAccess(writeDb);
                // Alerts are replaced, not merged.
                alertDAO.deleteAllAndResetSequence();
                alertDAO.insertAll(manifest.getAlerts());

                UserDefinedFieldMetadataDataAccess metadataDAO = new UserDefinedFieldMetadataDataAccess(writeDb);
                metadataDAO.deleteAllAndResetSequence();

                // Default metadata is used when the manifest has none, so the table is never left
                // empty by this step.
                if (manifest.getUdfMetadata() != null) {
                    metadataDAO.insertAll(manifest.getUdfMetadata().getMetadataList());
                } else {
                    metadataDAO.insertAll(getDefaultUdfMetadata().getMetadataList());
                }

                updateMaintenanceItems(writeDb, routeLoadMessage.getMaintenanceItems());

                updateAssignedEquipment(routeLoadMessage.getManifest().getEquipmentAssignments(), writeDb);

                SurveyAssignmentWriteDataAccess surveyAssignmentWriteDAO = new SurveyAssignmentWriteDataAccess(writeDb);
                // Assignments tied to a route are removed first. Pending PreStart survey responses
                // are then sent using this same connection.
                surveyAssignmentWriteDAO.deleteAllExceptForRouteless();
                sendSurveyResponseMessages(writeDb, PerformedAt.PreStart);

                if (manifest.getSurveyAssignments() != null) {
                    // Equipment keys are filled in before the assignments are compared and
                    // inserted below.
                    populateEquipmentKeys(manifest.getSurveyAssignments(), writeDb);
                    SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(writeDb);
                    List<SurveyAssignment> existingSurveyAssignments;

                    // Anytime, PreStart and PreLogout assignments already in the local database keep
                    // their local key; new assignments are inserted when valid
                    existingSurveyAssignments = surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Anytime, null, false, true);
                    existingSurveyAssignments.addAll(surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.PreStart, null, false, true));
                    existingSurveyAssignments.addAll(surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.PreLogout, null, false, true));

                    ManifestProvider manifestProvider = new ManifestProvider(writeDb);
                    for(SurveyAssignment newSurveyAssignment : manifest.getSurveyAssignments()) {
                        if(!existingSurveyAssignments.contains(newSurveyAssignment)) {
                            // Invalid new assignments are skipped with a warning and are not
                            // stored.
                            if (manifestProvider.isAssignmentValid(newSurveyAssignment)) {
                                surveyAssignmentWriteDAO.insert(newSurveyAssignment);
                            }
                            else {
                                _logger.warnFormat("Invalid custom form assignment %s", newSurveyAssignment);
                            }
                        }
                        else {
                            //keep the local db key!
                            SurveyAssignment existingSurveyAssignment = existingSurveyAssignments.get(existingSurveyAssignments.indexOf(newSurveyAssignment));
                            newSurveyAssignment.getKey().setValue(existingSurveyAssignment.getKey().getValue());
                        }
                    }
                }

                SurveyAssignmentRuleDataAccess surveyAssignmentRuleDataAccess = new SurveyAssignmentRuleDataAccess(writeDb);
                // Rules are replaced wholesale. With no rules in the manifest, the table is left
                // empty.
                surveyAssignmentRuleDataAccess.deleteAll();
                if (manifest.getSurveyAssignmentRules() != null) {
                    surveyAssignmentRuleDataAccess.insertAll(manifest.getSurveyAssignmentRules());
                }


                FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess =
                        new FormControlInstanceWriteDataAccess(writeDb);
                FormControlInstanceReadDataAccess formControlInstanceReadDataAccess =
                        new FormControlInstanceReadDataAccess(writeDb);
                if (manifest.getSurveyResponses() != null) {
                    List<FormControlInstance> newResponses = new ArrayList<FormControlInstance>();
                    for (SurveyResponse eachSurveyResponse : manifest.getSurveyResponses()) {
                        // Each response belongs to the first assignment with the same id, because
                        // of the break at the end of the match.
                        for (SurveyAssignment eachAssignment : manifest.getSurveyAssignments()) {
                            if(eachAssignment.getSurveyAssignmentId().equals(eachSurveyResponse.getSurveyAssignmentId())) {

                                // For an anytime assignment, sent local copies of the same survey that hold any of
                                // these responses are deleted with their responses, and a new copy is stored
                                if (eachAssignment.getPerformedAt() ==  PerformedAt.Anytime) {
                                    List<SurveyAssignment> sentAnytimeSurveyAssignments = new SurveyAssignmentReadDataAccess(writeDb).retrieveSentSurveyAssignmentsFor(PerformedAt.Anytime);

                                    for (SurveyAssignment eachAnytimeAssignment : sentAnytimeSurveyAssignments ) {
                                        if (eachAnytimeAssignment.getSurveyKey().getValue() == eachAssignment.getSurveyKey().getValue()) {
                                            List<FormControlInstance> formControlInstances = formControlInstanceReadDataAccess.retrieveResponsesFor(eachAnytimeAssignment, true);
                                            for (FormControlInstance eachAnytimeRespone : formControlInstances) {
                                                if (eachSurveyResponse.getFormControlInstances().contains(eachAnytimeRespone)) {
                                                    formControlInstanceWriteDataAccess.deleteResponsesForAssignment(eachAnytimeAssignment);
                                                    surveyAssignmentWriteDAO.delete(eachAnytimeAssignment.getKey());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    eachAssignment = new SurveyAssignment(eachAssignment);
                                    surveyAssignmentWriteDAO.insert(eachAssignment);
                                }


                                // Applies to both the anytime copy and ordinary assignments.
                                surveyAssignmentWriteDAO.markSurveyAssignmentAsSent(eachAssignment);

                                for (FormControlInstance eachResponse : eachSurveyResponse.getFormControlInstances()) {
                                    // Use the local form control and store the response as a new row of this assignment
                                    FormControlDataAccess formControlDataAccess = new FormControlDataAccess(writeDb);

                                    // The server's form control is swapped for the local one with
                                    // the same survey code and descriptor, so the response points
                                    // at local data.
                                    eachResponse.setFormControl(formControlDataAccess.retrieveFormControl(eachResponse.getFormControl().getSurveyCode(),
                                            eachResponse.getFormControl().getDescriptor()));
                                    eachResponse.getKey().setValue(-1);
                                    eachResponse.getSurveyAssignmentKey().setValue(eachAssignment.getKey().getValue());
                                    newResponses.add(eachResponse);
                                }

                                break;
                            }
                        }
                    }

                    // Responses are gathered across all matches and stored in a single insert
                    // after every key has been assigned.
                    formControlInstanceWriteDataAccess.insertAll(newResponses);
                }

                // Stored route notifications are deleted and the displayed notification is
                // cancelled, so none from an earlier route remain.
                NotificationDataAccess notificationDataAccess = new NotificationDataAccess(writeDb);
                notificationDataAccess.deleteRouteNotifications();
                NotificationHelper.getInstance().cancelNotification();

                DrivingDirectionDataAccess drivingDirectionDataAccess = new DrivingDirectionDataAccess(writeDb);
                // Driving directions are replaced, not merged.
                drivingDirectionDataAccess.deleteAllAndResetSequence();
                for (DrivingDirection eachDrivingDirection : routeLoadMessage.getDrivingDirections()) {
                    drivingDirectionDataAccess.insert(eachDrivingDirection);
                }


                // The SCREENCONFIGURATION setting is applied only when the product family lacks
                // its own screen configuration support.
                if (!_productFamilyConfig .isScreenConfigurationSupported()) {
                    updateCustomScreenComponents(writeDb,
                            readScreenComponents((String) manifest.getRegionOptions().getSettings().get("SCREENCONFIGURATION")));
                }

                _logger.infoFormat("requestRouteLoad loaded route: %s", newRoute.toString());
                _logger.infoFormat("requestRouteLoad software version: %s; OS version: %s %d %s",
                        ConfigurationManager.getInstance().getSoftwareVersion(),
                        Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.INCREMENTAL);
                Analytics.getInstance().logEvent("loadRoute");

                // This is the only point where the load is marked successful. An exception at any
                // earlier step leaves it unmarked.
                writeDb.setTransactionSuccessful();
            } finally {
                DatabaseConnectionPool.returnConnection(writeDb);
            }

            // Runs only after a successful load, once the main connection has been returned.
            notifyNotificationContentChanged();

            // The location database has its own pool and transaction. It is cleared only after the
            // main load's connection has been returned, so a failure here does not undo the route
            // load.
            DatabaseConnection writeLoc = LocationDatabaseConnectionPool.getTransaction();
            try {
                LocationDataAccess locationDataAccess = new LocationDataAccess(writeLoc);
                locationDataAccess.deleteAllAndResetSequence();
                writeLoc.setTransactionSuccessful();
            } finally {
                LocationDatabaseConnectionPool.returnConnection(writeLoc);
            }

            // The broadcast carries the bundled manifest state and goes only to receivers inside
            // this app.
            Intent intent = new Intent("com.zenverix.mobile.amx.RouteLoaded");
            intent.putExtra("com.zenverix.mobile.amx.ManifestState", bundleCurrentManifestState());
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
        }
    }


}
