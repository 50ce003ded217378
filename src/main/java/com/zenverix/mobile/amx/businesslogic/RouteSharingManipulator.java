/*
 * Synchronizes a delivery route between a primary device and a helper device over a messaging
 * client. On the helper, requestRouteShare asks the primary for its current manifest, and
 * onRouteShareResponse wipes the local route and rebuilds it from the reply. Later,
 * requestStopUpdate pushes back quantities, added or modified orders and line items, survey
 * answers and helper-captured signatures for each current stop. On the primary,
 * onRouteShareRequest assembles that manifest from the local database, and onStopUpdateRequest
 * merges a helper's update into it, keeping primary data where it is newer or primary-captured.
 * Every database step borrows a pooled connection and hands it back in a finally block.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.AttachmentWithCommentActivity;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ScreenComponentDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.UserDefinedFieldMetadataDataAccess;
import com.zenverix.mobile.amx.messaging.RouteSharingConnectionBuilder;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LineItemIdentity;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityReasonCodeList;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.SharedStopUpdate;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.entities.SkuList;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopAlertAssignment;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.SimpleClientMessageProcessor;
import com.zenverix.mobile.base.messaging.SimpleMessagePersister;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RouteSharingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;
import com.zenverix.mobile.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles route sharing between a primary and a helper device
 */
public class RouteSharingManipulator extends ManifestManipulator
{
    // region Member Variables

    private final ILog _logger = LogManager.getLogger("RouteSharingManipulator");
    /**
     * Built by both constructors, so every instance carries a client; the client methods use it to
     * reach the other device, and the server-side handlers never touch it.
     */
    private final MessagingClient _client;

    // endregion

    // region Constructors

    public RouteSharingManipulator()
    {
        // Passes a null host through to RouteSharingConnectionBuilder.createUri; the URI that
        // results depends on that builder.
        this(null);
    }

    /**
     * Wires the client with a simple persister and inbound processor, and identifies this device
     * by the internal client id from ConfigurationManager.
     */
    public RouteSharingManipulator(final String host)
    {
        _client = new MessagingClient.Builder()
                .setMessagingClientName("RouteSharingManipulator")
                .setUri(RouteSharingConnectionBuilder.createUri(host))
                .setMessagePersister(new SimpleMessagePersister())
                .setInboundMessageProcessor(new SimpleClientMessageProcessor())
                .setClientId(ConfigurationManager.getInstance().getInternalClientId())
                .build();
    }

    // endregion

    // region Client

    /**
     * Request a new manifest load from the primary device.
     *
     * @param employee The employee we're requesting the load for
     * @throws MessagingClientException
     * @throws ManifestRequestException
     */
    public void requestRouteShare(Employee employee) throws MessagingClientException, ManifestRequestException
    {
        if (_client == null)
        {
            throw new IllegalArgumentException("Client methods require messaging client to be initialized. Use RouteSharingManipulator::new(String) constructor.");
        }

        // The request carries a hash of the local maintenance items, so the primary can leave out
        // reason codes, SKUs, surveys or screen components whose hash already matches (see
        // onRouteShareRequest).
        RouteSharingRequestMessage message = new RouteSharingRequestMessage();
        message.setMaintenanceItemsHash(new MaintenanceItemsHash(new ManifestProvider().getMaintenanceItems()));
        message.setUserId(employee.getId());
        message.setCustomerServerKey(ConfigurationManager.getInstance().getCustomerPkey());

        // Blocks until the primary replies; messaging failures propagate to the caller as
        // MessagingClientException.
        Message responseMessage = _client.sendAndReceiveMessage(message);
        // Rejects any reply that is not a RouteSharingResponseMessage before local data is
        // touched, so an error reply never wipes the current route.
        RouteSharingResponseMessage responseMessageOfExpectedType = new MessageHelper().validateMessageType(responseMessage, RouteSharingResponseMessage.class, false);
        // Replaces the entire local route with the shared one; see onRouteShareResponse for what
        // is cleared.
        onRouteShareResponse(responseMessageOfExpectedType);
    }

