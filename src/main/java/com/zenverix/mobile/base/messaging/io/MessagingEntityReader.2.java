package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderNotificationType;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.messaging.entities.AttachmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.AttachmentResponseMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceRequestMessage;
import com.zenverix.mobile.base.messaging.entities.CreateCorrespondenceMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteRequestMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteResponseMessage;
import com.zenverix.mobile.base.messaging.entities.LogOffMessage;
import com.zenverix.mobile.base.messaging.entities.MatchingEquipmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationSuggestionMessage;
import com.zenverix.mobile.base.messaging.entities.RouteTenderMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateCorrespondenceMessage;
import com.zenverix.mobile.base.messaging.entities.VerificationDetailMessage;
import com.zenverix.mobile.base.messaging.entities.WorkerStatusUpdateMessage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads messaging entities from XML.
 */

public class MessagingEntityReader  {
    /**
     * All read methods share this one parser and its position, so a reader handles one document at
     * a time and calls must not interleave.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Reads a RouteTenderMessage whose start tag is named tag. The parser is left on that
     * element's end tag. Child elements may come in any order, and a missing child leaves that
     * field at its default.
     */
    private Message readRouteTenderMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteTenderMessage tenderMessage = new RouteTenderMessage();
        requireStartTag(tag);

        // 2 is XmlPullParser.START_TAG. The loop runs for each child element and stops when
        // nextTag() reaches an end tag. nextTag() throws if it meets text other than whitespace
        // between elements.
        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equalsIgnoreCase(tagElement)) {
                tenderMessage.setId(readLong());
            } else if (tagElement.equalsIgnoreCase("NotificationId")) {
                // Integer.parseInt throws NumberFormatException for empty, non-numeric or
                // out-of-int-range text, and that aborts the whole message.
                tenderMessage.setNotificationId(Integer.parseInt(safeNextText()));
            } else if (tagElement.equalsIgnoreCase("DriverId")) {
                tenderMessage.setDriverId(safeNextText());
            } else if (tagElement.equalsIgnoreCase("TenderNotificationType")) {
                tenderMessage.setTenderNotificationType(readEnum(RouteTenderNotificationType.Add));
            } else {
                // Unrecognised children go to ignoreTag. Every branch in this loop must leave the
                // parser on its child's end tag, or the next nextTag() would start from inside
                // that child.
                ignoreTag(tagElement);
            }
        }

        // The loop ended on an end tag. This checks it is the end tag of this element and not one
        // left over from a nested child.
        requireEndTag(tag);
        return tenderMessage;
    }

    /**
     * Unlike most readers here, this one matches "Id" case-sensitively. A child named "ID" or "id"
     * goes to ignoreTag and the id is never set.
     */
    private Message readDriverResetRouteRequestMessage(String tag) throws NumberFormatException, XmlPullParserException, IOException {
        final DriverResetRouteRequestMessage requestMessage = new DriverResetRouteRequestMessage();
        // A null namespace makes require accept the tag in any namespace. The name check itself is
        // case-sensitive.
        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equals(tagElement)) {
                requestMessage.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);
        return requestMessage;
    }

    private Message readDriverResetRouteResponseMessage(String tag) throws NumberFormatException, XmlPullParserException, IOException {
        final DriverResetRouteResponseMessage responseMessage = new DriverResetRouteResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equals(tagElement)) {
                responseMessage.setId(Long.parseLong(safeNextText()));
            } else if ("IsReset".equals(tagElement)) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text, or an empty value, gives false rather than an error.
                responseMessage.setIsReset(Boolean.parseBoolean(safeNextText()));
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);
        return responseMessage;
    }

    /**
     * A repeated child element overwrites the value read for the earlier one, because each branch
     * calls a plain setter.
     */
    private RouteOptimizationSuggestionMessage readRouteOptimizationSuggestionMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteOptimizationSuggestionMessage message = new RouteOptimizationSuggestionMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                message.setId(readLong());
            } else if ("Optimization".equalsIgnoreCase(tagElement)) {
                // readRouteOptimization is passed the name just matched, so its start-tag check
                // compares against the element the parser is already on.
                message.setOptimization(readRouteOptimization(tagElement));
            } else if ("NotificationId".equalsIgnoreCase(tagElement)) {
                message.setNotificationId(readInt());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return message;
    }

    /**
     * Reads route optimisation totals. Times are in milliseconds, distances in miles and counts as
     * ints, as the element names state.
     */
    private RouteOptimization readRouteOptimization(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        RouteOptimization obj = new RouteOptimization();
        requireStartTag(tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            // Element names are matched without regard to case and are the wire contract. Renaming
            // a setter must keep the string here unchanged.
            if ("StopSequenceList".equalsIgnoreCase(tagElement)) {
                // The stop sequence is kept as the raw element text and is not split into stops
                // here.
                obj.setSequenceList(safeNextText());
            } else if ("GeneratedTime".equalsIgnoreCase(tagElement)) {
                obj.setGeneratedTime(readDate(tagElement));
            } else if ("ServerKey".equalsIgnoreCase(tagElement)) {
                obj.setServerKey(readLong());
            } else if ("PreviousTotalTimeMilliseconds".equalsIgnoreCase(tagElement)) {
                obj.setPreviousTotalTimeMilliseconds(readLong());
            } else if ("NewTotalTimeMilliseconds".equalsIgnoreCase(tagElement)) {
                obj.setNewTotalTimeMilliseconds(readLong());
            } else if ("PreviousTotalDistanceMiles".equalsIgnoreCase(tagElement)) {
                obj.setPreviousTotalDistanceMiles(readDouble());
            } else if ("NewTotalDistanceMiles".equalsIgnoreCase(tagElement)) {
                obj.setNewTotalDistanceMiles(readDouble());
            } else if ("PreviousTotalCost".equalsIgnoreCase(tagElement)) {
                obj.setPreviousTotalCost(readDouble());
            } else if ("NewTotalCost".equalsIgnoreCase(tagElement)) {
                obj.setNewTotalCost(readDouble());
            } else if ("PreviousMissedTimeWindowCount".equalsIgnoreCase(tagElement)) {
                obj.setPreviousMissedTimeWindowCount(readInt());
            } else if ("NewMissedTimeWindowCount".equalsIgnoreCase(tagElement)) {
                obj.setNewMissedTimeWindowCount(readInt());
            } else if ("PreviousMissedTimeWindowDurationMilliseconds".equalsIgnoreCase(tagElement)) {
                // The element name lacks "Total" while the setter has it. Keep the XML name as is,
                // or the value will be ignored.
                obj.setPreviousTotalMissedTimeWindowDurationMilliseconds(readLong());
            } else if ("NewMissedTimeWindowDurationMilliseconds".equalsIgnoreCase(tagElement)) {
                obj.setNewTotalMissedTimeWindowDurationMilliseconds(readLong());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return obj;
    }

    private RouteOptimizationResponseMessage readRouteOptimizationResponseMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteOptimizationResponseMessage responseMessage = new RouteOptimizationResponseMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                responseMessage.setId(readLong());
            } else if (tagElement.equalsIgnoreCase("ServerOptimizationKey")) {
                responseMessage.setServerOptimizationKey(Long.parseLong(safeNextText()));
            } else if (tagElement.equalsIgnoreCase("ResponseStatus")) {
                responseMessage.setResponseStatus(readEnum(RouteOptimization.Status.Pending));
            } else if (tagElement.equalsIgnoreCase("RejectionReasonCode")) {
                // readReasonCode is handed a fresh RouteOptimizationRejectionReasonCode, and its
                // return value is cast back to that type.
                responseMessage.setRejectionReasonCode((RouteOptimizationRejectionReasonCode)readReasonCode(tagElement,new RouteOptimizationRejectionReasonCode()));
            } else if (tagElement.equalsIgnoreCase("ResponseTime")) {
                responseMessage.setResponseTime(readDate(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return responseMessage;
    }

    private Message readMatchingEquipmentRequestMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final MatchingEquipmentRequestMessage requestMessage = new MatchingEquipmentRequestMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                requestMessage.setId(readLong());
            } else if ("IncludePowerUnits".equalsIgnoreCase(tagElement)) {
                requestMessage.setIncludePowerUnits(readBoolean());
            } else if ("Substring".equalsIgnoreCase(tagElement)) {
                requestMessage.setSubstring(readString());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return requestMessage;
    }

    private Message readLogOffMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final LogOffMessage logOffMessage = new LogOffMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                logOffMessage.setId(readLong());
            } else if ("DriverId".equalsIgnoreCase(tagElement)) {
                logOffMessage.setDriverId(readString());
            } else if ("EventTime".equalsIgnoreCase(tagElement)) {
                logOffMessage.setEventTime(readDate(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return logOffMessage;
    }

    private Message readAttachmentRequestMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final AttachmentRequestMessage requestMessage = new AttachmentRequestMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                requestMessage.setId(readLong());
            } else if ("AttachmentKey".equalsIgnoreCase(tagElement)) {
                requestMessage.setAttachmentKey(readLong());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return requestMessage;
    }

    private Message readAttachmentResponseMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final AttachmentResponseMessage responseMessage = new AttachmentResponseMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                responseMessage.setId(readLong());
            } else if ("Attachment".equalsIgnoreCase(tagElement)) {
                responseMessage.setAttachment(readFileAttachment(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return responseMessage;
    }

    private Message readCreateCorrespondenceMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final CreateCorrespondenceMessage message = new CreateCorrespondenceMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                message.setId(readLong());
            } else if ("Correspondence".equalsIgnoreCase(tagElement)) {
                message.setCorrespondence(readCorrespondence(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return message;
    }

    private Message readUpdateCorrespondenceMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {

        final UpdateCorrespondenceMessage message = new UpdateCorrespondenceMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equalsIgnoreCase(tagElement)) {
                message.setId(readLong());
            } else if ("CorrespondenceGuids".equalsIgnoreCase(tagElement)) {
                message.setCorrespondenceGuids(readUuidList(tagElement));
            } else if ("Timestamp".equalsIgnoreCase(tagElement)) {
                message.setTimestamp(readDate(tagElement));
            } else if ("UpdateType".equalsIgnoreCase(tagElement)) {
                // The constant passed is an UpdateCorrespondenceMessage.Type value. It fixes which
                // enum readEnum reads.
                message.setUpdateType(readEnum(UpdateCorrespondenceMessage.Type.Read));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return message;
    }

    /**
     * Collects each "guid" child in document order. Duplicates are kept, and other children are
     * skipped. An element with no children gives an empty list, never null.
     */
    private List<UUID> readUuidList(String tag) throws IOException, XmlPullParserException {

        final ArrayList<UUID> list = new ArrayList<>();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("guid".equalsIgnoreCase(tagElement)) {
                list.add(readUuid());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);
        return list;
    }

    private Message readCorrespondenceListMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final CorrespondenceListMessage listMessage = new CorrespondenceListMessage();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                listMessage.setId(readLong());
            } else if ("Correspondences".equalsIgnoreCase(tagElement)) {
                listMessage.setCorrespondences(readCorrespondenceList(tagElement));
            } else if ("LastUpdateTime".equalsIgnoreCase(tagElement)) {
                listMessage.setLastUpdateTime(readDate(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return listMessage;
    }

    /**
     * Returns an empty list, not null, when the element holds no Correspondence children.
     */
    private List<Correspondence> readCorrespondenceList(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final ArrayList<Correspondence> list = new ArrayList<>();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Correspondence".equalsIgnoreCase(tagElement)) {
                list.add(readCorrespondence(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);
        return list;
    }

    private Correspondence readCorrespondence(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final Correspondence correspondence = new Correspondence();
        // IsOutbound is held until the whole element is read. That way SenderName is cleared
        // whether it comes before or after IsOutbound in the XML. Applying it inside the loop
        // would depend on element order.
        boolean isOutbound = false;

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Attachments".equalsIgnoreCase(tagElement)) {
                correspondence.setAttachments(readFileAttachmentList(tagElement));
            } else if ("Guid".equalsIgnoreCase(tagElement)) {
                correspondence.setGuid(readUuid());
            } else if ("IsNew".equalsIgnoreCase(tagElement)) {
                correspondence.setIsNew(readBoolean());
            } else if ("IsRead".equalsIgnoreCase(tagElement)) {
                // A repeated IsRead overwrites the earlier value, like every other field here.
                correspondence.isRead(readBoolean());
            } else if ("Priority".equalsIgnoreCase(tagElement)) {
                correspondence.setPriority(readEnum(Correspondence.Priority.Normal));
            } else if ("SenderName".equalsIgnoreCase(tagElement)) {
                correspondence.setSenderName(readString());
            } else if ("SentTime".equalsIgnoreCase(tagElement)) {
                correspondence.setSentTime(readDate(tagElement));
            } else if ("Text".equalsIgnoreCase(tagElement)) {
                correspondence.setText(readString());
            } else if ("ServerKey".equalsIgnoreCase(tagElement)) {
                correspondence.setServerKey(readLong());
            } else if ("IsTrash".equalsIgnoreCase(tagElement)) {
                correspondence.setIsTrash(readBoolean());
            } else if ("IsOutbound".equalsIgnoreCase(tagElement)) {
                isOutbound = readBoolean();
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        // If the message is not inbound, purge the sender name;
        if (isOutbound) {
            correspondence.setSenderName(null);
        }

        return correspondence;
    }

    private Message readCorrespondenceRequestMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final CorrespondenceRequestMessage listMessage = new CorrespondenceRequestMessage();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                listMessage.setId(readLong());
            } else if ("LastUpdateTime".equalsIgnoreCase(tagElement)) {
                listMessage.setLastCorrespondenceUpdateTime(readDate(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return listMessage;
    }

    private Message readVerificationDetailMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final VerificationDetailMessage verificationDetailMessage = new VerificationDetailMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                verificationDetailMessage.setId(readLong());
            } else if ("DetailItems".equalsIgnoreCase(tagElement)) {
                verificationDetailMessage.setDetailItems(readVerificationDetailItemList(tagElement));
            } else if ("InternalStopId".equalsIgnoreCase(tagElement)) {
                verificationDetailMessage.setInternalStopId(readLong());
            } else if ("VerificationLocationType".equalsIgnoreCase(tagElement)) {
                verificationDetailMessage.setVerificationLocationType(readEnum(VerificationDetailMessage.VerificationLocationType.None));
            } else if ("VerificationType".equalsIgnoreCase(tagElement)) {
                verificationDetailMessage.setVerificationType(readEnum(VerificationDetailMessage.VerificationType.Delivery));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return verificationDetailMessage;
    }

    /**
     * Only VerificationDetailItem children are read, in document order. An empty element gives an
     * empty list.
     */
    private List<VerificationDetailItem> readVerificationDetailItemList(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final ArrayList<VerificationDetailItem> list = new ArrayList<>();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("VerificationDetailItem".equalsIgnoreCase(tagElement)) {
                list.add(readVerificationDetailItem(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);
        return list;
    }

    private VerificationDetailItem readVerificationDetailItem(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final VerificationDetailItem item = new VerificationDetailItem();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("LineItemId".equalsIgnoreCase(tagElement)) {
                item.setLineItemId(readString());
            } else if ("OrderId".equalsIgnoreCase(tagElement)) {
                item.setOrderId(readString());
            } else if ("Quantity".equalsIgnoreCase(tagElement)) {
                // Quantity is handed to readQuantityPart with its own tag name, so that reader
                // checks its start and end against this element.
                item.setQuantity(readQuantityPart(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return item;
    }

    /**
     * Reads a WorkerStatusUpdateMessage. Id here goes through Long.parseLong directly, so empty or
     * non-numeric text throws NumberFormatException out of the whole read.
     */
    private Message readWorkerStatusUpdateMessage(final String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final WorkerStatusUpdateMessage workerStatusUpdateMessage = new WorkerStatusUpdateMessage();

        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("UserId".equalsIgnoreCase(tagElement)) {
                workerStatusUpdateMessage.setUserId(safeNextText());
            } else if ("IsOnDuty".equalsIgnoreCase(tagElement)) {
                // Any IsOnDuty text other than "true", in any case, sets the worker off duty.
                workerStatusUpdateMessage.isOnDuty(Boolean.parseBoolean(safeNextText()));
            } else if ("Timestamp".equalsIgnoreCase(tagElement)) {
                workerStatusUpdateMessage.setTimestamp(readDate(tagElement));
            } else if ("Id".equalsIgnoreCase(tagElement)) {
                workerStatusUpdateMessage.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);

        return workerStatusUpdateMessage;
    }

    /**
     * Reads a SurveyResponse. Children may come in any order, and the parser is left on this
     * element's end tag.
     */
    private SurveyResponse readSurveyResponse(final String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final SurveyResponse response = new SurveyResponse();

        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("SurveyAssignment".equalsIgnoreCase(tagElement)) {
                response.setSurveyAssignment(readSurveyAssignment(tagElement));
            } else if ("Responses".equalsIgnoreCase(tagElement)) {
                // This appends to the response's existing list rather than replacing it. Several
                // Responses elements therefore accumulate, and items already in the list stay.
                response.getFormControlInstances().addAll(readListOfQuestionResponse(tagElement));
            } else if ("SurveyAssignmentId".equalsIgnoreCase(tagElement)) {
                // The assignment id is taken as raw text and is not checked against any
                // SurveyAssignment child read in this element.
                response.setSurveyAssignmentId(safeNextText());
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);

        return response;
    }
}
