package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;
import com.zenverix.mobile.amx.data.access.BreakReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.CannedTextMessageDataAccess;
import com.zenverix.mobile.amx.data.access.CopilotEquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DelayReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderCancelReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.PrintTemplateDataAccess;
import com.zenverix.mobile.amx.data.access.QuantityReasonCodeAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationRejectionReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.RouteTenderReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.SkuDataAccess;
import com.zenverix.mobile.amx.data.access.StopCancelCodeDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.access.TextAliasDataAccess;
import com.zenverix.mobile.amx.data.access.UndeliverableStopCodeDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderResponseMessage;
import com.zenverix.mobile.base.messaging.entities.WorkerStatusUpdateMessage;
import com.zenverix.mobile.base.messaging.io.JsonEntityReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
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
            final CopilotEquipmentTypeDataAccess copilotEquipmentDapper = new CopilotEquipmentTypeDataAccess(databaseConnection);
            copilotEquipmentDapper.deleteAll();
            copilotEquipmentDapper.insertAll(copilotEquipmentTypes);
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

}
