package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.MessagingActivity;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.BreakReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.CannedTextMessageDataAccess;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.CopilotEquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DelayReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.DrivingDirectionDataAccess;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.LocationCommentsDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderCancelReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.PrintTemplateDataAccess;
import com.zenverix.mobile.amx.data.access.QuantityReasonCodeAccess;
import com.zenverix.mobile.amx.data.access.RegionDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationRejectionReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.RouteTenderReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.ScreenComponentDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.SkuDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopCancelCodeDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.access.TaskDataAccess;
import com.zenverix.mobile.amx.data.access.TextAliasDataAccess;
import com.zenverix.mobile.amx.data.access.UndeliverableStopCodeDataAccess;
import com.zenverix.mobile.amx.data.access.UserDefinedFieldMetadataDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.data.demo.DemoSurveyBuilder;
import com.zenverix.mobile.amx.data.providers.NotificationProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.messaging.RouteOptimizationNotificationHelper;
import com.zenverix.mobile.amx.messaging.StationaryPointNotificationHelper;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.amx.services.SpeechService;
import com.zenverix.mobile.amx.ui.presenters.NotificationPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.amx.util.Alarm;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.businesslogic.IManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.LocationServiceHistory;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderNotificationType;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.logging.ZipArchiveTaskResult;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.ArchiveFileMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.AssociateStationaryPointMessage;
import com.zenverix.mobile.base.messaging.entities.ContactlessSignatureUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.DeleteLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.DeliveryDetailMessage;
import com.zenverix.mobile.base.messaging.entities.DeviceStatusMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteRequestMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteResponseMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.EndBreakMessage;
import com.zenverix.mobile.base.messaging.entities.EndDayMessage;
import com.zenverix.mobile.base.messaging.entities.EndTrackingMessage;
import com.zenverix.mobile.base.messaging.entities.EndWaitMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentDropHookMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentIdentityListResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.GpsMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LogOffMessage;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.MassSequenceMessage;
import com.zenverix.mobile.base.messaging.entities.MatchingEquipmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RedeliverStopMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.messaging.entities.RouteArriveMessage;
import com.zenverix.mobile.base.messaging.entities.RouteCompleteMessage;
import com.zenverix.mobile.base.messaging.entities.RouteDepartMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteStartMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteTenderMessage;
import com.zenverix.mobile.base.messaging.entities.SaveLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.SignatureCaptureMessage;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;
import com.zenverix.mobile.base.messaging.entities.StartBreakMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.StopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.StopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopGeocodeMessage;
import com.zenverix.mobile.base.messaging.entities.StopProjection;
import com.zenverix.mobile.base.messaging.entities.StopRemoveMessage;
import com.zenverix.mobile.base.messaging.entities.StopSignatureMessage;
import com.zenverix.mobile.base.messaging.entities.StopStartServiceMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferResponseMessage;
import com.zenverix.mobile.base.messaging.entities.SurveyResponseMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentRequestBaseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateNonServiceableStopMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;
import com.zenverix.mobile.base.messaging.entities.VerificationDetailMessage;
import com.zenverix.mobile.base.messaging.entities.WorkerStatusUpdateMessage;
import com.zenverix.mobile.base.messaging.io.JsonEntityReader;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.spatial.SpatialConstants;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.BatteryInfo;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.CollectionUtil;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.UsageDetails;
import com.zenverix.mobile.base.util.UserCredentialsHash;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;

/**
 * Adds transaction-wrapping entry points to the base manipulator. Each one opens a transaction,
 * does the work, marks success, returns the connection and only then fires a change event. Because
 * the event sits after the finally block, it fires only when no exception was thrown, and
 * listeners see committed data.
 */