    /**
     * Sends the primary one SharedStopUpdate per current stop, plus the helper-captured signatures
     * and any responses for the active group stop, all in a single message. Throws
     * ManifestRequestException when the primary answers with an ErrorMessage, for example when a
     * stop is no longer being serviced there.
     */
    public void requestStopUpdate() throws ManifestRequestException, MessagingClientException
    {
        if(_client == null)
        {
            throw new IllegalArgumentException("Client methods require messaging client to be initialized. Use RouteSharingManipulator::new(String) constructor.");
        }

        DatabaseConnection connection = null;

        try
        {
            // Taken from the pool and handed back in the finally block, so every exit path,
            // including exceptions, releases it.
            connection = getDatabaseConnection();
            SurveyAssignmentReadDataAccess surveyAssignmentDataAccess = new SurveyAssignmentReadDataAccess(connection);
            FormControlInstanceReadDataAccess instanceReadDataAccess = new FormControlInstanceReadDataAccess(connection);
            ManifestProvider provider = new ManifestProvider(connection);
            // Only stops the provider reports as current for the route are synced; other stops
            // never reach the primary through this call.
            List<Stop> currentStops = provider.getCurrentStops(provider.getRoute());

            RouteSharingStopUpdateRequestMessage requestMessage = new RouteSharingStopUpdateRequestMessage();

            List<SharedStopUpdate> updates = new ArrayList<>();
            List<Signature> signaturesToSend = new ArrayList<>();

            for (Stop stop : currentStops)
            {
                // Each update is keyed by the internal stop id, which the primary resolves with
                // retrieveByInternalStopId.
                SharedStopUpdate update = new SharedStopUpdate(stop.getInternalStopId());
                // Send over delivery details that have been updated since last sync.
                update.setDeliveryDetailItems(provider.getModifiedDeliveryDetails(stop,
                        RouteRules.getCurrentDetailLevel(),
                        !RouteRules.isVerifyByExceptionEnabled(),
                        true));

                // Orders the helper created on this device are always sent, whatever the detail
                // level.
                OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
                // Only orders whose source is HELPER_ADDED are read here; the primary inserts them
                // only if no order with the same identity exists yet.
                update.setAddedOrders(orderDataAccess.retrieveBySourceForStop(stop, QuantityItemSource.HELPER_ADDED));
                // The detail level decides which modified items are sent: modified orders at Order
                // level, modified and helper-added line items at LineItem level, and neither at
                // any other level.
                if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
                {
                    update.setModifiedOrders(orderDataAccess.retrieveModifiedForStop(stop));
                }
                else if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
                {
                    LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
                    update.setModifiedLineItems(lineItemDataAccess.retrieveModifiedForStop(stop));
                    update.setAddedLineItems(lineItemDataAccess.retrieveBySourceForStop(stop, QuantityItemSource.HELPER_ADDED));
                }

                // send over survey results
                List<SurveyAssignment> surveyAssignments = surveyAssignmentDataAccess.retrieveAllSurveyAssignmentsForStop(stop);
                // A survey response goes out only when the assignment has at least one recorded
                // form control instance, so untouched surveys do not overwrite answers on the
                // primary.
                for(SurveyAssignment assignment: surveyAssignments)
                {
                    List<FormControlInstance> formControlInstances = instanceReadDataAccess.retrieveResponsesFor(assignment, true);
                    if(formControlInstances.size() > 0)
                    {
                        SurveyResponse  surveyResponse = new SurveyResponse();
                        surveyResponse.setSurveyAssignment(assignment);
                        surveyResponse.getFormControlInstances().addAll(formControlInstances);
                        update.getSurveyResponses().add(surveyResponse);
                    }
                }
                // The stop signature is sent only when it was captured on this helper; a signature
                // that came from the primary during the share is left out.
                if (stop.getSignatureKey().hasValue())
                {
                    Signature stopSignature = provider.getSignature(stop.getSignatureKey());
                    if (stopSignature != null && stopSignature.getHelperCaptured())
                    {
                        // Several stops or orders can point at the same signature, so it is added
                        // once and each update refers to it by key.
                        if (!signaturesToSend.contains(stopSignature))
                        {
                            signaturesToSend.add(stopSignature);
                        }
                        // The primary looks this key up in the signatures it just received; the
                        // consignee goes along so the primary can fill an empty or helper-captured
                        // consignee.
                        update.setStopSignatureKey(stopSignature.getKey());
                        update.setConsignee(stop.getConsignee());
                    }
                }

                // send helper-captured order signatures and include their orders in the modified list
                for (Order order : provider.getOrdersFor(stop))
                {
                    // Same helper-captured test as for the stop signature, applied to each order
                    // of the stop.
                    if (order.getSignatureKey().hasValue())
                    {
                        Signature orderSignature = provider.getSignature(order.getSignatureKey());
                        if (orderSignature != null && orderSignature.getHelperCaptured())
                        {
                            if (!signaturesToSend.contains(orderSignature))
                            {
                                _logger.infoFormat("Requesting updates for Stop %d with Order %s has a new signature order: %d", stop.getInternalStopId(), order.getOrderId(), orderSignature.getKey().getValue());
                                signaturesToSend.add(orderSignature);
                            }
                            // The order is forced into the modified list because the primary
                            // applies order signatures only while walking modified orders; without
                            // this, a signature captured at Item level with no other order change
                            // would never be linked.
                            if (!update.getModifiedOrders().contains(order))
                            {
                                _logger.infoFormat("Requesting updates for Stop %d has a new modified order: %s", stop.getInternalStopId(), order.getOrderId());
                                update.getModifiedOrders().add(order);
                            }
                        }
                    }
                }

                updates.add(update);
            }
            // The lists are attached after the loop, once signatures from every stop have been
            // gathered and de-duplicated.
            requestMessage.setSharedStopUpdates(updates);
            requestMessage.setSignatures(signaturesToSend);

            // send over information about any currently active group stop
            GroupStop currentGroup = provider.getCurrentGroupStop();
            // Group responses go in a separate field because they belong to the group rather than
            // to one stop; the field is set only when at least one assignment has answers.
            if (currentGroup != null)
            {
                List<SurveyAssignment> surveyAssignments = provider.getSurveyAssignmentsForGroup(currentGroup.getKey());
                List<SurveyResponse> groupSurveyResponses = new ArrayList<>();
                for (SurveyAssignment assignment : surveyAssignments)
                {
                    List<FormControlInstance> formControlInstances = instanceReadDataAccess.retrieveResponsesFor(assignment, true);
                    if (formControlInstances.size() > 0)
                    {
                        SurveyResponse surveyResponse = new SurveyResponse();
                        surveyResponse.setSurveyAssignment(assignment);
                        surveyResponse.getFormControlInstances().addAll(formControlInstances);
                        groupSurveyResponses.add(surveyResponse);
                    }
                }
                if (groupSurveyResponses.size() > 0)
                {
                    requestMessage.setGroupSurveyResponses(groupSurveyResponses);
                }
            }

            List<Message> messages = new ArrayList<>();
            messages.add(requestMessage);
            // Exactly one message is sent, so only the first reply is read.
            Message responseMessage = _client.sendAndReceiveMessages(messages).get(0);
            // Any reply other than an ErrorMessage counts as success; the primary sends a
            // BundleResponseMessage in that case.
            if(responseMessage.getType() == MessageType.ErrorMessage)
            {
                throw new ManifestRequestException((ErrorMessage) responseMessage);
            }
        }
        finally
        {
            returnDatabaseConnection(connection);
        }
    }

    // endregion

    // region Server

