package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.messaging.StationaryPointNotificationHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.AssociateStationaryPointMessage;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;
import com.zenverix.mobile.base.messaging.entities.SurveyResponseMessage;
import com.zenverix.mobile.base.util.CollectionUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * App-level manifest operations. Each public method that opens a pooled transaction always returns
 * the connection in a finally block.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();

    public void associateStationaryPoint(final StationaryPoint point, final boolean geocodeStops)
    {
        _logger.debugFormat("Associating stationary point with stop(s) %s", point.toString());

        // With no associated stops, return before opening a transaction: nothing is saved, no
        // message is queued and no events fire.
        if (point.getAssociatedStops().size() == 0)
        {
            _logger.debug("No stops associated with stationary point.");
            return;
        }

        DatabaseConnection connection = null;

        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            StopDataAccess sda = new StopDataAccess(connection);
            List<Long> stopIds = point.getAssociatedStops();
            ServiceLocationDataAccess lda = new ServiceLocationDataAccess(connection);

            // Cancel a stationary point notification
            if(!point.isComplete())
            {
                StationaryPointNotificationHelper.getInstance().cancelCurrentStationaryPointNotification();
            }

            boolean saveAllStopsInManifest = point.isComplete();

            // If we know we have an unknown stop, remove it from the manifest and clear the ID.
            if (point.getAssociatedUnknownStopKey() != -1L)
            {
                removeStop(connection, new ManifestProvider(connection).getStop(point.getAssociatedUnknownStopKey()));
                point.setAssociatedUnknownStopKey(-1L);
                saveAllStopsInManifest = true;
            }

            List<Stop> orderedStops = new ArrayList<>();
            // Stops are processed in actual sequence order so arrival and departure times chain
            // forward from the point's start time.
            for(Long stopId : stopIds)
                CollectionUtil.insertSorted(orderedStops, sda.retrieveByInternalStopId(stopId), Stop.ACTUAL_SEQUENCE_ORDER);

            // Both sums are only filled for a completed point. plannedDiff covers only stops with
            // both planned times, so it stays 0 if none have them and the proportional split below
            // is skipped.
            long dwellDiff = 0;
            double plannedDiff = 0;
            if (point.isComplete())
            {
                dwellDiff = point.getEndTime().getTime() - point.getStartTime().getTime();

                //get sum of stop times
                for(Stop s : orderedStops)
                {
                    if (s.getDepart().getPlanned() != null && s.getArrive().getPlanned() != null)
                    {
                        plannedDiff += s.getDepart().getPlanned().getTime() - s.getArrive().getPlanned().getTime();
                    }
                }
            }

            Date arrivalDate;
            Date departDate;
            arrivalDate = departDate = point.getStartTime();

            for(Stop stop : orderedStops)
            {
                // Canceled stops become active again once associated
                if (stop.isCanceled())
                {
                    sda.updateAsUnCancelled(stop);
                    saveAllStopsInManifest = true;
                }

                _logger.infoFormat("Associating stop %s (%d) with stationary point",
                                   stop.getIdentifier(),
                                   stop.getInternalStopId());

                // Update the service location to the geocoded point
                lda.updateCoordinate(stop.getLocation(), point.getCoordinate());
                // With auto-arrive on and the point still in progress, only the coordinate is
                // updated; arrival and departure are left to the auto-arrive logic.
                if (Options.getInstance().isAutoArriveStopsEnabled() && !point.isComplete())
                    continue;

                arrivePastStop(connection,
                               stop,
                               arrivalDate,
                               DataQuality.GeoComputed,
                               ManifestChangeSource.User);

                if (point.isComplete())
                {
                    // Default departure when no proportional split applies: with several stops
                    // each one departs as it arrives (zero dwell), and a single stop takes the
                    // whole dwell up to the point's end time.
                    if (stopIds.size() > 1)
                    {
                        departDate = arrivalDate;
                    }
                    else
                    {
                        departDate = point.getEndTime();
                    }

                    // set the departure time based on the dwell time and planned time for this stop
                    Date pArriveDate = stop.getArrive().getPlanned();
                    Date pDepartDate = stop.getDepart().getPlanned();
                    if ((pArriveDate != null && pDepartDate != null) && plannedDiff > 0)
                    {
                        // Splits the point's dwell across stops in proportion to planned
                        // durations. E.g. a 30-minute dwell from 10:00 with stops planned at 10
                        // and 20 minutes: the first stop gets ratio 1/3 and departs 10:10, and the
                        // second arrives 10:10 and departs 10:30.
                        double plannedTimeRatio = (double)(pDepartDate.getTime() - pArriveDate.getTime()) / plannedDiff;
                        departDate = new Date(arrivalDate.getTime() + (long)(plannedTimeRatio * dwellDiff));
                    }

                    // the next stop arrives when this one departs
                    arrivalDate = departDate;

                    departPastStop(connection,
                                   stop,
                                   departDate,
                                   DataQuality.GeoComputed,
                                   ManifestChangeSource.User);
                }
            }

            // Removing the unknown stop, un-cancelling a stop, or completing the point changes the
            // manifest order, so every stop is renumbered 1..n by arrival time.
            if(saveAllStopsInManifest)
            {
                List<Stop> allStops = sda.retrieveAll();
                int sequence = 1;

                List<Stop> canceledStops = new ArrayList<>();
                // This list holds every stop in the manifest, not only canceled ones, sorted by
                // arrival time.
                CollectionUtil.insertRangeSorted(canceledStops, allStops, Stop.ARRIVAL_TIME_ORDER);

                for(Stop stopInQuestion : canceledStops)
                    sda.updateSequenceForInternalStopId(stopInQuestion.getInternalStopId(), sequence++);
            }
            final StationaryPointDataAccess stationaryPointDataAccess = new StationaryPointDataAccess(connection);
            stationaryPointDataAccess.update(point);

            // Queue up AssociateStationaryPoint
            final AssociateStationaryPointMessage message = new AssociateStationaryPointMessage();
            message.setEventStartTimeStamp(point.getStartTime());
            // An in-progress point has no end time yet, so the current time is sent as the end and
            // the message is flagged in progress.
            message.setEventEndTimeStamp(point.isComplete() ? point.getEndTime() : new Date());
            message.setEventCoordinate(point.getCoordinate());
            message.setGeocodeStops(geocodeStops);
            message.setStopIdentifiers(point.getAssociatedStops());
            message.setInProgress(!point.isComplete());
            _messageHelper.queueMessage(connection, message);

            // Only reached if every write above succeeded; any exception leaves the transaction
            // unmarked while the finally block still returns the connection.
            connection.setTransactionSuccessful();

            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                    .sendBroadcast(new Intent("com.zenverix.mobile.amx.StationaryPointsUpdated"));
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Listeners are notified only after the connection has been returned, and only when no
        // exception was thrown.
        fireManifestChanged(ManifestChangeSource.User);
        fireUnknownStopAssociated();
    }

    /**
     * Inserts a copy built from the given assignment in its own transaction; the passed assignment
     * is not written.
     */
    public void createDuplicateSurveyAssignment(SurveyAssignment assignment)
    {
        final SurveyAssignment newAssignment = new SurveyAssignment(assignment);
        DatabaseConnection connectionPooled = null;

        try
        {
            connectionPooled = DatabaseConnectionPool.getTransaction();
            SurveyAssignmentWriteDataAccess surveyWriteDataAccess = new SurveyAssignmentWriteDataAccess(connectionPooled);
            surveyWriteDataAccess.insert(newAssignment);
            connectionPooled.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connectionPooled);
        }
    }

    public Stop prependNonServiceableStop(Stop stopInQuestion, StopType stopType, long exceptionTime, IReasonCode reasonCode)
    {
        ManifestProvider provider = new ManifestProvider();
        Route route = provider.getRoute();

        // The stop is undelivered first so that its redelivered copy exists in the remaining stops
        // when they are searched below.
        undeliverStop(route,
                      stopInQuestion,
                      null,
                      true,
                      new Date(),
                      DataQuality.AutoCaptured);

        Stop nonServiceableStop = addNonServiceableStop(exceptionTime,
                                                        stopType,
                                                        stopInQuestion,
                                                        NonServiceableStopPlacementMethod.UndeliverCurrentStop,
                                                        reasonCode,
                                                        ManifestChangeSource.User);
        List<Stop> undeliveredStops = provider.getRemainingStops(true, route);
        Stop redeliveredStop = null;
        // Searches from the end so the most recently created copy of the undelivered stop is taken
        // when several share the same original ID.
        for (int i = undeliveredStops.size() - 1; i >= 0 ; i--)
        {
            if (undeliveredStops.get(i).getOriginalInternalStopId() == stopInQuestion.getInternalStopId())
            {
                redeliveredStop = undeliveredStops.get(i);
                break;
            }
        }

        if (redeliveredStop != null)
        {
            // Moves the redelivered copy to index 1, directly after the first remaining stop, and
            // then saves the whole remaining order.
            undeliveredStops.remove(redeliveredStop);
            undeliveredStops.add(1, redeliveredStop);

            List<Long> ids = new ArrayList<>(undeliveredStops.size());
            for (Stop s : undeliveredStops) ids.add(s.getInternalStopId());
            this.updateStopSequence(ids, ManifestChangeSource.User);
        }
        else
        {
            // No copy linked to the original stop was found after undelivering it, so no
            // resequencing is done.
            throw new IllegalArgumentException("Failed to find redelivered stop when adding mid-stop break or delay.");
        }

        return nonServiceableStop;
    }

    public Stop appendNonServiceableStop(Stop stopInQuestion, Date departureTimestamp, StopType stopType, long exceptionTime, IReasonCode reasonCode)
    {
        _logger.infoFormat("appendNonServiceableStop %s", stopInQuestion);

        // The current stop is departed before the non-serviceable stop is added, so the new stop
        // follows a completed stop.
        departStop(stopInQuestion,
                   departureTimestamp,
                   DataQuality.AutoCaptured,
                   ManifestChangeSource.User);

        return addNonServiceableStop(exceptionTime,
                                     stopType,
                                     stopInQuestion,
                                     NonServiceableStopPlacementMethod.CompleteCurrentStop,
                                     reasonCode,
                                     ManifestChangeSource.User);
    }

    public Stop suspendAndInsertNonServiceableStop(Stop stopInQuestion, StopType stopType, long exceptionTime, IReasonCode reasonCode)
    {
        Route route = new ManifestProvider().getRoute();

        // The current stop is redelivered before the new stop is added, matching the
        // SuspendCurrentStop placement.
        redeliverStop(route,
                      stopInQuestion,
                      true);

        return addNonServiceableStop(exceptionTime,
                                     stopType,
                                     stopInQuestion,
                                     NonServiceableStopPlacementMethod.SuspendCurrentStop,
                                     reasonCode,
                                     ManifestChangeSource.User);
    }

    public Stop insertNonServiceableStopInGroup(StopType stopType, long exceptionTime, IReasonCode reasonCode)
    {
        // Add the new stop to the manifest and update the group sequence, putting the new stop as the first stop.
        Stop exceptionStop = addNonServiceableStop(exceptionTime, stopType, null, NonServiceableStopPlacementMethod.Unspecified, reasonCode, ManifestChangeSource.User);
        // Passing only the new stop's ID makes it the first stop of the group.
        updateGroupStop(Collections.singletonList(exceptionStop.getInternalStopId()), DataQuality.AutoCaptured, new ArrayList<>());
        return exceptionStop;
    }

    void fireSoftwareVersionError(SoftwareVersionErrorMessage svem)
    {
        final ZenverixApplication application = ZenverixApplication.getInstance();
        // When OTA upgrade is disabled no broadcast is sent, so receivers never see the version
        // mismatch.
        if (application.shouldDisableOtaUpgrade())
        {
            _logger.warn("Will not attempt OTA upgrade because OTA upgrade is disabled.");
            return;
        }

        Intent volIntent = new Intent()
                .setAction("com.zenverix.mobile.amx.SoftwareVersionError")
                .putExtra("com.zenverix.mobile.amx.MobileSoftwareVersion", svem.getCurrentSoftwareVersion().getCurrentMobileVersion())
                .putExtra("com.zenverix.mobile.amx.ServerSoftwareVersion", svem.getCurrentSoftwareVersion().getCurrentServerVersion());
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(volIntent);
    }

    private void sendSurveyResponseMessage(final DatabaseConnection connection, final SurveyAssignment assignment)
    {
        // Grab form control instances that are on the assignment
        FormControlInstanceReadDataAccess formControlInstanceReadDataAccess = new FormControlInstanceReadDataAccess(connection);

        // Load up the assignment into a response object
        final SurveyResponse response = new SurveyResponse();
        response.setSurveyAssignment(assignment);
        response.getFormControlInstances().addAll(formControlInstanceReadDataAccess.retrieveResponsesFor(assignment, true));
        Collections.sort(response.getFormControlInstances(), FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR);

        // Send the message if there were any responses to send
        if(response.getFormControlInstances().size() > 0)
        {
            final SurveyResponseMessage message = new SurveyResponseMessage();
            message.setResponse(response);
            _messageHelper.queueMessage(connection, message);
        }

        // Now mark the assignment as sent
        new SurveyAssignmentWriteDataAccess(connection).markSurveyAssignmentAsSent(assignment);
    }

    void populateEquipmentKeys(final List<SurveyAssignment> assignments, final DatabaseConnection connection)
    {
        final EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(connection);
        // Fills equipment keys in place. Assignments with no equipment identity, or whose
        // equipment is not found, keep their current key.
        for (final SurveyAssignment assignment : assignments)
        {
            if (assignment.getEquipmentIdentity() != null)
            {
                final Equipment equipment = equipmentDataAccess.retrieveByIdentity(assignment.getEquipmentIdentity());
                if (equipment != null)
                {
                    assignment.getEquipmentKey().setValue(equipment.getKey().getValue());
                }
            }
        }
    }

    private void updateQuantityItemQuantity(DatabaseConnection databaseConnection, QuantityItem quantityItem, boolean updateAscendant, boolean updateDescendants)
    {
        // Detail levels not listed here write nothing for this item, but the parent and child
        // updates below still run.
        switch (quantityItem.getDetailLevel())
        {
            case Stop:
                new StopDataAccess(databaseConnection).updateQuantity(quantityItem);
                break;
            case Order:
                new OrderDataAccess(databaseConnection).updateQuantity(quantityItem);
                break;
            case LineItem:
                new LineItemDataAccess(databaseConnection).updateQuantity(quantityItem);
                break;
        }

        // Climbing to ancestors passes updateDescendants as false, so only the starting item's
        // children are written.
        if (updateAscendant)
        {
            QuantityItem parent = quantityItem.getParent();
            if (parent != null)
            {
                updateQuantityItemQuantity(databaseConnection, parent, true, false);
            }
        }

        // Each child call passes false for both flags, so it writes only that child and recurses
        // no further.
        if(updateDescendants)
            for(QuantityItem childItem : quantityItem.getDescendants())
                updateQuantityItemQuantity(databaseConnection, childItem, false, false);
    }

    private void updateQuantityItemLoadedQuantity(DatabaseConnection databaseConnection, QuantityItem quantityItem, boolean includeDescendants, boolean includeParents)
    {
        switch (quantityItem.getDetailLevel())
        {
            case Stop:
                new StopDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Loaded);
                break;
            case Order:
                new OrderDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Loaded);
                break;
            case LineItem:
                new LineItemDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Loaded);
                break;
        }

        // Here the item is written before its descendants; the unloaded variant writes descendants
        // first.
        if(includeDescendants)
            for(QuantityItem childItem : quantityItem.getDescendants())
                this.updateQuantityItemLoadedQuantity(databaseConnection, childItem, false, false);

        // Parents are walked with includeDescendants false so sibling items are not rewritten on
        // the way up.
        if(includeParents && quantityItem.getParent() != null)
        {
            QuantityItem parent = quantityItem.getParent();
            this.updateQuantityItemLoadedQuantity(databaseConnection, parent, false, true);
        }
    }

    private void updateQuantityItemUnloadedQuantity(DatabaseConnection databaseConnection, QuantityItem quantityItem, boolean includeDescendants, boolean includeParents)
    {
        // Descendants are written before this item, the reverse of the loaded variant.
        if(includeDescendants)
            for(QuantityItem childItem : quantityItem.getDescendants())
                this.updateQuantityItemUnloadedQuantity(databaseConnection, childItem, false, false);

        switch (quantityItem.getDetailLevel())
        {
            case Stop:
                new StopDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Unloaded);
                break;
            case Order:
                new OrderDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Unloaded);
                break;
            case LineItem:
                new LineItemDataAccess(databaseConnection).updateQuantityPart(quantityItem.getKey(), quantityItem.getQuantity(), Quantity.ComponentPart.Unloaded);
                break;
        }

        if(includeParents && quantityItem.getParent() != null)
        {
            QuantityItem parent = quantityItem.getParent();
            this.updateQuantityItemUnloadedQuantity(databaseConnection, parent, false, true);
        }
    }

    private void clearStopActuals(DatabaseConnection databaseConnection, Stop stop)
    {
        StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
        OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);

        // Actuals are cleared on the in-memory quantity before it is written, so the stop row and
        // the stop object agree.
        stop.getQuantity().clearActuals();
        stopDataAccess.updateQuantity(stop, stop.getQuantity());
        // Orders and line items under this stop are reset through the stop's identity rather than
        // one at a time.
        QuantityItemIdentity stopIdentity = new QuantityItemIdentity(stop);
        orderDataAccess.resetQuantities(stopIdentity, false);
        lineItemDataAccess.resetQuantities(stopIdentity, false);
    }
}
