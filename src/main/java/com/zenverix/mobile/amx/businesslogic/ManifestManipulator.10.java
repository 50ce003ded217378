package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.CopilotEquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.RegionDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ScreenComponentDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.access.UserDefinedFieldMetadataDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.EquipmentDropHookMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentIdentityListResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.MatchingEquipmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.StopTransferRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsRequestMessage;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.UsageDetails;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");

    private final MessageHelper _messageHelper = new MessageHelper();

    /**
     * _config belongs to the base class. Java runs this initializer after the base constructor, so
     * _config must already be set by then.
     */
    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();

    public List<EquipmentIdentity> requestMatchingEquipment(String equipmentIdStartsWith,
                                                     boolean preferUnassignedMatch )
            throws ManifestRequestException, MessagingClientException
    {
        // In demo mode a canned response is used, with no server round trip and no type check.
        final MatchingEquipmentRequestMessage requestMsg =
                new MatchingEquipmentRequestMessage(equipmentIdStartsWith, preferUnassignedMatch);

        final EquipmentIdentityListResponseMessage responseMsg;

        if (DemoFactory.isDemo())
        {
            responseMsg = DemoMessenger.createMatchingEquipmentResponseMessage();
        }
        else
        {
            final MessagingClient messageClient =
                    MessageHelper.configureSimpleMessagingClient("requestMatchingEquipment");
            final Message responseMessage = messageClient.sendAndReceiveMessage(requestMsg);

            responseMsg = _messageHelper
                    .validateMessageType(responseMessage, EquipmentIdentityListResponseMessage.class, true);
        }

        return responseMsg.getEquipment();
    }

    /**
     * Returns the destination route ID reported by the server. In demo mode the response is built
     * from destinationRoute.
     */
    public String requestStopTransfer(List<Long> stopIds, long sourceRouteId, long expectedStopSequence,
                                      String destinationRoute, List<Long> untransferredStops) throws ManifestRequestException, MessagingClientException
    {
        _logger.infoFormat("requestStopTransfer from %d to %s for stops %s", sourceRouteId, destinationRoute,
                        stopIds.toString());

        final StopTransferRequestMessage requestMsg = new StopTransferRequestMessage(sourceRouteId,
                                                                                     stopIds,
                                                                                     expectedStopSequence,
                                                                                     destinationRoute);
        final Message responseMessage;
        final MessagingClient messageClient = MessageHelper.configureSimpleMessagingClient("requestStopTransfer");

        if (DemoFactory.isDemo())
        {
            responseMessage = DemoMessenger.createStopTransferResponseMessage(destinationRoute);
        }
        else
        {
            responseMessage = messageClient.sendAndReceiveMessage(requestMsg);
        }

        // An ErrorMessage becomes a ManifestRequestException before the type check. This keeps the
        // server's own error code instead of the generic one used below.
        if (responseMessage.getType() == MessageType.ErrorMessage)
        {
            throw new ManifestRequestException((ErrorMessage) responseMessage);
        }
        else if (responseMessage.getType() != MessageType.StopTransferResponse)
        {
            throw new ManifestRequestException(ErrorCode.ClientExceptionWhileProcessingRequest,
                            ZenverixApplication.getInstance()
                                            .getString(R.string.error_unexpected_response, responseMessage.getType()));
        }

        final StopTransferResponseMessage responseMsg =
                        _messageHelper.validateMessageType(responseMessage, StopTransferResponseMessage.class, true);

        // Record the stops the server could not transfer
        for (Pair<Long, String> transferFail : responseMsg.getUntransferredStopInfo())
        {
            // untransferredStops is filled in place for the caller, with one entry per stop the
            // server refused.
            untransferredStops.add(transferFail.first);
            _logger.errorFormat("Could not transfer stop '%d'; Server error code '%s'", transferFail.first,
                                            transferFail.second);
        }

        // Cancel the transferred stops locally, applying the updated route times
        for (long stopId : stopIds)
        {
            // Stops listed in untransferredStops are never cancelled locally, including entries
            // the caller placed there before the call. The long is boxed, so contains compares by
            // value.
            if (!untransferredStops.contains(stopId))
            {
                // Each transferred stop is cancelled using the route times from the response, so
                // the source route takes on the server's replanned times.
                serverCancelStop(stopId, responseMsg.getUpdatedRoutePlannedArrivalTime(),
                                 responseMsg.getUpdatedRoutePlannedDepartureTime(),
                                 responseMsg.getUpdatedRoutePlannedCompletionTime());
            }
        }

        return responseMsg.getDestinationRouteId();
    }

    /**
     * Use this method when first logging on. Most of the other manipulator methods operate on a loaded route.
     *
     * @param employee Employee object to be stored in the data store
     * @param regions Collection of Region objects to be stored in the data store.
     * @param surveys Collection of all surveys and their form controls to be stored in the data store
     * @param routelessFormAssignment Routeless forms that are tied to the user
     */
    private void logOn(Employee employee, List<Region> regions, SurveyList surveys, List<SurveyAssignment> routelessFormAssignment,
                       EquipmentTypeList equipmentTypeList, List<UserDefinedFieldMetadata> userDefinedFieldMetadataList)
    {
        // Every store below runs in one transaction. If any step throws, setTransactionSuccessful
        // is never reached, and the analytics and broadcast after the finally block are skipped.
        // regions may be null. The other lists must not be null.
        DatabaseConnection db = null;

        try
        {
            db = DatabaseConnectionPool.getTransaction();

            // Save employee object

            EmployeeDataAccess employeeAccess = new EmployeeDataAccess(db);

            // Afterwards exactly one employee row remains: the one inserted below.
            employeeAccess.deleteAll();

            // Every logon starts the employee OffDuty, whatever status was passed in.
            employee.setStatus(Employee.EmployeeStatus.OffDuty);

            employeeAccess.insert(employee);

            // Save regions

            RegionDataAccess regionAccess = new RegionDataAccess(db);
            regionAccess.deleteAllAndResetSequence();

            if(regions != null)
            {
                regionAccess.insertAll(regions);
            }

            // Save surveys
            SurveyDataAccess surveyAccess = new SurveyDataAccess(db);
            FormControlDataAccess formControlDataAccess = new FormControlDataAccess(db);

            surveyAccess.deleteAll();
            formControlDataAccess.deleteAll();

            // The survey and form control tables were cleared above in every case. When the list
            // is not marked updated, they stay empty after logon.
            if(surveys.isUpdated())
            {
                for (SurveyWithQuestions surveyWithQuestions : surveys.getList())
                {
                    surveyAccess.insert(surveyWithQuestions.getSurvey());
                    formControlDataAccess.insertAll(surveyWithQuestions.getFormControls());
                }
            }

            // Store the routeless form assignments

            SurveyAssignmentWriteDataAccess surveyAssignmentAccess = new SurveyAssignmentWriteDataAccess(db);
            surveyAssignmentAccess.deleteAllAndResetSequence();

            ManifestProvider manifestProvider = new ManifestProvider();

            if( routelessFormAssignment.size() > 0)
            {
                for(SurveyAssignment surveyAssignment: routelessFormAssignment)
                {
                    // Skip invalid assignments
                    if (manifestProvider.isAssignmentValid(surveyAssignment))
                    {
                        surveyAssignmentAccess.insert(surveyAssignment);
                    } else
                    {
                        _logger.warnFormat("Invalid routeless form assignment %s", surveyAssignment);
                    }
                }
            }

            // Save Equipment Types from a logon response

            if(equipmentTypeList.isUpdated())
            {
                // Equipment types and copilot types are replaced only when the list is marked
                // updated. Otherwise the stored rows are left as they were.
                EquipmentTypeDataAccess equipmentTypeDataAccess = new EquipmentTypeDataAccess(db);
                equipmentTypeDataAccess.deleteAll();

                List<EquipmentType> equipmentTypes = equipmentTypeList.getList();
                equipmentTypeDataAccess.insertAll(equipmentTypes);

                List<CopilotEquipmentType> copilotTypeList = new ArrayList<>();
                for (EquipmentType equipmentType: equipmentTypes)
                {
                    CopilotEquipmentType copilotEquipmentType = equipmentType.getCopilotEquipmentType();
                    if (null != copilotEquipmentType)
                    {
                        // Each copilot type is tied to its parent equipment type through the key
                        // before insertion. Types without a copilot entry add nothing to the
                        // copilot table.
                        copilotEquipmentType.setEquipmentTypeKey(equipmentType.getKey().getValue());
                        copilotTypeList.add(copilotEquipmentType);
                    }
                }

                CopilotEquipmentTypeDataAccess copilotEquipmentTypeDataAccess = new CopilotEquipmentTypeDataAccess(db);
                copilotEquipmentTypeDataAccess.deleteAll();
                copilotEquipmentTypeDataAccess.insertAll(copilotTypeList);

            }

            // Reset all assignment
            EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(db);
            // Equipment rows are kept, but all of them are unassigned, so no assignment survives a
            // logon.
            equipmentDataAccess.unassignAll();

            UserDefinedFieldMetadataDataAccess userDefinedFieldMetadataDataAccess = new UserDefinedFieldMetadataDataAccess(db);
            userDefinedFieldMetadataDataAccess.deleteAll();
            userDefinedFieldMetadataDataAccess.insertAll(userDefinedFieldMetadataList);

            // Success
            db.setTransactionSuccessful();

        } finally
        {
            DatabaseConnectionPool.returnConnection(db);
        }

        // Reached only when every store above completed without throwing and the connection has
        // been returned.
        Analytics.getInstance().logUsage(UsageDetails.UsageType.Logon);

        Intent intent = new Intent("com.zenverix.mobile.amx.Login");
        // A local broadcast, so only receivers inside this process see the logon.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Replaces all stored screen components. An empty custom list stores the defaults unchanged.
     * Otherwise custom entries are merged over the defaults by configuration type and component
     * type.
     */
    void updateCustomScreenComponents(DatabaseConnection db, List<ScreenComponent> customScreenComponents)
    {
        _logger.debug("requestRouteLoad, processing screen configuration");

        ScreenComponentDataAccess componentDataAccess = new ScreenComponentDataAccess(db);

        List<ScreenComponent> defaultScreenComponents = getDefaultScreenComponents(db.getContext());
        List<ScreenComponent> fullScreenComponents = new ArrayList<>(customScreenComponents.size());

        if (customScreenComponents.size() > 0)
        {
            Map<ScreenComponentIdentity, ScreenComponent> componentMap = new HashMap<>(defaultScreenComponents.size());

            for (ScreenComponent sc : defaultScreenComponents)
            {
                componentMap.put(new ScreenComponentIdentity(sc.getConfigurationType(), sc.getType()), sc);
            }

            for (ScreenComponent currentComponent : customScreenComponents)
            {
                ScreenComponentIdentity currentComponentId = new ScreenComponentIdentity(currentComponent.getConfigurationType(),
                                                                                  currentComponent.getType());

                // Only a non-survey component asking for Default display takes its display and
                // priority from the matching default. Survey components and components with an
                // explicit display are stored as sent.
                if (currentComponent.getDisplay() == ScreenComponentDisplay.Default &&
                                currentComponent.getType() != ScreenComponentType.Survey)
                {
                    if (componentMap.get(currentComponentId) != null)
                    {
                        currentComponent.setDisplay(componentMap.get(currentComponentId).getDisplay());
                        currentComponent.setPriority(componentMap.get(currentComponentId).getPriority());
                    }
                    else
                    {
                        _logger.warn("Can't find default configuration for component " + currentComponentId + ". Component will be hidden.");
                        currentComponent.setDisplay(ScreenComponentDisplay.Hidden);
                    }
                }

                fullScreenComponents.add(currentComponent);
                // The entry is removed whatever its display, so any custom entry, even one with an
                // explicit display, suppresses its default. A second custom entry with the same
                // identity removes nothing, and both are kept.
                componentMap.remove(currentComponentId);
            }

            // Defaults that no custom entry matched are appended after the custom ones, in HashMap
            // iteration order. With defaults A, B, C and custom B, the stored list is B followed
            // by A and C in map order.
            fullScreenComponents.addAll(componentMap.values());

            componentDataAccess.deleteAll();
            componentDataAccess.insertAll(fullScreenComponents);
        }
        else
        {
            // Populate database with default Screen Components

            componentDataAccess.deleteAll();
            componentDataAccess.insertAll(defaultScreenComponents);
        }
    }

    @Override
    public void requestServiceLocationsUpdate(Employee employee, String requestedSubstring,
                    LocationsUpdateRequestMessage.LocationUpdateType locationUpdateType) throws MessagingClientException
    {
        _logger.debugFormat("requestLocationsUpdate employee:%s", employee);

        Date updMark;
        Message responseMsg;
        LocationsUpdateMessage locUpdMsg;
        LocationsUpdateRequestMessage locUpdReqMsg = new LocationsUpdateRequestMessage();

        DatabaseConnection db = DatabaseConnectionPool.getConnection();
        try
        {
            locUpdReqMsg.setRegionId(employee.getRegion());
            locUpdReqMsg.setEmployeeId(employee.getId());
            locUpdReqMsg.setSubstring(requestedSubstring);
            locUpdReqMsg.setLocationUpdateType(locationUpdateType);

            ManifestProvider manifestProvider = new ManifestProvider(db);

            LocationWithDetails lastLocation = manifestProvider.getLastKnownLocation();
            // Position fallback order is the device location, then the stop completed or skipped
            // most recently, then the origin of the first loaded route. Without a loaded route
            // there is no fallback.
            if (lastLocation != null)
            {
                locUpdReqMsg.setCurrentPosition(CoordinateUtil.convertFromLocation(lastLocation));
            }
            else
            {
                RouteDataAccess rda = new RouteDataAccess(db);
                if (rda.hasLoadedRoute())
                {
                    // Attempt to use the location of the stop completed/skipped most recently.
                    StopDataAccess sda = new StopDataAccess(db);
                    Stop previousStop = sda.retrievePreviousStop();
                    if (previousStop != null)
                    {
                        locUpdReqMsg.setCurrentPosition(previousStop.getLocation().getCoordinate());
                    }
                    else
                    {
                        locUpdReqMsg.setCurrentPosition(rda.retrieveFirst().getOrigin().getCoordinate());
                    }
                }
            }

            // The request is never sent without a position.
            if (locUpdReqMsg.getCurrentPosition() == null)
            {
                throw new MessagingClientException("No device location available. Is Location enabled?");
            }

            if (_productFamilyConfig.isDifferentialServiceLocationUpdateSupported())
            {
                ServiceLocationDataAccess sda = new ServiceLocationDataAccess(db);
                // Sending the known identities is done only when the product family supports
                // differential updates.
                locUpdReqMsg.setKnownLocationIdentities(sda.getKnownIdentities());
            }

            updMark = getLastLocationSync(db);
            locUpdReqMsg.setLastUpdate(updMark);

        }
        finally
        {
            // The read connection is returned before the network call, so no connection is held
            // while waiting for the server.
            DatabaseConnectionPool.returnConnection(db);
        }

        // The new sync mark is taken before the request is sent, so it is never later than the
        // moment the server was asked. It is persisted only after the response has been applied.
        updMark = Clock.currentGMT();

        // Demo mode here is chosen by the employee's credentials, not by DemoFactory.isDemo().
        if (DemoFactory.isDemoUserCredentials(employee.getCredentials()))
        {
            responseMsg = DemoMessenger.createLocationUpdateResponse(locUpdReqMsg);
        }
        else
        {
            final MessagingClient messageClient = MessageHelper.configureSimpleMessagingClient("requestServiceLocationsUpdate");

            responseMsg = messageClient.sendAndReceiveMessage(locUpdReqMsg);
        }

        // Only LocationsUpdate is applied and only ErrorMessage raises an exception. Any other
        // response type returns quietly and leaves the stored sync mark unchanged.
        if (MessageType.LocationsUpdate == responseMsg.getType())
        {
            locUpdMsg = (LocationsUpdateMessage) responseMsg;

            // Store the modifiedLocations received to the data store
            db = DatabaseConnectionPool.getTransaction();
            try
            {
                ConsigneeHistoryDataAccess historyDataAccess = new ConsigneeHistoryDataAccess(db);

                ServiceLocationDataAccess locationDataAccess = new ServiceLocationDataAccess(db);

                locationDataAccess.syncLocations(locUpdMsg.getAdded(), locUpdMsg.getUpdated(), locUpdMsg.getDeleted());

                if (RouteRules.showConsigneeHistory())
                {
                    //in order to not need to change the data access for service locations, manually handle deleting and inserting consignee history
                    for (ServiceLocationIdentity serviceLocationId : locUpdMsg.getDeleted())
                    {
                        // Deleted locations lose all of their consignee history rows.
                        historyDataAccess.deleteAllForServiceLocation(serviceLocationId);
                    }

                    for (ServiceLocation serviceLocation : locUpdMsg.getUpdated())
                    {
                        //update the service location consignee history (clear old, add new)
                        historyDataAccess.deleteAllForServiceLocation(serviceLocation);
                        historyDataAccess.insertAll(serviceLocation.getConsigneeHistory());
                    }

                    for (ServiceLocation serviceLocation : locUpdMsg.getAdded())
                    {
                        // Added locations only insert history, with nothing cleared first.
                        historyDataAccess.insertAll(serviceLocation.getConsigneeHistory());
                    }
                }

                // Written in the same transaction as the location changes, so the mark and the
                // locations are committed together.
                setLastLocationSync(db, updMark);

                db.setTransactionSuccessful();

            }
            finally
            {
                DatabaseConnectionPool.returnConnection(db);
            }
        }
        else if (MessageType.ErrorMessage == responseMsg.getType())
        {
            ErrorMessage errorMessage = (ErrorMessage) responseMsg;
            throw new MessagingClientException(errorMessage.getMessage());
        }

    }

    /**
     * Only the additions are set on the message here. Both lists are passed to
     * requestUpdateEquipment.
     */
    public ArrayList<SurveyAssignment> requestUpdateEquipmentAssignments(List<EquipmentIdentity> assignedEquipmentToAdd, List<EquipmentIdentity> assignedEquipmentToRemove)
            throws ManifestRequestException, MessagingClientException
    {
        UpdateEquipmentAssignmentsRequestMessage requestMsg = new UpdateEquipmentAssignmentsRequestMessage();

        requestMsg.setAssignedEquipment(assignedEquipmentToAdd);

        return requestUpdateEquipment(requestMsg, assignedEquipmentToAdd, assignedEquipmentToRemove);
    }

    /**
     * Updates the local assignment, then queues a message for the server. Hooking equipment that
     * is already assigned, or dropping known equipment that is not assigned, returns early and
     * queues nothing. Dropping unknown equipment still queues the message.
     */
    public void performEquipmentDropHook(EquipmentDropHookInfo equipmentDropHookInfo)
    {
        DatabaseConnection db = null;

        try
        {
            db = DatabaseConnectionPool.getConnection();

            EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(db);

            // If Equipment is being assigned
            if (equipmentDropHookInfo.isHook())
            {
                // See if we have it saved
                Equipment equipment = equipmentDataAccess.retrieveByIdentity(equipmentDropHookInfo.getEquipmentIdentity());

                // This is the first time we use it. Therefore, put it in the database.
                if (null == equipment)
                {
                    // The first hook of unknown equipment creates it already assigned.
                    equipmentDataAccess.insert(new Equipment(equipmentDropHookInfo.getEquipmentIdentity(), true));
                }
                // We seem to already have saved it
                else
                {
                    // It is already assigned.
                    // Ignore the event and do not update.
                    if (equipment.isAssigned())
                    {
                        // Returning here skips the server message. The finally block still returns
                        // the connection.
                        return;
                    }
                    // Mark it assigned and save it
                    else
                    {
                        equipment.setIsAssigned(true);
                        equipmentDataAccess.update(equipment);
                    }
                }
            }
            // Equipment is being dropped
            else
            {
                // See if we have it saved
                Equipment equipment = equipmentDataAccess.retrieveByIdentity(equipmentDropHookInfo.getEquipmentIdentity());

                // If we don't have it saved, there is nothing to update locally; the server is still notified.
                if (null != equipment)
                {
                    // It is supposed to be already assigned since otherwise it cannot be unassigned.
                    // Ignore the event and do not update.
                    if (!equipment.isAssigned())
                    {
                        return;
                    }
                    // Mark it unassigned and save it
                    else
                    {
                        equipment.setIsAssigned(false);
                        equipmentDataAccess.update(equipment);
                    }
                }
            }

            // Let the servers know of the drop/pick up
            EquipmentDropHookMessage equipmentDropHookMessage = new EquipmentDropHookMessage(equipmentDropHookInfo);
            Date timestamp = Clock.currentGMT();
            equipmentDropHookMessage.setTimestamp(timestamp);

            ManifestProvider manifestProvider = new ManifestProvider();
            List<Stop> currentStops = manifestProvider.getCurrentStops();
            // With no current stop, the stop server key stays unset. Otherwise the first current
            // stop is used.
            if (currentStops.size() > 0)
            {
                Stop currentStop = currentStops.get(0);
                equipmentDropHookMessage.setStopServerKey(currentStop.getInternalStopId());
            }

            // Queued on the same connection as the local equipment change above.
            _messageHelper.queueMessage(db, equipmentDropHookMessage);

            db.setTransactionSuccessful();

        }
        finally
        {
            DatabaseConnectionPool.returnConnection(db);
        }

    }
}