public class ManifestManipulator
        extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {
    /**
     * Action and extra names are matched by exact string, so renaming one breaks every receiver or
     * sender using the old value.
     */
    public static final String ACTION_ALERT_NOTIFICATION_RECEIVED =
            "com.zenverix.mobile.amx.AlertNotificationReceived";
    public static final String ACTION_PROJECTIONS_UPDATED =
            "com.zenverix.mobile.amx.ProjectionsUpdated";
    public static final String ACTION_STATIONARY_POINTS_UPDATED =
            "com.zenverix.mobile.amx.StationaryPointsUpdated";
    public static final String ACTION_QUANTITY_ITEM_UPDATED =
            "com.zenverix.mobile.amx.QuantityItemUpdated";
    public static final String ACTION_NOTIFICATION_COUNT_CHANGED =
            "com.zenverix.mobile.amx.NotificationCountChanged";
    public static final String ACTION_ROUTE_LOADED = "com.zenverix.mobile.amx.RouteLoaded";
    public static final String ACTION_ROUTE_LIST_CHANGED =
            "com.zenverix.mobile.amx.RouteListChanged";
    public static final String ACTION_ROUTE_RESET = "com.zenverix.mobile.amx.RouteReset";
    public static final String ACTION_LOGIN = "com.zenverix.mobile.amx.Login";
    public static final String ACTION_LOGOUT = "com.zenverix.mobile.amx.Logout";
    public static final String ACTION_SERVER_ROUTE_RESET =
            "com.zenverix.mobile.amx.ServerRouteReset";
    public static final String ACTION_SOFTWARE_VERSION_ERROR =
            "com.zenverix.mobile.amx.SoftwareVersionError";

    // Extras
    public static final String EXTRA_NOTIFICATION_COUNT =
            "com.zenverix.mobile.amx.NotificationCount";
    public static final String EXTRA_PRIORITY_NOTIFICATION_COUNT =
            "com.zenverix.mobile.amx.PriorityNotificationCount";
    public static final String EXTRA_NOTIFICATION_KEY =
            "com.zenverix.mobile.amx.NotificationKey";
    public static final String EXTRA_ALERT_COUNT =
            "com.zenverix.mobile.amx.AlertCount";
    public static final String EXTRA_NOTE_COUNT =
            "com.zenverix.mobile.amx.NoteCount";
    public static final String EXTRA_CORRESPONDENCE_COUNT =
            "com.zenverix.mobile.amx.CorrespondenceCount";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.zenverix.mobile.amx.ServerRouteResetErrorMessage";
    public static final String EXTRA_FORCE_LOGOFF =
            "com.zenverix.mobile.amx.ServerRouteResetForceLogOff";
    public static final String EXTRA_SERVER_SOFTWARE_VERSION =
            "com.zenverix.mobile.amx.ServerSoftwareVersion";
    public static final String EXTRA_MOBILE_SOFTWARE_VERSION =
            "com.zenverix.mobile.amx.MobileSoftwareVersion";

    private static final String APP_STATE_LAST_GPS_SENT = "LastGPSMessageSent";
    private static final String APP_STATE_LAST_LOCATION_SYNC = "LastLocationSync";
    private static final int BWL_END_ALARM_REQUEST_CODE = 1;
    private static final int DEFAULT_UDF_LENGTH = 30;
    private static final long MAX_BYTES_PER_MESSAGE = 20000000L;

    private final IModuleProvider<IComplianceModule> _complianceModuleProvider =
            ModuleProvider.getComplianceModuleProvider();
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();
    private final IProductFamilyConfiguration _productFamilyConfig =
            _config.getProductFamily().getConfiguration();

    public void saveConsignee(QuantityItemIdentity quantityItemIdentity,
                              String consignee) {
        _logger.infoFormat("saveConsignee item:%s consignee:%s", quantityItemIdentity, consignee);
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            saveConsignee(connection, quantityItemIdentity, consignee);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    public void saveSignature(final long internalStopId, Signature signature) {
        // A null signature logs 0 points instead of reading stroke data.
        _logger.infoFormat("saveSignature internalStopId:%d points:%d", internalStopId,
                         signature == null ? 0 : signature.getSignatureStrokeData().getPoints().size());
        // The order and line item parts are null, so this saves the signature at stop level.
        saveSignature(new QuantityItemIdentity(internalStopId, null, null), signature);
    }

    public void saveSignature(QuantityItemIdentity itemIdentity,
                              Signature signature) {
        DatabaseConnection transaction = null;

        try {
            transaction = DatabaseConnectionPool.getTransaction();

            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(transaction);

            // When the signature has not changed, the transaction is never marked successful, so
            // returning it discards the work and nothing is written. The manifest-changed event
            // below still fires either way.
            if (hasSignatureChanged(transaction, itemIdentity, signature)) {
                // A null signature skips the insert but is still passed on to be saved against the
                // item.
                if (signature != null) {
                    signature.setHelperCaptured(_config.isSharedRoute());
                    signatureDataAccess.insert(signature);
                }
                saveSignature(transaction, itemIdentity, signature);

                transaction.setTransactionSuccessful();
            }
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    public String saveSignature(String filenamePrefix, Signature signature) {
        _logger.infoFormat("saveSignature filenamePrefix:%s points:%d", filenamePrefix,
                         signature == null ? 0 : signature.getSignatureStrokeData().getPoints().size());
        DatabaseConnection transaction = null;

        try {
            transaction = DatabaseConnectionPool.getTransaction();

            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(transaction);

            // A null or empty signature deletes whatever is stored under the prefix and returns an
            // empty string.
            if (signature != null && signature.hasSignature()) {
                signature.setHelperCaptured(_config.isSharedRoute());
                return signatureDataAccess.insert(filenamePrefix, signature);
            }

            signatureDataAccess.delete(filenamePrefix);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        return "";
    }

    public Stop undeliverStop(Route route, Stop stop,
                              String undeliverableCode, boolean redeliver, Date undeliverDate,
                              DataQuality departTimeDataQuality) {
        _logger.infoFormat("undeliverStop stop:%s redeliver:%s", stop, redeliver);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.Undeliver);

        DatabaseConnection connection = null;
        Stop redeliveryStop;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            redeliveryStop = undeliverStop(connection, route, stop, undeliverableCode, redeliver,
                                           undeliverDate, departTimeDataQuality);
            if(RouteRules.sendFormResultsOnUndeliver()){
                sendStopSurveyResponseMessages(connection, stop);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(ManifestChangeSource.User);

        // Auto navigation starts only after commit and the change event, and never for group
        // stops. With no next stop, it heads to the destination unless the last stop already is
        // it.
        if (!stop.isGroupStop() && RouteRules.isAutoNavigationEnabled(route)) {
            final Context context = ZenverixApplication.getInstance().getApplicationContext();
            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            Stop nextStop = stopDataAccess.retrieveNextStop(false,
                                                            route.getServerRouteKey().getValue());

            // If there's another stop then navigate to it
            if (nextStop != null) {
                NavigationService.startNavigationToStop(context, new StopIdentity(nextStop.getInternalStopId()));
            } else if (!route.getLastStopIsDestination()) {
                // Otherwise navigate to the destination, unless the last stop already is the destination
                NavigationService.startNavigationToDestination(context);
            }
        }

        return redeliveryStop;
    }

    @Override
    public Stop undeliverStop(DatabaseConnection connection, Route route,
                              Stop stop, String undeliverableCode,
                              boolean redeliver, Date undeliverDate,
                              DataQuality departTimeDataQuality) {
        _logger.infoFormat("undeliverStop stop:%s redeliver:%s", stop, redeliver);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.Undeliver);

        Stop redeliveryStop = super.undeliverStop(connection, route, stop, undeliverableCode,
                                                  redeliver, undeliverDate, departTimeDataQuality);

        // A requested redelivery that produced no stop returns null before anything else happens.
        // No in-transit flag is set, no depart message is queued and the leg distance is kept.
        if (redeliver && redeliveryStop == null) {
            // Redelivery stop was needed but not created.
            return null;
        }

        // Undelivering a stop puts the route back in transit.
        isInTransit(connection, true);

        StopDepartMessage message = new StopDepartMessage();
        message.setInternalStopId(stop.getInternalStopId());
        message.setDepart(undeliverDate);
        message.setDepartTimeDataQuality(departTimeDataQuality);
        // Force send is set so the depart is sent even though the stop was not delivered.
        message.setForceSend(true);
        // Interleg distance is in miles
        message.setDistance(_tripComputer.getLegDistanceMiles(connection));
        message.setDistanceDataQuality(DataQuality.GeoComputed);
        message.setUndeliverable(true);

        if(redeliveryStop != null) {
            message.setRedeliveryId(redeliveryStop.getInternalStopId());
        }

        // The code is only set when non-empty. A null or blank code leaves the message field
        // unset.
        if(!TextUtils.isEmpty(undeliverableCode)) {
            message.setUndeliverableCode(undeliverableCode);
        }

        _messageHelper.queueMessage(connection, message);

        // A location update is queued only when a location can be found for the undeliver time.
        LocationWithDetails locationWithDetails = getLocationForEvent(undeliverDate, ManifestChangeSource.User);
        if (locationWithDetails != null) {
            queueLocationUpdate(locationWithDetails, connection);
        }

        // This must stay after the distance is read into the message above. Resetting first would
        // report a zero leg for this undeliver.
        _tripComputer.resetLegDistance(connection);

        return redeliveryStop;
    }

    @Override
    protected StopSequenceResult
    updateStopSequence(DatabaseConnection connection, List<Long> stopSequenceList,
                       ManifestChangeSource source) {

        _logger.infoFormat("updateStopSequence sequenceList:%s source:%s", stopSequenceList, source);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopListManipulation);

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);

        // The base class decides whether the sequence changed. Projections, destination handling
        // and the outgoing message only apply when it reports Updated.
        StopSequenceResult result = super.updateStopSequence(connection, stopSequenceList, source);

        if (result == StopSequenceResult.Updated) {
            StopDataAccess stopDataAccess = new StopDataAccess(connection);

            // Clear all projections for the route and its stops
            routeDataAccess.clearProjections();
            stopDataAccess.clearAllProjections();

            Route route = routeDataAccess.retrieveFirst();

            // This is read back after the base update so the message carries the stored order of
            // the whole route, not the list the caller passed in.
            List<Long> sequenceList = stopDataAccess.retrieveStopSequence(false, true,
                                                                          route.getServerRouteKey().getValue());

            // If the last stop is the destination, update it as such
            if (route.getLastStopIsDestination()) {
                // This runs before the message is queued so the destination change happens in the
                // same transaction as the resequence.
                updateLastStopAsDestination(connection, route);
            }

            MassSequenceMessage message = new MassSequenceMessage();
            message.getSequenceList().addAll(sequenceList);
            _messageHelper.queueMessage(connection, message);
        }

        return result;
    }

    public void updateQuantityItemQuantity(QuantityItem quantityItem) {
        // The transaction is taken outside the try here. If getting it throws, there is nothing to
        // return and no event fires.
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            updateQuantityItemQuantity(connection, quantityItem, true, true);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateStopQuantity(Stop stop,
                                   Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateStopQuantity(connection, stop, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    private void updateStopQuantity(DatabaseConnection connection,
                                    Stop stop,
                                    Quantity quantity) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        stopDataAccess.updateQuantity(stop, quantity);
    }


    public void updateOrderQuantity(Order order,
                                    Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateOrderQuantity(connection, order, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateOrderUserDefined(Order order,
                                       UserDefined userDefined) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            orderDataAccess.updateUserDefined(order, userDefined);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // User-defined and descriptor edits raise the quantity-item event rather than
        // manifest-changed.
        fireQuantityItemChanged();
    }

    public void updateOrderDescriptor(Order order,
                                       String descriptor) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            orderDataAccess.updateDescriptor(order, descriptor);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateLineItemUserDefined(LineItem item,
                                          UserDefined userDefined) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            lineItemDataAccess.updateUserDefined(item, userDefined);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateLineItemDescriptor(LineItem item, String descriptor) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            lineItemDataAccess.updateDescriptor(item, descriptor);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    /**
     * An order change rolls up only to its stop. A stop quantity update below it does no rollup.
     */
    private void updateOrderQuantity(DatabaseConnection connection, Order order,
                                     Quantity quantity) {
        // Updates the quantity on the order and then does rollups based on the quantity.
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        orderDataAccess.updateQuantity(order, quantity);
        rollupStop(connection, orderDataAccess, order);
    }

    public void updateLineItemQuantity(LineItem item,
                                       Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateLineItemQuantity(connection, item, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    /**
     * A line item change rolls up to its order, and that order rolls up to its stop.
     */
    private void updateLineItemQuantity(DatabaseConnection connection, LineItem item, Quantity quantity) {
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
        lineItemDataAccess.updateQuantity(item, quantity);
        rollupOrder(connection, lineItemDataAccess, item);
    }

    private void
    resetItemQuantities(DatabaseConnection connection, QuantityItem item, boolean applyReasonCodes,
                        boolean resetLoaded, boolean resetUnloaded) {
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);

        // resetLoaded wins over resetUnloaded, and either one replaces the per-level reset below.
        if (resetLoaded) {
            updateQuantityItemLoadedQuantity(connection, item, true, true);
        } else if (resetUnloaded) {
            updateQuantityItemUnloadedQuantity(connection, item, true, true);
        } else {
            // Reset the order and line item quantities beneath the item
            switch (item.getDetailLevel()) {
                case Route:
                    for (QuantityItem stopItem : item.getChildren()) {
                        orderDataAccess.resetQuantities(stopItem, applyReasonCodes);

                        for (QuantityItem orderItem : stopItem.getChildren()) {
                            lineItemDataAccess.resetQuantities(orderItem, applyReasonCodes);
                        }
                    }
                    break;

                case Stop:
                    // Reset any orders under this node
                    orderDataAccess.resetQuantities(item, applyReasonCodes);

                    // Reset any line items under this node
                    lineItemDataAccess.resetQuantities(item, applyReasonCodes);
                    break;

                case Order:
                    // Reset any line items under this node
                    lineItemDataAccess.resetQuantities(item, applyReasonCodes);
                    break;

                default:
                    break;
            }
        }

        // This runs on every path, including the loaded, unloaded and default cases.
        updateQuantityItemQuantity(connection, item, true, true);
    }

    /**
     * The stop is looked up by the order's internal stop id before its quantity is recomputed from
     * all its orders.
     */
    private void rollupStop(DatabaseConnection connection, OrderDataAccess orderDataAccess, Order order) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        Stop stop = stopDataAccess.retrieveByInternalStopId(order.getInternalStopId());
        rollupStop(connection, orderDataAccess, stop);
    }

    private void rollupStop(DatabaseConnection connection, OrderDataAccess orderDataAccess, Stop stop) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        Quantity quantity = orderDataAccess.retrieveRolledUpQuantityForStop(stop);
        stopDataAccess.updateQuantity(stop, quantity);
    }

    /**
     * A LineItem can be passed here as the order identity. The order is re-read so the rolled-up
     * quantity is written onto the stored row.
     */
    private void rollupOrder(DatabaseConnection connection, LineItemDataAccess lineItemDataAccess, IOrderIdentity orderIdentity) {
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        Order order = orderDataAccess.retrieveByIdentity(orderIdentity);
        Quantity quantity = lineItemDataAccess.retrieveRolledUpQuantityForOrder(order);
        orderDataAccess.updateQuantity(order, quantity);
        rollupStop(connection, orderDataAccess, order);
    }

    /**
     * The caller owns the connection and must commit it and fire the change event.
     */
    void insertNewOrder(Order order, QuantityItemSource source, DatabaseConnection connection){
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        // With every size hidden at order detail level, the planned count is forced to 1 before
        // insert. The stop rollup then counts each order once.
        if (RouteRules.hideAllSizes()){
            if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order){
                order.getQuantity().set(Quantity.ComponentPart.Planned,
                                        QuantityPart.Size.Count, 1d);
            }
        }
        // The insert has to come before the rollup, or the new order would be left out of the stop
        // total.
        orderDataAccess.insert(order,source);
        rollupStop(connection,orderDataAccess,order);
        UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
        // The add message carries the order with no line items.
        updateOrderMessage.setOrderWithDetails(new OrderWithLineItems(order, null));
        updateOrderMessage.setIsAdd(true);
        updateOrderMessage.setOrderType(order.getQuantity().getType());
        _messageHelper.queueMessage(connection,updateOrderMessage);
    }

    public void insertNewOrder(Order order, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            insertNewOrder(order,source,connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewOrders(Collection<Order> orders, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            // All orders share one transaction, so an exception on any of them rolls back the
            // whole batch. An empty collection still commits and fires the event.
            for (Order order : orders) {
                insertNewOrder(order, source, connection);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewLineItem(LineItem lineItem, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            insertNewLineItem(lineItem, source, connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewLineItems(Collection<LineItem> lineItems, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            Set<OrderIdentity> orderIdentities = new HashSet<>();
            for (LineItem item : lineItems) {
                lineItemDataAccess.insert(item, source);
                // Identities go into a set, so an order shared by several items is rolled up once.
                // That happens only after every item in the batch has been inserted, so the order
                // totals include all of them.
                orderIdentities.add(new OrderIdentity(item.getInternalStopId(), item.getOrderId()));

                UpdateLineItemMessage updateLineItemMessage= new UpdateLineItemMessage();
                updateLineItemMessage.setLineItem(item);
                _messageHelper.queueMessage(connection, updateLineItemMessage);
            }

            // Each order rollup also rolls its stop up, keeping line item, order and stop totals
            // in step.
            for (OrderIdentity orderIdentity : orderIdentities) {
                rollupOrder(connection, lineItemDataAccess, orderIdentity);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    /**
     * Cancels the order.
     *
     * @param orderKey the order key.
     * @param reasonCode the cancel reason code.
     */
    public void cancelOrder(QuantityItem orderKey, OrderCancelReasonCode reasonCode) {
        _logger.infoFormat("cancelOrder : %s reasonCode: %s", orderKey, reasonCode);
        Stop stop;
        // The stop is assigned inside the try and read after it. An exception escapes before that
        // read, so it is never used unassigned.
        DatabaseConnection transaction = DatabaseConnectionPool.getTransaction();
        try {
            OrderDataAccess orderAccess = new OrderDataAccess(transaction);
            Order order = orderAccess.retrieveByIdentity(orderKey);

            order.isCancelled(true);
            order.setCancelCode(reasonCode);
            stop = new ManifestProvider().getStop(order.getInternalStopId());

            // For a pickup stop with a chained stop, cancel all orders of the chained stop too.
            if (stop.hasChainedStop() && stop.getQuantity().getType() == QuantityType.Pickup) {
                Stop deliveryStop = new ManifestProvider().getStop(stop.getChainedInternalStopId());
                _logger.infoFormat("Marking all orders in stop %d as canceled.", deliveryStop.getInternalStopId());
                List<Order> deliveryOrders = new ManifestProvider().getOrdersFor(deliveryStop);
                for (Order deliveryOrder : deliveryOrders) {
                    deliveryOrder.isCancelled(true);
                    // Delivery orders are zeroed here, but their line items are not reset or
                    // marked unreconciled.
                    deliveryOrder.getQuantity().clear(false);
                    new OrderDataAccess(transaction).update(deliveryOrder);
                }
            }

            // Runs before the key flags and the order quantity change below, on the same
            // transaction as every later write.
            resetItemQuantities(transaction, orderKey, false, false, false);

            // mark all of the LineItems as not reconciled
            for (QuantityItem lineItemKey : orderKey.getChildren()) {
                lineItemKey.setIsReconciled(false);
                new LineItemDataAccess(transaction).updateQuantity(lineItemKey);
            }

            // Keeps the in-memory key in step with the stored order, so callers holding the key
            // see the cancel without reloading.
            orderKey.setIsCancelled(order.isCancelled());
            orderKey.setIsReconciled(false);

            order.getQuantity().clear(false);

            orderAccess.update(order);
            // The rollup runs after the order row is written, so it works from the cancelled,
            // zeroed order.
            rollupStop(transaction, orderAccess, stop);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        // Signature completion is recalculated only after the connection is returned, against the
        // stop read before the cancel.
        Task signatureTask = TaskHelper.getStopTask(ScreenComponentType.Signature, stop);
        if (signatureTask != null) {
            TaskHelper.recalculateTaskCompletion(signatureTask);
        }
    }

    /**
     * Un-cancels the order.
     *
     * @param orderKey the order key.
     */
    public void unCancelOrder(QuantityItem orderKey) {
        _logger.info("unCancelOrder for " + orderKey);
        Stop stop;
        DatabaseConnection transaction = DatabaseConnectionPool.getTransaction();
        try {
            Order order = new ManifestProvider().getOrder(orderKey);
            order.isCancelled(false);
            stop = new ManifestProvider().getStop(order.getInternalStopId());

            // For a pickup stop with a chained stop, un-cancel all orders of the chained stop too.
            if (stop.hasChainedStop() && stop.getQuantity().getType() == QuantityType.Pickup) {
                Stop deliveryStop = new ManifestProvider().getStop(stop.getChainedInternalStopId());
                _logger.infoFormat("Marking all orders in stop %d as NOT canceled.", deliveryStop.getInternalStopId());
                List<Order> deliveryOrders = new ManifestProvider().getOrdersFor(deliveryStop);
                for (Order deliveryOrder : deliveryOrders) {
                    deliveryOrder.isCancelled(false);
                    new OrderDataAccess(transaction).update(deliveryOrder);
                }
            }

            // Only under verify-by-exception are quantities reset and written back for the stop,
            // the order and every line item. Otherwise the stored quantities stay as cancelOrder
            // left them.
            if (RouteRules.isVerifyByExceptionEnabled()) {
                resetItemQuantities(transaction, orderKey, true, false, false);
                new StopDataAccess(transaction).updateQuantity(orderKey.getParent());
                new OrderDataAccess(transaction).updateQuantity(orderKey);
                for (QuantityItem lineItemKey : orderKey.getChildren()) {
                    new LineItemDataAccess(transaction).updateQuantity(lineItemKey);
                }
            }

            orderKey.setIsCancelled(order.isCancelled());
            new OrderDataAccess(transaction).update(order);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        Task signatureTask = TaskHelper.getStopTask(ScreenComponentType.Signature, stop);
        if (signatureTask != null) {
            TaskHelper.recalculateTaskCompletion(signatureTask);
        }
    }

    /**
     * Server update stop sequence.
     *
     * @param newSequence a List of Longs with the new encoded stop keys in the correct order.
     */
    public void serverUpdateStopSequence(List<Long> newSequence) {
        _logger.infoFormat("serverUpdateStopSequence sequenceList:%s", newSequence);

        // Starts as Invalid, so nothing after the finally block acts unless updateStopSequence
        // returned a result.
        StopSequenceResult result = StopSequenceResult.Invalid;
        DatabaseConnection transaction = null;
        try {
            transaction = DatabaseConnectionPool.getTransaction();
            result = updateStopSequence(transaction, newSequence, ManifestChangeSource.Server);
            // An Invalid sequence is never marked successful, so its changes are dropped when the
            // connection goes back to the pool.
            if (result != StopSequenceResult.Invalid) {
                transaction.setTransactionSuccessful();
            } else {
                _logger.debug("serverUpdateStopSequence ignored invalid stop sequence");
            }
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        // Only a real change refreshes the destination, fires the event and notifies the user.
        // Identical is only logged.
        if (result == StopSequenceResult.Updated) {
            _logger.debug("serverUpdateStopSequence sequence changed");
            Route route = new RouteDataAccess(transaction).retrieveFirst();
            if (route.getLastStopIsDestination()) {
                updateLastStopAsDestination(transaction, route);
            }

            fireManifestChanged(ManifestChangeSource.Server);

            // Notify the user that the dispatcher changed the sequence
            String message = ZenverixApplication.getInstance().getString(R.string.sequence_changed_by_dispatcher);
            addNotification(Notification.Type.Update, "SYSTEM", message);
        } else if (result == StopSequenceResult.Identical) {
            _logger.debug("serverUpdateStopSequence ignored identical stop sequence");
        }
    }

    /**
     * Notifies the user that the server has tendered or withdrawn a route.
     *
     * @param message RouteTenderMessage containing particulars.
     */
    public void serverProcessRouteTender(RouteTenderMessage message) {
        _logger.info("serverProcessRouteTender tendered route to driver");

        fireManifestChanged(ManifestChangeSource.Server);

        TextAliasHelper textAliasHelper = TextAliasHelper.getInstance();
        String text;

        fireRouteListChanged();

        ManifestProvider provider = new ManifestProvider();
        Employee coDriver = provider.getCoDriver();
        // Without a co-driver the text names nobody. With one, it names the co-driver when the
        // message targets the co-driver's id, and the signed-in employee otherwise.
        if (coDriver == null) {
            int resId;
            if (message.getTenderNotificationType() == RouteTenderNotificationType.Add) {
                resId = R.string.dispatcher_tendered_route;
            } else {
                resId = R.string.dispatcher_withdrawn_route;
            }

            text = textAliasHelper.getString(resId);
        } else {
            int resId;
            String driverName;
            if (message.getDriverId().equals(coDriver.getId())) {
                driverName = coDriver.getName();
            } else {
                driverName = provider.getEmployee().getName();
            }

            if (message.getTenderNotificationType() == RouteTenderNotificationType.Add) {
                resId = R.string.dispatcher_tendered_route_to_driver;
            } else {
                resId = R.string.dispatcher_withdrawn_route_to_driver;
            }

            text = textAliasHelper.getString(resId, driverName);
        }

        addNotification(Notification.Type.Update, "SYSTEM", text, true);
    }

    /**
     * Requests the server for an updated manifest.
     */
    public void requestManifestUpdate() throws MessagingClientException, ManifestRequestException {
        List<TextMessage> newMessages;
        Route ourRoute;
        Stop nextStop;
        Stop previousNextStop = null;
        boolean didUpdateManifest = false;
        boolean shouldNotifyNavService = false;
        boolean autoNavEnabled = false;

        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            RouteDataAccess routeAccess = new RouteDataAccess(connection);
            StopDataAccess stopAccess = new StopDataAccess(connection);
            OrderDataAccess orderAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemAccess = new LineItemDataAccess(connection);

            ourRoute = routeAccess.retrieveFirst();

            // With no route there is nothing to update. The method returns before any message is
            // sent, and the finally block still returns the connection.
            if (ourRoute == null) {
                return;
            }

            MessagingClient client = MessageHelper.configureMessagingClient("requestManifestUpdate", _config, ourRoute.getServerRouteKey());

            // Send the local stop hashes and the last received text message id.
            long serverNotificationKey = new NotificationDataAccess(connection).getHighestServerKey();

            UpdateManifestRequestMessage manifestRequest = new UpdateManifestRequestMessage();
            manifestRequest.setStopWithOrdersHashes(stopAccess.retrieveStopHashData(ourRoute.getServerRouteKey().getValue()));
            manifestRequest.setLastTextMessageId(serverNotificationKey);

            UpdateManifestResponseMessage updateManifestResponse = _messageHelper.validateMessageType(client.sendAndReceiveMessage(manifestRequest), UpdateManifestResponseMessage.class, false);
            newMessages = updateManifestResponse.getNewTextMessages();

            ManifestWithDetails updatedManifest = updateManifestResponse.getUpdatedManifest();
            List<StopWithOrdersWithLineItems> updatedStops = updatedManifest.getStops();
            List<Long> canceledStopIds = updateManifestResponse.getCanceledStopIds();

            // The transaction starts only after the server reply, so it is not held open across
            // the network round trip.
            connection.beginTransaction();

            // Save away the nextStop prior to the manifest update so we can determine if the update occurred.
            nextStop = stopAccess.retrieveNextStop(true, ourRoute.getServerRouteKey().getValue());
            Route.State loadedState = ManifestHelper.currentLoadedState(ourRoute, nextStop, null);

            if (RouteRules.isAutoNavigationEnabled(ourRoute) && (loadedState == Route.State.InTransitToStop || loadedState == Route.State.InTransitToDepot)) {
                autoNavEnabled = true;
                previousNextStop = nextStop;
            }

            // Attach the local keys to the updated route data.
            Route updatedRoute = updatedManifest.getRoute();
            // The server copy lacks these local-only fields, so they are carried over from the
            // stored route before it overwrites that route.
            updatedRoute.setKey(ourRoute.getKey());
            updatedRoute.setLoaded(ourRoute.isLoaded());
            updatedRoute.setType(ourRoute.getType());
            updatedRoute.setDeadHeadMiles(ourRoute.getDeadHeadMiles());

            // Update the Route with the data from the Message
            routeAccess.update(updatedRoute);

            // Insert the new data into the database.
            if (updatedStops != null) {
                for (StopWithOrdersWithLineItems nextStopWithOrders : updatedStops) {
                    Stop nextUpdatedStop = nextStopWithOrders.getStop();
                    nextUpdatedStop.setServerStopHash(nextStopWithOrders.getStopHash());
                    boolean stopIsComplete = nextUpdatedStop.isCompleted();

                    // Set up initial quantities for stops not yet completed.
                    if (!stopIsComplete) {
                        setupInitialQuantity(nextUpdatedStop.getQuantity(), DetailLevel.Stop);
                    }

                    // Delete all Stops with this ID.
                    stopAccess.deleteByStopId(nextUpdatedStop);

                    List<OrderWithLineItems> orderWithLineItems = nextStopWithOrders.getOrdersWithLineItems();
                    // A non-zero details hash means there is order data to set.
                    if (nextStopWithOrders.getOrdersWithLineItemsHash() != 0) {
                        nextUpdatedStop.setServerDetailsHash(nextStopWithOrders.getOrdersWithLineItemsHash());

                        // Delete any associated Orders and Line Items
                        orderAccess.deleteByStopId(nextUpdatedStop);
                        lineItemAccess.deleteByStopId(nextUpdatedStop);

                        for (OrderWithLineItems nextOrderWithLineItems : orderWithLineItems) {
                            if (!stopIsComplete) {
                                setupInitialQuantity(nextOrderWithLineItems.getOrder().getQuantity(), DetailLevel.Order);
                            }

                            orderAccess.insert(nextOrderWithLineItems.getOrder());
                            for (LineItem nextLineItem : nextOrderWithLineItems.getLineItems()) {
                                if (!stopIsComplete) {
                                    setupInitialQuantity(nextLineItem.getQuantity(), DetailLevel.LineItem);
                                }
                                lineItemAccess.insert(nextLineItem);
                            }
                        }
                    }

                    // Insert the StopWithOrdersWithLineItems data.
                    stopAccess.insert(nextUpdatedStop);
                    didUpdateManifest = true;
                }
            }

            // If there are Stops to cancel mark them as canceled
            if (canceledStopIds != null && canceledStopIds.size() > 0) {
                for (Long nextLocalStopId : canceledStopIds) {
                    Stop canceledStop = stopAccess.retrieveByInternalStopId(nextLocalStopId.longValue());

                    // Only mark as cancelled if not already.
                    if (canceledStop != null && !canceledStop.isCanceled()) {
                        stopAccess.updateAsCancelled(canceledStop);
                        didUpdateManifest = true;
                    }
                }
            }

            // Retrieve the new nextStop after the manifest update.
            nextStop = stopAccess.retrieveNextStop(true, updatedRoute.getServerRouteKey().getValue());
            Route.State newLoadedState = ManifestHelper.currentLoadedState(updatedRoute, nextStop, null);

            // A changed loaded state counts as an update even when no stop data changed.
            if (newLoadedState != loadedState) {
                didUpdateManifest = true;
            }

            if (updatedRoute.getLastStopIsDestination()) {
                updateLastStopAsDestination(connection, updatedRoute);
            }

            if (RouteRules.isAutoNavigationEnabled(ourRoute)
                    && (newLoadedState == Route.State.InTransitToDepot || newLoadedState == Route.State.InTransitToStop)) {
                // -1 stands for no next stop, so two missing stops compare equal.
                long nextStopId = -1;
                if (nextStop != null) {
                    nextStopId = nextStop.getInternalStopId();
                }

                long previousNextStopId = -1;
                if (previousNextStop != null) {
                    previousNextStopId = previousNextStop.getInternalStopId();
                }

                // Notify unless auto navigation was already running to the same stop.
                shouldNotifyNavService = !(autoNavEnabled && previousNextStopId == nextStopId);
            } else {
                shouldNotifyNavService = false;
                // Outside transit there is no navigation target, so nextStop is cleared for the
                // block after the finally.
                nextStop = null;
            }

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Create all new notifications if available.
        if (newMessages != null) {
            for (TextMessage nextTextMessage : newMessages) {
                // Set up new notification object.
                Notification newNotification = new Notification();
                newNotification.setType(Notification.Type.Note);
                newNotification.setSender(nextTextMessage.getSenderName());
                newNotification.setText(nextTextMessage.getText());
                newNotification.setServerKey(nextTextMessage.getNotificationId());

                addNotification(newNotification);
            }
        }

        // Navigation is touched only when something in the manifest changed.
        if (didUpdateManifest) {
            fireManifestChanged(ManifestChangeSource.Server);

            Context context = ZenverixApplication.getInstance().getApplicationContext();

            if (shouldNotifyNavService) {
                if (nextStop != null) {
                    NavigationService.startNavigationToStop(context, new StopIdentity(nextStop.getInternalStopId()));
                } else if (!ourRoute.getLastStopIsDestination()) {
                    NavigationService.startNavigationToDestination(context);
                }
            } else if (autoNavEnabled) {
                NavigationService.stopNavigation(context);
            }
        }
    }

	/**
	 * Applies a batch of stops from the server in one transaction. Nothing is written once the
	 * route has arrived. Notifications and the change event are raised only after the connection
	 * is returned.
	 */
	public void serverUpdateStop(int notificationId, Collection<StopWithOrdersWithLineItems> stopsWithDetails, List<Alert> alerts,
						   List<SurveyAssignment> surveyAssignments, SurveyList surveyList, boolean isMobileGenerated,
						   Date newUpdatedPlannedArrivalTime, Date newUpdatedPlannedDepartureTime, Date newUpdatedPlannedCompletionTime)
	{
		try
		{
			_logger.infoFormat("serverUpdateStop: stopsWithDetails: %s, alerts: %s, surveyAssignments: %s, isMobileGenerated: %b, newUpdatedPlannedArrivalTime: %s, newUpdatedPlannedDepartureTime: %s, newUpdatedPlannedCompletionTime: %s",
					stopsWithDetails, alerts, surveyAssignments, isMobileGenerated, newUpdatedPlannedArrivalTime,
					newUpdatedPlannedDepartureTime, newUpdatedPlannedCompletionTime);

			HashMap<Stop, String> messages = new HashMap<>();
			List<Stop> addedStops = new ArrayList<>();
			List<Stop> modifiedStops = new ArrayList<>();
			boolean refreshCurrentStop = false;

			// Writes are committed only if setTransactionSuccessful is reached. Any exception, or
			// the early return for mobile-generated messages, leaves every change in the batch
			// uncommitted.
			DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

			try
			{
				RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
				ManifestProvider provider = new ManifestProvider(connection);

				// is the route arrived?
				Route currentRoute = routeDataAccess.retrieveFirst();

				if (!currentRoute.getArrive().isComplete())
				{
					StopDataAccess stopDataAccess = new StopDataAccess(connection);
					OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
					LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
					AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
					SurveyAssignmentWriteDataAccess surveyAssignmentWriteDataAccess = new SurveyAssignmentWriteDataAccess(connection);
					FormControlInstanceReadDataAccess formControlInstanceReadDataAccess = new FormControlInstanceReadDataAccess(connection);
					FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess = new FormControlInstanceWriteDataAccess(connection);
					ConsigneeHistoryDataAccess consigneeHistoryDataAccess = new ConsigneeHistoryDataAccess(connection);
					SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
					FormControlDataAccess formControlDataAccess = new FormControlDataAccess(connection);

					// if it's a mobile-generated message whose stops all exist already, we ignore it
					if (isMobileGenerated)
					{
						// An empty batch counts as "all exist", so an empty mobile-generated
						// message is ignored too.
						boolean allExist = true;

						for (StopWithOrdersWithLineItems stopWithDetails : stopsWithDetails)
						{
							Stop existingStop = stopDataAccess.retrieveByInternalStopId(
									stopWithDetails.getStop().getInternalStopId());
							if ((existingStop == null))
							{
								allExist = false;
							}
						}

						if (allExist)
						{
							_logger.debugFormat("serverUpdateStop ignoring message since it was generated by the mobile.");
							// The finally block still returns the connection, but no commit,
							// notification or change event happens.
							return;
						}
					}

					// We can have multiple stops and orders in this package
					for (StopWithOrdersWithLineItems stopWithDetails : stopsWithDetails)
					{
						// process stop
						if ((stopWithDetails == null || stopWithDetails.getStop() == null))
						{
							_logger.debug("serverUpdateStop can't update null stop");
							continue;
						}

						Stop newStop = stopWithDetails.getStop();

						// Add new form control definitions
						if (surveyList.isUpdated())
						{
							List<Survey> existingSurveys = surveyDataAccess.retrieveAllSurveys();
							List<Survey> newSurveys = new ArrayList<>();
							List<FormControl> newFormControls = new ArrayList<>();

							for (SurveyWithQuestions surveyWithQuestions : surveyList.getList())
							{
								Survey newSurvey = surveyWithQuestions.getSurvey();
								if (!existingSurveys.contains(newSurvey))
								{
									newSurveys.add(newSurvey);
									newFormControls.addAll(surveyWithQuestions.getFormControls());
								}
							}

							if (newSurveys.size() > 0)
							{
								List<FormControl> existingFormControls = formControlDataAccess.retrieveAllFormControls();
								List<FormControl> formControlsToAdd = new ArrayList<>();
								for (FormControl formControl : newFormControls)
								{
									if (!existingFormControls.contains(formControl))
									{
										formControlsToAdd.add(formControl);
									}
								}
								surveyDataAccess.insertAll(newSurveys);
								formControlDataAccess.insertAll(formControlsToAdd);
							}
						}

						// validate custom forms
						List<SurveyAssignment> validSurveyAssignments = new ArrayList<>();
						for (SurveyAssignment surveyAssignment : surveyAssignments)
						{
							// Only assignments for this stop are kept. Invalid ones are logged and
							// dropped, and later that counts as removal from an existing stop.
							if (surveyAssignment.getInternalStopId() == newStop.getInternalStopId())
							{
								if (provider.isAssignmentValid(surveyAssignment))
								{
									validSurveyAssignments.add(surveyAssignment);
								}
								else
								{
									_logger.warnFormat("Invalid custom form assignment %s", surveyAssignment);
								}
							}
						}

						_logger.infoFormat("serverUpdateStop notificationId:%d internalStopId:%d",
								notificationId,
								newStop.getInternalStopId());

						// find existing stop
						Stop existingStop = stopDataAccess.retrieveByInternalStopId(newStop.getInternalStopId());

						setupInitialQuantity(newStop.getQuantity(), DetailLevel.Stop);

						if (existingStop != null)
						{
							_logger.debugFormat("serverUpdateStop updating existing stop");

							// When the dispatcher may modify the current stop, only departed stops are kept;
							// otherwise arrived and current stops are kept as well.
							boolean canUpdate;
							// With dispatcher editing of the current stop enabled, any stop not
							// yet departed may change. Otherwise only stops neither arrived nor
							// current may change.
							if(RouteRules.isDispatcherModifyingCurrentStopEnabled())
							{
								canUpdate = !existingStop.getDepart().isComplete();
							}
							else
							{
								canUpdate = !existingStop.isArrived() && !existingStop.isCurrent();
							}

							// This is set before the canUpdate check, so a current stop that is
							// skipped still flags a refresh. The flag is never cleared, so every
							// later stop in the batch also gets its tasks recalculated.
							if (existingStop.isCurrent())
							{
								refreshCurrentStop = true;
							}

							if (!canUpdate)
							{
								_logger.debug("serverUpdateStop unable to modify current or past stop");
								continue;
							}

							if (RouteRules.isNewSignatureRequiredForQuantityChanges()
									&& LockHelper.isLocked(new QuantityItemIdentity(newStop)))
							{
								LockHelper.unlock(newStop);
							}
							// The server copy replaces the stored row. It keeps the local key,
							// consignee and actual sequence, and clears service end.
							newStop.getKey().setValue(existingStop.getKey().getValue());
							newStop.setConsignee(existingStop.getConsignee());
							newStop.setServiceEnd(new DateTimeSet(null, null));
							newStop.setActualSequence(existingStop.getActualSequence());

							// if existing stop is current, quantities are not overwritten
							boolean isCurrentStop = existingStop.isCurrent();

							// A current stop's row is left as it is. Only its orders and line
							// items are merged below.
							if (!isCurrentStop)
								stopDataAccess.update(newStop);

							List<Order> existingOrders = orderDataAccess.retrieveForStop(newStop);
							// The list must be sorted with IDENTITY_ORDER, the same comparator
							// binarySearch uses, or lookups can miss existing orders.
							Collections.sort(existingOrders, Order.IDENTITY_ORDER);

							DetailLevel captureLevel = RouteRules.getCurrentDetailLevel();

							Iterator<OrderWithLineItems> orderWithLineItemsIterator =
									stopWithDetails.getOrdersWithLineItems().iterator();
							while (orderWithLineItemsIterator.hasNext())
							{
								OrderWithLineItems orderWithLineItems = orderWithLineItemsIterator.next();
								Order newOrder = orderWithLineItems.getOrder();
								int orderIndex = Collections.binarySearch(existingOrders, newOrder, Order.IDENTITY_ORDER);
								Order existingOrder = orderIndex >= 0 ? existingOrders.get(orderIndex) : null;

								setupInitialQuantity(newOrder.getQuantity(), DetailLevel.Order);

								if (existingOrder == null)
								{
									_logger.debug("adding new order");
									newOrder.setSource(QuantityItemSource.DISPATCHER_ADDED);
									orderDataAccess.insert(newOrder);

									for (LineItem newLineItem : orderWithLineItems.getLineItems())
									{
										setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);
										lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
									}
								}
								else
								{
									// order exists
									if (RouteRules.isNewSignatureRequiredForQuantityChanges()
											&& LockHelper.isLocked(new QuantityItemIdentity(existingOrder)))
									{
										LockHelper.unlock(new QuantityItemIdentity(existingOrder));
									}

									// At order capture level, the driver's captured quantities on
									// the current stop survive. Only the Planned part comes from
									// the server.
									if (isCurrentStop && captureLevel == DetailLevel.Order)
									{
										QuantityPart orderPlannedQuantity = newOrder.getQuantity().get(
												Quantity.ComponentPart.Planned);
										newOrder.setQuantity(existingOrder.getQuantity());
										newOrder.getQuantity().set(Quantity.ComponentPart.Planned, orderPlannedQuantity);
									}

									_logger.debug("updating existing order");

									newOrder.setKey(existingOrder.getKey());
									// Keeps the stored signature reference attached to the
									// replacement order.
									newOrder.getSignatureKey().setValue(existingOrder.getSignatureKey().getValue());

									orderDataAccess.update(newOrder);

									List<LineItem> existingLineItems = lineItemDataAccess.retrieveForOrder(newOrder);
									// Natural ordering is what the binarySearch below relies on.
									Collections.sort(existingLineItems);

									Iterator<LineItem> newLineItemIterator = orderWithLineItems.getLineItems().iterator();

									while (newLineItemIterator.hasNext())
									{
										LineItem newLineItem = newLineItemIterator.next();
										int lineItemIndex = Collections.binarySearch(existingLineItems,
												newLineItem);
										LineItem existingLineItem = lineItemIndex >= 0 ?
												existingLineItems.get(lineItemIndex) : null;

										setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);

										if (existingLineItem == null)
										{
											_logger.debug("adding new line item");
											lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
										}
										else
										{
											// line item exists
											_logger.debug("updating existing line item");

											// On the current stop, captured line item quantities
											// are kept whatever the capture level. Only Planned is
											// taken from the server.
											if (isCurrentStop)
											{
												QuantityPart lineItemPlannedQuantity = newLineItem.getQuantity().get(
														Quantity.ComponentPart.Planned);
												newLineItem.setQuantity(existingLineItem.getQuantity());
												newLineItem.getQuantity().set(Quantity.ComponentPart.Planned,
														lineItemPlannedQuantity);
											}

											newLineItem.getKey().setValue(
													existingLineItem.getKey().getValue());
											lineItemDataAccess.update(newLineItem);

											// Matched items are removed, so whatever is left
											// afterwards was dropped by the server. Removal keeps
											// the list sorted for later searches.
											existingLineItems.remove(lineItemIndex);
										}
									}

									// remove deleted line items
									newLineItemIterator = existingLineItems.iterator();
									while (newLineItemIterator.hasNext())
									{
										lineItemDataAccess.delete(newLineItemIterator.next().getKey());
									}

									if (captureLevel == DetailLevel.LineItem)
									{
										// Rolls up whenever line items were deleted or sent. An
										// order with neither keeps its own quantity.
										if (existingLineItems.size() > 0
												|| orderWithLineItems.getLineItems().size() > 0)
										{
											rollupOrder(connection, lineItemDataAccess, newOrder);
										}
									}

									// As with line items, leftover orders are those missing from
									// the server copy.
									existingOrders.remove(orderIndex);
								}
							}

							// remove deleted orders
							Iterator<Order> orderIterator = existingOrders.iterator();
							while (orderIterator.hasNext())
							{
								Order order = orderIterator.next();

								// Line items go first so no orphaned rows remain for the deleted
								// order.
								List<LineItem> lineItems = lineItemDataAccess.retrieveForOrder(order);
								for (LineItem li : lineItems)
								{
									lineItemDataAccess.delete(li.getKey());
								}

								orderDataAccess.delete(order.getKey());
							}

							// update any rollups
							rollupStop(connection, orderDataAccess, newStop);

							// update any alerts
							if (alerts != null && !alerts.isEmpty())
							{
								for (Alert alert : alertDataAccess.getAlertsFor(newStop))
								{
									alertDataAccess.delete(alert.getKey());
								}
								alertDataAccess.insertAll(alerts);
							}

							// update any custom forms
							List<SurveyAssignment> existingAssignments =
									new SurveyAssignmentReadDataAccess(connection).retrieveStaticSurveyAssignmentsForStop(
											existingStop);

							for (SurveyAssignment surveyAssignment : existingAssignments)
							{
								if (!validSurveyAssignments.contains(surveyAssignment))
								{
									// Responses are deleted before their assignment so no response
									// is left without it.
									for (FormControlInstance response : formControlInstanceReadDataAccess.retrieveResponsesFor(
											surveyAssignment, false))
									{
										formControlInstanceWriteDataAccess.delete(response.getKey());
									}

									surveyAssignmentWriteDataAccess.delete(surveyAssignment.getKey());
								}
							}

							for (SurveyAssignment newSurveyAssignment : validSurveyAssignments)
							{
								// Already-present assignments are not reinserted, which keeps
								// their existing responses.
								if (!existingAssignments.contains(newSurveyAssignment))
									surveyAssignmentWriteDataAccess.insert(newSurveyAssignment);
							}

							// set the message for the notification
							modifiedStops.add(newStop);
							messages.put(newStop, connection.getContext().getString(R.string.stop_modified_format, new StopPresenter(newStop).getLongName()));
						}
						else
						{
							_logger.debugFormat("serverUpdateStop adding new stop");
							// Move the new stop to the last sequence if its sequence is outside the available range
							int actualSequence = newStop.getActualSequence();

							int nextAvailableSequence = stopDataAccess.retrieveNextAvailableSequence(newStop.getServerRouteKey().getValue());
							int lastAvailableSequence = stopDataAccess.retrieveLastAvailableSequence(newStop.getServerRouteKey().getValue());

							// A sequence outside the open range moves the stop to the end. For
							// example, with next 5 and last 9, a stop sent with 3 or 12 gets 9,
							// while 7 is kept.
							if (actualSequence < nextAvailableSequence ||
								actualSequence > lastAvailableSequence)
							{
								newStop.setActualSequence(stopDataAccess.retrieveLastAvailableSequence(newStop.getServerRouteKey().getValue()));
							}

							// dispatcher added stops are always unplanned
							newStop.setUnplanned(true);
							newStop.setSource(QuantityItemSource.DISPATCHER_ADDED);

							newStop = stopDataAccess.addStop(currentRoute, newStop);

							for (OrderWithLineItems orderWithLineItems : stopWithDetails.getOrdersWithLineItems())
							{
								setupInitialQuantity(orderWithLineItems.getOrder().getQuantity(), DetailLevel.Order);
								orderWithLineItems.getOrder().setSource(QuantityItemSource.DISPATCHER_ADDED);
								orderDataAccess.insert(orderWithLineItems.getOrder());

								for (LineItem newLineItem : orderWithLineItems.getLineItems())
								{
									setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);
									lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
								}
							}

							alertDataAccess.insertAll(alerts);
							surveyAssignmentWriteDataAccess.insertAll(validSurveyAssignments);

							// add info to message for notifications
							addedStops.add(newStop);
							messages.put(newStop, connection.getContext().getString(R.string.stop_added_format, new StopPresenter(newStop).getLongName()));
						}

						// update stop history
						if (RouteRules.showConsigneeHistory())
						{
							// History for the location is replaced wholesale, not merged.
							consigneeHistoryDataAccess.deleteAllForServiceLocation(newStop.getLocation());
							consigneeHistoryDataAccess.insertAll(newStop.getLocation().getConsigneeHistory());
						}

						if (refreshCurrentStop)
						{
							TaskHelper.recalculateStopTasks(newStop, validSurveyAssignments);
						}
					}

					// fire last stop becomes destination
					if (currentRoute.getLastStopIsDestination())
						updateLastStopAsDestination(connection, currentRoute);

					// update designated route times
					updateRoutePlannedTimesIfSet(connection, currentRoute, newUpdatedPlannedArrivalTime, newUpdatedPlannedDepartureTime, newUpdatedPlannedCompletionTime);

					connection.setTransactionSuccessful();
				}
				else // the route is arrived
				{
					_logger.debugFormat("serverUpdateStop unable to update stops on an arrived route. %s", stopsWithDetails.toString());
				}
			}
			finally
			{
				DatabaseConnectionPool.returnConnection(connection);
			}

			// add notifications
			// Batch messages if setting is enabled
			if ((messages.size() <= 1) ||
					(RouteRules.areVerboseStopUpdatesEnabled()))
			{
				for (Map.Entry<Stop, String> messageEntry: messages.entrySet())
				{
					addNotification(Notification.Type.Update, "SYSTEM", messageEntry.getValue());
				}
			}
			else
			{
				if(addedStops.size() == 1)
				{
					addNotification(Notification.Type.Update, "SYSTEM", messages.get(addedStops.get(0)));
				}
				else
				{
					addNotification(Notification.Type.Update, "SYSTEM",
							connection.getContext().getString(R.string.stops_added_format, addedStops.size()));
				}

				if (modifiedStops.size() > 0)
				{
					addNotification(Notification.Type.Update, "SYSTEM",
							connection.getContext().getString(R.string.stops_modified_format, modifiedStops.size()));
				}
			}

			// fire manifestChanged event
			if(messages.size() > 0) {
				fireManifestChanged(ManifestChangeSource.Server, refreshCurrentStop);
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

    /**
     * Update the route's planned arrival, departure and completion times if the values are not null
     * and different from the values currently stored.
     *
     * @param connection      connection to be used when updating the Rows.
     * @param currentRoute    current Route object.
     * @param newArrivalTime  new Arrival Time {@link Date}.
     * @param newDepartTime   new Depart Time {@link Date}.
     * @param newCompleteTime new Complete Time {@link Date}.
     * @return true if any of the Times were updated.
     */
    private boolean updateRoutePlannedTimesIfSet(
            final DatabaseConnection connection,
            final Route currentRoute,
            final Date newArrivalTime,
            final Date newDepartTime,
            final Date newCompleteTime) {

        boolean anyUpdated = false;
        final RouteDataAccess routeDA = new RouteDataAccess(connection);

        _logger.infoFormat("Comparing arrival times in message to stored values: arrival: %s, departure: %s, complete: %s",
                newArrivalTime, newDepartTime, newCompleteTime);
        DateTimeSet arrivalTimeSet = currentRoute.getArrive();
        // A time is replaced only when a planned value is already stored and the new value
        // differs. A route with no stored planned time never gains one here, and the actual time
        // and quality are carried over.
        if (arrivalTimeSet != null
                && arrivalTimeSet.getPlanned() != null
                && newArrivalTime != null
                && arrivalTimeSet.getPlanned().getTime() != newArrivalTime.getTime()) {
            _logger.info("New Route Arrival Time from message will be used for auto arrival");
            currentRoute.setArrive(new DateTimeSet(newArrivalTime, arrivalTimeSet.getActual(), arrivalTimeSet.getQuality()));
            anyUpdated = true;
        }
        DateTimeSet departTimeSet = currentRoute.getDepart();
        if (departTimeSet != null
                && departTimeSet.getPlanned() != null
                && newDepartTime != null
                && departTimeSet.getPlanned().getTime() != newDepartTime.getTime()) {
            _logger.info("New Route Departure Time from message will be used for auto arrival");
            currentRoute.setDepart(new DateTimeSet(newDepartTime, departTimeSet.getActual(), departTimeSet.getQuality()));
            anyUpdated = true;
        }
        DateTimeSet completeTimeSet = currentRoute.getComplete();
        if (completeTimeSet != null
                && completeTimeSet.getPlanned() != null
                && newCompleteTime != null
                && completeTimeSet.getPlanned().getTime() != newCompleteTime.getTime()) {
            _logger.info("New Route Completion Time from message will be used for auto arrival");
            currentRoute.setComplete(new DateTimeSet(newCompleteTime, completeTimeSet.getActual(), completeTimeSet.getQuality()));
            anyUpdated = true;
        }

        if (anyUpdated) {
            // The route row is written once, only when at least one time changed. The method still
            // returns true when no row was updated.
            final int count = routeDA.update(currentRoute);
            if (count == 0) {
                _logger.warn("Attempted to update DB and was unable to update any rows for the route despite route times being updated!");
            } else {
                _logger.infoFormat("Updated %d rows for the route", count);
            }
        }
        return anyUpdated;
    }

    /**
     * Handle an update to projected stuff that came down from the server.
     *
     * @param projectedComplete (optional) the projected route completion time
     * @param projectedArrive   (optional) the projected route arrival time
     * @param stopProjections   the list of stops and their projected arrival times
     */
    public void serverUpdateProjections(
            final Date projectedComplete,
            final Date projectedArrive,
            final List<StopProjection> stopProjections) {

        _logger.infoFormat("serverUpdateProjections: projectedArrive: %s, projectedComplete: %s, stopProjections: %s",
                projectedArrive, projectedComplete, stopProjections);

        // The route and stop projections share one transaction and are written together.
        final DatabaseConnection dc = DatabaseConnectionPool.getTransaction();
        // Stays set when the route or stop update fails part way, so a refresh is still triggered.
        boolean updatedAtLeastSomething = true;
        try {
            boolean routeUpdated = false;

            // Route
            if (projectedComplete != null || projectedArrive != null) {
                final RouteDataAccess routeDA = new RouteDataAccess(dc);
                routeDA.updateProjections(projectedArrive, projectedComplete);
                routeUpdated = true;
            }

            // Stops
            updatedAtLeastSomething = routeUpdated;
            // The list must not be null: a null list throws inside the try, so the error is
            // logged, setTransactionSuccessful is never reached, and the broadcast still fires if
            // route projections were written. An empty list with no route times sends no
            // broadcast.
            if (stopProjections.size() > 0) {
                updatedAtLeastSomething = true;
                final StopDataAccess stopDA = new StopDataAccess(dc);
                for (final StopProjection proj : stopProjections) {
                    stopDA.updateProjections(proj.getInternalStopId(), proj.getProjectedArrival());
                }
            }

            dc.setTransactionSuccessful();
        } catch (final Exception e) {
            _logger.error("serverUpdateProjections: Caught exception", e);
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }

        // If we actually updated *anything* then go ahead and fire off a broadcast to
        // let the driver stats subsystem refresh the current route projections.
        if (updatedAtLeastSomething) {
            _logger.info("serverUpdateProjections: projections were updated, triggering driver stats update");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ZenverixApplication.getInstance());
            final Intent intent = new Intent("com.zenverix.mobile.amx.ProjectionsUpdated");
            // Sent after the connection is returned, so listeners that read the database see the
            // finished transaction.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public final void startRoute(
            final Route route,
            final Date date,
            final DataQuality quality,
            final ManifestChangeSource source) {
        // The base class starts the route first, so tasks and pre-start surveys are created for a
        // started route.
        super.startRoute(route, date, quality, source);
        createAllTasksForRoute();

        // Kick off 'pre-start' survey responses.
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            // Pre-start survey messages get their own transaction, separate from the one used to
            // start the route.
            sendSurveyResponseMessages(dc, PerformedAt.PreStart);
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }

    /**
     * Removes a driver-added stop from the route.
     *
     * @param connection {@link DatabaseConnection} to be used
     * @param stop       {@link Stop} to be removed from the route.
     */
    public void removeStop(final DatabaseConnection connection, final Stop stop) {
        if (stop.isAddedByDriver()) {
            _logger.infoFormat("removeStop %s", stop);
            // Line items and orders go before the stop, so no child row is left pointing at a
            // removed stop. The caller owns the transaction, and this method never commits.
            new LineItemDataAccess(connection).deleteByStopId(stop);
            new OrderDataAccess(connection).deleteByStopId(stop);
            new StopDataAccess(connection).deleteByStopId(stop);
            new SurveyAssignmentWriteDataAccess(connection).deleteAllFor(PerformedAt.Stop, stop);

            // Send the message
            final StopRemoveMessage msg = new StopRemoveMessage();
            msg.setInternalStopId(stop.getInternalStopId());
            // Queued on the caller's connection, so the removal and its message are kept or lost
            // together.
            _messageHelper.queueMessage(connection, msg);
        } else {
            // Stops from the plan are left untouched, and the caller gets no error.
            _logger.warn("Cannot remove stop not added by driver");
        }
    }

    /**
     * Adds a non-serviceable stop (such as a break) to the route and queues the update message.
     */
    public Stop addNonServiceableStop(long breakDuration, StopType stopType,
                                       Stop currentStop,
                                       NonServiceableStopPlacementMethod placementMethod,
                                       IReasonCode reasonCode,
                                       ManifestChangeSource source) {
        try {
            _logger.infoFormat("addNonServiceableStop length:%d, stopType:%s, source: %s", breakDuration, stopType, source);
            Analytics.getInstance().logUsage(UsageDetails.UsageType.AddBreak);
            final Date now = Clock.currentGMT();
            Date plannedDeparture = null;

            // Determine planned departure
            if (breakDuration > 0) {
                // breakDuration is in milliseconds. For example, 900000 added at 10:00:00 plans
                // departure for 10:15:00. Zero or a negative length leaves it null, and the
                // message later gets arrival plus one minute.
                plannedDeparture = new Date(now.getTime() + breakDuration);
            }

            final ManifestProvider mp = new ManifestProvider();
            final Route route = mp.getRoute();

            int priority;
            Stop addedStop;

            DatabaseConnection dc = null;
            try {
                dc = DatabaseConnectionPool.getTransaction();
                final StopDataAccess stopDA = new StopDataAccess(dc);
                // The new stop takes the next free sequence on this route as its priority.
                priority = stopDA.retrieveNextAvailableSequence(route.getServerRouteKey().getValue());
                final LocationWithDetails driverLocation = mp.getLastKnownLocation();
                Coordinate location = CoordinateUtil.convertFromLocation(driverLocation);

                // The latest completed stop departed after the last known position is the more recent location.
                final List<Stop> completedStops = stopDA.retrieveCompletedStops();
                // Walks the completed stops from last to first and takes the first one with a
                // location that departed after the last known position was recorded. With no known
                // driver position, the last completed stop with any location wins. When nothing
                // qualifies, the driver position stays in use.
                for (final ListIterator<Stop> iterator = completedStops.listIterator(completedStops.size());
                     iterator.hasPrevious(); ) {
                    final Stop completedStop = iterator.previous();
                    if (completedStop.getLocation() != null
                            && (driverLocation == null
                                || completedStop.getDepart().getActual().after(driverLocation.getPositionTime()))) {
                        location = completedStop.getLocation().getCoordinate();
                        break;
                    }
                }
                // If no location has been found yet, default to route origin.
                if (location == null || !location.hasValue()) {
                    // The route origin is the last fallback when neither a position nor a
                    // completed stop gives a usable coordinate.
                    location = route.getOrigin().getCoordinate();
                }

                // Create the Stop and add it
                ServiceLocation serviceLocation = currentStop != null ? currentStop.getLocation() :
                        new ServiceLocation(new PrimaryKey(), new PrimaryKey(), route.getRegion(),
                                "", "", "",
                                new Address(), location, 0.1, new PhoneNumber(), new PhoneNumber(),
                                "", "", "", new UserDefined(), null, null);

                final Stop breakStop = new Stop(
                        new PrimaryKey(),
                        stopType,
                        route.getServerRouteKey(),
                        -1L,
                        -1L,
                        -1L,
                        -1,
                        priority,
                        serviceLocation,
                        new DateTimeSet(now, null),
                        new DateTimeSet(now, null),
                        new DateTimeSet(plannedDeparture, null),
                        false,
                        null, false, null,
                        reasonCode != null ? reasonCode.getCode() : null,
                        new TimeWindow(), new TimeWindow(), new TimeWindow(),
                        "",
                        new UserDefined(),
                        new Quantity(),
                        null,
                        0.0,
                        true,
                        false, false, false, -1L,
                        new DateTimeSet(), new PrimaryKey(), false, false, false);

                breakStop.setUnplanned(true);
                // Only the SuspendCurrentStop placement marks the break as taken in the middle of
                // a stop.
                breakStop.setIsMidStopBreak(placementMethod == NonServiceableStopPlacementMethod.SuspendCurrentStop);
                addedStop = stopDA.addStop(route, breakStop);

                Message m = null;
                Stop msgStop = null;
                // Product families that accept several stops per update get a message that also
                // names the stop being interrupted. That id is null when there is no current stop.
                if (_productFamilyConfig.isMultipleStopsPerUpdateSupported()) {
                    StopWithOrdersWithLineItems newStop = new StopWithOrdersWithLineItems(addedStop);
                    Long stoppingStopForUpdate = null;
                    if (currentStop != null) {
                        stoppingStopForUpdate = currentStop.getInternalStopId();
                    }
                    UpdateNonServiceableStopMessage message = new UpdateNonServiceableStopMessage(newStop, stoppingStopForUpdate, placementMethod);
                    msgStop = message.getStopWithDetails().getStop();
                    m = message;
                } else {
                    StopWithOrdersWithLineItems stopWithDetails = new StopWithOrdersWithLineItems(addedStop);
                    m = new UpdateStopMessage(stopWithDetails);
                    msgStop = ((UpdateStopMessage) m).getStopWithDetails().getStop();
                }
                // These changes happen after addStop has already written the stop, so they shape
                // the queued message, not the stored row.
                if(!_productFamilyConfig.includeLocationForDriverAddedBreaks()) {
                    msgStop.setLocation(null);
                }

                // Without a planned departure, plan it one minute after the planned arrival.
                if (msgStop.getDepart().getPlanned() == null) {
                    // Needs a planned arrival. For example, an arrival planned at 10:00:00 gives a
                    // planned departure of 10:01:00.
                    final long depPlusSixtySecs = msgStop.getArrive().getPlanned().getTime() + 60000;
                    msgStop.getDepart().setPlanned(new Date(depPlusSixtySecs));
                }

                if (route.getLastStopIsDestination()) {
                    // Runs before the message is queued, all within the same transaction.
                    updateLastStopAsDestination(dc, route);
                }
                _messageHelper.queueMessage(dc, m);

                // Also make sure we send the last-known location to the server.
                // But be sure to pull a fresh copy of it from the ManifestProvider, in case it has
                // been updated since we got the location we're using to build the Stop.
                LocationWithDetails location2 = mp.getLastKnownLocation();
                if (location2 != null) {
                    queueLocationUpdate(location2, dc);
                }

                dc.setTransactionSuccessful();
            } finally {
                DatabaseConnectionPool.returnConnection(dc);
            }

            // Listeners are told only after the transaction is handed back, and only when nothing
            // threw.
            fireManifestChanged(source);
            return addedStop;
        } catch (final Throwable thrown) {
            // Any Throwable, checked ones included, passes to the caller unchanged in kind.
            throw rethrow$(thrown);
        }
    }

    /**
     * Record updating of an existing non-serviceable stop.
     *
     * @param stop   the previously added non-serviceable stop being updated
     * @param source the change source
     */
    public void updateNonServiceableStop(final Stop stop, final ManifestChangeSource source) {
        _logger.infoFormat("updateNonServiceableStop:%s, source%s", stop, source);

        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            final StopDataAccess stopDA = new StopDataAccess(dc);

            // The stored stop is written before the message is built. Unlike adding a break, this
            // does not revisit the last-stop-as-destination setting.
            stopDA.update(stop);
            UpdateStopMessage message = new UpdateStopMessage(new StopWithOrdersWithLineItems(stop));
            // Assumes the message holds exactly this one stop at index 0.
            Stop msgStop = message.getStopsWithDetails().get(0).getStop();

            // Without a planned departure, plan it one minute after the planned arrival.
            if (msgStop.getDepart().getPlanned() == null) {
                // Needs a planned arrival on the stop. Arrival plus 60000 ms gives a departure one
                // minute later.
                final long depPlusSixtySecs = msgStop.getArrive().getPlanned().getTime() + 60000;
                msgStop.getDepart().setPlanned(new Date(depPlusSixtySecs));
            }

            if(!_productFamilyConfig.includeLocationForDriverAddedBreaks()) {
                message.getStopWithDetails().getStop().setLocation(null);
            }
            _messageHelper.queueMessage(dc, message);

            // Also make sure we send the last-known location to the server.
            final LocationWithDetails location = new ManifestProvider(dc).getLastKnownLocation();
            if (location != null) {
                queueLocationUpdate(location, dc);
            }

            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
        fireManifestChanged(source);
    }

    /**
     * Geocodes the stop's service location and queues the geocode message for the stop.
     */
    public void geocodeStop(Stop stop, Coordinate coordinate) {
        _logger.debugFormat("geocodeStop stop:%s, coordinate:%s", stop, coordinate);
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopGeocode);
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            geocodeServiceLocation(dc, stop.getLocation(), coordinate);
            _messageHelper.queueMessage(dc,
                    new StopGeocodeMessage(stop.getLocation().getType(), stop.getLocation().getId(), stop.getInternalStopId(), coordinate));
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }

    /**
     * Geocodes a service location and queues the geocode message without a stop.
     */
    public void geocodeServiceLocation(ServiceLocation serviceLocation, Coordinate coordinate) {
        _logger.debugFormat("geocodeServiceLocation service location:%s, coordinate:%s", serviceLocation, coordinate);
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopGeocode);
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            geocodeServiceLocation(dc, serviceLocation, coordinate);
            _messageHelper.queueMessage(dc,
                    new StopGeocodeMessage(serviceLocation.getType(), serviceLocation.getId(), -1L, coordinate));
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }


    
    /**
     * Performs the local reset route manipulation and then the server reset route messaging.
     *
     * @return Whether or not the dispatcher has allowed a route reset
     * @throws MessagingClientException
     */
    public boolean driverResetRoute() throws MessagingClientException, ManifestRequestException
    {
        // The local reset happens before the server is asked. The route stays reset even when the
        // server refuses, returns an error, or sends an unexpected reply.
        resetRoute();

        DriverResetRouteRequestMessage requestMessage = new DriverResetRouteRequestMessage();

        PrimaryKey serverRouteKey = new ManifestProvider().getServerRouteKey();

        Message responseMessage;
        if (DemoFactory.isDemo())
        {
            // Demo mode builds a granting response locally and never contacts the server.
            responseMessage = new DriverResetRouteResponseMessage();
            DriverResetRouteResponseMessage typedResponseMessage = (DriverResetRouteResponseMessage) responseMessage;

            // Add message type options here if needed for testing
            typedResponseMessage.setIsReset(true);
        }
        else
        {
            // Demo Mode will not get past this point as it goes to the server
            try
            {
                // The background messenger is stopped while this method drains the queue itself.
                MessengerService.stop();

                // Drain the queue
                MessagingClient messagingClient = MessageHelper.configureMessagingClient("driverResetRoute", _config, serverRouteKey);
                int queueMessageCount = messagingClient.getQueueCount();
                _logger.infoFormat("DriverResetRoute. Sending %d queued messages before resetting route.", queueMessageCount);

                boolean messagesSucceeded;
                // Repeats until sendQueuedMessages reports false. It runs at least once, and
                // whatever is still queued at that point stays queued while the reset request is
                // sent anyway.
                do
                {
                    messagesSucceeded = messagingClient.sendQueuedMessages();
                    if (messagesSucceeded)
                        _logger.debugFormat("DriverResetRoute. Remaining: %d", messagingClient.getQueueCount());

                } while (messagesSucceeded);

                int finalQueueMessageCount = messagingClient.getQueueCount();
                _logger.infoFormat("DriverResetRoute. Finish sending messages. Remaining: %d, Total: %d", finalQueueMessageCount, queueMessageCount);
            }
            catch (Exception ex)
            {
                // Draining failures are only logged. The reset request below is still sent, and
                // the local reset has already happened.
                _logger.error("DriverResetRoute. Caught an exception when trying to reset route: " + ex.getMessage(), ex);
            }

            // Runs outside the try, so the background messenger is restarted even when draining
            // threw.
            MessengerService.start();

            // Create and use new messaging client for sending driverResetRoute message
            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("driverResetRoute", _config, serverRouteKey);
            _logger.info("DriverResetRoute. Using new messaging client for sending driver reset route message.");
            // Send and wait for response
            responseMessage = messagingClient.sendAndReceiveMessage(requestMessage);
        }

        // There are three outcomes. The server's isReset value is returned, an ErrorMessage
        // becomes a ManifestRequestException, and any other reply type returns false.
        if (MessageType.DriverResetRouteResponse == responseMessage.getType())
        {
            DriverResetRouteResponseMessage typedResponseMessage = (DriverResetRouteResponseMessage) responseMessage;
            _logger.infoFormat("Driver reset route response is %b", typedResponseMessage.isReset());
            return typedResponseMessage.isReset();
        }
        else if (MessageType.ErrorMessage == responseMessage.getType())
        {
            ErrorMessage typedResponseMessage = (ErrorMessage) responseMessage;
            _logger.errorFormat("Error returned by driver reset route request: %s", typedResponseMessage.getMessage());
            throw new ManifestRequestException(typedResponseMessage);
        }
        else
        {
            _logger.errorFormat("Response to DriverResetRouteRequest was not DriverResetRouteResponse or Error. Type: %s", responseMessage.getType().toString());
            return false;
        }
    }
    
    /**
     * No route info (route id) passed in the message, local reset only.
     * Reset the route and tell the UI.
     *
     * The reset is passed to RouteActivity both as an activity launch with extras
     * and as a local broadcast.
     */
    public void serverRouteReset(boolean isForcedComplianceLogOff, String errorMessage)
    {
        _logger.info("serverRouteReset");

        // With no route loaded nothing is reset, launched, broadcast or recorded as a
        // notification.
        if (new ManifestProvider().getRouteState() == Route.State.NoRouteLoaded)
        {
                _logger.info("Ignoring serverRouteReset because no route is loaded");
            return;
        }

        resetRoute();

        boolean isComplianceModuleInstalled = _complianceModuleProvider.isModuleInstalled(ZenverixApplication.getInstance().getApplicationContext());
        boolean isAutoLogOffEnabled = RouteRules.isAutoLogOffEnabled(isComplianceModuleInstalled);
        
        final String eventName = "com.zenverix.mobile.amx.ServerRouteReset";
        final String forceLogOffKey = eventName + "ForceLogOff";
        final String errorMessageKey = eventName + "ErrorMessage";
        
        // If explicit logoff requested from the server or logoff is required due to compliance
        boolean isForceLogOff = isForcedComplianceLogOff || isAutoLogOffEnabled;
        
        // The broadcast and the activity launch carry the same two extras under the same keys, so
        // either receiver reads eventName + "ForceLogOff" and eventName + "ErrorMessage".
        Intent intent = new Intent(eventName)
            .putExtra(forceLogOffKey, isForceLogOff)
            .putExtra(errorMessageKey, errorMessage);

        Context context = ZenverixApplication.getInstance();
        
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an Activity.
        Intent appIntent = new Intent(context, RouteActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(forceLogOffKey, isForceLogOff)
            .putExtra(errorMessageKey, errorMessage);  
        
        context.startActivity(appIntent);
        
        // Broadcast intent to notify listening activities
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        addNotification(Notification.Type.Note, context.getString(R.string.system),
                getString(R.string.route_reset_by_dispatcher), true);
    }
    
    /**
     * Update the database to mark the stop as canceled without adding a notification.
     * 
     * @param stopId the internal stop id of the stop that should be canceled.
     * @param plannedDepartureTime
     * @param plannedArrivalTime
     * @param plannedCompletionTime
     */
    private void serverCancelStop(long stopId, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        // Passes -1 and false, so no notification is added. The manifest change event then fires
        // only if planned route times were modified.
        serverCancelStop(-1, stopId, false, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
    }
    
    /**
     * Update the database to mark the stop as canceled and alert the UI.
     * 
     * @param notificationId the id of the notification that caused this stop to be
     * cancelled. -1 if one should be generated locally
     * @param stopId the internal stop id of the stop that should be canceled.
     * @param plannedDepartureTime
     * @param plannedArrivalTime
     * @param plannedCompletionTime
     */
    public void serverCancelStop(int notificationId, long stopId, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        serverCancelStop(notificationId, stopId, true, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
    }
    
    // All canceled stop logic goes through this. It may or may not add a notification or 
    // fire the manifest changed event. 
    private void serverCancelStop(int notificationId, long stopId, boolean isAddNotification, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        _logger.infoFormat(
            "serverCancelStop NotificationId: %d, StopId: %d, PlannedArrivalTime: %s, PlannedDepartureTime: %s, PlannedCompletionTime: %s",
            notificationId,
            stopId, 
            plannedArrivalTime, 
            plannedDepartureTime, 
            plannedCompletionTime);
        
        boolean modified = false;
        DatabaseConnection transaction = null;
        String stopCanceledString = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            // Without an active route nothing is written, marked successful or fired.
            Route activeRoute = new RouteDataAccess(transaction).retrieveFirst();
            if (activeRoute != null)
            {
                StopDataAccess stopDao = new StopDataAccess(transaction);
                Stop stop = stopDao.retrieveByInternalStopId(stopId);
                if (stop != null)
                {
                    // Stops that are already canceled, current or arrived are not canceled again.
                    // Only the planned route times are applied, and the transaction is marked
                    // successful only when they changed.
                    if (stop.isCanceled() || stop.isCurrent() || stop.isArrived())
                    {
                        _logger.infoFormat("serverCancelStop stop with internal id %d was already canceled or arrived", stopId);
                        
                        // It's possible this will want to store times that are the same as the db set?
                        if (updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime))
                        {
                            modified = true;
                            transaction.setTransactionSuccessful();
                        }
                    }
                    else
                    {
                        stopDao.updateAsCancelled(stop);
                        // Keeps the in-memory entity in step with the row for the survey, actuals,
                        // destination and presenter steps that follow.
                        stop.isCanceled(true);

                        // Delete all persisted survey answers (if any)
                        new SurveyAssignmentWriteDataAccess(transaction).deleteAllFor(com.zenverix.mobile.base.entities.PerformedAt.Stop, stop);

                        // Clear actuals data if any
                        clearStopActuals(transaction, stop);
                        
                        // update last stop as destination if needed
                        if (activeRoute.getLastStopIsDestination())
                        {
                            // Runs after the stop is marked canceled in the same transaction, so
                            // it works from the updated stop set.
                            updateLastStopAsDestination(transaction, activeRoute);
                        }                      

                        modified = updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
                        // The text is built while the connection is still held. Its being non-null
                        // later decides whether a notification is added.
                        stopCanceledString = transaction.getContext().getString(R.string.stop_canceled_format, new StopPresenter(stop).getLongName());
                        transaction.setTransactionSuccessful();
                    }
                }
                else
                {
                    // check if it's a stop and wait with that id.
                    Stop stopWait = stopDao.retrieveByWaitInternalStopId(stopId);
                    if (stopWait != null)
                    {
                        if (stopWait.isCurrent())
                        {
                            _logger.infoFormat("serverCancelStop stop with wait internal stop id %d was already arrived", stopId);
                            
                            // It's possible this will want to store times that are the same as the db set?
                            if (updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime))
                            {
                                modified = true;
                                transaction.setTransactionSuccessful();
                            }
                        }
                        else
                        {
                            // Setting the wait id to -1 cancels only the wait. The stop itself
                            // stays on the route.
                            stopDao.updateWaitInternalStopId(stopWait, -1);
                            stopCanceledString = transaction.getContext().getString(R.string.wait_canceled_format, new StopPresenter(stopWait).getLongName());
                         
                            _logger.info("StopAndWait: checking to see if arrival times need to be updated");                            
                            modified = updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
                            
                            transaction.setTransactionSuccessful();
                        }
                    }
                    else
                    {
                        // An unknown id is only logged. Nothing is marked successful and no event
                        // fires.
                        _logger.warnFormat("serverCancelStop stop with internal id %d was not found", stopId);
                    }
                }
            }
        }
        finally
        {
            // The connection is returned on every path, including exceptions.
            DatabaseConnectionPool.returnConnection(transaction);
        }
     
        // Runs after the connection is returned. When a notification is added, the manifest change
        // event fires even if no planned times changed.
        if (stopCanceledString != null && isAddNotification)
        {
            // Fire a notification. 
                       
            addNotification(Notification.Type.Update, "SYSTEM", stopCanceledString);
            fireManifestChanged(ManifestChangeSource.Server);
        }
        else if (modified)
        {
            fireManifestChanged(ManifestChangeSource.Server);
        }
    }
    
       
    public void acknowledgeNotification(Notification notification)
    {
        // An already acknowledged notification causes no database work and no events.
        if (!notification.isAcknowledged())
        {
            EnumMap<Notification.Type, Integer> notificationCounts = null;
            
            DatabaseConnection transaction = null;
            try
            {
                transaction = DatabaseConnectionPool.getTransaction();
                NotificationDataAccess dao = new NotificationDataAccess(transaction);
                dao.acknowledge(notification);
                notificationCounts = ManifestProvider.getNotificationCount(transaction);
                transaction.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(transaction);
            }
        
            // Events fire only after the connection has been returned.
            fireNotificationCountChanged(notificationCounts);
            notifyNotificationContentChanged();
        }
    }
    
    public void acknowledgeAllNotificationsByType(List<Notification.Type> notificationType)
    {
        EnumMap<Notification.Type, Integer> notificationCounts = null;
        
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            NotificationDataAccess dao = new NotificationDataAccess(transaction);  
            int numAck = dao.acknowledgeAllByType(notificationType);   
            // Counts are read only when at least one row was acknowledged. Null counts suppress
            // both events below, so an empty type list or fully acknowledged types fire nothing.
            if(numAck > 0)
            {
                notificationCounts = ManifestProvider.getNotificationCount(transaction);           
            }
            // Marked successful even when nothing was acknowledged.
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
        
        if (notificationCounts != null)
        {
            fireNotificationCountChanged(notificationCounts);
            notifyNotificationContentChanged();
        }
    }
    
    /**
     * SendNote
     * 
     * Stores the note as a notification and, when a route is active, queues a text message for it.
     * Without an active route the notification is stored as an inbound error notice instead.
     * 
     * // TODO What if they hit send twice before the first is sent?  It may want to set a flag to NOT clear the text box...
     * // TODO ... disable the SEND button until the message is sent?
     * 
     * @param text
     * @param internalStopId
     * @param orderNumber
     * @param lineItemId
     * @param picturePath
     */
    public void sendNote(String text, long internalStopId, String orderNumber, String lineItemId, String picturePath)
    {
        Analytics.getInstance().logUsage(UsageDetails.UsageType.SendNote);
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            Context context = transaction.getContext();
            
            Date notificationTime = new Date(); // This is the time that is displayed, so... make sure they are about the same time by using this.

            // Need to get the sender's name for the back-sent message, or the system name if that cannot be found.
            EmployeeDataAccess eda = new EmployeeDataAccess(transaction);
            Employee primaryDriver = eda.retrievePrimaryDriver();

            // The sender is the primary driver's id, or the localized system string when no
            // primary driver exists.
            String senderName = primaryDriver != null ? primaryDriver.getId() : context.getString(R.string.system);
            
            // If there is no stop, then don't save the order and lineItem.
            if (-1 == internalStopId)
            {
                orderNumber = null;
            }
            
            // If there is no orderNumber, then don't save the lineItem.
            if (null == orderNumber)
            {
                lineItemId = null;
            }
            
            Notification notification = new Notification(new PrimaryKey(), text, true, false, senderName, notificationTime,
                    Notification.Direction.Outbound, Notification.Type.Note, internalStopId, orderNumber, lineItemId, picturePath);
            
            RouteDataAccess rda = new RouteDataAccess(transaction);
            if (rda.hasActiveRoute())
            {
                TextMessage textMessage = new TextMessage();
                textMessage.setText(text);
                textMessage.setPicturePath(picturePath);
                textMessage.setSenderName(senderName);
                // Ids are read back from the notification so the message carries the same cleared
                // values.
                textMessage.setInternalStopId(notification.getInternalStopId());
                textMessage.setOrderNumber(notification.getOrderNumber());
                textMessage.setLineItemId(notification.getLineItemId());
                // enteredTime is a separate Date and can differ slightly from the displayed
                // notificationTime.
                textMessage.setEnteredTime(new Date());
                _messageHelper.queueMessage(transaction, textMessage);
            }
            else
            {
                // Mark as unacknowledged, since the note was not sent.
                notification.isAcknowledged(false);

                // TODO split these up into two notifications? - so each stands on its own.
                notification.setDirection(Notification.Direction.Inbound);
                notification.setSender(context.getString(R.string.system));
                // Uses the platform line separator between the error text and the note.
                notification.setText(getString(R.string.error_message_not_sent) + System.getProperty("line.separator") + text);
            }
            
            NotificationDataAccess nda = new NotificationDataAccess(transaction);
            // Inserted in both branches, in the same transaction as any queued message, so the
            // note and its message are committed together.
            nda.insert(notification);
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
        // Only the content event fires here. Notification counts are not refreshed by this method.
        notifyNotificationContentChanged();
    }
    
    public void endService(Stop stop, Date endServiceTime)
    {
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            // The private overload does not commit, so the queued messages and the service end are
            // marked successful together here.
            endService(transaction, stop, endServiceTime);
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
    }

    /**
     * Detects modified details, queues them for the server, 
     * Updates the stop's service end. 
     * Does NOT commit transaction. 
     *
     * @param transaction
     * @param stop
     * @param endServiceTime
     */
    private void endService(DatabaseConnection transaction, Stop stop, Date endServiceTime)
    {
        // Compare the database values with currently set values and create a message 
        // to upload the changes to the server.
        ManifestProvider manifestProvider = new ManifestProvider();
        
        // The detail level is read again for each step below. At Order level modified orders are
        // queued, at LineItem level modified line items are queued, and at any other level only
        // delivery details are sent.
        List<DeliveryDetailItem> deliveryDetailItems = manifestProvider.getModifiedDeliveryDetails(stop,
                RouteRules.getCurrentDetailLevel());

        // If any delivery detail was changed, pack up the changed information and send.
        if (deliveryDetailItems.size() > 0)
        {
            DeliveryDetailMessage deliveryDetailMessage = new DeliveryDetailMessage(com.zenverix.mobile.base.entities.PerformedAt.Stop, stop, RouteRules.getCurrentDetailLevel(),
                    deliveryDetailItems);
            _messageHelper.queueMessage(transaction, deliveryDetailMessage);
        }

        // Send any modified order or line item messages to the server. Since they 
        // may not have confirmed them individually. 
        if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
        {
            OrderDataAccess orderDataAccess = new OrderDataAccess(transaction);
            List<Order> orders = orderDataAccess.retrieveModifiedForStop(stop);
            for (Order order : orders)
            {
                UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
                // Order updates are sent without their line items.
                updateOrderMessage.setOrderWithDetails(new OrderWithLineItems(order, null)); // passing null LineItems, even though there are LineItems for the order.
                _messageHelper.queueMessage(transaction, updateOrderMessage);
            }
        }
        else if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
        {                        
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(transaction);
            List<LineItem> modifiedLineItems = lineItemDataAccess.retrieveModifiedForStop(stop);
            for (LineItem lineItem : modifiedLineItems)
            {
                UpdateLineItemMessage msg = new UpdateLineItemMessage();
                msg.setLineItem(lineItem);
                _messageHelper.queueMessage(transaction, msg);
            }
        }

        // TODO If the stop level survey submit failed, should I really update the stop end time?
        // TODO If I did not update the stop end time, then when I try again, this is called 
        // TODO again, but the details still the same, so no message is sent... ?
        StopDataAccess sda = new StopDataAccess(transaction);
        // The service end is written even when no message was queued, in the same transaction as
        // those messages.
        sda.updateServiceEnd(stop, new DateTimeSet(null, endServiceTime));
    }
    
    /**
     * Creates a RouteStart message to report to the server
     * the time the route was started
     */
    @Override
    protected void startRoute(DatabaseConnection connection, Route startedRoute, Date routeStartTime,
            DataQuality routeStartTimeDataQuality, ManifestChangeSource source)
    {
        // The base start runs first, and the RouteStart message is then queued on the same
        // connection.
        super.startRoute(connection, startedRoute, routeStartTime, routeStartTimeDataQuality, source);

        RouteStartMessage routeStartMessage = new RouteStartMessage();
        routeStartMessage.setStart(routeStartTime);
        routeStartMessage.setStartTimeDataQuality(routeStartTimeDataQuality);
        _messageHelper.queueMessage(connection, routeStartMessage);

        // A location update is queued only when a location is available for the start event.
        LocationWithDetails loc = getLocationForEvent(routeStartTime, source);
        if (loc != null)
        {
            queueLocationUpdate(loc, connection);
        }
        
        if (DemoFactory.isDemo())
        {
            // The no-argument Handler binds to the calling thread's Looper, so demo mode needs a
            // thread that has one.
            Handler handler = new Handler();
            // Math.random() times 10, truncated to int, gives 0 to 9 seconds. For example, 0.73
            // becomes 7 and a 7000 ms delay.
            int timeSeconds = (int) (Math.random() * 10.0);

            // after timeSeconds seconds, add a demo message from dispatch.
            handler.postDelayed(() ->
            {
                Notification notification = DemoFactory.createMessageFromDispatch();
                addNotification(notification);
            }, timeSeconds * 1000);
        }
    }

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

    @Override
    protected void departStop(DatabaseConnection connection, Stop stop, Date localDepartTime, DataQuality departTimeDataQuality, ManifestChangeSource source)
    {
        // The base class records the depart first. Everything below builds on that, and the leg
        // distance read next is reset only at the end of this method.
        super.departStop(connection, stop, localDepartTime, departTimeDataQuality, source);

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        double legDistance = _tripComputer.getLegDistance(connection);
        // Converts the leg distance from meters to miles (1609.344 meters per mile) for the depart
        // message only; the stop keeps the raw value. For example, 3218.688 gives 2.0 miles.
        double distanceAsMiles  = legDistance / SpatialConstants.MetersPerMile;

        stop.setActualDistance(legDistance);
        stopDataAccess.updateActualDistance(stop, legDistance);

        sendStopSurveyResponseMessages(connection, stop);

        // Ends service at the depart time when the stop was departed without ending service, so
        // the messages below never describe a stop still in service.
        if (!stop.isServiceEnded())
        {
            endService(connection, stop, localDepartTime);
        }

        ManifestProvider manifestProvider = new ManifestProvider(connection);
        // Reloads the stop so the flags and sequence used below reflect what the base depart and
        // endService wrote.
        stop = manifestProvider.getStop(stop);

        if(_config.getProductFamily().getConfiguration().isVerificationHistorySupported())
        {
            List<VerificationDetailItem> verificationItems = manifestProvider.getModifiedVerificationDetails(stop, Quantity.ComponentPart.UnloadedForDelivery);
            if(verificationItems.size() > 0)
            {
                VerificationDetailMessage stopScans = new VerificationDetailMessage(VerificationDetailMessage.VerificationType.ScanOff,
                        VerificationDetailMessage.VerificationLocationType.Stop,
                        stop.getInternalStopId(), verificationItems);
                _messageHelper.queueMessage(connection, stopScans);
            }
        }

        StopDepartMessage departMessage = new StopDepartMessage();
        departMessage.setInternalStopId(stop.getInternalStopId());
        departMessage.setDepart(localDepartTime);
        departMessage.setDepartTimeDataQuality(departTimeDataQuality);
        departMessage.setConsignee(stop.getConsignee());
        departMessage.setSuspended(stop.isSuspended());

        // A group stop key of -1 means the stop belongs to no group, so no group stop id is sent.
        if(stop.getGroupStopKey() != null && stop.getGroupStopKey().getValue() != -1L)
        {
            departMessage.setGroupStopId(new GroupStopDataAccess(connection).retrieve(stop.getGroupStopKey())
                    .getGroupStopId());
        }

        if (stop.getType() == StopType.Delay)
        {
            // Delay stops force the depart message to be sent.
            departMessage.setForceSend(true);
        }

        departMessage.setDistance(distanceAsMiles);
        departMessage.setDistanceDataQuality(DataQuality.GeoComputed);

        // Signatures are queued only for stops that are not group stops, and before the depart
        // message, so they reach the queue ahead of it.
        if(!stop.isGroupStop())
        {
            queueStopSignatures(connection, stop);
        }

        _messageHelper.queueMessage(connection, departMessage);

        // queue a GPS location update for the depart event when a location is known
        LocationWithDetails location = getLocationForEvent(localDepartTime, source);
        if (location != null)
        {
            queueLocationUpdate(location, connection);
        }

        if (stop.getType().isABWL())
        {
            // turn off the alarm for the ABWL stop being departed
            Alarm alarm = new Alarm();
            // Leaving an ABWL stop cancels alarm 1.
            alarm.cancel(1);
        }

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        // Assumes a route exists. A missing route fails here on the next line.
        Route route = routeDataAccess.retrieveFirst();

        Stop nextStop = stopDataAccess.retrieveNextStop(false, route.getServerRouteKey().getValue());
        Stop referenceStopForNextStopToNavigate = null;

        if (nextStop != null)
        {
            referenceStopForNextStopToNavigate = stopDataAccess.retrieveByInternalStopId(nextStop.getOriginalInternalStopId());
        }

        // Auto-arrive applies only on delivery routes when this stop is a mid-stop break and the
        // next stop's original stop is suspended and sits directly before the break. For example,
        // a break at actual sequence 5 needs the suspended stop at 4.
        if ((route.getType() == Route.Type.Delivery) && stop.isMidStopBreak() && referenceStopForNextStopToNavigate != null &&
            referenceStopForNextStopToNavigate.isSuspended() && referenceStopForNextStopToNavigate.getActualSequence() == stop.getActualSequence() - 1)
        {
            // After a mid-stop break, automatically arrive at the continuation of the suspended stop
            // that came right before the break
            arriveStop(connection, nextStop, localDepartTime, departTimeDataQuality, source);
        }
        // otherwise start navigation to the next stop or the destination when auto navigation is enabled
        else if (!stop.getType().isUnknown() && RouteRules.isAutoNavigationEnabled(route))
        {
            ZenverixApplication application = ZenverixApplication.getInstance();
            if (nextStop != null)
            {
                NavigationService.startNavigationToStop(application, new StopIdentity(nextStop.getInternalStopId()));
            }
            else
            {
                // When the last stop is the destination, there is nothing further to navigate to.
                if(!route.getLastStopIsDestination())
                {
                    // no next stop: navigate to the route destination
                    NavigationService.startNavigationToDestination(application);
                }
            }
        }

        // remove signatures that are not attached to anything
        new SignatureDataAccess(connection).deleteAllUnusedSignatures();

        // Resetting after the depart message is built means the next leg starts at zero. Moving
        // this earlier would send a distance of 0.
        _tripComputer.resetLegDistance(connection);
    }

    /**
     * Departs a past stop, queuing modified delivery details, order or line item updates and the depart message.
     */
    private void departPastStop(DatabaseConnection connection, Stop stop, Date localDepartTime, DataQuality departTimeDataQuality, ManifestChangeSource source)
    {
        _logger.infoFormat("departStop Departing past stop %s, departTime: %s, source: %s", stop, localDepartTime, source);
        // A past stop carries no tracked leg distance, so 0 is stored and sent as driver entered
        // instead of geo computed.
        super.departStop(connection, stop, localDepartTime, departTimeDataQuality, source);
        StopDataAccess stopDataAccess = new StopDataAccess(connection);

        stop.setActualDistance(0);
        stopDataAccess.updateActualDistance(stop, 0);

        ManifestProvider manifestProvider = new ManifestProvider();

        if(RouteRules.areQuantitiesEnabled())
        {
            List<DeliveryDetailItem> deliveryItems = manifestProvider.getModifiedDeliveryDetails(stop, RouteRules.getCurrentDetailLevel());
            if (deliveryItems.size() > 0)
            {
                // Modified delivery details are queued before the order or line item updates and
                // the depart message.
                DeliveryDetailMessage deliveries = new DeliveryDetailMessage(PerformedAt.Stop, stop, RouteRules.getCurrentDetailLevel(), deliveryItems);
                _messageHelper.queueMessage(connection, deliveries);
            }
        }

        // Only one of order updates or line item updates is sent, chosen by the current detail
        // level. Any other level sends neither.
        if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
        {
            List<Order> modifiedOrders = new OrderDataAccess(connection).retrieveModifiedForStop(stop);
            for (Order order : modifiedOrders)
            {
                UpdateOrderMessage message = new UpdateOrderMessage();
                message.setOrderWithDetails(new OrderWithLineItems(order, null));
                _messageHelper.queueMessage(connection, message);
            }
        }
        else if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
        {
            List<LineItem> modifiedLineItems = new LineItemDataAccess(connection).retrieveModifiedForStop(stop);
            for (LineItem item : modifiedLineItems)
            {
                UpdateLineItemMessage message = new UpdateLineItemMessage();
                message.setLineItem(item);
                _messageHelper.queueMessage(connection, message);
            }
        }

        StopDepartMessage departMessage = new StopDepartMessage();
        departMessage.setInternalStopId(stop.getInternalStopId());
        departMessage.setDepart(localDepartTime);
        departMessage.setDepartTimeDataQuality(departTimeDataQuality);
        departMessage.setConsignee(stop.getConsignee());
        departMessage.setDistance(0);
        departMessage.setDistanceDataQuality(DataQuality.DriverEntered);

        // Unlike a live depart, signatures are queued even for group stops.
        queueStopSignatures(connection, stop);

        // place depart message at end of queue
        _messageHelper.queueMessage(connection, departMessage);
    }

    private void arrivePastStop(DatabaseConnection connection, Stop stop, Date localArriveTime, DataQuality arriveTimeDataQuality, ManifestChangeSource source)
    {
        _logger.infoFormat("arriveStop Arriving at past stop %s", stop.getInternalStopId());

        // A past arrive queues its own arrive message here, after the base class records the
        // arrival.
        super.arriveStop(connection, stop, localArriveTime, arriveTimeDataQuality, source);

        StopArriveMessage stopArrive = new StopArriveMessage(stop.getInternalStopId(), localArriveTime, arriveTimeDataQuality);
        _messageHelper.queueMessage(connection, stopArrive);

        // For serviceable stops, service starts at the arrive time with the same data quality.
        if (stop.getType().isServiceable())
        {
            StopStartServiceMessage stopStartService = new StopStartServiceMessage(stop.getInternalStopId(), localArriveTime, -1L, arriveTimeDataQuality);
            _messageHelper.queueMessage(connection, stopStartService);
        }
    }

    @Override
    protected void cancelStop(DatabaseConnection connection, Stop stop, StopCancelCode cancelCode, ManifestChangeSource source)
    {
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopCancel);
        
        // Actuals are cleared before the base cancel runs.
        clearStopActuals(connection, stop);

        super.cancelStop(connection, stop, cancelCode, source);
        new SurveyAssignmentWriteDataAccess(connection).deleteAllFor(PerformedAt.Stop, stop);

        // Clear route and stop projections
        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        // Cancelling changes the remaining sequence, so all route and stop projections are
        // dropped. Rebuilding them is left to later processing.
        routeDataAccess.clearProjections();
        Route route = routeDataAccess.retrieveFirst();

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        stopDataAccess.clearAllProjections();

        // Update the last stop as the route destination
        if(route.getLastStopIsDestination())
        {
            // The new last stop is re-marked as the destination, after projections are cleared.
            updateLastStopAsDestination(connection, route);
        }

        StopCancelMessage stopCancelMessage = new StopCancelMessage();
        stopCancelMessage.setInternalStopId(stop.getInternalStopId());
        // With no cancel code, the message is sent without a code.
        if (cancelCode != null)
        {
            stopCancelMessage.setCode(cancelCode.getCode());
        }
        // The cancel time is read from the stop after the base cancel has run.
        stopCancelMessage.setCancelTime(stop.getCancelTime());
        _messageHelper.queueMessage(connection, stopCancelMessage);
    }

    @Override
    protected void updateLocation(DatabaseConnection connection, LocationWithDetails location)
    {
        super.updateLocation(connection, location);

        long locationTime = location.getReceived();

        ApplicationStateDataAccess applicationStateDataAccess = new ApplicationStateDataAccess(connection);
        // Defaults to 0, so the first fix after a reset is always sent.
        long LastUpdateTime = applicationStateDataAccess.getValueForName("LastGPSMessageSent", 0L);
        long consideredTime = (locationTime - LastUpdateTime);
        // Throttles GPS messages. The frequency is multiplied by 1000 to compare in the same units
        // as the received times. With a frequency of 30, a fix 29999 after the last sent one is
        // stored but not queued. If the clock goes backwards, the difference is negative, so
        // nothing is sent until it catches up.
        if (consideredTime >= RouteRules.getGpsFrequency() * 1000)
        {
            queueLocationUpdate(location, connection);
            applicationStateDataAccess.setValueForName("LastGPSMessageSent", locationTime);
        }
    }


    public void logOff(boolean ignoreMessagingExceptions) throws MessagingClientException 
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            if(!DemoFactory.isDemo() && _config.getProductFamily().getConfiguration().isDriverLogoutActionSupported())
            {
                // The log-off message is queued only when a driver id is set.
                if(!_config.getDriverId().isEmpty())
                {
                    LogOffMessage logOffMessage = new LogOffMessage();
                    logOffMessage.setDriverId(_config.getDriverId());
                    logOffMessage.setEventTime(Clock.currentGMT());
                    _messageHelper.queueMessage(connection, logOffMessage);
                }
            }

            if(!DemoFactory.isDemo())
            {
                try
                {
                    // The background messenger is stopped while the queue is drained here, and
                    // restarted at the end of this block.
                    MessengerService.stop();
                    // Send any message currently in the pending queue or outbox before logging off
                    MessagingClient messagingClient = MessageHelper.configureMessagingClient("logOff", _config, null);
                    int totalMessages = messagingClient.getQueueCount();
                    _logger.infoFormat("LogOff. Sending %d queued messages before logging off route.", totalMessages);
                    boolean sentAll;
                    // Keeps sending batches while sendQueuedMessages reports true. The first false
                    // ends the drain, whatever is left.
                    do
                    {
                        sentAll = messagingClient.sendQueuedMessages();

                        if(sentAll)
                        {
                            _logger.debugFormat("LogOff. Remaining messages: %d", messagingClient.getQueueCount());
                        }
                    } while (sentAll);

                    _logger.infoFormat("LogOff. Finish sending messages. Remaining: %d, Total: %d",
                        messagingClient.getQueueCount(), totalMessages);
                }
                catch (MessagingClientException e)
                {
                    _logger.error("LogOff. Caught an messaging client exception when trying to log off: " + e.getMessage() + " Ignore: " + ignoreMessagingExceptions, e);
                    if (!ignoreMessagingExceptions)
                    {
                        // A rethrown exception is caught by the outer handler below. That skips
                        // MessengerService.start, the local cleanup and setTransactionSuccessful.
                        throw e;
                    }
                }
                catch (Exception e)
                {
                    _logger.error("LogOff. Caught an exception when trying to log off: " + e.getMessage(), e);
                }
                MessengerService.start();
            }

            // Pre-logout survey responses are queued before the survey tables are cleared.
            sendSurveyResponseMessages(connection, PerformedAt.PreLogout);
            new EmployeeDataAccess(connection).deleteAllAndResetSequence();
            new NotificationDataAccess(connection).deleteAllAndResetSequence();
            new ServiceLocationDataAccess(connection).deleteAllAndResetSequence();
            new LocationCommentsDataAccess(connection).deleteAllAndResetSequence();
            new ServiceHistoryDataAccess(connection).deleteAllAndResetSequence();
            new SurveyDataAccess(connection).deleteAllAndResetSequence();
            new FormControlDataAccess(connection).deleteAllAndResetSequence();
            new SurveyAssignmentWriteDataAccess(connection).deleteAllAndResetSequence();
            new FormControlInstanceWriteDataAccess(connection).deleteAllAndResetSequence();

            setLastLocationSync(connection, null);

            NotificationHelper.getInstance().cancelNotification();

            // The demo flag is cleared only after the demo checks above have used it.
            DemoFactory.setIsDemo(false);
            DemoMessenger.setRouteTenderState(RouteTenderState.None);

            // Reached only if every step above succeeds. Any exception leaves the transaction
            // unmarked.
            connection.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            _logger.error("LogOff. Caught an exception when logging off driver: " + e.getMessage(), e);
        }

        // Runs on success and failure. The connection is null if getTransaction threw.
        DatabaseConnectionPool.returnConnection(connection);

        // The logout broadcast and notification reset always happen, even when log-off failed.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.Logout"));
        fireNotificationCountChanged(0, 0, 0, 0);
        notifyNotificationContentChanged();
        clearImageFiles();
    }

    /**
     * Clears the route and all session data stored on the device, then broadcasts the logout.
     */
    public void terminateSession()
    {
        _logger.info("terminateSession called");
        // The route is reset before the transaction opens, so it stays reset even if the deletes
        // below fail.
        resetRoute();
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            // Unlike logOff, this also deletes queued messages and equipment, and no messages are
            // sent first.
            new MessageDataAccess(connection).deleteAllAndResetSequence();
            new EmployeeDataAccess(connection).deleteAllAndResetSequence();
            new NotificationDataAccess(connection).deleteAllAndResetSequence();
            new ServiceLocationDataAccess(connection).deleteAllAndResetSequence();
            new LocationCommentsDataAccess(connection).deleteAllAndResetSequence();
            new ServiceHistoryDataAccess(connection).deleteAllAndResetSequence();
            new SurveyDataAccess(connection).deleteAllAndResetSequence();
            new FormControlDataAccess(connection).deleteAllAndResetSequence();
            new SurveyAssignmentWriteDataAccess(connection).deleteAllAndResetSequence();
            new FormControlInstanceWriteDataAccess(connection).deleteAllAndResetSequence();
            new EquipmentDataAccess(connection).deleteAllAndResetSequence();

            setLastLocationSync(connection, null);

            NotificationHelper.getInstance().cancelNotification();

            DemoFactory.setIsDemo(false);
            DemoMessenger.setRouteTenderState(RouteTenderState.None);

            // Exceptions are not caught here. The finally still returns the connection, but the
            // broadcast below is then skipped.
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.Logout"));
        fireNotificationCountChanged(0, 0, 0, 0);
        notifyNotificationContentChanged();
        clearImageFiles();
    }

    // Deletes the tendered route together with its stops, orders and line items
    public void clearTenderedRoute()
    {
        _logger.info("clearing tendered route.");
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            ManifestProvider manifestProvider = new ManifestProvider(connection);
            Route tenderedRoute = manifestProvider.getTenderedRoute();
            // Returning here still returns the connection through finally, without marking the
            // transaction successful.
            if (tenderedRoute == null)
            {
                return;
            }

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);

            // Stops are found by the server route key, while the route itself is deleted by its
            // local key.
            List<Stop> stops = stopDataAccess.retrieveAllForRoute(tenderedRoute.getServerRouteKey().getValue());
            List<Order> orders = orderDataAccess.retrieveForStops(stops);
            List<LineItem> lineItems = lineItemDataAccess.retrieveForStops(stops);

            // Deletes children before parents: line items, then orders, then stops, then the
            // route.
            lineItemDataAccess.deleteAll(lineItems);
            orderDataAccess.deleteAll(orders);
            stopDataAccess.deleteAll((List<? extends IStopIdentity>) stops);
            new RouteDataAccess(connection).delete(tenderedRoute.getKey());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }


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
                            readScreenComponents(manifest.getRegionOptions().getSettings().get("SCREENCONFIGURATION")));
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
                ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(db);
                // Sending the known identities is done only when the product family supports
                // differential updates.
                locUpdReqMsg.setKnownLocationIdentities(serviceLocationDataAccess.getKnownIdentities());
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

    /**
     * Saves a survey response into the database
     * @param surveyResponse The survey response to save
     */
    public void saveSurveyResponse(SurveyResponse surveyResponse)
    {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            FormControlInstanceWriteDataAccess dataAccess = new FormControlInstanceWriteDataAccess(connection);
            FormControlInstanceReadDataAccess readDataAccess = new FormControlInstanceReadDataAccess(connection);

            // the previously saved responses are replaced by the new ones
            List<FormControlInstance> problemSurveys =
                    readDataAccess.retrieveResponsesFor(surveyResponse.getSurveyAssignment(), false);

            List<FormControlInstance> activeSurveys =
                    readDataAccess.retrieveResponsesFor(surveyResponse.getSurveyAssignment(), true);

            // When no flagged-true responses exist yet, this save is the first for the assignment.
            // It is marked as started during the route only if a route is loaded.
            if (activeSurveys.size() == 0)
            {
                ManifestProvider manifestProvider = new ManifestProvider(connection);
                if (manifestProvider.hasLoadedRoute())
                {
                    SurveyAssignmentWriteDataAccess surveyAssignmentWriteDataAccess
                            = new SurveyAssignmentWriteDataAccess(connection);
                    surveyAssignmentWriteDataAccess.markStartedDuringRoute(surveyResponse.getSurveyAssignment());
                }
            }

            // The earlier flagged-false responses are removed in the same transaction as the
            // insert below, so a failed insert leaves them in place.
            for (FormControlInstance fci : problemSurveys)
            {
                dataAccess.delete(fci.getKey());
            }

            // Log the about to be persisted responses
            for (FormControlInstance instance : surveyResponse.getFormControlInstances())
            {
                _logger.debugFormat("Saving survey: Desc: " + instance.getFormControl().getDescriptor()
                        + ", RespType: " + instance.getResponseType().toString()
                        + ", FilePrefix: " + instance.getFilePrefix());
            }

            // now save the current set of responses to the database
            dataAccess.insertAll(surveyResponse.getFormControlInstances());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // This runs only after the transaction ended without an exception, so the task is
        // recalculated against the responses just stored.
        final Task surveyTask =
                TaskHelper.getOrCreateSurveyTask(surveyResponse.getSurveyAssignment());
        TaskHelper.recalculateTask(surveyTask);
    }

    /**
     * Saves a task into the database.
     * @param task The task to save.
     */
    public void saveTask(Task task)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            TaskDataAccess access = new TaskDataAccess(connection);
            access.insert(task);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Creates the pre-route and post-route survey tasks, the scan-on and scan-off tasks when
     * enabled, and the tasks for the remaining stops. The getOrCreate calls make a repeat run
     * reuse existing tasks.
     */
    private void createAllTasksForRoute()
    {
        final ManifestProvider provider = new ManifestProvider();

        final List<SurveyAssignment> preRouteSurveyAssignments =
                provider.getSurveyAssignmentsFor(PerformedAt.PreRoute, null, false);

        final List<SurveyAssignment> postRouteSurveyAssignments =
                provider.getSurveyAssignmentsFor(PerformedAt.PostRoute, null, false);

        for (SurveyAssignment surveyAssignment : preRouteSurveyAssignments)
        {
            TaskHelper.getOrCreateSurveyTask(
                    surveyAssignment, PerformedAt.PreRoute, null);
        }

        for (SurveyAssignment surveyAssignment : postRouteSurveyAssignments)
        {
            TaskHelper.getOrCreateSurveyTask(
                    surveyAssignment, PerformedAt.PostRoute, null);
        }

        if (RouteRules.isScanOnEnabled())
        {
            TaskHelper.getOrCreateRouteTask(PerformedAt.PreRoute, ScreenComponentType.ScanOn);
        }

        if (RouteRules.isScanOffEnabled())
        {
            TaskHelper.getOrCreateRouteTask(PerformedAt.PostRoute, ScreenComponentType.ScanOff);
        }

        final List<Stop> remainingStops = provider.getRemainingStops(true);

        for (Stop stop : remainingStops)
        {
            // only normal stops get tasks
            if (stop.getType().isANormalStop())
            {
                TaskHelper.recalculateStopTasks(stop);
            }
        }
    }

    @Override
    protected Stop addStop(DatabaseConnection connection, ServiceLocation location,
            IManifestManipulator.NewStopPlacement placement,
            ManifestChangeSource source, QuantityItemSource quantityItemSource)
    {
        // The base class creates the stop first, so the assignments below can be bound to it.
        Stop stop = super.addStop(connection, location, placement, source, quantityItemSource);

        final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess
                = new SurveyAssignmentReadDataAccess(connection);

        final List<SurveyAssignment> stopAssignments =
                surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Stop, stop, false);

        // copy the default assignments into ones specific to the new stop
        final List<SurveyAssignment> assignments = new ArrayList<>();
        // Each matching assignment is recreated for the new stop, keeping its survey and equipment
        // keys. The copies travel only in the message and are not written here.
        for (SurveyAssignment stopAssignment : stopAssignments)
        {
            final SurveyAssignment assignment = new SurveyAssignment(PerformedAt.Stop, stop, stopAssignment.getSurveyKey(), stopAssignment.getEquipmentKey());
            assignments.add(assignment);
        }

        UpdateStopMessage updateStopMessage = new UpdateStopMessage(new StopWithOrdersWithLineItems(stop));
        updateStopMessage.setSurveyAssignments(assignments);
        // The stop update is queued before the location update. Both go on the caller's connection
        // and commit with the caller's transaction.
        _messageHelper.queueMessage(connection, updateStopMessage);

        final ManifestProvider manifestProvider = new ManifestProvider(connection);

        LocationWithDetails currentLocation = manifestProvider.getLastKnownLocation();
        if (currentLocation != null)
        {
            queueLocationUpdate(currentLocation, connection);
        }

        Analytics.getInstance().logEvent("addStop");

        return stop;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endDay(DatabaseConnection connection, Route route, Date arrivalTime,
            ServiceLocationIdentity destinationIdentity, DataQuality dataQuality, ManifestChangeSource source)
    {
        // The base class runs with the destination as given. The fallback below affects only the
        // outgoing message.
        super.endDay(connection, route, arrivalTime, destinationIdentity, dataQuality, source);

        // without passive or single-mode tracking, a missing route-end location falls back
        // to the route's destination
        if (!RouteRules.isPassiveModeOnTrackEnabled()
                && !_config.getProductFamily().getConfiguration().isSingleModeTrackingSupported()
                && destinationIdentity == null)
        {
            destinationIdentity = route.getDestination();
        }

        EndDayMessage endDayMessage = new EndDayMessage();
        endDayMessage.setArrivalTime(arrivalTime);
        endDayMessage.setDataQuality(dataQuality);
        endDayMessage.setDestinationIdentity(destinationIdentity);

        // If no location is found for the event, no location update is queued. When one is found,
        // it is queued ahead of the end-day message.
        final LocationWithDetails location = getLocationForEvent(arrivalTime, source);
        if (location != null)
        {
            queueLocationUpdate(location, connection);
        }

        _messageHelper.queueMessage(connection, endDayMessage);

        Analytics.getInstance().logEvent("endDay");
    }

    public void requestStartTracking(Employee employee, Date invokedTime, DataQuality dataQuality) throws MessagingClientException, ManifestRequestException
    {
        _logger.infoFormat("\u200brequestStartTracking employee=%s, invokedTime=%s", employee, invokedTime);
        StartTrackingResponseMessage responseMessage;
        StartTrackingRequestMessage requestMessage = new StartTrackingRequestMessage();
        requestMessage.setUserId(employee.getId());
        requestMessage.setStartTime(invokedTime);
        requestMessage.setDataQuality(dataQuality);
        
        Message message;
        // Demo credentials get a locally built response, and no request reaches the server.
        if (DemoFactory.isDemoUserCredentials(employee.getCredentials()))
        {
            message = DemoMessenger.createStartTrackingResponse(employee);
        }
        else
        {
            message = MessageHelper.configureSimpleMessagingClient("requestStartTracking", _config)
                    .sendAndReceiveMessage(requestMessage);
        }
        // The settings and employee status change only after a valid response arrives. A messaging
        // failure leaves both untouched.
        responseMessage = _messageHelper.validateMessageType(message, StartTrackingResponseMessage.class, false);

        // updates global settings in memory here
        _config.updateUserSettings(responseMessage.getRegionOptions().getSettings());

        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            // The status is set on the caller's object before the write, so it stays OnDuty in
            // memory even if the transaction fails.
            employee.setStatus(Employee.EmployeeStatus.OnDuty);
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            employeeDataAccess.update(employee);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void endTracking(Employee employee, Date endTime, DataQuality dataQuality)
    {
        _logger.infoFormat("endTracking at %s for %s", endTime, employee);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // The status change and the queued message share one transaction, so both are stored
            // or neither is.
            employee.setStatus(Employee.EmployeeStatus.OffDuty);
            employeeDataAccess.update(employee);

            EndTrackingMessage endTrackingMessage = new EndTrackingMessage();
            endTrackingMessage.setUserId(employee.getId());
            endTrackingMessage.setEndTime(endTime);
            endTrackingMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, endTrackingMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void startBreak(Employee employee, Date startTime, DataQuality dataQuality)
    {
        _logger.info("startBreak for " + startTime);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // This follows the same pattern as endTracking: the OnBreak status and the start-break
            // message commit together.
            employee.setStatus(Employee.EmployeeStatus.OnBreak);
            employeeDataAccess.update(employee);

            StartBreakMessage startBreakMessage = new StartBreakMessage();
            startBreakMessage.setUserId(employee.getId());
            startBreakMessage.setStartTime(startTime);
            startBreakMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, startBreakMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void endBreak(Employee employee, Date endTime, DataQuality dataQuality)
    {
        _logger.infoFormat("endBreak at %s for %s", endTime, employee);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // Ending a break returns the employee to OnDuty, the same status tracking start sets.
            // The status and the message commit together.
            employee.setStatus(Employee.EmployeeStatus.OnDuty);
            employeeDataAccess.update(employee);

            EndBreakMessage endBreakMessage = new EndBreakMessage();
            endBreakMessage.setUserId(employee.getId());
            endBreakMessage.setResumeTime(endTime);
            endBreakMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, endBreakMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void updateDeviceStatus(BatteryInfo batteryInfo)
    {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            ManifestProvider provider = new ManifestProvider(connection);
            // Without a loaded route, the transaction is never marked successful and no status
            // message is queued.
            if (provider.hasLoadedRoute())
            {
                DeviceStatusMessage message = new DeviceStatusMessage();

                // Only the battery fields of the device status are filled in here.
                message.getCurrentBattery().setCharge(batteryInfo.getCharge());
                message.getCurrentBattery().setChargeSource(batteryInfo.getChargingSource());
                message.getCurrentBattery().setChargeStatus(batteryInfo.getChargingStatus());
                message.getCurrentBattery().setCurrentHealth(batteryInfo.getHealth());

                _messageHelper.queueMessage(connection, message);
                connection.setTransactionSuccessful();
            }
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void serverUpdateOrder(UpdateOrderMessage message)
    {
        final Order order = message.getOrderWithDetails().getOrder();
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        String notificationMessage;

        try
        {
            final StopDataAccess stopDataAccess = new StopDataAccess(connection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(connection);

            // Server changes are dropped when the stop is missing, arrived or current. The early
            // return skips both the manifest-changed event and the notification.
            final Stop stop = stopDataAccess.retrieveByInternalStopId(order.getInternalStopId());
            if(stop == null)
            {
                _logger.debugFormat("unable to update order %s because it's associated stop no longer exists", order.getOrderId());
                return;
            }

            if(stop.isArrived() || stop.isCurrent())
            {
                _logger.debugFormat("unable to update order %s because it's stop is in progress or complete", order.getOrderId());
                return;
            }

            // Quantities are prepared before storage: the stop-level values from the message and
            // the order's own quantity.
            setupInitialQuantity(message.getStopModifiedValues(), DetailLevel.Stop);
            setupInitialQuantity(order.getQuantity(), DetailLevel.Order);

            final Order existingOrder = orderDataAccess.retrieveByIdentity(order);

            if(existingOrder == null)
            {
                _logger.debug("adding new order");
                // A new order is marked as dispatcher-added.
                order.setSource(QuantityItemSource.DISPATCHER_ADDED);
                orderDataAccess.insert(order);
            }
            else
            {
                _logger.debug("updating existing order");
                // An existing order keeps its stored key, so the update replaces that row instead
                // of adding a duplicate.
                order.getKey().setValue(existingOrder.getKey().getValue());
                orderDataAccess.update(order);
            }

            // The stop's quantity is replaced by the modified values sent with the message.
            stop.setQuantity(message.getStopModifiedValues());
            stopDataAccess.update(stop);

            connection.setTransactionSuccessful();

            // The text is built while the stop is in hand, but it is shown only after the
            // connection is returned.
            notificationMessage = ZenverixApplication.getInstance().getString((existingOrder == null) ?
                    R.string.order_added_message_format : R.string.order_updated_message_format,
                    order.getOrderId(), new StopPresenter(stop).getLongName());
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // The change event and notification follow the transaction, so listeners read committed
        // data.
        fireManifestChanged(ManifestChangeSource.Server);

        if(RouteRules.areVerboseStopUpdatesEnabled())
        {
            addNotification(Notification.Type.Update, "SYSTEM", notificationMessage);
        }
    }

    public void serverUpdateLineItem(UpdateLineItemMessage message)
    {
        final LineItem lineItem = message.getLineItem();
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        String notificationMessage = null;

        try
        {
            final StopDataAccess stopDataAccess = new StopDataAccess(connection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            final Stop stop = stopDataAccess.retrieveByInternalStopId(lineItem.getInternalStopId());

            if(stop == null)
            {
                _logger.debugFormat("unable to update line item because the specified stop (%d) does not exist.", lineItem.getInternalStopId());
                return;
            }

            if(stop.isArrived() || stop.isCurrent())
            {
                _logger.debugFormat("unable to update line item because on the current stop (%d)", stop.getInternalStopId());
                return;
            }

            // Unlike an order, a line item needs its order to exist already. Otherwise the update
            // is dropped.
            final Order order = orderDataAccess.retrieveByIdentity(lineItem);
            if(order == null)
            {
                _logger.debugFormat("unable to update the line item because the specified order (%s) does not exist on the stop (%d).",
                        lineItem.getOrderId(), lineItem.getInternalStopId());
                return;
            }

            // The stop, order and line item quantities are prepared at their own detail levels
            // before anything is stored.
            setupInitialQuantity(message.getStopModifiedValues(), DetailLevel.Stop);
            setupInitialQuantity(message.getOrderModifiedValues(), DetailLevel.Order);
            setupInitialQuantity(lineItem.getQuantity(), DetailLevel.LineItem);

            final LineItem existingLineItem = lineItemDataAccess.retrieveByIdentity(lineItem);

            if(existingLineItem == null)
            {
                _logger.debug("adding new line item");
                // A new line item is stored with the dispatcher-added source.
                lineItemDataAccess.insert(lineItem, QuantityItemSource.DISPATCHER_ADDED);
            }
            else
            {
                _logger.debug("updating existing line item");
                // Reusing the stored key makes this an update of the existing row.
                lineItem.getKey().setValue(existingLineItem.getKey().getValue());
                lineItemDataAccess.update(lineItem);
            }

            // The order and stop totals are replaced by the values sent with the message, not
            // recomputed here.
            order.setQuantity(message.getOrderModifiedValues());
            orderDataAccess.update(order);

            stop.setQuantity(message.getStopModifiedValues());
            stopDataAccess.update(stop);

            notificationMessage = ZenverixApplication.getInstance().getString(
                    (existingLineItem == null) ? R.string.line_item_added_message_format :
                            R.string.line_item_updated_message_format,
                    lineItem.getLineItemId(), new StopPresenter(stop).getLongName(), order.getOrderId());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // This runs only if the transaction completed without an early return or exception.
        fireManifestChanged(ManifestChangeSource.Server);

        if(RouteRules.areVerboseStopUpdatesEnabled())
        {
            addNotification(Notification.Type.Update, "SYSTEM", notificationMessage);
        }
    }

    /**
     * Marks alerts of a specific proximity level for the specified stop as acknowledged.
     * @param stop  The stop the alerts belong to.
     * @param triggerProximity  The proximity to filter the alerts by.
     */
    public void acknowledgeAlertsForStop(IStopIdentity stop, Alert.TriggerProximity triggerProximity)
    {
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            final AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
            // Alerts at other proximity levels for the same stop are left as they are.
            alertDataAccess.acknowledgeAlerts(stop, triggerProximity);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    private static void fireNotificationCountChanged(int correspondenceCount, int noteCount,
            int alertCount, int priorityCount)
    {
        // The priority count is not part of the unread total. For example, correspondence 3, notes
        // 1, alerts 2 and priority 4 give a total of 6, and the 4 is sent only as its own extra.
        int unreadTotal = alertCount + correspondenceCount + noteCount;

        Intent intent = new Intent("com.zenverix.mobile.amx.NotificationCountChanged")
            .putExtra("com.zenverix.mobile.amx.NotificationCount", unreadTotal)
            .putExtra("com.zenverix.mobile.amx.AlertCount", alertCount)
            .putExtra("com.zenverix.mobile.amx.CorrespondenceCount", correspondenceCount)
            .putExtra("com.zenverix.mobile.amx.NoteCount", noteCount)
            .putExtra("com.zenverix.mobile.amx.PriorityNotificationCount", priorityCount);

        // This is a local broadcast, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public static void fireNotificationCountChanged(EnumMap<Notification.Type, Integer> notificationCounts)
    {
        fireNotificationCountChanged(
                notificationCounts.get(Notification.Type.Correspondence).intValue(),
                notificationCounts.get(Notification.Type.Note).intValue(),
                notificationCounts.get(Notification.Type.Alert).intValue(),
                notificationCounts.get(Notification.Type.PriorityCorrespondence).intValue());
    }


    /**
     * Deletes the files in the images directory.
     */
    void clearImageFiles()
    {
        // listFiles returns null when the path is not a readable directory. Iterating in that case
        // would throw.
        if(ZenverixApplication.getInstance().getImagesDirectory().exists() && ZenverixApplication.getInstance().getImagesDirectory().listFiles() != null)
        {
            for(File file : ZenverixApplication.getInstance().getImagesDirectory().listFiles())
            {
                if(file.exists())
                {
                    if(!file.delete())
                    {
                        // A file that cannot be deleted now is scheduled for deletion when the JVM
                        // exits.
                        file.deleteOnExit();
                    }
                }
            }
        }
    }


    /**
     * Notifies listeners that an alert notification was received.
     */
    private static void fireAlertNotificationAdded(PrimaryKey notificationKey)
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.AlertNotificationReceived");
        // The broadcast is local, so only receivers registered in this app's process see it.
        messageIntent.putExtra("com.zenverix.mobile.amx.NotificationKey", notificationKey.getValue());

        // Broadcast using the local broadcast manager
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }

    /**
     * Force set action to always update any view a quantity item is being displayed in.
     */
    private static void fireQuantityItemChanged()
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.QuantityItemUpdated");
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }



    /**
     * Notifies listeners that the route list has changed.
     */
    protected static void fireRouteListChanged()
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.RouteListChanged");
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }








    /**
     * Places a GPS location on the message queue to be sent
     * to the server.
     * @param location
     * @param transactionConnection
     */
    private void queueLocationUpdate(LocationWithDetails location, DatabaseConnection transactionConnection)
    {
        if (location.wasQueued())
        {
            // Location was already sent..do nothing
            return;
        }

        _logger.infoFormat("queueLocationUpdate for location at %f, %f", location.getLatitude(), location.getLongitude());

        DatabaseConnection transaction = LocationDatabaseConnectionPool.getTransaction();
        try
        {
            LocationDataAccess locationDataAccess = new LocationDataAccess(transaction);
            // Lookup the updated copy of the location
            LocationWithDetails current = locationDataAccess.retrieve(location.getKey());
            // The caller's copy may be stale, so the row is re-read from the location database.
            // Returning here without setTransactionSuccessful leaves the location transaction
            // uncommitted, so nothing is written.
            if (null == current || current.wasQueued())
            {
                return;
            }

            GpsMessage message = new GpsMessage();
            message.setPosition(CoordinateUtil.convertFromLocation(current));
            message.setPositionDate(new Date(current.getTime()));
            message.setSpeed((int) current.getSpeedInMph());
            message.setInformation(current.toString());

            // The GPS message joins the caller's transaction, but the queued flag below commits on
            // the location database's own transaction. The two commit independently of each other.
            _messageHelper.queueMessage(transactionConnection, message);
            // Update the queued status on the location!
            current.setWasQueued(true);
            locationDataAccess.update(current);

            transaction.setTransactionSuccessful();
        }
        finally
        {
            LocationDatabaseConnectionPool.returnConnection(transaction);
        }
    }

    /**
     * Retrieves the last time a location was queue on a GPS message
     * @return The time since the last location was queued
     */
    private Date getLastLocationSync(DatabaseConnection connection)
    {
        ApplicationStateDataAccess state = new ApplicationStateDataAccess(connection);
        // If no value has been stored, this returns the epoch, because the default is 0.
        return new Date(state.getValueForName("LastGPSMessageSent", 0L));
    }

    /**
     * Updates the last location sync time in the database.
     * @param syncTime
     */
    private void setLastLocationSync(DatabaseConnection connection, Date syncTime)
    {
        ApplicationStateDataAccess state = new ApplicationStateDataAccess(connection);
        // A null sync time is stored as 0.
        state.setValueForName("LastLocationSync", null != syncTime ? syncTime.getTime() : 0L);
    }

    /**
     * Locates the device location for the specified date
     * @param date
     * @param source
     * @return
     */
    private LocationWithDetails getLocationForEvent(Date date, ManifestChangeSource source)
    {
        int radius = source == ManifestChangeSource.StateMachine ? 0 : 60 * 1000; //set to 1 min

        LocationWithDetails location = null;

        // The window is centred on the event time. For a 12:00:00.000 event from a
        // non-StateMachine source it runs from 11:59:29.999 to 12:00:30.000. For StateMachine
        // events the radius is 0, so it runs from one millisecond before the event to the event
        // time.
        Date startDate = new Date(date.getTime() - (radius / 2) - 1);
        Date endDate = new Date(date.getTime() + (radius / 2));

        LocationDataAccess locationAccess = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());

        ArrayList<LocationWithDetails> locations = locationAccess.getLocationsForInterval(startDate, endDate);
        if (locations.size() > 0)
        {
            // This picks the middle of the list as returned. With four locations it takes index 2,
            // the upper middle. An empty interval leaves the result null, so callers must handle
            // null.
            location = locations.get(locations.size() / 2);
        }

        return location;
    }

    /**
     * Set up any initial values for a quantity.
     * @param quantity               you are setting up
     * @param currentEnforcedDetail  current value enforced detail to reference
     */
    protected void setupInitialQuantity(Quantity quantity, DetailLevel currentEnforcedDetail)
    {
        // If this hide sizes
        if (RouteRules.hideAllSizes() && RouteRules.getCurrentDetailLevel() == currentEnforcedDetail)
        {
            // Set the counts from sizes to this...
            quantity.set(Quantity.ComponentPart.Planned, QuantityPart.Size.Count, 1.0);
        }

        // Setup planned based on vbe
        if (RouteRules.isVerifyByExceptionEnabled())
        {
            quantity.setAsPlanned();
            //verify by exception and verify after scanner should start with unloaded = planned
            if(RouteRules.isPreDeliveryScanEnabled())
                quantity.resetUnloadedForDelivery(true);
        }
        else
        {
            quantity.clearActuals();
            //if vbe is not enabled, clear unloaded
            quantity.resetUnloadedForDelivery(false);
        }

        // Because loaded is reset after actuals and unloaded, this step sets the final loaded
        // state whichever branch ran above.
        if (quantity.getType() != QuantityType.Pickup && (RouteRules.isVerifyByExceptionEnabled() || (!RouteRules.isScanOnEnabled() && !RouteRules.isMidRouteDepotScanOnEnabled())))
        {
            // Non-pickups start loaded under verify by exception or when no scanner loads the items
            quantity.resetLoaded(true);
        }
        else
        {
            // Pickups, and items loaded by a scanner, start with loaded = 0
            quantity.resetLoaded(false);
        }
    }



    private void geocodeServiceLocation(DatabaseConnection connection, ServiceLocation serviceLocation, Coordinate coordinate)
    {
        LocationWithDetails lastKnownLocation = new ManifestProvider(connection).getLastKnownLocation();
        if (lastKnownLocation != null)
        {
            // The last known position is queued before the service location coordinate changes.
            // queueLocationUpdate skips it if it was already queued. A null location leaves only
            // the coordinate update.
            queueLocationUpdate(lastKnownLocation, connection);
        }

        // Set the planned coordinate to the geocoded location
        ServiceLocationDataAccess serviceLocations = new ServiceLocationDataAccess(connection);
        serviceLocations.updateCoordinate(serviceLocation, coordinate);
    }

    /**
     * sendSurveyResponseMessage
     * Uses its own database connection.
     */
    public void sendSurveyResponseMessage(SurveyAssignment assignment) {
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            sendSurveyResponseMessage(connection, assignment);
            // The connection is marked successful only if the send returns without throwing. It is
            // returned to the pool either way.
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public boolean requestSuspendRoute() throws ManifestRequestException, MessagingClientException
    {
        Message message;
        RouteSuspendRequestMessage request = new RouteSuspendRequestMessage();

        MessagingClient messagingClient;

        // The server route key is read before the demo check, even though only the non-demo path
        // uses it.
        PrimaryKey serverRouteKey = new ManifestProvider().getServerRouteKey();
        
        if (DemoFactory.isDemo())
        {
            // In demo mode no server is contacted. The canned response always reports not
            // suspended, so this method returns false.
            message = new RouteSuspendResponseMessage();
            RouteSuspendResponseMessage rsm = (RouteSuspendResponseMessage)message;
            rsm.setIsSuspended(false);
        }
        else
        {
            try
            {
                // The background sender is stopped while the queue is drained here, so only this
                // client sends queued messages until the service restarts below.
                MessengerService.stop();

                messagingClient = MessageHelper.configureMessagingClient("requestSuspendRoute", _config, serverRouteKey);

                int messageCount = messagingClient.getQueueCount();
                _logger.infoFormat("RequestSuspendRoute. Sending %d queued messages before suspending route.", messageCount);
                boolean success;

                // The loop repeats until sendQueuedMessages reports false, so everything still
                // queued is sent before the suspend request.
                do
                {
                    success = messagingClient.sendQueuedMessages();
                    if(success) {
                        _logger.debugFormat("RequestSuspendedRoute. Remaining: %d ", messagingClient.getQueueCount());
                    }
                } while(success);

                _logger.infoFormat("RequestSuspendedRoute. Finish sending messages. Remaining: %d, Total: %d", messagingClient.getQueueCount(), messageCount);
            }
            catch (Exception e)
            {
                // Drain failures are only logged. The service restart and the suspend request
                // below still run, even if messages remain queued.
                _logger.error("RequestSuspendedRoute. Caught an exception when trying tp suspend route: " + e.getMessage(), e);
            }

            MessengerService.start();


            messagingClient = MessageHelper.configureSimpleMessagingClient("requestSuspendRoute",_config, serverRouteKey);
            // Send the message to suspend a route
            _logger.debug("Queued cleared. Sending suspend route request.");

            // The suspend request goes through a separate simple client and waits synchronously
            // for the server's reply.
            message = messagingClient.sendAndReceiveMessage(request);
        }

        // Only a RouteSuspendResponse can yield true. An ErrorMessage reply is turned into a
        // ManifestRequestException, and any other reply type returns false.
        if(MessageType.RouteSuspendResponse == message.getType())
        {
            RouteSuspendResponseMessage response = (RouteSuspendResponseMessage)message;
            _logger.infoFormat("Suspend route response is %b", response.isSuspended());
            return response.isSuspended();
        }
        else if (MessageType.ErrorMessage == message.getType())
        {
            ErrorMessage response = (ErrorMessage)message;
            _logger.errorFormat("Error returned by suspend route request: %s", response.getMessage());
            throw new ManifestRequestException(response);
        }
        else
        {
            _logger.errorFormat("Response to SuspendRouteRequest was not SuspendRouteResponse or Error. Type: %s", message.getType().toString());
        }
        return false;
    }



    public Stop redeliverStop(Route route ,Stop stop, boolean isNewSequence)
    {
        _logger.infoFormat("redeliverStop stop:%s, redeliverNext:%s, route:%s, stop's Route key:%s", stop, isNewSequence, route, stop.getServerRouteKey());
        Analytics.getInstance().logUsage(UsageDetails.UsageType.Redeliver);

		// Can not redeliver a stop that is already redelivered
        if (!stop.isRedelivered() && !stop.isSuspended() && !stop.isUndeliverable())
        {
            // An incomplete stop is suspended and departed now, before the transaction below
            // opens. If the transaction later fails, that departure is not undone here.
            if (!stop.isCompleted())
            {
                stop.setSuspended(true);
                departStop(stop, new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
            }

            // Make a copy of the stop
            Stop newStop = new Stop(stop);
            newStop.setOriginalInternalStopId(stop.getInternalStopId());
            DatabaseConnection transactionConnection = null;
            try
            {
                // Every write from here to setTransactionSuccessful shares one transaction. This
                // covers the new stop, the copies, the quantities, the alerts, the queued message
                // and the undeliverable mark. If an exception escapes, the connection is returned
                // without being marked successful.
                transactionConnection = DatabaseConnectionPool.getTransaction();

                StopDataAccess stopDataAccess = new StopDataAccess(transactionConnection);

                AlertDataAccess alertDataAccess = new AlertDataAccess(transactionConnection);

                OrderDataAccess orderDataAccess = new OrderDataAccess(transactionConnection);

                LineItemDataAccess itemDataAccess = new LineItemDataAccess(transactionConnection);

                SurveyAssignmentWriteDataAccess assignmentDataAccess = new SurveyAssignmentWriteDataAccess(transactionConnection);

                // reset the new stop key to be a new value
                newStop.setKey(new PrimaryKey());

                //ensure the stop is added to the route db
                newStop.setInternalStopId(-1L);
                // The copy constructor carries the original's flags over. These flags are cleared
                // so the new stop is not caught by the redelivery guard.
                newStop.isUndeliverable(false);
                newStop.isRedelivered(false);

                // Make sure the redelivered stop isn't set to suspended
                newStop.setSuspended(false);

                // Set the actuals to null
                newStop.getArrive().setActual(null);
                newStop.getDepart().setActual(null);

                newStop.getServiceStart().setActual(null);

                // A new sequence takes the next free sequence on the stop's server route.
                // Otherwise the stop takes the last available one.
                int sequence = isNewSequence
                        ? stopDataAccess.retrieveNextAvailableSequence(stop.getServerRouteKey().getValue())
                        : stopDataAccess.retrieveLastAvailableSequence(stop.getServerRouteKey().getValue());

                newStop.setActualSequence(sequence);

                // The redelivered stop starts with the original quantity (exceptions will change this)
                newStop.setQuantity(new Quantity(stop.getQuantity()));

                newStop.setUnplanned(true);
                newStop.setGroupStopKey(new PrimaryKey());

                // Clear out the signature
                newStop.getSignatureKey().setValue(-1L);
                newStop.setConsignee(null);
                newStop.setWaitInternalStopId(-1L);

                // Add the stop to the data source
                newStop = stopDataAccess.addStop(route, newStop);

                // Copy the orders and items over
                orderDataAccess.copyOrders(stop, newStop, false);
                // Orders and line items must be copied before the quantity branches below, because
                // those branches read them back for newStop.
                itemDataAccess.copyLineItems(stop, newStop);
                // Survey assignments are moved rather than copied, so the original stop keeps
                // none.
                assignmentDataAccess.moveAssignments(stop, newStop);

                // Distribute the quantity
                if(RouteRules.getCurrentDetailLevel().isLineItemDetailAvailable ())
                {
                    // The redelivered stop starts with the original quantity

                    
                    List<LineItem> items = itemDataAccess.retrieveForStop(newStop);
                    // The update order matters: line items first, then orders rolled up from
                    // items, then the stop rolled up from orders. Each rollup reads the values
                    // stored by the step before it.
                    for (LineItem item : items)
                    {
                        // Update this quantity
                        item.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                        itemDataAccess.updateQuantity(item, item.getQuantity());
                    }

                    List<Order> orders = orderDataAccess.retrieveForStop(newStop);
                    for (Order order : orders)
                    {
                        order.setQuantity(itemDataAccess.retrieveRolledUpQuantityForOrder(order));
                        orderDataAccess.updateQuantity(order, order.getQuantity());

                        // Clear out the signature and the consignee
                        orderDataAccess.updateConsignee(order, null, false);
                        orderDataAccess.updateSignature(order, null);
                    }

                    newStop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(newStop));
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    items = itemDataAccess.retrieveForStop(stop);
                    for (LineItem item : items)
                    {
                        // Adjust the loaded on the item
                        item.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                        itemDataAccess.updateQuantity(item, item.getQuantity());
                    }

                    orders = orderDataAccess.retrieveForStop(stop);
                    for (Order order : orders)
                    {
                        order.setQuantity(itemDataAccess.retrieveRolledUpQuantityForOrder(order));
                        orderDataAccess.updateQuantity(order, order.getQuantity());
                    }

                    stop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(stop));
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                    // All copy operations have completed
                }
                else if(RouteRules.getCurrentDetailLevel().isOrderLevelDetailAvailable())
                {
                    List<Order> orders = orderDataAccess.retrieveForStop(newStop);
                    for (Order order : orders)
                    {
                        // Update this quantity
                        order.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                        orderDataAccess.updateQuantity(order, order.getQuantity());

                        // Clear out the signature and the consignee
                        orderDataAccess.updateConsignee(order, null, false);
                        orderDataAccess.updateSignature(order, null);
                    }

                    newStop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(newStop));
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    orders = orderDataAccess.retrieveForStop(stop);
                    for (Order order : orders)
                    {
                        // Adjust the loaded on the order
                        order.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                        orderDataAccess.updateQuantity(order, order.getQuantity());
                    }

                    stop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(stop));
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                    // All copy operations have completed

                }
                else	// ONLY_STOP_LEVEL_AVAILABLE:
                {

                    newStop.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    stop.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                }

                // Copy all of the alerts to the new stop
                List<Alert> newAlerts = alertDataAccess.getAlertsFor(stop);
                Iterator<Alert> result = newAlerts.iterator();

                // Associate all of the alerts returned with the newly added stop
                while (result.hasNext())
                {
                    Alert alert = result.next();
                    // Each alert gets a fresh key and the new stop's internal id so the inserted
                    // copies do not collide with the originals.
                    alert.setKey(new PrimaryKey());
                    alert.setInternalStopId(newStop.getInternalStopId());
                }
                // Insert all of the new alerts for the redelivered stop
                alertDataAccess.insertAll(newAlerts);

                // Place the deliver message on the queue
                RedeliverStopMessage redeliverStopMessage = new RedeliverStopMessage();
                // This must come after addStop, whose returned stop carries the internal id
                // assigned on insert.
                redeliverStopMessage.setRedeliveredStopId(newStop.getInternalStopId());
                redeliverStopMessage.setOriginalStopId(stop.getInternalStopId());

                redeliverStopMessage.setForceSend(true);
                redeliverStopMessage.setStopSequence(newStop.getActualSequence());


                _logger.infoFormat("Queuing RedeliverStopMessage newStop:%s, sequence:%s, redeliveredStopId:%s", newStop, newStop.getActualSequence(), newStop.getInternalStopId());
                _messageHelper.queueMessage(transactionConnection, redeliverStopMessage);

                // With both flags set, any later redeliverStop call on this stop fails the guard
                // and returns null.
                stop.isUndeliverable(true);
                stop.isRedelivered(true);

                // Mark the original stop as undeliverable
                stopDataAccess.updateStopAsUndeliverable(stop);

                transactionConnection.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(transactionConnection);
            }
            // Tasks are recalculated only after the transaction's connection has been returned.
            TaskHelper.recalculateStopTasks(newStop);

            // Notify on completion
            fireManifestChanged(ManifestChangeSource.User);

            return newStop;
        }

        // This is also reached for stops that are suspended or undeliverable, not only for
        // redelivered ones.
        _logger.errorFormat("redeliverStop on stop:%s attempted when stop is already redelivered", stop);
        // Redelivery is not allowed
        return null;
    }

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

    /**
     * Writes through the caller's connection, so the caller owns the transaction. Each category is
     * touched only when flagged as updated. Most categories are cleared and reinserted, so the
     * stored list ends up equal to the received one, and an updated empty list empties the table.
     */
    void updateMaintenanceItems(DatabaseConnection databaseConnection, MaintenanceItems maintenanceItems)
    {
        SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);
        FormControlDataAccess formControlDataAccess = new FormControlDataAccess(databaseConnection);
        SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

        if (maintenanceItems.getSurveys().isUpdated())
        {
            // New surveys are inserted; for known surveys the form controls are realigned to the received ones.
            final List<Survey> surveysInLocalStorage = new ManifestProvider(databaseConnection).getSurveys();
            // Duplicate codes are removed first so the same survey is not inserted or realigned
            // twice. The first occurrence wins.
            final List<SurveyWithQuestions> surveysReceived = this.removeSurveysWithDuplicateIds(maintenanceItems.getSurveys().getList());
            for (SurveyWithQuestions requestedSurvey : surveysReceived)
            {
                // Depends on Survey equality. Known surveys are never reinserted and their own
                // rows are not updated here; only their form controls may change.
                if (!surveysInLocalStorage.contains(requestedSurvey.getSurvey()))
                {
                    surveyDataAccess.insert(requestedSurvey.getSurvey());
                    formControlDataAccess.insertAll(requestedSurvey.getFormControls());
                }
                else
                {
                    //we can only delete the controls if there is nothing attempted against them
                    if (surveyAssignmentReadDataAccess.retrieveAssignmentsForSurvey(requestedSurvey.getSurvey()).size() == 0)
                    {
                        formControlDataAccess.deleteAll(formControlDataAccess.retrieveFormControlsFor(requestedSurvey.getSurvey().getCode()));
                        formControlDataAccess.insertAll(requestedSurvey.getFormControls());
                    }
                }
            }
        }

        if (maintenanceItems.getCannedTextMessages().getIsUpdated())
        {
            CannedTextMessageDataAccess cannedTextMessageDataAccess = new CannedTextMessageDataAccess(databaseConnection);
            cannedTextMessageDataAccess.deleteAll();
            cannedTextMessageDataAccess.insertAll(maintenanceItems.getCannedTextMessages().getList());
        }

        if (maintenanceItems.getQuantityReasonCodes().isUpdate())
        {
            QuantityReasonCodeAccess quantityReasonCodeAccess = new QuantityReasonCodeAccess(databaseConnection);
            quantityReasonCodeAccess.deleteAll();
            quantityReasonCodeAccess.insertAll(maintenanceItems.getQuantityReasonCodes().getList());
        }

        if (maintenanceItems.getStopCancelCodes().isUpdate())
        {
            StopCancelCodeDataAccess stopCancelCodeDataAccess = new StopCancelCodeDataAccess(databaseConnection);
            stopCancelCodeDataAccess.deleteAll();
            stopCancelCodeDataAccess.insertAll(maintenanceItems.getStopCancelCodes().getList());
        }

        if (maintenanceItems.getUndeliverableStopCodes().isUpdate())
        {
            UndeliverableStopCodeDataAccess undeliverableStopCodeDataAccess = new UndeliverableStopCodeDataAccess(databaseConnection);
            undeliverableStopCodeDataAccess.deleteAll();
            undeliverableStopCodeDataAccess.insertAll(maintenanceItems.getUndeliverableStopCodes().getList());
        }

        if (maintenanceItems.getDelayReasonCodes().isUpdate())
        {
            DelayReasonCodeDataAccess delayReasonCodeDataAccess = new DelayReasonCodeDataAccess(databaseConnection);
            delayReasonCodeDataAccess.deleteAll();
            delayReasonCodeDataAccess.insertAll(maintenanceItems.getDelayReasonCodes().getList());
        }


        if (maintenanceItems.getBreakReasonCodes().isUpdate())
        {
            BreakReasonCodeDataAccess breakReasonCodeDataAccess = new BreakReasonCodeDataAccess(databaseConnection);
            breakReasonCodeDataAccess.deleteAll();
            breakReasonCodeDataAccess.insertAll(maintenanceItems.getBreakReasonCodes().getList());
        }

        if (maintenanceItems.getRouteTenderReasonCodes().isUpdate())
        {
            RouteTenderReasonCodeDataAccess routeTenderReasonCodeDataAccess = new RouteTenderReasonCodeDataAccess(databaseConnection);
            routeTenderReasonCodeDataAccess.deleteAll();
            routeTenderReasonCodeDataAccess.insertAll(maintenanceItems.getRouteTenderReasonCodes().getList());
        }

        if (maintenanceItems.getRouteOptimizationRejectionReasonCodes().isUpdate())
        {
            RouteOptimizationRejectionReasonCodeDataAccess routeOptimizationRejectionReasonCodeDataAccess =
                    new RouteOptimizationRejectionReasonCodeDataAccess(databaseConnection);
            routeOptimizationRejectionReasonCodeDataAccess.deleteAll();
            routeOptimizationRejectionReasonCodeDataAccess.insertAll(
                    maintenanceItems.getRouteOptimizationRejectionReasonCodes().getList());
        }

        if (maintenanceItems.getOrderCancelReasonCodes().isUpdate())
        {
            OrderCancelReasonCodeDataAccess orderCancelReasonCodeDataAccess = new OrderCancelReasonCodeDataAccess(databaseConnection);
            orderCancelReasonCodeDataAccess.deleteAll();
            orderCancelReasonCodeDataAccess.insertAll(maintenanceItems.getOrderCancelReasonCodes().getList());
        }

        if (maintenanceItems.getPrintTemplateList().isUpdated())
        {
            PrintTemplateDataAccess printTemplateDataAccess = new PrintTemplateDataAccess(databaseConnection);
            printTemplateDataAccess.deleteAll();
            printTemplateDataAccess.insertAll(maintenanceItems.getPrintTemplateList().getList());
        }

        if (maintenanceItems.getEquipmentTypeList().isUpdated())
        {
            EquipmentTypeDataAccess equipmentTypeDataAccess = new EquipmentTypeDataAccess(databaseConnection);
            equipmentTypeDataAccess.deleteAll();
            final List<EquipmentType> equipmentTypes = maintenanceItems.getEquipmentTypeList().getList();
            equipmentTypeDataAccess.insertAll(equipmentTypes);

            // Pull the copilot equipment types from the equipment types, and set the foreign key.
            List<CopilotEquipmentType> copilotEquipmentTypes = new ArrayList<>();

            // Equipment types without a copilot type are skipped. Each copilot type takes the key
            // of the equipment type that carries it.
            for (EquipmentType equipmentType : equipmentTypes)
            {
                CopilotEquipmentType copilotEquipmentType = equipmentType.getCopilotEquipmentType();
                if (copilotEquipmentType != null)
                {
                    copilotEquipmentType.setEquipmentTypeKey(equipmentType.getKey().getValue());
                    copilotEquipmentTypes.add(copilotEquipmentType);
                }
            }

            // The copilot table is cleared even when no copilot types were received, so it always
            // mirrors the current equipment type list.
            final CopilotEquipmentTypeDataAccess copilotEquipmentTypeDataAccess = new CopilotEquipmentTypeDataAccess(databaseConnection);
            copilotEquipmentTypeDataAccess.deleteAll();
            copilotEquipmentTypeDataAccess.insertAll(copilotEquipmentTypes);
        }

        if (maintenanceItems.getSkuList().isUpdated())
        {
            final SkuDataAccess skuDataAccess = new SkuDataAccess(databaseConnection);
            skuDataAccess.deleteAll();

            // Inserted one at a time so that a constraint violation skips only that SKU rather
            // than the rest of the list. For duplicate ids the first stored SKU wins.
            for (Sku sku : maintenanceItems.getSkuList().getList())
            {
                try
                {
                    skuDataAccess.insert(sku);
                }
                catch (SQLiteConstraintException e)
                {
                    _logger.debug("Ignoring duplicate SKU: " + sku.getId());
                }
            }
        }

        if (maintenanceItems.getScreenComponentList().isUpdated())
        {
            this.updateCustomScreenComponents(databaseConnection, maintenanceItems.getScreenComponentList().getList());
        }

        if (maintenanceItems.getTextAliasList().isUpdated())
        {
            TextAliasDataAccess access = new TextAliasDataAccess(databaseConnection);
            access.deleteAll();
            List<TextAlias> textAliases = maintenanceItems.getTextAliasList().getList();
            access.insertAll(textAliases);
            // The in-memory aliases are refreshed after the table so that both hold the same list.
            TextAliasHelper.getInstance().updateTextAliases(textAliases);
        }
    }

    /**
     * Keeps only the first survey for each survey code.
     */
    List<SurveyWithQuestions> removeSurveysWithDuplicateIds(List<SurveyWithQuestions> sourceSurveys)
    {
        // Set.add returns false for a code already seen, which drops later duplicates while
        // keeping the input order. For example, codes A, B, A give A, B.
        final Set<String> surveyIds = new HashSet<>();
        final List<SurveyWithQuestions> filteredSurveys = new ArrayList<>();
        for (SurveyWithQuestions surveyWithQuestions : sourceSurveys)
        {
            if (surveyIds.add(surveyWithQuestions.getSurvey().getCode()))
            {
                filteredSurveys.add(surveyWithQuestions);
            }
            else
            {
                _logger.infoFormat("A duplicate survey was found for id: %s. Only one instance will be used", surveyWithQuestions.getSurvey().getCode());
            }
        }

        return filteredSurveys;
    }

    /**
     * Sends every assignment for the stop, with no filter on PerformedAt or on whether it was
     * started.
     */
    private void sendStopSurveyResponseMessages(DatabaseConnection databaseConnection, IStopIdentity stop)
    {
        SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
        List<SurveyAssignment> assignments = surveyAssignmentReadDataAccess.retrieveAllSurveyAssignmentsForStop(stop);
        for (SurveyAssignment surveyAssignment : assignments)
        {
            sendSurveyResponseMessage(databaseConnection, surveyAssignment);
        }
    }

    /**
     * Anytime assignments are sent only if they were started during the route; every other
     * PerformedAt value is always sent. After sending, Anytime and PreStart assignments also get a
     * duplicate assignment; other kinds do not.
     */
    private void sendSurveyResponseMessages(DatabaseConnection databaseConnection, PerformedAt performedAt)
    {
        SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
        List<SurveyAssignment> assignments = surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(performedAt, null, false);
        for (SurveyAssignment surveyAssignment : assignments)
        {
            if (surveyAssignment.isStartedDuringRoute() || surveyAssignment.getPerformedAt() != PerformedAt.Anytime)
            {
                sendSurveyResponseMessage(databaseConnection, surveyAssignment);
                if (surveyAssignment.getPerformedAt() == PerformedAt.Anytime ||
                        surveyAssignment.getPerformedAt() == PerformedAt.PreStart)
                {
                    createDuplicateSurveyAssignment(surveyAssignment);
                }
            }
        }
    }

    /**
     * One entry for every UserDefined.Type value: text type, at most 30 characters, alias taken
     * from UserDefinedPresenter.
     */
    UserDefinedFieldsMetadataSettings getDefaultUdfMetadata()
    {
        UserDefinedFieldsMetadataSettings defaultMetadata = new UserDefinedFieldsMetadataSettings();
        ArrayList<UserDefinedFieldMetadata> metadataList = new ArrayList<>();
        for (UserDefined.Type udfType : UserDefined.Type.values())
        {
            metadataList.add(getDefaultUdfMetadata(udfType));
        }

        defaultMetadata.setMetadataFromList(metadataList);
        return defaultMetadata;
    }

    private UserDefinedFieldMetadata getDefaultUdfMetadata(UserDefined.Type udfType)
    {
        UserDefinedFieldMetadata metadata = new UserDefinedFieldMetadata();
        metadata.setDataType(UserDefinedFieldMetadata.DataType.Text);
        metadata.setMaxLength(30);
        metadata.setAlias(UserDefinedPresenter.getAlias(udfType));
        metadata.setField(udfType);
        return metadata;
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates. If reading fails part
     * way, whatever was read is still parsed. A parse failure gives an empty list, and a failure
     * while closing is ignored.
     */
    private List<ScreenComponent> getDefaultScreenComponents(Context context)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(com.zenverix.mobile.base.R.raw.default_screen_components)));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            _logger.error("Unable to read the default screen components.", e);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // Don't care.
            }
        }


        try
        {
            return new JsonEntityReader(sb.toString()).readScreenComponents();
        }
        catch (JSONException e)
        {
            _logger.error("Unable to read the default screen components.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Never returns null: malformed JSON is logged and also gives an empty list.
     */
    private List<ScreenComponent> readScreenComponents(String jsonString)
    {
        // Null or empty input yields an empty list instead of a parse attempt.
        if (TextUtils.isEmpty(jsonString))
        {
            return new ArrayList<>();
        }

        try
        {
            return new JsonEntityReader(jsonString).readScreenComponents();
        }
        catch (JSONException e)
        {
            _logger.error("Unable to read override screen components.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Uses its own ManifestProvider rather than a caller's connection. It returns false when no
     * equipment is stored.
     */
    public boolean hasAssignedEquipment()
    {
        ManifestProvider manifestProvider = new ManifestProvider();
        List<Equipment> equipmentList = manifestProvider.getEquipment();
        for (Equipment e : equipmentList)
        {
            if (e.isAssigned())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole assignment set. Everything is unassigned first, so a null or empty list
     * leaves no equipment assigned. Listed identities that are not stored yet are inserted as
     * assigned.
     */
    private void updateAssignedEquipment(List<EquipmentIdentity> assignedListToAdd, DatabaseConnection databaseConnection)
    {
        EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(databaseConnection);
        equipmentDataAccess.unassignAll();

        if (assignedListToAdd != null)
        {
            for (EquipmentIdentity equipmentIdentity : assignedListToAdd)
            {
                Equipment persistedEquipment = equipmentDataAccess.retrieveByIdentity(equipmentIdentity);
                if (persistedEquipment != null)
                {
                    persistedEquipment.setIsAssigned(true);
                    equipmentDataAccess.update(persistedEquipment);
                }
                else
                {
                    equipmentDataAccess.insert(new Equipment(equipmentIdentity, true));
                }
            }
        }
    }

    /**
     * Incremental change, unlike the replacing overload: additions run before removals, so an
     * identity present in both lists ends up unassigned. Identities in the remove list that are
     * not stored are ignored rather than inserted.
     */
    private void updateAssignedEquipment(List<EquipmentIdentity> assignedListToAdd,
                                         List<EquipmentIdentity> assignedListToRemove, DatabaseConnection databaseConnection)
    {
        EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(databaseConnection);
        if (assignedListToAdd != null)
        {
            for (EquipmentIdentity equipmentIdentity : assignedListToAdd)
            {
                Equipment persistedEquipment = equipmentDataAccess.retrieveByIdentity(equipmentIdentity);
                if (persistedEquipment != null)
                {
                    persistedEquipment.setIsAssigned(true);
                    equipmentDataAccess.update(persistedEquipment);
                }
                else
                {
                    equipmentDataAccess.insert(new Equipment(equipmentIdentity, true));
                }
            }
        }
        if (assignedListToRemove != null)
        {
            for (EquipmentIdentity equipmentIdentity : assignedListToRemove)
            {
                Equipment persistedEquipment = equipmentDataAccess.retrieveByIdentity(equipmentIdentity);
                if (persistedEquipment != null)
                {
                    persistedEquipment.setIsAssigned(false);
                    equipmentDataAccess.update(persistedEquipment);
                }
            }
        }
    }

    /**
     * The order is rolled up after the insert so that its totals include the new item. The message
     * is queued on the same connection, so it is kept or lost together with the insert.
     */
    void insertNewLineItem(LineItem newLineItem, QuantityItemSource quantityItemSource, DatabaseConnection databaseConnection)
    {
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
        lineItemDataAccess.insert(newLineItem, quantityItemSource);
        rollupOrder(databaseConnection, lineItemDataAccess, newLineItem);

        UpdateLineItemMessage message = new UpdateLineItemMessage();
        message.setLineItem(newLineItem);
        _messageHelper.queueMessage(databaseConnection, message);
    }

    // Employee

    public void updateEmployeeDutyStatus(DutyStatus newDutyStatus, Date dutyStatusChangeTime)
    {
        com.zenverix.mobile.base.businesslogic.ManifestProvider manifestProvider = new com.zenverix.mobile.base.businesslogic.ManifestProvider();
        Employee employee = manifestProvider.getEmployee();

        // With no employee, nothing is written and no events fire.
        if (employee == null)
        {
            _logger.debug("Not updating employee duty status - no employee is logged in");
            return;
        }

        _logger.info("Updating employee duty status " + employee.toString());

        Date currentDutyStatusChangeTime = employee.getDutyStatusChangeTime();
        // Stale changes are dropped only when the stored time is strictly later. An equal time is
        // applied, and a null on either side always applies the change.
        if (currentDutyStatusChangeTime != null &&
                dutyStatusChangeTime != null &&
                currentDutyStatusChangeTime.after(dutyStatusChangeTime))
        {
            _logger.debug("Not updating employee duty status - new duty status change time is older than existing change time");
            return;
        }

        // Taken before the employee is mutated, because dutyStatusChanged needs both the old and
        // the new status.
        DutyStatus previousDutyStatus = employee.getDutyStatus();

        DatabaseConnection databaseConnection = null;
        try
        {
            databaseConnection = DatabaseConnectionPool.getTransaction();

            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(databaseConnection);

            employee.setDutyStatus(newDutyStatus);
            employee.setDutyStatusChangeTime(dutyStatusChangeTime);
            employeeDataAccess.update(employee);

            // The status is saved either way; the server is told only when a route is both active
            // and loaded.
            if (manifestProvider.hasActiveRoute() && manifestProvider.hasLoadedRoute())
            {
                WorkerStatusUpdateMessage message = new WorkerStatusUpdateMessage();
                message.setUserId(employee.getId());
                message.isOnDuty(newDutyStatus.isOnDuty());
                message.setTimestamp(dutyStatusChangeTime);

                _messageHelper.queueMessage(databaseConnection, message);
            }

            // The update and the queued message are kept only if this point is reached. An
            // exception skips it, and the connection is still returned in the finally block.
            databaseConnection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(databaseConnection);
        }

        // Listeners are notified after the connection is returned, and only when the method did
        // not exit early.
        fireEmployeeDutyStatusChanged();

        dutyStatusChanged(previousDutyStatus, newDutyStatus, dutyStatusChangeTime);
    }

    // Group Stops

    public void updateGroupStop(List<Long> groupStopSequenceToKeep, DataQuality positionQuality,
                                List<Stop> unadvisedStops)
    {
        DatabaseConnection databaseConnection = null;
        try
        {
            databaseConnection = DatabaseConnectionPool.getTransaction();

            GroupStopDataAccess dataAccess = new GroupStopDataAccess(databaseConnection);
            // Read before the base update so that only the change from no active group stop to an
            // active one queues an arrive message. Updates made while already arrived send
            // nothing.
            boolean wasAlreadyArrived = dataAccess.getActiveGroupStop() != null;

            // The base update runs on this transaction, so its changes and the arrive message
            // commit together.
            super.updateGroupStop(groupStopSequenceToKeep, positionQuality, unadvisedStops, databaseConnection);

            if (!wasAlreadyArrived)
            {
                GroupStop arrivedStop = new GroupStopDataAccess(databaseConnection).getActiveGroupStop();

                if (arrivedStop != null)
                {
                    GroupStopArriveMessage message = new GroupStopArriveMessage(arrivedStop.getGroupStopId(),
                            arrivedStop.getActualArrive(), arrivedStop.getArrivalQuality());
                    _messageHelper.queueMessage(databaseConnection, message);
                }
            }

            databaseConnection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(databaseConnection);
        }

        // An empty keep list departs the group stop with the current time. This runs after the
        // first transaction has been returned, so it is not part of that commit.
        if (groupStopSequenceToKeep.size() == 0)
        {
            departGroupStop(new Date(), positionQuality);
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    @Override
    public void departGroupStop(List<Stop> unadvisedGroupStops,
                                Date departTime,
                                Date arriveTime,
                                Options.ResequenceType resequenceType, DataQuality arrivalQuality,
                                DataQuality departQuality)
    {
        DatabaseConnection databaseConnection = null;
        try
        {
            databaseConnection = DatabaseConnectionPool.getTransaction();

            GroupStopDataAccess dataAccess = new GroupStopDataAccess(databaseConnection);
            // Captured before the base call, then re-read by key afterwards so the depart message
            // carries the depart time and quality the base call wrote. If no group stop was
            // active, no depart message is queued.
            GroupStop wasActiveStop = dataAccess.getActiveGroupStop();

            super.departGroupStop(unadvisedGroupStops, departTime, arriveTime, resequenceType, arrivalQuality,
                    departQuality, databaseConnection);

            if (wasActiveStop != null)
            {
                GroupStop departedGroupStop = new GroupStopDataAccess(databaseConnection).retrieve(wasActiveStop.getKey());

                GroupStopDepartMessage m = new GroupStopDepartMessage(
                        departedGroupStop.getGroupStopId(), departedGroupStop.getActualDepart(),
                        departedGroupStop.getDepartureQuality());
                _messageHelper.queueMessage(databaseConnection, m);
            }

            databaseConnection.setTransactionSuccessful();
        }
        finally
        {
            if (databaseConnection != null)
            {
                DatabaseConnectionPool.returnConnection(databaseConnection);
            }
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    public boolean updateRouteTender(boolean isAccepted, long routeTenderId, RouteTenderReasonCode reasonCode,
                                     String notes)
            throws MessagingClientException, ManifestRequestException
    {
        boolean isSuccess = true;

        // In demo mode no request is sent. The demo state is set locally and the call counts as a
        // success.
        if (DemoFactory.isDemo())
        {
            DemoMessenger.setRouteTenderState(isAccepted ? RouteTenderState.Accepted : RouteTenderState.Declined);
        }
        else
        {
            UpdateRouteTenderRequestMessage updateRouteTenderRequestMessage = new UpdateRouteTenderRequestMessage(
                    isAccepted, routeTenderId, reasonCode, notes);

            Message responseMessage = MessageHelper
                    .configureSimpleMessagingClient("updateRouteTender")
                    .sendAndReceiveMessage(updateRouteTenderRequestMessage);

            // A server error arrives as an ErrorMessage and is rethrown with the server's content.
            // Any other response type that is not the expected one is reported as a client-side
            // error.
            if (responseMessage.getType() == MessageType.ErrorMessage)
            {
                // The server has indicated an error has occurred in processing this request. Throw this message
                // as an exception.
                throw new ManifestRequestException((ErrorMessage) responseMessage);
            }
            else if (responseMessage.getType() != MessageType.UpdateRouteTenderResponse)
            {
                throw new ManifestRequestException(ErrorCode.ClientExceptionWhileProcessingRequest,
                        ZenverixApplication.getInstance().getString(R.string.error_unexpected_response, responseMessage.getType()));
            }

            // Validate the response message type.
            UpdateRouteTenderResponseMessage updateRouteTenderResponseMessage = _messageHelper.validateMessageType(
                    responseMessage, UpdateRouteTenderResponseMessage.class, true);

            // When the server reports no update, the route list event is not fired and false is
            // returned.
            isSuccess = updateRouteTenderResponseMessage.isUpdated();
        }

        if (isSuccess)
        {
            fireRouteListChanged();
        }
        return isSuccess;
    }

    /**
     * Logs in a co-driver for the current route.  If there is already a co-driver
     * it will be removed.  Passing in null for newCoDriver will log out the current
     * co-driver.
     *
     * @param newCoDriver New co-driver to replace any existing co-driver.  Pass in null
     *                    to remove the existing co-driver.
     */
    protected void logonCoDriver(Employee newCoDriver)
    {
        // Set only after the transaction is marked successful, so the change events after the
        // finally block fire only for a change that was written. Exceptions are logged and
        // swallowed and leave this false.
        boolean changed = false;

        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();
            EmployeeDataAccess access = new EmployeeDataAccess(conn);

            // Get the current co driver
            Employee currentCoDriver = access.retrieveCoDriver();

            // Check to see if the current co driver is the same as the new one
            if ((newCoDriver == null && currentCoDriver != null) ||
                    (newCoDriver != null && !newCoDriver.equals(currentCoDriver)))
            {
                // On the else branch the outer condition guarantees currentCoDriver is non-null,
                // so the delete is safe.
                if (newCoDriver != null)
                {
                    // A newly logged-on co-driver is always stored off duty and as non-primary.
                    newCoDriver.setStatus(Employee.EmployeeStatus.OffDuty);
                    newCoDriver.setIsPrimary(false);
                    access.insert(newCoDriver);
                    _config.setCoDriverId(newCoDriver.getId());
                    // Queued on the same connection, so the logon message belongs to the same
                    // transaction as the insert.
                    LogonMessage message = createLogonMessage(newCoDriver.getCredentials(), true);
                    _messageHelper.queueMessage(conn, message);
                }
                else
                {
                    access.delete(currentCoDriver.getKey());
                    _config.setCoDriverId(null);
                }

                // Marked successful only when a change was made. When the co-driver is unchanged,
                // nothing is written and no events fire.
                conn.setTransactionSuccessful();

                changed = true;
            }
        }
        catch (Exception ex)
        {
            _logger.error("Failed to login co-driver", ex);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }

        if (changed)
        {
            fireManifestChanged(ManifestChangeSource.External);
            fireRouteListChanged();
        }
    }

    /**
     * Logs out the co-driver from the current route.
     *
     * @param id The Id of the co-driver to logout
     */
    public void logoutCoDriver(String id)
    {
        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();
            EmployeeDataAccess access = new EmployeeDataAccess(conn);

            // Get the current co driver
            Employee currentCoDriver = access.retrieveById(id);

            if (currentCoDriver != null)
            {
                access.delete(currentCoDriver.getKey());
            }

            // Committed even when no employee matches the id. The events below still fire in that
            // case.
            conn.setTransactionSuccessful();

            // Fired before the connection is returned. The manifest event after the finally block
            // runs only when no exception propagates.
            fireRouteListChanged();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }

        fireManifestChanged(ManifestChangeSource.External);
    }

    /**
     * Stores a route optimization received from the server, auto-rejecting any pending one
     * and auto-rejecting the new one if it does not fit the current stop sequence.
     */
    public void processRouteOptimization(RouteOptimization routeOptimization)
    {
        // cancel any existing route optimization notification so that any new or existing route optimization is
        // processed and a new route optimization notification will be posted.
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            ManifestProvider prov = new ManifestProvider(conn);
            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);

            RouteOptimization existingOptimization = prov.getPendingRouteOptimization();

            // Only one optimization is kept pending. Any earlier one is reported to the server as
            // AutoRejected and deleted before the new one is considered.
            if (existingOptimization != null)
            {
                RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
                message.setServerOptimizationKey(existingOptimization.getServerKey());
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
                _messageHelper.queueMessage(conn, message);
                roda.delete(existingOptimization.getKey());
            }

            // The new optimization is stored and announced only if its sequence fits the current
            // stops. Otherwise it is reported as AutoRejected straight away.
            if (prov.isStopSequenceValidForOptimization(routeOptimization.getSequenceList()))
            {
                roda.insert(routeOptimization);
                // showing notification to get driver's attention
                RouteOptimizationNotificationHelper.getInstance().showNotification();
            }
            else
            {
                RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
                message.setServerOptimizationKey(routeOptimization.getServerKey());
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
                _messageHelper.queueMessage(conn, message);
                roda.delete(routeOptimization.getKey());
            }

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Accepts the proposed stop sequence.
     */
    public boolean acceptRouteOptimization(RouteOptimization optimization)
    {
        _logger.info("acceptRouteOptimization");

        // cancel the pending route optimization notification
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;
        boolean optionWasAccepted = false;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            List<Long> sequence = optimization.getSequenceList();

            // Any result other than Updated is reported as AutoRejected, and the method returns
            // false.
            StopSequenceResult result = updateStopSequence(conn, sequence, ManifestChangeSource.Server);

            RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
            message.setServerOptimizationKey(optimization.getServerKey());
            if (result == StopSequenceResult.Updated)
            {
                message.setResponseStatus(RouteOptimization.Status.DriverAccepted);
                optionWasAccepted = true;
            }
            else
            {
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
            }
            _messageHelper.queueMessage(conn, message);

            // Deleted whether it was accepted or rejected, so the same optimization is never
            // offered again.
            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);
            roda.delete(optimization.getKey());

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
        return optionWasAccepted;
    }

    /**
     * Marks the route optimization as declined or ignored.
     *
     * @param rejectionCode	If declined, a reason code could be entered for rejection.  Null if not applicable.
     */
    public void declineRouteOptimization(RouteOptimization optimization, RouteOptimization.Status rejectionStatus, RouteOptimizationRejectionReasonCode rejectionCode)
    {
        // cancel the pending route optimization notification
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;
        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();

            // The status is passed through unchanged. The reason code may be null when it does not
            // apply.
            message.setResponseStatus(rejectionStatus);
            message.setServerOptimizationKey(optimization.getServerKey());
            message.setRejectionReasonCode(rejectionCode);
            _messageHelper.queueMessage(conn, message);

            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);
            roda.delete(optimization.getKey());

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Processes the group stop signatures and queues the stop signature messages.
     */
    @Override
    protected void processGroupStopSignatures(DatabaseConnection connection, List<Stop> stops)
    {
        // Base processing runs first, then the stop signature messages are queued on the same
        // connection.
        super.processGroupStopSignatures(connection, stops);
        queueStopSignatures(connection, stops);
    }

    /**
     * Applies any modifications to manifest changes which require processing based on a change in
     * duty status (i.e. departing a stop for on-duty, or arriving at an unplanned break for off-duty)
     */
    private void dutyStatusChanged(DutyStatus previousStatus, DutyStatus newStatus,
                                   Date eventDateTimeUtc) {
        final ManifestChangeSource source = ManifestChangeSource.External;
        final DataQuality dataQuality = DataQuality.ComplianceSystem;

        _logger.info("Received duty status change. Duty status: " + newStatus + " previous duty status: " + previousStatus);

        // Ignore if we don't have a route
        ManifestProvider prov = new ManifestProvider();
        Route currentRoute = prov.getRoute();
        // A route counts as active only between its departure and its arrival.
        if (currentRoute == null || !currentRoute.isDeparted() || currentRoute.isArrived()) {
            _logger.debug("Ignoring duty status change because no route is active.");
            return;
        }

        // Get a list of stops we might be dealing with
        List<Stop> stopsToCheck = prov.getRemainingStops(true, currentRoute);
        // Stays null unless the first remaining stop has been arrived. Inside a group stop, an
        // arrived current off-duty stop later in the list may take its place.
        Stop currentStop = null;
        if (!stopsToCheck.isEmpty()) {
            // The first stop is the current one once it has been arrived
            final Stop firstStop = stopsToCheck.get(0);
            if (firstStop.isArrived()) {
                currentStop = firstStop;
            }

            if (firstStop.isCurrentGroupStop()) {
                // Starts at 1 because index 0 is the group stop itself. The first matching break
                // wins.
                for (int stopIndex = 1; stopIndex < stopsToCheck.size(); stopIndex++) {
                    final Stop stop = stopsToCheck.get(stopIndex);

                    if (stop.getType().isOffDutyType() && stop.isCurrent() && stop.isArrived()) {
                        currentStop = stop;
                        break;
                    }
                }
            }
        }
        final boolean isCurrentOffDutyStop = currentStop != null && currentStop.getType().isOffDutyType();

        switch (newStatus) {
            case DRIVE:
            case ON:
                // Going from one on-duty status to another is ignored. Otherwise only an arrived
                // off-duty stop is departed, and group-stop breaks use their own depart path.
                if (previousStatus.isOnDuty()) {
                    _logger.debug("Ignoring duty status change because previous and new status are both ON types (on/drive)");
                } else if (isCurrentOffDutyStop) {
                    if (currentStop.isCurrentGroupStop()) {
                        departGroupStopBreakDelay(currentStop, eventDateTimeUtc, dataQuality, source);
                    } else {
                        departStop(currentStop, eventDateTimeUtc, dataQuality, source);
                    }
                }
                break;

            case OFF:
            case SLEEP: // Off or sleep both place the driver at a break or overnight stop
                // Going off duty while already at a break or overnight stop is ignored, to avoid
                // stacking another break.
                if (isCurrentOffDutyStop) {
                    _logger.debug("Ignoring duty status change because current stop is an off duty stop.");
                } else {
                    // Remains Unspecified unless the current stop is suspended below.
                    NonServiceableStopPlacementMethod placementMethod = NonServiceableStopPlacementMethod.Unspecified;

                    // Only a normal, non-group current stop is departed or suspended before the
                    // break is arrived.
                    if (currentStop != null && !(currentStop.getType().isOffDutyType() || currentStop.isCurrentGroupStop())) {  // But lets see if we have a current stop and can use it
                        // Check to see if we should auto depart
                        if (!Options.getInstance().isAutoDepartStopsEnabled()) {
                            _logger.debug("Ignoring duty status change while at stop because auto departing stops is not enabled.");
                            // Returns without recording anything, so the duty change is not
                            // reflected on the manifest.
                            return;
                        }

                        // Check to see if tasks are completed
                        boolean tasksComplete = prov.getStopTasksComplete(currentStop);
                        _logger.debug("Departing or suspending current stop due to duty status change");

                        // First see if tasks aren't completed and we can suspend the stop
                        if (!tasksComplete && RouteRules.isSuspendStopAllowed(currentRoute, currentStop)) {
                            // Suspend the stop
                            placementMethod = NonServiceableStopPlacementMethod.SuspendCurrentStop;

                            // Suspend it
                            redeliverStop(currentRoute, currentStop, true);
                        } else {
                            // If tasks aren't complete
                            if (Options.getInstance().shouldRequireTaskCompletionBeforeAutoDepart() && !tasksComplete) {
                                // Suspend is not allowed or not configured, so we can't change the duty status
                                _logger.debug("Ignoring duty status change while at stop required tasks are not completed.");
                                // Departing with open tasks is refused when task completion is
                                // required, and nothing is recorded.
                                return;
                            }

                            // Tasks are complete so depart
                            departStop(currentStop, eventDateTimeUtc, dataQuality, source);
                        }
                    }

                    // We need to find the first un-arrived stop to mark as arrived
                    Stop nextStop = null;
                    // Reuses the first unarrived planned break, or a layover, as the place to
                    // arrive. Layovers with a usable coordinate are left for normal arrival.
                    for (Stop stop : stopsToCheck) {
                        // Layovers only qualify when they have no usable location
                        if (!stop.isArrived() && (stop.getType().isABreak() ||
                                (stop.getType().isALayover() &&
                                        (stop.getLocation() == null || !stop.getLocation().getCoordinate().hasValue())))) {
                            nextStop = stop;
                            break;
                        }
                    }

                    if (nextStop == null) {
                        // No placeholder found, so create a new non-serviceable stop
                        final boolean isPaid = RouteRules.designateUnplannedStopsAsPaid();
                        final StopType newStopType = isPaid ? StopType.PaidBreak : StopType.UnpaidBreak;
                        final StopType newOvernightType = isPaid ? StopType.PaidOvernight : StopType.UnpaidOvernight;

                        // OFF creates a break and SLEEP creates an overnight stop. Paid or unpaid
                        // follows the route rules.
                        nextStop = addNonServiceableStop(0L, newStatus == DutyStatus.OFF ? newStopType : newOvernightType, null, placementMethod, null, source);
                    }

                    // Inside a group stop, the break is added to the group stop instead of being
                    // moved in the route sequence.
                    if (currentStop != null && currentStop.isCurrentGroupStop()) {
                        updateGroupStop(
                                Collections.singletonList(
                                        Long.valueOf(nextStop.getInternalStopId())
                                ),
                                dataQuality,
                                new ArrayList<Stop>()
                        );

                        arriveGroupStopBreakDelay(nextStop, eventDateTimeUtc, dataQuality, source);
                    } else {
                        // Uses a plain connection separate from any transaction to read the
                        // current sequence.
                        StopDataAccess access = new StopDataAccess(DatabaseConnectionPool.getConnection());
                        List<Long> guids = access.retrieveStopSequence(false, false, currentRoute.getServerRouteKey().getValue());

                        // Move the new stop to the front of the sequence
                        Collections.rotate(guids.subList(0, (guids.indexOf(nextStop.getInternalStopId()) + 1)), 1);

                        // Update the sequence
                        updateStopSequence(guids, source);

                        arriveStop(nextStop, eventDateTimeUtc, dataQuality, source);
                    }
                }
                break;
            // Statuses other than DRIVE, ON, OFF and SLEEP are only logged.
            default:
                _logger.info("Ignoring unsupported duty status change. Duty status: " + newStatus);
                break;
        }
    }

    /**
     * Associates the stationary point with a physical location in the database.
     * @param point The location to register
     */
    public void updateStationaryPoint(StationaryPoint point)
    {

        DatabaseConnection conn = null;
        try
        {
            // A single update, so a plain connection is used rather than a transaction.
            conn = DatabaseConnectionPool.getConnection();

            StationaryPointDataAccess access = new StationaryPointDataAccess(conn);
            access.update(point);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Evaluate a set of dynamic survey rules that find location based data and
     * instantiates SurveyAssignments for them if they don't already exist
     * @return true if changes were made to the SurveyAssignments table
     */
    public boolean evaluateDynamicSurveyAssignmentRules()
    {
        List<Long> affectedStops = new ArrayList<Long>();
        boolean changeMade = false;

        DatabaseConnection conn = null;
        Cursor cursor = null;
        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            // If we have no rules, no work to be done
            List<SurveyAssignmentRule> rules = (new SurveyAssignmentRuleDataAccess(conn)).retrieveAll();
            if (rules.size() == 0)
            {
                // Returns before setTransactionSuccessful. The finally block still hands the
                // connection back, and no change events fire.
                return false;
            }

            SurveyAssignmentReadDataAccess assignmentAccess = new SurveyAssignmentReadDataAccess(conn);
            SurveyAssignmentWriteDataAccess writeAssignmentAccess = new SurveyAssignmentWriteDataAccess(conn);
            LineItemDataAccess lineItemAccess = new LineItemDataAccess(conn);
            OrderDataAccess orderAccess = new OrderDataAccess(conn);
            StopDataAccess stopAccess = new StopDataAccess(conn);

            List<SurveyAssignment> existingDynamicAssignments = assignmentAccess.retrieveDynamicAssignments();
            List<SurveyAssignment> newDynamicAssignments = new ArrayList<SurveyAssignment>();

            // Each rule may have 0-n secondary keys it applies to
            for (SurveyAssignmentRule rule : rules)
            {
                List<Long> secondaryKeysAppliable = new ArrayList<Long>();

                try
                {
                    // The first column of each row is read as a long key. A rule whose query fails
                    // is logged and yields no keys, and the remaining rules are still evaluated.
                    cursor = conn.rawQuery(rule.getAssignmentQuery(), null);
                    while (cursor.moveToNext())
                    {
                        secondaryKeysAppliable.add(cursor.getLong(0));
                    }
                }
                catch (Exception ex)
                {
                    _logger.error("Caught an exception when evaluating survey rule: " + rule, ex);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                        // Reset so the next rule's finally block never closes an already-closed
                        // cursor.
                        cursor = null;
                    }
                }

                // Take the list of appliable secondary keys and look up stop info on each one
                for (Long secondaryKey : secondaryKeysAppliable)
                {
                    // Stays 0, with no order or line item, when performedAt matches none of the
                    // branches below.
                    long stopGuid = 0L;
                    String orderId = null;
                    String lineItemId = null;
                    // Existing system converts the matching results to the correct stop guid
                    if (rule.getPerformedAt() == PerformedAt.LineItem)
                    {
                        LineItem lineItem = lineItemAccess.retrieve(new PrimaryKey(secondaryKey));
                        stopGuid = lineItem.getInternalStopId();
                        orderId = lineItem.getOrderId();
                        lineItemId = lineItem.getLineItemId();
                    }
                    else if (rule.getPerformedAt() == PerformedAt.Order)
                    {
                        Order order = orderAccess.retrieve(new PrimaryKey(secondaryKey));
                        stopGuid = order.getInternalStopId();
                        orderId = order.getOrderId();
                    }
                    else if (rule.getPerformedAt() == PerformedAt.Stop
                            || rule.getPerformedAt() == PerformedAt.StopOrGroup)
                    {
                        Stop stop = stopAccess.retrieve(new PrimaryKey(secondaryKey));

                        // Only allow it to run on normal stops
                        if (!stop.getType().isANormalStop())
                        {
                            // Keys that resolve to non-normal stops produce no assignment.
                            continue;
                        }

                        stopGuid = stop.getInternalStopId();
                    }

                    SurveyAssignment newAssignment = new SurveyAssignment(rule.getPerformedAt(), new StopIdentity(stopGuid), rule.getSurveyKey(), new PrimaryKey(), orderId, lineItemId);
                    newAssignment.setGeneratedDynamically(true);

                    // Duplicates across and within rules are dropped using SurveyAssignment
                    // equality.
                    if (!newDynamicAssignments.contains(newAssignment))
                    {
                        newDynamicAssignments.add(newAssignment);
                    }
                }
            }

            /*
                Add any assignments that did not exist before
             */
            com.zenverix.mobile.base.businesslogic.ManifestProvider provider = new com.zenverix.mobile.base.businesslogic.ManifestProvider(conn);
            for (SurveyAssignment newAssignment : newDynamicAssignments)
            {
                // Only assignments not already stored are written. Invalid ones are logged,
                // skipped and do not count as a change.
                if (!existingDynamicAssignments.contains(newAssignment))
                {
                    // If the new assignment isn't valid, don't save it
                    if (!provider.isAssignmentValid(newAssignment))
                    {
                        _logger.warnFormat("Invalid dynamic form assignment %s", newAssignment);
                        continue;
                    }

                    _logger.infoFormat("Adding survey assignment %s", newAssignment.toString());
                    writeAssignmentAccess.insert(newAssignment);

                    // Stop ids -1 and 0 are not tracked for task recalculation, and each stop is
                    // listed at most once.
                    if (newAssignment.getInternalStopId() != -1L && newAssignment.getInternalStopId() != 0L && !affectedStops.contains(newAssignment.getInternalStopId()))
                    {
                        affectedStops.add(newAssignment.getInternalStopId());
                    }

                    changeMade = true;
                }
            }

            // See if any of our existing assignments are no longer valid in the new list
            for (SurveyAssignment existingAssignment : existingDynamicAssignments)
            {
                // Any existing dynamic assignment not produced by this evaluation is deleted. This
                // includes assignments from a rule whose query threw, because that rule
                // contributed no keys.
                if (!newDynamicAssignments.contains(existingAssignment))
                {
                    _logger.infoFormat("Removing survey assignment %s", existingAssignment.toString());
                    writeAssignmentAccess.delete(existingAssignment.getKey());
                    changeMade = true;
                }
            }

            // If we made a change, we need to re-save the stop/group stop tasks
            if (changeMade)
            {
                // Only the active group stop's assignments are refreshed here. Individual stops
                // are recalculated after the commit.
                GroupStopDataAccess groupStopAccess = new GroupStopDataAccess(conn);
                GroupStop activeGroupStop = groupStopAccess.getActiveGroupStop();
                if (activeGroupStop != null)
                {
                    this.updateStopOrGroupSurveyAssignments(conn, activeGroupStop.getKey());
                }
            }

            conn.setTransactionSuccessful();
        }
        finally
        {
            // The connection can be null if getTransaction threw.
            if (conn != null)
            {
                DatabaseConnectionPool.returnConnection(conn);
            }
        }

        // If we made a change, notify it!
        if (changeMade)
        {
            // Runs after the connection is returned, using a separate provider.
            ManifestProvider manProv = new ManifestProvider();
            for (Long guid : affectedStops)
            {
                Stop stop = manProv.getStop(guid);
                if (stop != null)
                {
                    // This is an easy way to clean up the tasks and set the correct edit flag for updating the host
                    TaskHelper.recalculateStopTasks(stop);
                }
            }

            // Fired once, after all affected stops are recalculated.
            fireSurveyAssignmentsChanged();
        }

        return changeMade;
    }

    /**
     * Updates local state to match those sent in a {@link ContactlessSignatureUpdateMessage}
     *
     * @param message The incoming message.
     */
    public void serverProcessContactlessSignature(ContactlessSignatureUpdateMessage message) {
        _logger.infoFormat("serverProcessContactlessSignature for stop: %d", message.getInternalStopId());

        Stop stop = new ManifestProvider().getStop(message.getInternalStopId());

        // An unknown stop is only logged. Nothing is stored and no notification is added.
        if (stop == null) {
            _logger.errorFormat("Received contactless signature update for stop %d which cannot be found", message.getInternalStopId());
            return;
        }

        // Starts as null so the finally block still runs if getting a connection throws.
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getConnection();

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            stopDataAccess.updateHasContactlessSignature(stop, true);
            // The stored consignee is overwritten only when the message carries a non-empty one.
            if(!TextUtils.isEmpty(message.getConsignee())) {
                stopDataAccess.updateConsignee(stop.getInternalStopId(), message.getConsignee(), false);
            }
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Completion is recalculated after the contactless flag is stored, so the signature task
        // sees the updated stop.
        Task task = TaskHelper.getStopTask(ScreenComponentType.Signature, new StopIdentity(stop.getInternalStopId()));

        if (task != null) {
            TaskHelper.recalculateTaskCompletion(task);
        }

        String message_text;
        // The notification text includes the consignee only when the message provided one.
        if (TextUtils.isEmpty(message.getConsignee())) {
            message_text = connection.getContext().getString(R.string.contactless_signature_update_format_without_consignee, new StopPresenter(stop).getLongName());
        } else {
            message_text = connection.getContext().getString(R.string.contactless_signature_update_format_with_consignee, message.getConsignee(), new StopPresenter(stop).getLongName());
        }

        addNotification(Notification.Type.Update, "SYSTEM", message_text);
    }

    // The same signature is written to this identity and, recursively, to every descendant.
    private void saveSignature(DatabaseConnection dbcon, QuantityItemIdentity identity, Signature signature) {
        // Locking runs before the signature is stored, and only when a new signature is required
        // for quantity changes.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges()) {
            LockHelper.lock(dbcon, identity, signature);
        }

        if (identity.getDetailLevel() == DetailLevel.Stop) {
            new StopDataAccess(dbcon).updateSignature(identity, signature);
        } else if (identity.getDetailLevel() == DetailLevel.Order) {
            new OrderDataAccess(dbcon).updateSignature(identity, signature);
        }

        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            saveSignature(dbcon, cid, signature);
        }
    }

    /// <summary>
    /// Checks if the provided signature differs from any of the current signatures associated with the identity provided
    /// </summary>
    private static boolean hasSignatureChanged(DatabaseConnection dbcon, QuantityItemIdentity identity, Signature signature) {
        // Children are checked first, and any differing descendant counts as a change before this
        // level is looked at.
        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            if (hasSignatureChanged(dbcon, cid, signature)) {
                return true;
            }
        }

        Signature currentSignature;
        PrimaryKey currentSignatureKey = null;

        // Detail levels other than Stop and Order never count as a change themselves.
        switch (identity.getDetailLevel()) {
            case Stop:
                currentSignatureKey = new StopDataAccess(dbcon).retrieveByInternalStopId(identity.getInternalStopId()).getSignatureKey();
                break;

            case Order:
                currentSignatureKey = new OrderDataAccess(dbcon).retrieveByIdentity(identity).getSignatureKey();
                break;

            default:
                return false;
        }

        // A key value of -1 means no signature is stored at this level.
        if (currentSignatureKey.getValue() != -1) {
            currentSignature = new SignatureDataAccess(dbcon).retrieve(currentSignatureKey);

            if (!currentSignature.equals(signature)) {
                return true;
            }
        }
        // Without a signature key any non-empty signature counts as a change
        else if (!signature.isEmpty()) {
            return true;
        }

        return false;
    }

    static void notifyNotificationContentChanged() {
        // The application context is used so the call does not depend on any activity being alive.
        Context context = ZenverixApplication.getInstance().getApplicationContext();
        NotificationProvider.notifyObserversOfChange(context);
    }

    // The consignee is applied to this identity and, recursively, to every descendant, the same
    // way saveSignature applies a signature.
    private void saveConsignee(DatabaseConnection dbcon, QuantityItemIdentity identity, String newConsignee) {
        if (identity.getDetailLevel() == DetailLevel.Stop) {
            new StopDataAccess(dbcon).updateConsignee(identity.getInternalStopId(), newConsignee, false);
        } else if (identity.getDetailLevel() == DetailLevel.Order) {
            new OrderDataAccess(dbcon).updateConsignee(identity, newConsignee, false);
        }

        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            saveConsignee(dbcon, cid, newConsignee);
        }
    }


    /// <summary>
    /// Queues the signature messages for a single stop.
    /// </summary>
    /// <param name="stop">The stop to queue a signature message for</param>
    private void queueStopSignatures(DatabaseConnection dbcon, Stop stop) {
        // Delegates to the collection form, so a single stop follows the same shared or per-stop
        // rules.
        queueStopSignatures(dbcon, Collections.singletonList(stop));
    }

    /// <summary>
    /// Queues the signature messages for the given stops. If shared signature capture isn't supported a stop signature
    /// message is queued for each stop, otherwise signature capture messages referencing the stop and order signatures.
    /// </summary>
    /// <param name="stops">The stops to queue signature messages for</param>
    private void queueStopSignatures(DatabaseConnection dbcon, Collection<Stop> stops) {
        SignatureDataAccess signatureDataAccess = new SignatureDataAccess(dbcon);
        OrderDataAccess orderDataAccess = new OrderDataAccess(dbcon);

        List<Stop> fullStops = new ArrayList<>();

        for (Stop partialStop : stops) {
            // The given stops may be partial, so each one is reloaded to get its signature key,
            // consignee and orders.
            fullStops.add(new ManifestProvider().getStop(partialStop));
        }

        // Without shared capture, each stop gets its own StopSignatureMessage. Stops with no
        // stored signature are skipped.
        if (!_productFamilyConfig.isSharedSignatureCaptureSupported()) {
            for (Stop stop : fullStops) {
                Signature signature = signatureDataAccess.retrieve(stop.getSignatureKey());

                if (signature != null) {
                    StopSignatureMessage message = new StopSignatureMessage();
                    message.setInternalStopId(stop.getInternalStopId());
                    message.setSignature(signature);
                    message.setSkipSignature(signature.getSkipSignature());

                    _messageHelper.queueMessage(dbcon, message);
                }
            }
        } else {
           //make list of stop IDs
            List<Long> internalStopIds = new ArrayList<>(stops.size());
            for (Stop stop : fullStops) {
                internalStopIds.add(stop.getInternalStopId());
            }

            List<Signature> allSignatures = signatureDataAccess.retrieveForStops(internalStopIds);

            HashMap<Long, Signature> signatureHashMap = new HashMap<>();

            //If signatures (most being deliveryImages) exceed ~20MB in size they are split into multiple messages
            //We will have to loop through allSignatures to check the size against this threshold
            final long signatureThreshold = 20000000; //20MB
            List<HashMap<Long, Signature>> signatureHashMapList = new ArrayList<>();
            long signatureHashMapSize = 0;

            for (Signature sig : allSignatures) {
                long deliveryImageSize = 0;
                if (sig.hasDeliveryImage()) {
                    File imageFile = new File(sig.getDeliveryImagePath());
                    // File.length() returns 0 for a missing file, so a signature whose image file
                    // is gone counts as zero bytes toward the batch size.
                    deliveryImageSize = imageFile.length();
                }

                // Batches are cut before a signature would push the running image total past the
                // threshold. With images of 12 MB, 9 MB and 5 MB, the first batch holds 12 MB,
                // since 12 + 9 > 20, and the second holds 9 + 5 = 14 MB. A single image over the
                // threshold still gets a batch of its own. If it comes first, an empty map is
                // flushed, which yields no references and is dropped by the size check further
                // down.
                if (signatureHashMapSize + deliveryImageSize > signatureThreshold) {
                    signatureHashMapList.add(new HashMap<>(signatureHashMap));
                    signatureHashMap.clear();
                    signatureHashMapSize = 0;
                }

                signatureHashMapSize += deliveryImageSize;
                // Keyed by signature key value, so the stop and order lookups below find the batch
                // that holds each signature.
                signatureHashMap.put(sig.getKey().getValue(), sig);
            }

            // Flushes the last batch. With no signatures for these stops the list stays empty and
            // no capture message is queued.
            if (allSignatures.size() > 0) {
                signatureHashMapList.add(new HashMap<>(signatureHashMap));
            }

            // Declared outside the batch loop so each stop's orders are read from the database
            // once, no matter how many batches there are.
            LongSparseArray<List<Order>> orderMap = new LongSparseArray<>();
            for (HashMap<Long, Signature> map : signatureHashMapList) {
                SignatureCaptureMessage message = new SignatureCaptureMessage();
                ArrayList<SignatureCaptureMessage.SignatureReferenceContainer> containers = new ArrayList<>();

                for (Stop stop : fullStops) {
                    // A stop or order is referenced only in the message whose batch carries its
                    // signature, so a split never references a signature in another message.
                    if (stop.getSignatureKey().hasValue() && map.containsKey(stop.getSignatureKey().getValue())) {
                        SignatureCaptureMessage.SignatureReferenceContainer container = new SignatureCaptureMessage.SignatureReferenceContainer();
                        container.setInternalStopId(stop.getInternalStopId());
                        container.setConsignee(stop.getConsignee());
                        container.setSignatureKey(stop.getSignatureKey().getValue());
                        container.setSkipSignature(map.get(stop.getSignatureKey().getValue()).getSkipSignature());
                        containers.add(container);
                    }

                    List<Order> orders;

                    // Orders are cached per stop so they are only retrieved once
                    boolean wasAdded = orderMap.containsKey(stop.getInternalStopId());

                    if (wasAdded) {
                        orders = orderMap.get(stop.getInternalStopId());
                    } else {
                        orders = orderDataAccess.retrieveForStop(stop);
                    }

                    if (!wasAdded) {
                        orderMap.put(stop.getInternalStopId(), orders);
                    }

                    for (Order order : orders) {
                        if (order.getSignatureKey().hasValue() && map.containsKey(order.getSignatureKey().getValue())) {
                            SignatureCaptureMessage.SignatureReferenceContainer container = new SignatureCaptureMessage.SignatureReferenceContainer();
                            container.setInternalStopId(stop.getInternalStopId());
                            container.setOrderId(order.getOrderId());
                            container.setConsignee(order.getConsignee());
                            container.setSignatureKey(order.getSignatureKey().getValue());
                            container.setSkipSignature(map.get(order.getSignatureKey().getValue()).getSkipSignature());
                            containers.add(container);
                        }
                    }
                }

                message.setSignatureReferences(containers);
                message.setSignatures(map);

                // Batches that match no stop or order signature produce no message.
                if (containers.size() > 0) {
                    _messageHelper.queueMessage(dbcon, message);
                }
            }
        }
    }

    public Boolean copyFile (String sourceFile, String destFile) {
        boolean success = false;
        File sourceLocation = new File (sourceFile);
        File targetLocation = new File (destFile);
        // A SecurityException while checking existence is treated as a missing source file, so the
        // copy returns false.
        boolean hasExits = false;
        try {
            hasExits = sourceLocation.exists();
        } catch (SecurityException e) {
            _logger.error("Error trying to access the file: " + sourceLocation, e);
        }
        if (hasExits) {
            try (FileInputStream in = new FileInputStream(sourceLocation)) {
                try (FileOutputStream out = new FileOutputStream(targetLocation)) {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Set only after the whole stream is copied. A failure midway returns false,
                    // but the target file may already exist with partial content.
                    success = true;
                }
            } catch (Exception e) {
                _logger.error("Error copying the file: " + sourceFile, e);
            }
        } else {
            _logger.errorFormat("The %s file does not exist", sourceFile);
        }
        return success;
    }

    public boolean makeZip (ArrayList<String> filesList, File zipFile) {
        boolean success = false;
        try (FileOutputStream fileOutStream = new FileOutputStream(zipFile); ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream)) {
            for (String path : filesList) {
                File file = new File(path);
                try (FileInputStream inStream = new FileInputStream(file)) {
                    // Entries are named by file name only, so two paths with the same name
                    // collide. putNextEntry then throws a ZipException, an IOException, which is
                    // logged, and that file is neither added nor deleted.
                    zipOutStream.putNextEntry(new ZipEntry(file.getName()));
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) >= 0) {
                        zipOutStream.write(buffer, 0, bytesRead);
                    }
                    zipOutStream.closeEntry();
                    // The source file is removed only after its entry is written, and the result
                    // of delete is not checked.
                    file.delete();
                    // Returns true if at least one file was added, even if others failed. An empty
                    // list returns false.
                    success = true;
                } catch (IOException e) {
                    _logger.error("Error compressing the file: " + path, e);
                }
            }
        } catch (IOException e) {
            _logger.error("Error accesing the file", e);
        }
        return success;
    }

    ///region Language Alias Support
    protected String getString(int resId, Object... formatArgs) {
        // Resource strings go through the alias helper so the language alias text replaces the
        // default resource text.
        return TextAliasHelper.getInstance().getString(resId, formatArgs);
    }
    ///endregion

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
