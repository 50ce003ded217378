package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.os.Handler;

import androidx.collection.LongSparseArray;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.data.demo.DemoSurveyBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.amx.util.Alarm;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.logging.ZipArchiveTaskResult;
import com.zenverix.mobile.base.messaging.entities.ArchiveFileMessage;
import com.zenverix.mobile.base.messaging.entities.DeliveryDetailMessage;
import com.zenverix.mobile.base.messaging.entities.EndWaitMessage;
import com.zenverix.mobile.base.messaging.entities.RouteArriveMessage;
import com.zenverix.mobile.base.messaging.entities.RouteCompleteMessage;
import com.zenverix.mobile.base.messaging.entities.RouteDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.StopStartServiceMessage;
import com.zenverix.mobile.base.messaging.entities.VerificationDetailMessage;
import com.zenverix.mobile.base.util.Analytics;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This is the app-level manifest manipulator. Each override lets the base class apply the state
 * change first, then queues the outgoing messages and location updates on the same connection.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {

    private final ILog _logger = LogManager.getLogger(ManifestManipulator.class.getSimpleName());

    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();
    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();

    @Override
    protected void departRoute(DatabaseConnection connection, Route route, Date departTime, DataQuality departTimeQuality, ManifestChangeSource manifestChangeSource) {
        // Base state changes run before anything is queued. The pre-route survey responses and
        // scan-on details are then queued ahead of the depart message.
        super.departRoute(connection, route, departTime, departTimeQuality, manifestChangeSource);

        sendSurveyResponseMessages(connection, PerformedAt.PreRoute);

        if (RouteRules.isScanOnAllowed(route)) {
            if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isVerificationHistorySupported()) {
                ManifestProvider manifestProvider = new ManifestProvider();
                LongSparseArray<List<VerificationDetailItem>> verificationDetailItemMap =
                    manifestProvider.getModifiedVerificationDetailsForRoute(Quantity.ComponentPart.Loaded, true);


                for (int i = 0; i < verificationDetailItemMap.size(); i++) {
                    List<VerificationDetailItem> verificationDetailItems = verificationDetailItemMap.get(verificationDetailItemMap.keyAt(i));
                    // Entries with an empty item list produce no message.
                    if (verificationDetailItems.size() > 0) {
                        VerificationDetailMessage verificationDetailMessage = new VerificationDetailMessage(VerificationDetailMessage.VerificationType.ScanOn,
                            VerificationDetailMessage.VerificationLocationType.Origin,
                            verificationDetailItemMap.keyAt(i),
                            verificationDetailItems);
                        _messageHelper.queueMessage(connection, verificationDetailMessage);
                    }
                }
            }
            else {
                ManifestProvider manifestProvider = new ManifestProvider();
                Map serverOrderKeys = manifestProvider.getModifiedPreRouteDeliveryDetails(connection, RouteRules.getCurrentDetailLevel());

                // The raw map is assumed to hold Long keys and List values; any other key type
                // throws ClassCastException in this loop. One DeliveryDetailMessage is queued per
                // key.
                for (Long stopIdentifier : (Set<Long>) serverOrderKeys.keySet()) {
                    if (serverOrderKeys.size() > 0) {

                        DeliveryDetailMessage deliveryDetailMessage = new DeliveryDetailMessage(PerformedAt.PreRoute,
                            new StopIdentity(stopIdentifier),
                            RouteRules.getCurrentDetailLevel(),
                            (List) serverOrderKeys.get(stopIdentifier));
                        _messageHelper.queueMessage(connection, deliveryDetailMessage);
                    }

                }
            }
        }

        RouteDepartMessage message = new RouteDepartMessage();
        message.setDepart(departTime);
        message.setDepartTimeDataQuality(departTimeQuality);
        _messageHelper.queueMessage(connection, message);

        LocationWithDetails effectiveLocation = getLocationForEvent(departTime, manifestChangeSource);
        if (effectiveLocation != null) {
            queueLocationUpdate(effectiveLocation, connection);
        }

        ApplicationStateDataAccess applicationState = new ApplicationStateDataAccess(connection);
        // This value is set to 0 on every route departure.
        applicationState.setValueForName("LastGPSMessageSent", 0L);

        if (RouteRules.isAutoNavigationEnabled(route)) {
            Context context = ZenverixApplication.getInstance();

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            // If there is no next stop, navigation goes to the route destination, but only when
            // the last stop is not itself the destination. Otherwise nothing is started.
            Stop currentStop = stopDataAccess.retrieveNextStop(false, route.getServerRouteKey().getValue());

            if (currentStop != null) {
                NavigationService.startNavigationToStop(context, new StopIdentity(currentStop.getInternalStopId()));
            } else if (!route.getLastStopIsDestination()) {
                NavigationService.startNavigationToDestination(context);
            }
        }

        if (DemoFactory.isDemo()) {
            // new Handler() binds to the calling thread's Looper, so this demo branch needs a
            // thread that has one. Each callback checks for an active route again, because the
            // route may have ended during the delay.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                //Simulate Cancel Stop
                    ManifestProvider provider = new ManifestProvider();
                    if (provider.hasActiveRoute()) {
                        Stop currentStop = provider.getCurrentOrNextStop();
                        if (currentStop != null) {
                            if (RouteRules.isStopCancelAllowed(currentStop)) {
                                serverCancelStop(-1, currentStop.getInternalStopId(), null, null, null);
                            }
                        }
                    }
            }, TimeUnit.SECONDS.toMillis(10));


            handler.postDelayed(() -> {
                //Simulate Add Stop
                    if (!new ManifestProvider().hasActiveRoute()) {
                        return;
                    }

                    StopWithOrdersWithLineItems newStop = DemoFactory.createServerAddedStop();

                    serverUpdateStop(-1, Arrays.asList(newStop),
                        new ArrayList<>(),
                        DemoSurveyBuilder.createSurveyAssignmentsForAddedStop(newStop),
                        new SurveyList(), false,
                        null,
                        null, null);
            }, TimeUnit.MINUTES.toMillis(3));
        }
    }


    @Override
    protected void arriveRoute(DatabaseConnection connection, Route route, Date arriveTime, DataQuality arriveTimeQuality, ManifestChangeSource manifestChangeSource) {
        _logger.infoFormat("arriveRoute route:%s arriveTime:%s arriveTimeQuality:%s source:%s", route.getId(), arriveTime, arriveTimeQuality, manifestChangeSource);

        super.arriveRoute(connection, route, arriveTime, arriveTimeQuality, manifestChangeSource);

        RouteArriveMessage message = new RouteArriveMessage();
        message.setArrive(arriveTime);
        message.setArriveTimeDataQuality(arriveTimeQuality);
        _messageHelper.queueMessage(connection, message);

        LocationWithDetails effectiveLocation = getLocationForEvent(arriveTime, manifestChangeSource);
        if (effectiveLocation != null) {
            queueLocationUpdate(effectiveLocation, connection);
        }

        if (RouteRules.isVerifyByExceptionEnabled()) {

            ManifestProvider manifestProvider = new ManifestProvider(connection);

            QuantityItem quantityItem = manifestProvider.getScanningQuantityItemTree(false);

            // The whole scanning tree returned here is marked unloaded before its quantities are
            // reset.
            quantityItem.setIsUnloaded(true);
            resetItemQuantities(connection, quantityItem, true, false, true);

        }

    }

    @Override
    protected void completeRoute(DatabaseConnection connection, Route route, Date completeTime, DataQuality completeTimeQuality, ManifestChangeSource manifestChangeSource) {
        super.completeRoute(connection, route, completeTime, completeTimeQuality, manifestChangeSource);

        Analytics.getInstance().logEvent("completeRoute");

        // At completion, post-route responses are queued first, then anytime responses.
        sendSurveyResponseMessages(connection, PerformedAt.PostRoute);
        sendSurveyResponseMessages(connection, PerformedAt.Anytime);

        LocationWithDetails effectiveLocation = getLocationForEvent(completeTime, manifestChangeSource);
        if (effectiveLocation != null) {
            queueLocationUpdate(effectiveLocation, connection);
        }

        RouteCompleteMessage message = new RouteCompleteMessage();
        message.setComplete(completeTime);
        message.setCompleteTimeDataQuality(completeTimeQuality);
        // The leg distance is read but not reset here, unlike in startServicingStop.
        double legdistance = _tripComputer.getLegDistanceMiles(connection);
        message.setDistance(legdistance);
        message.setDistanceDataQuality(DataQuality.GeoComputed);
        _messageHelper.queueMessage(connection, message);

        Context context = connection.getContext();
        String databaseFilePath = context.getDatabasePath("MobileCast").getPath();
        String databaseCopyFilePath = databaseFilePath + "-Copy";
        String databaseWriteAheadFilePath = databaseFilePath + "-wal";
        String databaseWriteAheadCopyFilePath = databaseFilePath + "-Copy-wal";

        // zip all database files
        ArrayList<String> filesToBeZipped = new ArrayList<>();
        // Each copy is made independently, and only copies that succeeded go into the zip. The WAL
        // copy is named "-Copy-wal" so that it pairs with "-Copy" under SQLite's "<db>-wal"
        // naming. If both copies fail, no database archive message is queued.
        boolean copyDatabase = copyFile(databaseFilePath, databaseCopyFilePath);             // copy database to a temp file
        boolean copyDatabaseWriteAhead = copyFile(databaseWriteAheadFilePath, databaseWriteAheadCopyFilePath); //copy database.wal file to a temp file
        if (copyDatabase) {
            filesToBeZipped.add(databaseCopyFilePath);
        }
        if (copyDatabaseWriteAhead) {
            filesToBeZipped.add(databaseWriteAheadCopyFilePath);
        }

        File fileToBeSent;
        ArchiveFileMessage archiveMessage;
        if (!filesToBeZipped.isEmpty()) {
            fileToBeSent = new File(databaseFilePath + ".zip");
            boolean result = makeZip(filesToBeZipped, fileToBeSent);
            if (result) {
                _logger.info("The files were zipped successfully");
                archiveMessage = new ArchiveFileMessage();
                archiveMessage.setArchiveFileName(databaseFilePath + ".zip");
                _messageHelper.queueMessage(connection, archiveMessage);
            } else {
                _logger.error("Error compressing the files");
            }
        } else {
            _logger.error("There are no files to zip");
        }


        boolean zipCorrectly = false;
        int attempts = 1;
        // This makes at most three attempts to zip the logs and stops at the first success.
        // attempts starts at 1 and is incremented after every pass, so a third failure leaves it
        // at 4 and ends the loop.
        do {
            File zippedLogsFile = null;
            ZipArchiveTaskResult zipResult = null;
            archiveMessage = new ArchiveFileMessage();
            try {
                // Logs are selected using the route's actual start time.
                zipResult = ZenverixApplication.getInstance().getFileLogWriter().getZippedLogsFile(route.getStart().getActual());
                if (zipResult != null) {
                    zippedLogsFile = zipResult._zippedFile;
                }

            } catch (Exception e) {
                _logger.error("Caught an exception zipping log files after completing route", e);
            }

            if (zippedLogsFile != null) {
                // zipResult cannot be null here, because zippedLogsFile is only ever set from a
                // non-null zipResult. Success is still accepted when an error message is present;
                // that message is only logged as a warning.
                if (zipResult._errorMessage != null && !zipResult._errorMessage.isEmpty()) {
                    _logger.warnFormat("Succeeded in archiving logs but still has an error message of %s", zipResult._errorMessage);
                }
                zipCorrectly = true;
                archiveMessage.setArchiveFileName(zippedLogsFile.getPath());
                _messageHelper.queueMessage(connection, archiveMessage);
                if (attempts > 1) {
                    _logger.info("Succeeded in archiving logs after at least one failed attempt.");
                }
            } else {
                String errorMessage = (zipResult != null) ? zipResult._errorMessage : "(no error message from zip process)";
                _logger.error("Failed to archive logs with completed route, this is attempt number "+attempts+" out of 3, failed with message: " + errorMessage);
            }

            attempts++;

        } while (!zipCorrectly && attempts <= 3);

        // The location history database is queued by its own path, unzipped, whatever the outcome
        // of the zips above.
        archiveMessage = new ArchiveFileMessage();
        String fromFilePath = connection.getContext().getDatabasePath("LocationHistory").getPath();
        archiveMessage.setArchiveFileName(fromFilePath);
        _messageHelper.queueMessage(connection, archiveMessage);

    }


    public void arriveStopAndWait(Route route, Stop stop, Date arriveTime, DataQuality arriveTimeQuality, ManifestChangeSource manifestChangeSource)
    {
        // This keeps the stop's existing wait id unless the stop has no associated wait, in which
        // case a new internal stop id is allocated and stored on the stop.
        long waitInternalStopId = stop.getWaitInternalStopId();
        _logger.infoFormat("arriveStopAndWait stop:%s source:%s", stop, manifestChangeSource);

        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            StopDataAccess stopDataAccess = new StopDataAccess(connection);

            long routeId = stop.getServerRouteKey().getValue();
            List<Stop> arrivedStops = stopDataAccess.retrieveCurrentStops(false, routeId);
            if(arrivedStops.size() > 0)
            {
                _logger.errorFormat("Cannot arrive Stop:%d as we are already arrived at a stop", stop.getInternalStopId());
                // Returning here leaves the try block before setTransactionSuccessful, so nothing
                // is committed and the wait id is not assigned. fireManifestChanged is also
                // skipped, because it sits after the try/finally.
                return;
            }

            // Set InTransit to false.
            isInTransit(connection, false);

            // The remaining stops are checked against this stop, using the configured resequence
            // method, before arrival is recorded.
            List<Stop> stopsToResequence = stopDataAccess.retrieveRemainingStops(false, routeId);
            verifyRouteSequence(connection, stop, stopsToResequence, Options.getInstance().getStopResequenceMethod());

            // Capture this before the update below. The arrive message must report whether the
            // stop already had a wait, not the id that may be assigned just after.
            boolean hasAnAssociatedWait = stop.hasAnAssociatedWait();
            if(!hasAnAssociatedWait)
            {
                waitInternalStopId = new RouteDataAccess(connection).readInternalStopIdForNewStopOnRoute(route);
                stopDataAccess.updateWaitInternalStopId(stop, waitInternalStopId);
            }

            // The planned arrival is kept; only the actual time and its quality change.
            DateTimeSet newArrive = new DateTimeSet(stop.getArrive().getPlanned(), arriveTime, arriveTimeQuality);
            stopDataAccess.updateArrive(stop, newArrive);

            StopArriveMessage message = new StopArriveMessage(stop.getInternalStopId(), arriveTime, arriveTimeQuality, true,
                    waitInternalStopId, hasAnAssociatedWait, RouteRules.designateUnplannedStopsAsPaid());

            _messageHelper.queueMessage(connection, message);

            LocationWithDetails effectiveLocation = getLocationForEvent(arriveTime, manifestChangeSource);
            if (effectiveLocation != null)
            {
                queueLocationUpdate(effectiveLocation, connection);
            }

            // This is only reached when every step above completed without throwing. The
            // connection is returned in finally either way.
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(manifestChangeSource);
    }

    public void startServicingStop(Stop stop, Date serviceStartTime, DataQuality serviceStartTimeQuality, ManifestChangeSource manifestChangeSource)
    {
        _logger.infoFormat("stopStartService stop:%s source:%s", stop, manifestChangeSource);

        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            // Set InTransit to false.
            isInTransit(connection, false);
            StopDataAccess stopDataAccess = new StopDataAccess(connection);

            // The planned service start is kept; only the actual time and its quality change.
            DateTimeSet newServiceStart = new DateTimeSet(stop.getServiceStart().getPlanned(), serviceStartTime, serviceStartTimeQuality);
            stopDataAccess.updateServiceStart(stop, newServiceStart);

            // EndWaitMessage is only queued when the product family supports it, and only then is
            // the leg distance reset.
            if(_productFamilyConfig.isEndWaitMessageSupported())
            {
                // Read the leg distance before resetLegDistance below. Reversing the two calls
                // would always send the distance after the reset.
                double distance = _tripComputer.getLegDistanceMiles(connection);
                EndWaitMessage endWaitMessage = new EndWaitMessage(serviceStartTime, stop.getWaitInternalStopId(), distance, DataQuality.GeoComputed);
                _messageHelper.queueMessage(connection, endWaitMessage);
                _tripComputer.resetLegDistance(connection);
            }

            StopStartServiceMessage message = new StopStartServiceMessage(stop.getInternalStopId(), serviceStartTime, stop.getWaitInternalStopId(), serviceStartTimeQuality);

            _messageHelper.queueMessage(connection, message);

            LocationWithDetails effectiveLocation = getLocationForEvent(serviceStartTime, manifestChangeSource);
            if (effectiveLocation != null)
            {
                queueLocationUpdate(effectiveLocation, connection);
            }

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(manifestChangeSource);
    }

    @Override
    protected void arriveStop(DatabaseConnection connection, Stop stop, Date arriveTime, DataQuality arriveTimeQuality, ManifestChangeSource manifestChangeSource) {

        super.arriveStop(connection, stop, arriveTime, arriveTimeQuality, manifestChangeSource);

        StopArriveMessage arriveMessage = new StopArriveMessage(stop.getInternalStopId(), arriveTime, arriveTimeQuality);
        // Delay stops set force-send on their arrive message; other stop types use the default.
        if(stop.getType() == StopType.Delay) {
            arriveMessage.setForceSend(true);
        }

        _messageHelper.queueMessage(connection, arriveMessage);

        // Serviceable stop types start service automatically at the arrival time, with the same
        // data quality.
        if (stop.getType().isServiceable()) {
            // -1 means no associated wait
            StopStartServiceMessage autoServiceStartMessage = new StopStartServiceMessage(stop.getInternalStopId(), arriveTime, -1L, arriveTimeQuality);
            _messageHelper.queueMessage(connection, autoServiceStartMessage);
        }

        LocationWithDetails effectiveLocation = getLocationForEvent(arriveTime, manifestChangeSource);
        if (effectiveLocation != null) {
            queueLocationUpdate(effectiveLocation, connection);
        }

        // The alarm is only scheduled for ABWL stop types that have a planned departure.
        if (stop.getType().isABWL() && stop.getDepart().getPlanned() != null) {
            try {
                Context context = ZenverixApplication.getInstance();
                String nameABWL = context.getString(stop.getType().getBWLDisplayNameRes());
                Alarm alarm = new Alarm();
                // The alarm fires at the actual arrival time plus the planned service time, added
                // as milliseconds. For example, an arrival at 10:00 with 900000 ms of service time
                // gives 10:15.
                long departureTime = arriveTime.getTime() + stop.getPlannedServiceTime();
                alarm.schedule(departureTime, 1, RouteActivity.class,
                        context.getString(R.string.bwl_alarm_notification_title, nameABWL),
                        context.getString(R.string.bwl_alarm_notification_text, nameABWL),
                        true);
            } catch (IllegalStateException e) {
                _logger.error("scheduleArriveStopAlarm: failed to resolve ABWL display name for type "
                        + stop.getType() + " \u2014 alarm not scheduled", e);
            }
        }

        if (DemoFactory.isDemo() && DemoFactory.isLastMileDemo() && !DemoMessenger.hasRouteOptimizationBeenShown()) {
            //Show Dialog after a random number of seconds between 0 and 9

            Handler handler = new Handler();
            // Math.random() is in [0, 1), so the truncated value is 0 to 9 whole seconds. For
            // example, 0.73 gives 7 seconds, or 7000 ms.
            int delayTimeInSeconds = (int) (Math.random() * 10);
            int delayTimeInMilliseconds = delayTimeInSeconds * 1000;

            handler.postDelayed(() -> {
                ManifestProvider provider = new ManifestProvider();
                if(!provider.hasActiveRoute()) return;
                Route route = provider.getRoute();

                RouteOptimization routeOptimization =  DemoFactory.getRouteOptimization(route, provider.getStopSequence(false, false, route.getServerRouteKey().getValue()));
                if(routeOptimization != null) {
                    processRouteOptimization(routeOptimization);
                    DemoMessenger.setHasRouteOptimizationBeenShown(true);
                }else {
                    // The flag stays false when no optimization is produced, so a later demo
                    // arrival tries again.
                    DemoMessenger.setHasRouteOptimizationBeenShown(false);
                }

            }, delayTimeInMilliseconds);
        }
    }

}
