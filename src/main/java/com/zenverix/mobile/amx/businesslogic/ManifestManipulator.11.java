package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;

import com.zenverix.mobile.amx.MessagingActivity;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DrivingDirectionDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.LocationCommentsDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.services.SpeechService;
import com.zenverix.mobile.amx.ui.presenters.NotificationPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.LocationServiceHistory;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.DeleteLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.SaveLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentRequestBaseMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.DateUtil;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AMX implementation of the manifest manipulator.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog           _logger        = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper  _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();

    /**
     * Sends the equipment assignment change to the server and stores any survey assignments and
     * new surveys it returns. Returns null when no route is stored. Returns an empty list in demo
     * mode. Otherwise returns the newly seen assignments that belong to work already done (see
     * below).
     */
    private ArrayList<SurveyAssignment> requestUpdateEquipment(UpdateEquipmentRequestBaseMessage message, List<EquipmentIdentity> assignedEquipmentList, List<EquipmentIdentity> unassignedEquipmentList) throws ManifestRequestException, MessagingClientException
    {
        _logger.infoFormat("requestUpdateEquipmentAssignments assignedEquipment: %s; unassignedEquipment: %s", assignedEquipmentList, unassignedEquipmentList);
        // This read connection is returned before the network call, so no pooled connection is
        // held while waiting for the server.
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        List<PrimaryKey> existingSurveys = new ArrayList<PrimaryKey>();
        Route route;

        try
        {
            route = new RouteDataAccess(connection).retrieveFirst();
            // With no route there is no server route key to address, so only the local equipment
            // lists are updated and no request is sent.
            if (route == null)
            {
                updateAssignedEquipment(assignedEquipmentList,unassignedEquipmentList,connection);
                return null;
            }

            SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
            for (Survey survey : surveyDataAccess.retrieveAllSurveys())
            {
                existingSurveys.add(survey.getSurveyKey());
            }
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Every locally stored survey key goes with the request, even when the list is empty.
        message.setExistingSurveyKeys(existingSurveys);
        Message responseMessage;
        ArrayList<SurveyAssignment> newAssignments = new ArrayList<SurveyAssignment>();
        // Demo mode stops here: equipment is not updated and no change event is fired.
        if (DemoFactory.isDemo())
        {
            return newAssignments;
        }
        else
        {
            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("requestUpdateEquipment", _config, route.getServerRouteKey());

            responseMessage = messagingClient.sendAndReceiveMessage(message);

        }

        // Any response that is neither this type nor an error falls through with no database
        // change, still fires the change event and returns an empty list.
        if (MessageType.UpdateEquipmentAssignmentsResponse == responseMessage.getType())
        {
            UpdateEquipmentAssignmentsResponseMessage responseMessageObject = (UpdateEquipmentAssignmentsResponseMessage)responseMessage;

            // One transaction covers the assignment replacement, the new surveys and the equipment
            // update. It is marked successful only after all of them complete, so they stand or
            // fall together.
            connection = DatabaseConnectionPool.getTransaction();
            try
            {
                SurveyAssignmentReadDataAccess surveyAssignmentsReadDA = new SurveyAssignmentReadDataAccess(connection);
                SurveyAssignmentWriteDataAccess surveyAssignmentsWriteDA = new SurveyAssignmentWriteDataAccess(connection);
                FormControlInstanceReadDataAccess formControlInstanceReadDA = new FormControlInstanceReadDataAccess(connection);

                if(responseMessageObject.getSurveyAssignments() != null)
                {
                    List<SurveyAssignment> existingSurveyAssignments = surveyAssignmentsReadDA.retrieveAll();
                    List<SurveyAssignment> completedSurveys = new ArrayList<SurveyAssignment>();

                    // Runs on the server's assignments before any of them are inserted below.
                    populateEquipmentKeys(responseMessageObject.getSurveyAssignments(), connection);

                    // Stored assignments that already have recorded responses are kept. All others
                    // are deleted, so the server's list replaces them.
                    for (SurveyAssignment assignment : existingSurveyAssignments)
                    {
                        List<FormControlInstance> instance = formControlInstanceReadDA.retrieveResponsesFor(assignment,true);
                        if(instance != null && instance.size() != 0)
                        {
                            completedSurveys.add(assignment);
                        }
                        else
                        {
                            surveyAssignmentsWriteDA.delete(assignment.getKey());
                        }
                    }

                    Route.State routeState = new ManifestProvider().getRouteState();
                    List<Stop> stops = new ManifestProvider().getCompletedStops();

                    for (SurveyAssignment assignment : responseMessageObject.getSurveyAssignments())
                    {
                        // Matching uses SurveyAssignment.equals. An incoming assignment equal to a
                        // kept completed one is not inserted a second time.
                        if (!completedSurveys.contains(assignment))
                        {
                            surveyAssignmentsWriteDA.insert(assignment);
                        }

                        // Only assignments not stored before this call are reported back. Of
                        // these, only ones whose moment has already passed count: pre-route
                        // surveys once the route is past RouteStarted, or stop surveys whose stop
                        // is in the completed list.
                        if(!existingSurveyAssignments.contains(assignment))
                        {
                        	// Relies on the declaration order of Route.State: every state declared
                        	// after RouteStarted counts as past it.
                        	if (assignment.getPerformedAt() == PerformedAt.PreRoute && routeState.ordinal() > Route.State.RouteStarted.ordinal())
                        	{
                        			newAssignments.add(assignment);
                        	}
                        	else if (assignment.getPerformedAt() == PerformedAt.Stop)
                        	{
                        		Boolean isCompleted = false;
                        		for (Stop stop : stops)
                                {
                    			    if(stop.getInternalStopId() == assignment.getInternalStopId())
                    			    {
                    			    	isCompleted = true;
                    			    	break;
                    			    }
                                }
                    			if(isCompleted == true)
                    			{
                    				newAssignments.add(assignment);
                    			}
                        		
                        	}
                        }
                    }
                }

                // Each new survey is stored with its form controls in the same transaction.
                if(responseMessageObject.getNewSurveys() != null)
                {
                    SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
                    FormControlDataAccess formControlDataAccess = new FormControlDataAccess(connection);

                    for (SurveyWithQuestions surveyWithQuestions : responseMessageObject.getNewSurveys())
                    {
                        surveyDataAccess.insert(surveyWithQuestions.getSurvey());
                        formControlDataAccess.insertAll(surveyWithQuestions.getFormControls());
                    }
                }
                updateAssignedEquipment(assignedEquipmentList,unassignedEquipmentList,connection);
                connection.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(connection);
            }
        }
        else if (MessageType.ErrorMessage == responseMessage.getType())
        {
            throw new ManifestRequestException((ErrorMessage)responseMessage);
        }
        // Fired for every non-error response that reaches here, even when the response carried no
        // assignments.
        fireSurveyAssignmentsChanged();
        return newAssignments;
    }

    /**
     * Fetches up to maxResults service history entries for one location, dated no later than
     * maxDate, and stores them. Parse failures propagate and leave the transaction unmarked.
     */
    public void requestServiceLocationsHistory(int maxResults, ServiceLocationIdentity locationIdentity, boolean removeExisting, Date maxDate)
            throws ManifestRequestException, MessagingClientException, ParseException
    {

        _logger.debugFormat("requestServiceLocationsHistory maximumServiceDate:%s, locationIdentity:%s", maxDate, locationIdentity);
        LocationServiceHistoryRequestMessage message = new LocationServiceHistoryRequestMessage();
        message.setLimit(maxResults);
        message.setMaximumServiceDate(maxDate);
        message.setLocationIdentity(locationIdentity);

        Message responseMessage;

        if (DemoFactory.isDemo())
        {
            responseMessage = DemoMessenger.createLocationServiceHistoryResponse(message);
        }
        else
        {
            responseMessage = MessageHelper.configureSimpleMessagingClient("requestServiceLocationsHistory").sendAndReceiveMessage(message);
        }

        if (MessageType.LocationServiceHistory == responseMessage.getType())
        {
            LocationServiceHistoryMessage responseMessageObject = (LocationServiceHistoryMessage)responseMessage;
            DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
            try
            {
                ServiceHistoryDataAccess da = new ServiceHistoryDataAccess(connection);

                // The delete shares the transaction with the inserts below. If the loop throws,
                // the old history is not replaced.
                if (removeExisting)
                {
                    da.deleteHistoryForLocation(locationIdentity);
                }

                // Every field arrives as a string. A bad date throws ParseException, and a missing
                // or non-numeric internalStopId throws NumberFormatException.
                for (Map<String, String> historyDetail : responseMessageObject.getServiceHistory())
                {
                    LocationServiceHistory d = new LocationServiceHistory();
                    d.setLocationIdentity(locationIdentity);
                    d.setActualArrival(DateUtil.parseDate(historyDetail.get("actualArrival")));
                    d.setInternalStopId(Integer.valueOf(historyDetail.get("internalStopId")));
                    d.setIsDeliveryRoute(Boolean.parseBoolean(historyDetail.get("isDeliveryRoute")));
                    d.setRegion(new Region(historyDetail.get("regionId")));
                    d.setRouteDate(DateUtil.parseDate(historyDetail.get("routeDate")));
                    d.setRouteId(historyDetail.get("routeId"));

                    // look for an already stored item with the same identity
                    LocationServiceHistory existingItem = da.retrieveServiceHistoryWithIdentity(d);
                    if (existingItem == null)
                    {
                        _logger.infoFormat("Adding new Stop data retrieved: " + historyDetail.toString());
                        da.insert(d);
                    }
                    else
                    {
                        // transfer into existing item.
                        _logger.infoFormat("Ignoring retrieved Stop Data: " + historyDetail.toString() +
                                " as existingItem already exists: routeDate: " + existingItem.getRouteDate()
                                + ", RouteId: " + existingItem.getRouteId() + ", StopArrival: " + existingItem.getActualArrival());
                        // update the primary key record
                        d.getKey().setValue(existingItem.getKey().getValue());
                        // The retrieved values overwrite the stored row under its existing key,
                        // despite the "Ignoring" log text.
                        da.update(d);
                    }
                }
                connection.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(connection);
            }
        }
        else if (MessageType.ErrorMessage == responseMessage.getType())
        {
            throw new ManifestRequestException((ErrorMessage)responseMessage);
        }
    }

    /**
     * Returns true when the server had more older comments than maxResults. A null maxResults
     * requests without a limit and always returns false.
     */
    public boolean requestLocationComments(Integer maxResults, ServiceLocationIdentity locationIdentity, boolean requestOlderResults, boolean requestNewerResults, boolean replaceExisting) throws MessagingClientException, ManifestRequestException
    {

        boolean hasMoreOlderComments = false;
        _logger.debugFormat("requestLocationComments locationIdentity: %s", locationIdentity);

        // The oldest stored key becomes the request's maximum key, so older comments are fetched.
        // The newest stored key becomes the minimum key, so newer comments are fetched. A flag
        // that is off sends an empty key instead.
        PrimaryKey leastKnownKey;
        if (requestOlderResults)
        {
            DatabaseConnection conn = null;
            try
            {
                conn = DatabaseConnectionPool.getConnection();
                LocationCommentsDataAccess da = new LocationCommentsDataAccess(conn);
                leastKnownKey = da.getLeastCommentID(locationIdentity);
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(conn);
            }
        }
        else
        {
            leastKnownKey = new PrimaryKey();
        }

        PrimaryKey greatestKnownKey;
        if (requestNewerResults)
        {
            DatabaseConnection conn = null;
            try
            {
                conn = DatabaseConnectionPool.getConnection();
                LocationCommentsDataAccess da = new LocationCommentsDataAccess(conn);
                greatestKnownKey = da.getGreatestCommentID(locationIdentity);
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(conn);
            }
        }
        else
        {
            greatestKnownKey = new PrimaryKey();
        }

        LocationCommentsRequestMessage message = new LocationCommentsRequestMessage();
        message.setLocationIdentity(locationIdentity);
        // One extra comment is requested to detect whether more exist without a second call. For
        // example, maxResults 20 asks for 21; if 21 arrive, the last is dropped and the result is
        // true.
        message.setLimit(maxResults != null ? maxResults + 1 : null);
        message.setMaximumPrimaryKey(leastKnownKey);
        message.setMinimumPrimaryKey(greatestKnownKey);

        Message responseMessage;

        if (DemoFactory.isDemo())
        {
            responseMessage = DemoMessenger.createLocationCommentsResponse(message);
        }
        else
        {
            responseMessage = MessageHelper.configureSimpleMessagingClient("requestLocationComments").sendAndReceiveMessage(message);
        }

        if (MessageType.LocationComments == responseMessage.getType())
        {
            LocationCommentsMessage responseMessageObject = (LocationCommentsMessage)responseMessage;
            DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
            try
            {
                LocationCommentsDataAccess da = new LocationCommentsDataAccess(connection);

                List<LocationComment> comments = responseMessageObject.getComments();

                if (maxResults != null && comments.size() > maxResults)
                {
                    hasMoreOlderComments = true;
                    // intValue() selects List.remove(int), removing the element at index
                    // maxResults, which is the extra one. With the Integer itself, remove(Object)
                    // would be called instead.
                    comments.remove(maxResults.intValue());
                }

                da.mergeComments(comments, locationIdentity, replaceExisting);
                connection.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(connection);
            }
        }
        else if (MessageType.ErrorMessage == responseMessage.getType())
        {
            throw new ManifestRequestException((ErrorMessage)responseMessage);
        }
        return hasMoreOlderComments;
    }

    /**
     * Stores the comment locally and queues a save message in the same transaction, so neither
     * persists without the other. Demo mode only stores it.
     */
    public void addLocationComment(LocationComment comment)
    {
        _logger.debugFormat("addLocationComment");
        SaveLocationCommentsMessage saveMessage = new SaveLocationCommentsMessage();
        List<LocationComment> comments = new ArrayList<LocationComment>(1);
        comments.add(comment);
        saveMessage.setComments(comments);

        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        LocationCommentsDataAccess locationCommentsDataAccess = new LocationCommentsDataAccess(connection);
        try
        {
            locationCommentsDataAccess.insert(comment);
            if (!DemoFactory.isDemo())
            {
                _messageHelper.queueMessage(connection, saveMessage);
            }
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * The comment is only marked deleted locally. The queued delete message identifies it by its
     * server key.
     */
    public void deleteLocationComment(LocationComment comment)
    {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        LocationCommentsDataAccess locationCommentsDataAccess = new LocationCommentsDataAccess(connection);
        try
        {
            locationCommentsDataAccess.markCommentDeleted(comment);

            List<PrimaryKey> commentKeys = new ArrayList<PrimaryKey>(1);
            commentKeys.add(comment.getServerKey());

            DeleteLocationCommentsMessage deleteMessage = new DeleteLocationCommentsMessage();
            deleteMessage.setCommentKeys(commentKeys);

            if (!DemoFactory.isDemo())
            {
                _messageHelper.queueMessage(connection, deleteMessage);
            }
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Returns null in demo mode, on a null or non-directions response, on an empty direction list,
     * or on a messaging error. The error is logged here and not thrown, unlike the other requests.
     */
    DrivingDirection requestDrivingDirections(Coordinate origin, Coordinate destination)
    {
        _logger.debugFormat("requestDrivingDirections origin: %s destination: %s", origin, destination);
        DrivingDirection returnDirection=null;

        DrivingDirectionsRequestMessage message = new DrivingDirectionsRequestMessage();
        message.setOrigin(origin);
        message.setDestination(destination);
        // Directions are requested in the device's default language.
        message.setLanguage(Locale.getDefault().getLanguage());


        if(!DemoFactory.isDemo())
        {
            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("requestDrivingDirections", _config, new ManifestProvider().getServerRouteKey());
            try
            {
                Message responseMessage = messagingClient.sendAndReceiveMessage(message);

                if (responseMessage != null)
                {
                    if (MessageType.DrivingDirections == responseMessage.getType())
                    {
                        DrivingDirectionsMessage directionsMessage = (DrivingDirectionsMessage)responseMessage;
                        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
                        try
                        {
                            DrivingDirectionDataAccess ddda = new DrivingDirectionDataAccess(connection);
                            if(!directionsMessage.getDirections().isEmpty())
                            {
                                // Only the first direction returned is stored and returned.
                                returnDirection = directionsMessage.getDirections().get(0);
                                ddda.insert(returnDirection);
                            }
                            connection.setTransactionSuccessful();
                        }
                        finally
                        {
                            DatabaseConnectionPool.returnConnection(connection);
                        }
                    }
                }
            }
            catch (MessagingClientException e)
            {
                _logger.error("requestDrivingDirections messaging client error", e);
            }
        }
        return returnDirection;
    }

    /**
     * Stores the notification if it has no key yet. It then shows it, fires count and content
     * events, and speaks it when in transit. A notification that already has a key is not inserted
     * again but is still shown and announced.
     */
    public void addNotification(Notification notification)
    {
        DatabaseConnection connection = null;
        EnumMap<Notification.Type, Integer> notificationCount;
        boolean inTransit;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            NotificationDataAccess da = new NotificationDataAccess(connection);
            if (!notification.getKey().hasValue())
            {
                da.insert(notification);
                connection.setTransactionSuccessful();
            }

            // Counts and transit state are read on the same connection before it is returned. The
            // UI work below runs without holding it.
            notificationCount = ManifestProvider.getNotificationCount(connection);
            inTransit = isInTransit(connection);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        Intent intent = new Intent(ZenverixApplication.getInstance(), MessagingActivity.class);
        intent.putExtra("EXTRA_NOTIFICATION_TYPE", notification.getType());
        // The map must hold entries for Alert, Note and Correspondence, or unboxing fails. Update
        // notifications are not part of this total.
        int totalCount = notificationCount.get(Notification.Type.Alert) + notificationCount.get(Notification.Type.Note) + notificationCount.get(Notification.Type.Correspondence);
        NotificationHelper.getInstance().showNotification(notification, totalCount, intent);

        fireNotificationCountChanged(notificationCount);
        notifyNotificationContentChanged();

        if (notification.getType() == Notification.Type.Alert)
        {
            fireAlertNotificationAdded(notification.getKey());
        }

        // The title is spoken before the message.
        if (inTransit)
        {
            NotificationPresenter presenter = new NotificationPresenter(notification);
            SpeechService.say(ZenverixApplication.getInstance(), presenter.getTitle().toString());
            SpeechService.say(ZenverixApplication.getInstance(), presenter.getMessage().toString());
        }
    }

    public void addNotification(Notification.Type type, String title, String message)
    {
        // Update notifications are dropped here when the rule is on. The four-argument overload
        // applies no such filter.
        if (RouteRules.disableRouteUpdateAlerts() && type == Notification.Type.Update)
        {
            return;
        }
        this.addNotification(type, title, message, false);
    }

    public void addNotification(Notification.Type type, String title, String message, boolean isRouteless)
    {
        Notification notification = new Notification(message, false, title, Notification.Direction.Inbound, type, null);
        notification.isRouteless(isRouteless);
        this.addNotification(notification);
    }
}