    public Message onStopUpdateRequest(RouteSharingStopUpdateRequestMessage request)
    {
        _logger.debug("(Server) onStopUpdateRequest");

        DatabaseConnection connection = null;
        try
        {
            connection = getDatabaseConnection();
            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(connection);
            FormControlInstanceWriteDataAccess instanceWriteDataAccess = new FormControlInstanceWriteDataAccess(connection);
            FormControlInstanceReadDataAccess instanceReadDataAccess = new FormControlInstanceReadDataAccess(connection);
            FormControlDataAccess formControlDataAccess = new FormControlDataAccess(connection);
            SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(connection);
            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);

            // Gathers the identities of line items whose quantity was taken from the helper,
            // across every update in the request, so parent order quantities can be rolled up
            // again.
            List<LineItemIdentity> affectedLineItems = new ArrayList<>();
            // Gathers assignments touched by incoming survey responses across the request and
            // passes them to TaskHelper.recalculateStopTasks.
            ArrayList<SurveyAssignment> relatedSurveyAssignments = new ArrayList<>();
            List<Stop> failedStops = new ArrayList<>();

            // map incoming signatures by their original primary key
            HashMap<Long, Signature> helperSignatures = new HashMap<>();

            _logger.debug("Adding new signatures");
            for (Signature sig : request.getSignatures())
            {
                // Signatures not flagged as helper-captured are skipped, so the helper cannot send
                // back a copy of a primary signature.
                if (sig.getHelperCaptured())
                {
                    Long oldKey = sig.getKey().getValue();
                    signatureDataAccess.insert(sig);
                    helperSignatures.put(oldKey, sig);
                }
            }

            for (SharedStopUpdate update : request.getSharedStopUpdates())
            {
                // make sure we are still actively servicing this stop before processing it
                Stop workingStop = stopDataAccess.retrieveByInternalStopId(update.getInternalStopId());
                // A stop is accepted when it exists and is either being serviced outside the
                // current group or part of the current group and not undeliverable. For example, a
                // stop that is in the current group but undeliverable is rejected, as is an
                // unknown internal stop id, which yields null.
                if(workingStop == null || ((!workingStop.isCurrentGroupStop() && !workingStop.isServicing()) || (workingStop.isCurrentGroupStop() && workingStop.isUndeliverable())))
                {
                    // With a single update the whole request fails right away, before
                    // setTransactionSuccessful and fireManifestChanged are reached.
                    if (request.getSharedStopUpdates().size() == 1)
                    {
                        return new ErrorMessage(ErrorCode.SharedStopMismatch, "Attempted to sync stop which isn't being serviced on the primary device.");
                    }
                    else
                    {
                        // workingStop may be null here for an unknown stop id;
                        // buildFailedStopsError skips null entries.
                        failedStops.add(workingStop);
                        // allow the other stops to sync, if possible, even if some stops fail to sync
                        continue;
                    }

                }

                _logger.debug("Adding new quantity items.");
                for (Order order : update.getAddedOrders())
                {
                    // An existing identity means an earlier sync already inserted the order, so
                    // resending it creates no duplicate.
                    Order existingOrder = orderDataAccess.retrieveByIdentity(order);
                    if (existingOrder == null)
                    {
                        insertNewOrder(order, QuantityItemSource.HELPER_ADDED, connection);
                    }
                }
                for (LineItem lineItem : update.getAddedLineItems())
                {
                    LineItem existingLineItem = lineItemDataAccess.retrieveByIdentity(lineItem);
                    if (existingLineItem == null)
                    {
                        // Inserted with the HELPER_ADDED source, just as it was tagged on the
                        // helper.
                        insertNewLineItem(lineItem, QuantityItemSource.HELPER_ADDED, connection);
                    }
                }

                _logger.debug("Updating modified quantity items.");

                // Only user-defined fields and the descriptor are copied for modified items; their
                // quantities arrive separately through the delivery detail items below.
                for (LineItem helperLineItem : update.getModifiedLineItems())
                {
                    LineItem existingLineItem = lineItemDataAccess.retrieveByIdentity(helperLineItem);
                    lineItemDataAccess.updateUserDefined(existingLineItem, helperLineItem.getUserDefined());
                    lineItemDataAccess.updateDescriptor(existingLineItem, helperLineItem.getDescriptor());
                }
                for (Order helperOrder : update.getModifiedOrders())
                {
                    Order existingOrder = orderDataAccess.retrieveByIdentity(helperOrder);
                    orderDataAccess.updateUserDefined(existingOrder, helperOrder.getUserDefined());
                    orderDataAccess.updateDescriptor(existingOrder, helperOrder.getDescriptor());

                    // The helper's consignee wins only when it is non-empty and the primary's is
                    // empty, null or itself helper-captured, so a consignee entered on the primary
                    // is never overwritten.
                    if((existingOrder.getConsignee() == null || existingOrder.getConsignee().isEmpty() || existingOrder.isConsigneeHelperCaptured()) && helperOrder.getConsignee() != null && !helperOrder.getConsignee().isEmpty())
                    {
                        orderDataAccess.updateConsignee(existingOrder, helperOrder.getConsignee(), true);
                    }

                    // The key must match a signature received in this same request; a key without
                    // a matching signature is ignored.
                    if (helperOrder.getSignatureKey().hasValue() && helperSignatures.containsKey(helperOrder.getSignatureKey().getValue()))
                    {
                        // only replace a missing or helper-captured signature
                        Signature existingSignature = signatureDataAccess.retrieve(existingOrder.getSignatureKey());
                        // A primary-captured signature is kept; only a missing or helper-captured
                        // one is replaced.
                        if (existingSignature == null || existingSignature.getHelperCaptured())
                        {
                            Signature newSignature = helperSignatures.get(helperOrder.getSignatureKey().getValue());
                            if (newSignature != null && newSignature.getHelperCaptured())
                            {
                                orderDataAccess.updateSignature(existingOrder, newSignature);
                            }
                        }
                    }
                }


                _logger.debug("Updating delivery detail items.");
                // Each item's target is chosen by its ids: a non-empty line item id updates that
                // line item, otherwise a non-empty order id updates the order, otherwise the
                // quantity applies to the stop itself. For example, order id "A" with an empty
                // line item id takes the order branch.
                for (DeliveryDetailItem ddi : update.getDeliveryDetailItems())
                {
                    if (!TextUtils.isEmpty(ddi.getLineItemId()))
                    {
                        // The stop id comes from the update, not from the item, so every item
                        // applies to the stop currently being processed.
                        LineItemIdentity keys = new LineItemIdentity(update.getInternalStopId(), ddi.getOrderId(), ddi.getLineItemId());
                        LineItem lineItem = lineItemDataAccess.retrieveByIdentity(keys);

                        // The helper's quantity replaces the local one when the local Actual part
                        // has no input timestamp yet, or when QuantityHelper.compareTimestamps for
                        // the Actual part returns below zero.
                        if (lineItem.getQuantity().get(Quantity.ComponentPart.Actual).getInputTimestamp() == null
                            || QuantityHelper.compareTimestamps(lineItem.getQuantity(), ddi.getQuantity(), Quantity.ComponentPart.Actual) < 0)
                        {
                            lineItemDataAccess.updateQuantity(lineItem, ddi.getQuantity());
                            // Only line items actually overwritten are recorded, so unchanged
                            // orders are not rolled up again.
                            affectedLineItems.add(keys);
                        }
                    }
                    else if (!TextUtils.isEmpty(ddi.getOrderId()))
                    {
                        OrderIdentity keys = new OrderIdentity(update.getInternalStopId(), ddi.getOrderId());
                        Order order = orderDataAccess.retrieveByIdentity(keys);

                        if (order.getQuantity().get(Quantity.ComponentPart.Actual).getInputTimestamp() == null
                            || QuantityHelper.compareTimestamps(order.getQuantity(), ddi.getQuantity(), Quantity.ComponentPart.Actual) < 0)
                        {
                            orderDataAccess.updateQuantity(order, ddi.getQuantity());
                        }
                    }
                    else
                    {
                        if (workingStop.getQuantity().get(Quantity.ComponentPart.Actual).getInputTimestamp() == null
                            || QuantityHelper.compareTimestamps(workingStop.getQuantity(), ddi.getQuantity(), Quantity.ComponentPart.Actual) < 0)
                        {
                            stopDataAccess.updateQuantity(workingStop, ddi.getQuantity());
                        }
                    }
                }

                // Rolls each affected order's quantity up from its line items; it runs before the
                // stop rollup below so the stop total is built from fresh order values.
                if (RouteRules.isLineItemDetailAvailable())
                {
                    // Each LineItemIdentity is used through its OrderIdentity view, so two line
                    // items of one order roll that order up twice to the same result.
                    for (OrderIdentity keys : affectedLineItems)
                    {
                        Quantity orderQuantity = lineItemDataAccess.retrieveRolledUpQuantityForOrder(keys);
                        Order order = orderDataAccess.retrieveByIdentity(keys);
                        orderDataAccess.updateQuantity(order, orderQuantity);
                    }
                }
                // Recomputes the stop quantity from its orders, which replaces any stop-level
                // quantity set above from a delivery detail item.
                if (RouteRules.isOrderDetailAvailable())
                {
                    Quantity stopQuantity = orderDataAccess.retrieveRolledUpQuantityForStop(workingStop);
                    stopDataAccess.updateQuantity(workingStop, stopQuantity);
                }

                // process surveys and latest response
                _logger.debug("Processing stop survey responses.");
                // Each response may be skipped when local answers predate it; see
                // processHelperSurveyResponse.
                for (SurveyResponse response : update.getSurveyResponses())
                {
                    processHelperSurveyResponse(response, relatedSurveyAssignments, signatureDataAccess, instanceReadDataAccess, instanceWriteDataAccess, formControlDataAccess, surveyAssignmentReadDataAccess);
                }

                // sync stop signature if needed
                _logger.debug("Processing stop signatures.");
                if ((workingStop.getConsignee() == null || workingStop.getConsignee().isEmpty() || workingStop.isConsigneeHelperCaptured()) && update.getConsignee() != null && !update.getConsignee().isEmpty())
                {
                    stopDataAccess.updateConsignee(workingStop.getInternalStopId(), update.getConsignee(), true);
                }

                // Same rule as for order signatures: the key must match a signature received in
                // this request, and only a missing or helper-captured stop signature is replaced.
                if (update.getStopSignatureKey().hasValue() && helperSignatures.containsKey(update.getStopSignatureKey().getValue()))
                {
                    Signature existingSignature = signatureDataAccess.retrieve(workingStop.getSignatureKey());
                    if (existingSignature == null || existingSignature.getHelperCaptured())
                    {
                        Signature newSignature = helperSignatures.get(update.getStopSignatureKey().getValue());
                        if (newSignature != null && newSignature.getHelperCaptured())
                        {
                            stopDataAccess.updateSignature(workingStop, newSignature);
                        }
                    }
                }

                // Runs once per accepted stop, after its quantities, surveys and signatures have
                // been written, so the tasks reflect the merged state.
                TaskHelper.recalculateStopTasks(workingStop, relatedSurveyAssignments);
            }

            // Group responses are applied after all stops, against the same list of related
            // assignments.
            for (SurveyResponse response : request.getGroupSurveyResponses())
            {
                processHelperSurveyResponse(response, relatedSurveyAssignments, signatureDataAccess, instanceReadDataAccess, instanceWriteDataAccess, formControlDataAccess, surveyAssignmentReadDataAccess);
            }

            // Stops that failed in a multi-stop request do not prevent this; the stops that passed
            // are kept and the failures are only reported.
            connection.setTransactionSuccessful();
            fireManifestChanged(ManifestChangeSource.External, true);

            BundleResponseMessage response = new BundleResponseMessage();
            if(failedStops.size() > 0)
            {
                // Returned after the successful stops are committed and listeners are notified, so
                // the helper gets an error even though part of its update was applied.
                return buildFailedStopsError(failedStops);
            }
            return response;
        }
        finally
        {
            returnDatabaseConnection(connection);
        }
    }

    /**
     * Builds the share reply for a helper: the current manifest with stops, orders, line items,
     * alerts, signatures, survey assignments, UDF metadata and region settings, plus only those
     * maintenance lists whose hash differs from the one the helper sent.
     */
    public Message onRouteShareRequest(RouteSharingRequestMessage message)
    {
        _logger.debug("onRouteShareRequest");

        // A helper set up for another customer is refused before any database access.
        if(message.getCustomerServerKey() != ConfigurationManager.getInstance().getCustomerPkey())
        {
            _logger.error("Helper driver's customer does not match primary driver's customer");
            return new ErrorMessage(ErrorCode.IncorrectCustomer);
        }

        DatabaseConnection connection = null;
        try
        {
            connection = getDatabaseConnection();

            ScreenComponentDataAccess screenComponentDataAccess = new ScreenComponentDataAccess(connection);
            ManifestProvider provider = new ManifestProvider(connection);
            Manifest manifest = provider.getManifest(Stop.Status.Current);
            ManifestWithDetails data = new ManifestWithDetails();
            MaintenanceItems maintenanceItems = new MaintenanceItems();
            // The code expects at least one current stop; an empty list makes stops.get(0) throw
            // IndexOutOfBoundsException.
            List<Stop> stops = provider.getCurrentStops();
            Stop firstStop = stops.get(0);
            GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(connection);
            GroupStop activeGroup = groupStopDataAccess.getActiveGroupStop();

            List<StopWithOrdersWithLineItems> stopWithOrdersWithLineItems = new ArrayList<>();
            HashMap<Long, List<StopAlertAssignment>> alertMap = new HashMap<>();
            List<String> alerts = new ArrayList<>();
            List<SurveyAssignment> assignments = new ArrayList<>();
            List<Signature> signatures = new ArrayList<>();

            // With an active group, the group's assignments are shared; otherwise the
            // stop-or-group assignments are taken from the first current stop.
            if (activeGroup != null)
            {
                List<GroupStop> groupStops = new ArrayList<>();
                groupStops.add(activeGroup);
                data.setGroupStops(groupStops);
                assignments.addAll(provider.getSurveyAssignmentsForGroup(activeGroup.getKey()));
            }
            else
            {
                assignments.addAll(provider.getSurveyAssignmentsFor(PerformedAt.StopOrGroup, firstStop, false));
            }

            for (Stop stop : stops)
            {
                // Undeliverable stops are left out only while a group is active; without a group
                // they are still shared.
                if(activeGroup != null && stop.isUndeliverable())
                {
                    continue;
                }
                // Signatures of every shared stop and order are sent, whoever captured them, so
                // the helper shows the current signing state.
                if(stop.getSignatureKey().hasValue())
                {
                    signatures.add(provider.getSignature(stop.getSignatureKey()));
                }

                _logger.infoFormat("Route sharing requested. Retrieving all orders information for stop %d.", stop.getInternalStopId());
                ArrayList<Order> orders = provider.getOrdersFor(stop);
                List<OrderWithLineItems> orderWithLineItemses = new ArrayList<>(orders.size());
                for (Order order : orders)
                {
                    if(order.getSignatureKey().hasValue())
                    {
                        signatures.add(provider.getSignature(order.getSignatureKey()));
                    }
                    List<LineItem> lineItems = provider.getLineItemsFor(order);
                    OrderWithLineItems orderWithLineItems = new OrderWithLineItems(order, lineItems);
                    orderWithLineItemses.add(orderWithLineItems);
                }
                StopWithOrdersWithLineItems stopWithOrderWithLineItems = new StopWithOrdersWithLineItems(stop, orderWithLineItemses);
                stopWithOrdersWithLineItems.add(stopWithOrderWithLineItems);
                List<Alert> stopAlerts = provider.getAlertsFor(stop);
                List<StopAlertAssignment> stopAlertAssignments = new ArrayList<>(stopAlerts.size());
                // Alert texts go into one flat list for all stops, while each stop's assignments
                // record i, the alert's position within that stop's own list, together with its
                // trigger proximity.
                for (int i = 0; i < stopAlerts.size(); ++i)
                {
                    alerts.add(stopAlerts.get(i).getText());
                    stopAlertAssignments.add(new StopAlertAssignment(i, stopAlerts.get(i).getTriggerProximity()));
                }
                // Keyed by internal stop id; a stop with no alerts gets an empty list.
                alertMap.put(stop.getInternalStopId(), stopAlertAssignments);

                // Stop, order and line item level assignments are gathered per shared stop, on top
                // of the group or first-stop assignments chosen above.
                assignments.addAll(provider.getSurveyAssignmentsFor(PerformedAt.Stop, stop, false));
                assignments.addAll(provider.getSurveyAssignmentsFor(PerformedAt.Order, stop, false));
                assignments.addAll(provider.getSurveyAssignmentsFor(PerformedAt.LineItem, stop, false));
            }

            data.setRoute(manifest.getRoute());
            data.setStops(stopWithOrdersWithLineItems);
            data.setSurveyAssignments(assignments);
            data.setAlerts(alerts);
            data.setStopAlerts(alertMap);
            data.setSignatures(signatures);
            data.setUdfMetadata(provider.getUserDefinedFieldsMetadata());

            RegionOptions options = new RegionOptions();
            // Sends the primary's whole configuration so the helper can apply the same settings
            // through updateUserSettings.
            options.setSettings(ConfigurationManager.getInstance().getValues());
            data.setRegionOptions(options);

            MaintenanceItems items = provider.getMaintenanceItems();
            MaintenanceItemsHash hash = new MaintenanceItemsHash(items);
            // Each maintenance list is included only when its hash differs; a matching hash leaves
            // that part of MaintenanceItems unset, so unchanged lists are not resent.
            if (message.getMaintenanceItemsHash().getQuantityReasonCodesHash() != hash.getQuantityReasonCodesHash())
            {
                maintenanceItems.setQuantityReasonCodes(new QuantityReasonCodeList(provider.getQuantityReasonCodes(), true));
            }
            if(message.getMaintenanceItemsHash().getSkuListHash() != hash.getSkuListHash())
            {
                maintenanceItems.setSkuList(new SkuList(provider.getSkuList(), true));
            }
            if(message.getMaintenanceItemsHash().getSurveysHash() != hash.getSurveysHash())
            {
                FormControlDataAccess controlAccess = new FormControlDataAccess(connection);
                // Each survey is paired with its form controls, looked up by survey code, so the
                // helper receives complete question definitions.
                SurveyList surveyList = new SurveyList(new ArrayList<SurveyWithQuestions>(), true);
                for(Survey survey : provider.getSurveys())
                {
                    SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
                    surveyWithQuestions.setSurvey(survey);
                    surveyWithQuestions.setFormControls(controlAccess.retrieveFormControlsFor(surveyWithQuestions.getSurvey().getCode()));
                    surveyList.getList().add(surveyWithQuestions);
                }
                maintenanceItems.setSurveys(surveyList);
            }
            if(message.getMaintenanceItemsHash().getScreenComponentsHash() != hash.getScreenComponentsHash())
            {
                // Components of the AtStop configuration are collected for the Menu, Hidden,
                // QuickAction, TaskList and Default displays, in that order.
                List<ScreenComponent> screenComponents = screenComponentDataAccess.retrieveComponents(ScreenConfigurationType.AtStop, ScreenComponentDisplay.Menu);
                screenComponents.addAll(screenComponentDataAccess.retrieveComponents(ScreenConfigurationType.AtStop, ScreenComponentDisplay.Hidden));
                screenComponents.addAll(screenComponentDataAccess.retrieveComponents(ScreenConfigurationType.AtStop, ScreenComponentDisplay.QuickAction));
                screenComponents.addAll(screenComponentDataAccess.retrieveComponents(ScreenConfigurationType.AtStop, ScreenComponentDisplay.TaskList));
                screenComponents.addAll(screenComponentDataAccess.retrieveComponents(ScreenConfigurationType.AtStop, ScreenComponentDisplay.Default));
                maintenanceItems.setScreenComponentList(new ScreenComponentList(screenComponents, true));
            }

            RouteSharingResponseMessage response = new RouteSharingResponseMessage();
            response.setManifest(data);
            response.setMaintenanceItems(maintenanceItems);
            return response;
        }
        finally
        {
            returnDatabaseConnection(connection);
        }
    }

    /**
     * Replaces the helper's route with the shared one inside a single transaction: existing route
     * data is reset, then route, stops, orders, line items, signatures, group stops, alerts, UDF
     * metadata, maintenance items, survey assignments and screen components are written.
     * Notifications and the RouteLoaded broadcast run only after the transaction block ends
     * without an exception.
     */
    private void onRouteShareResponse(RouteSharingResponseMessage message)
    {
        _logger.info("onRouteShareResponse");

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        ManifestWithDetails manifestWithDetails = message.getManifest();

        DatabaseConnection connection = null;
        try
        {
            // Takes a transaction connection straight from the pool; nothing is kept unless
            // setTransactionSuccessful is reached.
            connection = DatabaseConnectionPool.getTransaction();
            RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
            Route route = routeDataAccess.retrieveFirst();

            // Existing route data is cleared only when a route is already stored; on a fresh
            // device the insert runs without a reset.
            if (route != null)
            {
                resetRoute();
            }

            isInTransit(connection, false);
            // Settings are applied before any rows are inserted, so checks such as
            // RouteRules.showConsigneeHistory below see the primary's configuration.
            configurationManager.updateUserSettings(manifestWithDetails.getRegionOptions().getSettings());

            Route newRoute = manifestWithDetails.getRoute();
            // Whatever type the primary's route had, the helper always stores it as a Delivery
            // route.
            newRoute.setType(Route.Type.Delivery);
            routeDataAccess.insert(newRoute);

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(connection);
            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(connection);

            ConsigneeHistoryDataAccess consigneeHistoryDataAccess = new ConsigneeHistoryDataAccess(connection);
            // Consignee history and survey assignment rules are emptied and their sequences reset
            // before being rebuilt from the share.
            consigneeHistoryDataAccess.deleteAllAndResetSequence();
            new SurveyAssignmentRuleDataAccess(connection).deleteAllAndResetSequence();

            boolean hasGroupStops = manifestWithDetails.getGroupStops() != null && manifestWithDetails.getGroupStops().size() > 0;

            for (StopWithOrdersWithLineItems stopInfo : manifestWithDetails.getStops())
            {
                Stop stop = stopInfo.getStop();
                if(hasGroupStops)
                {
                    // When the share carries any group stop, every stop gets the same group key
                    // value, and the group stops are inserted after the loop.
                    stop.getGroupStopKey().setValue(1L);
                }
                stopDataAccess.insert(stop);

                Signature stopSignature = null;
                if (stop.getSignatureKey().hasValue())
                {
                    // The signature is matched by key against the list shipped in the manifest; if
                    // none matches, updateSignature is still called with null.
                    stopSignature = getSignatureForPkey(manifestWithDetails.getSignatures(), stop.getSignatureKey());
                    if (stopSignature != null)
                    {
                        signatureDataAccess.insert(stopSignature);
                    }
                    stopDataAccess.updateSignature(new QuantityItemIdentity(stop.getInternalStopId(), null, null), stopSignature);
                }

                // Orders, line items and consignee history are stored only for stops of type Stop;
                // other stop types are inserted without orders.
                if (stop.getType() == StopType.Stop)
                {
                    for (OrderWithLineItems orderInfo : stopInfo.getOrdersWithLineItems())
                    {
                        Order order = orderInfo.getOrder();
                        orderDataAccess.insert(order);

                        Signature orderSignature = null;
                        if (order.getSignatureKey().hasValue())
                        {
                            orderSignature = getSignatureForPkey(manifestWithDetails.getSignatures(), order.getSignatureKey());
                            if (orderSignature != null)
                            {
                                signatureDataAccess.insert(orderSignature);
                            }
                            orderDataAccess.updateSignature(new QuantityItemIdentity(order.getInternalStopId(), order.getOrderId(), null), orderSignature);
                        }

                        if (orderInfo.getLineItems() != null)
                        {
                            lineItemDataAccess.insertAll(orderInfo.getLineItems());
                        }
                    }
                    if (RouteRules.showConsigneeHistory() && stop.getLocation().hasConsigneeHistory())
                    {
                        consigneeHistoryDataAccess.insertAll(stop.getLocation().getConsigneeHistory());
                    }
                }
            }

            // Inserted after the stops, so the stops already hold the group key set above.
            if(hasGroupStops)
            {
                groupStopDataAccess.insertAll(manifestWithDetails.getGroupStops());
            }

            if(newRoute.getLastStopIsDestination())
            {
                updateLastStopAsDestination(connection, newRoute);
            }

            AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
            alertDataAccess.insertAll(manifestWithDetails.getAlerts());
            UserDefinedFieldMetadataDataAccess udfMetadataDataAccess = new UserDefinedFieldMetadataDataAccess(connection);
            udfMetadataDataAccess.deleteAllAndResetSequence();
            // When the primary sent no UDF metadata, the defaults from getDefaultUdfMetadata are
            // stored so the table is never left empty.
            if(manifestWithDetails.getUdfMetadata() != null)
            {
                udfMetadataDataAccess.insertAll(manifestWithDetails.getUdfMetadata().getMetadataList());
            }
            else
            {
                udfMetadataDataAccess.insertAll(getDefaultUdfMetadata().getMetadataList());
            }
            // Applies only the maintenance lists the primary included, that is those whose hash
            // differed from the one this device sent.
            updateMaintenanceItems(connection, message.getMaintenanceItems());
            SurveyAssignmentWriteDataAccess surveyAssignmentDataAccess = new SurveyAssignmentWriteDataAccess(connection);
            // Survey assignments are replaced wholesale; assignments from an earlier route do not
            // survive the share.
            surveyAssignmentDataAccess.deleteAll();
            if (manifestWithDetails.getSurveyAssignments() != null)
            {
                populateEquipmentKeys(manifestWithDetails.getSurveyAssignments(), connection);
                for (SurveyAssignment assignment : manifestWithDetails.getSurveyAssignments())
                {
                    // Group-level assignments arrive with stop id 0 and are tied to the first
                    // shared group stop's key; this relies on the share containing a group stop
                    // whenever such assignments are present.
                    if (assignment.getPerformedAt() == PerformedAt.StopOrGroup && assignment.getInternalStopId() == 0)
                    {
                        assignment.setGroupStopKey(manifestWithDetails.getGroupStops().get(0).getKey());
                    }
                }
                surveyAssignmentDataAccess.insertAll(manifestWithDetails.getSurveyAssignments());
            }
            FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess = new FormControlInstanceWriteDataAccess(connection);
            // All form control instances are deleted, so the helper starts the shared route with
            // no survey answers of its own.
            formControlInstanceWriteDataAccess.deleteAll();

            updateCustomScreenComponents(connection, message.getMaintenanceItems().getScreenComponentList().getList());

            _logger.debug("requestRouteLoad Loaded route");
            connection.setTransactionSuccessful();
            // The shared-route flag is set only once the transaction is marked successful; an
            // exception before this leaves it untouched.
            configurationManager.setIsSharedRoute(true);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Reached only when the try block completed, after the connection has been returned.
        notifyNotificationContentChanged();
        clearImageFiles();

        // Screens listening for RouteLoaded reload after the new route has been written.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.RouteLoaded"));

        fireManifestChanged(ManifestChangeSource.External);
    }

    /**
     * Builds a SharedGroupMismatch error naming each failed stop by actual sequence and
     * identifier; null entries from unknown stop ids are skipped. For example, one failed stop
     * with sequence 3 and identifier "X" gives "Stop(s) not synced: Sequence 3 - X, ", trailing
     * separator included.
     */
    private ErrorMessage buildFailedStopsError(List<Stop> failedStops)
    {
        StringBuilder failedStopsMessageBuilder = new StringBuilder("Stop(s) not synced: ");
        for (Stop failedStop : failedStops)
        {
            if (failedStop == null)
            {
                continue;
            }
            // Locale.US keeps the sequence digits the same whatever the device locale.
            failedStopsMessageBuilder.append(String.format(Locale.US, "Sequence %d - %s, ", failedStop.getActualSequence(), failedStop.getIdentifier()));
        }

        return new ErrorMessage(ErrorCode.SharedGroupMismatch, failedStopsMessageBuilder.toString());
    }

    /**
     * Stores a helper's answers for one survey assignment unless the local answers are older than
     * the earliest incoming one, in which case the whole response is ignored. Otherwise it deletes
     * the local answers, resolves each instance's form control and assignment key against local
     * data, moves or converts attachment files, and inserts the instances.
     */
    private void processHelperSurveyResponse(SurveyResponse response, List<SurveyAssignment> relatedSurveyAssignments,
                                             SignatureDataAccess signatureDataAccess, FormControlInstanceReadDataAccess instanceRetrieverDataAccess,
                                             FormControlInstanceWriteDataAccess instanceWriteDataAccess, FormControlDataAccess fcDataAccess,
                                             SurveyAssignmentReadDataAccess surveyAssignmentDataAccess)
    {
        // The helper's assignment is resolved to the local row, whose key is written into each
        // instance further down.
        SurveyAssignment assignment = surveyAssignmentDataAccess.retrieveSurveyAssignment(response.getSurveyAssignment());
        // Recorded even when the response is later ignored, so task recalculation still covers
        // this assignment.
        relatedSurveyAssignments.add(assignment);

        // Starts at the current time and only moves earlier. A response with no timed answers
        // keeps now, which loses to any stored answer time in the past.
        Date latestDateFromResponse = new Date();
        // get the earliest answer date from the response, this is used when checking for overlap of survey answers
        for (FormControlInstance instance : response.getFormControlInstances())
        {
            if (instance.getQuestionResponse() == null)
            {
                continue;
            }
            if(instance.getQuestionResponse().getAnswerTime() == null)
            {
                _logger.warn(String.format("Empty answer time for %s in %s.", instance.getFormControl().getDescriptor(), instance.getFormControl().getSurveyCode()));
            }
            else if (instance.getQuestionResponse().getAnswerTime().before(latestDateFromResponse))
            {
                latestDateFromResponse = instance.getQuestionResponse().getAnswerTime();
            }
        }

        Date oldestExistingAnswerDate = instanceRetrieverDataAccess.retrieveOldestAnswerTime(assignment);
        if (oldestExistingAnswerDate != null)
        {
            _logger.debug("Overlap between incoming and local survey answers.");
            // Example: incoming answers at 10:05 and 10:10 give 10:05; with a local oldest answer
            // at 10:00 the response is ignored, but with 10:20 it replaces the local answers.
            if (!latestDateFromResponse.before(oldestExistingAnswerDate))
            {
                // don't overwrite existing answers with the helper driver's response
                _logger.debug("Incoming survey has later answer timestamps and will be ignored.");
                return;
            }
        }
        // replace all answers
        instanceWriteDataAccess.deleteResponsesForAssignment(assignment);

        for (FormControlInstance instance : response.getFormControlInstances())
        {
            // The form control is looked up again by survey code and descriptor, so the instance
            // points at this device's row rather than the helper's.
            instance.setFormControl(fcDataAccess.retrieveFormControl(instance.getFormControl().getSurveyCode(), instance.getFormControl().getDescriptor()));
            instance.getSurveyAssignmentKey().setValue(assignment.getKey().getValue());
            if (instance.getQuestionResponse() != null && instance.getQuestionResponse().hasAttachment())
            {
                // The attachment path refers to a file already placed on this device; a missing
                // file is only logged, and the instance keeps its path.
                File tempFile = new File(instance.getQuestionResponse().getAttachmentPath());
                // make sure the attachment files are all in temp and are in the correct format
                // then rename the files and relink the response to the new path
                if (!tempFile.exists())
                {
                    _logger.error("Temporary attachment file is missing: " + instance.getQuestionResponse().getAttachmentPath());
                }
                else
                {
                    if (instance.getResponseType() == Question.ResponseType.Signature)
                    {
                        try
                        {
                            // Signature answers are rebuilt from the stroke data text in the file
                            // and stored under the instance's file prefix; the temporary file is
                            // deleted whether or not reading succeeded.
                            SignatureStrokeData strokeData = SignatureStrokeData.fromString(FileUtil.readString(tempFile));
                            Signature signature = new Signature(strokeData);
                            signatureDataAccess.insert(instance.getFilePrefix(), signature);
                        }
                        catch (IOException thrown)
                        {
                            _logger.error("Failed to read signature stroke data from " + tempFile.getAbsolutePath());
                        }
                        finally
                        {
                            if(!tempFile.delete())
                            {
                                _logger.warn("Couldn't delete temporary file: " + tempFile.getAbsolutePath());
                            }
                        }
                    }
                    else if (instance.getResponseType() == Question.ResponseType.Image)
                    {
                        // Images are moved to the location AttachmentWithCommentActivity uses for
                        // this file prefix, and the response is relinked to that path.
                        File destinationFile = AttachmentWithCommentActivity.getFile(instance.getFilePrefix());

                        if (!tempFile.renameTo(destinationFile))
                        {
                            _logger.error("Failed to move "
                                    + tempFile.getAbsolutePath()
                                    + " to "
                                    + destinationFile.getAbsolutePath()
                                    + " when processing incoming response attachment.");

                            if(!tempFile.delete())
                            {
                                _logger.warn("Couldn't delete temporary file: " + tempFile.getAbsolutePath());
                            }

                            // A failed move clears the path, so the stored answer never points at
                            // the deleted temporary file.
                            instance.getQuestionResponse().setAttachmentPath(null);
                        }
                        else
                        {
                            instance.getQuestionResponse().setAttachmentPath(destinationFile.getAbsolutePath());
                        }
                    }
                    else
                    {
                        // Any other response type with an attachment is logged, and its temporary
                        // file is discarded without being stored.
                        _logger.error("Unknown question type with attachment: " + instance.getResponseType());
                        if(!tempFile.delete())
                        {
                            _logger.warn("Couldn't delete temporary file: " + tempFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // Every instance is inserted, including those whose attachment handling failed.
        instanceWriteDataAccess.insertAll(response.getFormControlInstances());
    }

    /**
     * Linear search by primary key equality; returns the first match, or null when the list holds
     * no such key.
     */
    private Signature getSignatureForPkey(List<Signature> signatures, PrimaryKey signatureKey)
    {
        for (Signature signature : signatures)
        {
            if (signature.getKey().equals(signatureKey))
            {
                return signature;
            }
        }
        return null;
    }

    /**
     * Runs the base setup first, then sets the Actual part's input quality to None for every
     * quantity this manipulator sets up.
     */
    @Override
    protected void setupInitialQuantity(Quantity quantity, DetailLevel detailLevel)
    {
        super.setupInitialQuantity(quantity, detailLevel);
        quantity.get(Quantity.ComponentPart.Actual).setInputQuality(QuantityInputQuality.None);
    }

    // endregion

    // region Connection Pool Accessors

    private DatabaseConnection getDatabaseConnection()
    {
        // Non-transaction pool connection used by the request and update handlers; every caller
        // hands it back through returnDatabaseConnection in a finally block.
        return DatabaseConnectionPool.getConnection();
    }

    private void returnDatabaseConnection(DatabaseConnection connection)
    {
        // Also reached when getDatabaseConnection threw, in which case the connection passed in is
        // still null.
        DatabaseConnectionPool.returnConnection(connection);
    }

    // endregion
}
