package com.zenverix.mobile.base.messaging.io;

import android.util.Xml;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.SharedStopUpdate;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.EquipmentDropHookMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentIdentityListResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderResponseMessage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML message stream and turns each message element into a message entity.
 */
public class MessagingEntityReader
{
	private static final ILog _logger = LogManager.getLogger("MessagingEntityReader");
	private final XmlPullParser _parser;
	private boolean _readExtraData;


	/**
	 * A null encoding lets the pull parser take the encoding from the XML declaration or byte
	 * order mark. The stream stays owned by the caller and is not closed here.
	 */
	public MessagingEntityReader(InputStream inputStream) throws XmlPullParserException
	{
		_parser = Xml.newPullParser();
		_parser.setInput(inputStream, null);
	}

	/**
	 * This is the same as readMessages(false), so extra data is not read.
	 */
	public List<Message> readMessages() throws NumberFormatException, XmlPullParserException, IOException
	{
		return this.readMessages(false);
	}

	/**
	 * Returns the messages in stream order and never returns null. A stream with no recognised
	 * messages gives an empty list.
	 */
	public List<Message> readMessages(boolean readExtraData) throws NumberFormatException, XmlPullParserException, IOException
	{
		List<Message> messages = new ArrayList<Message>();
		// The flag is kept in a field rather than passed down, so it governs every nested read
		// made during this call. It must be set before parsing starts, and it stays set after the
		// call returns.
		_readExtraData = readExtraData;

		// The parser can only be at START_DOCUMENT before anything has been read, so each reader
		// supports a single readMessages call. A second call on the same reader fails here with
		// XmlPullParserException instead of returning the remaining messages.
		_parser.require(XmlPullParser.START_DOCUMENT, null, null);
		// nextTag skips whitespace but throws on any other text between elements. The loop stops
		// at the first END_TAG it meets at this level, normally the closing Messages tag. Any
		// siblings that follow that tag are never read.
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String tagName = _parser.getName();
			if (tagName.equalsIgnoreCase("Messages"))
			{
				// The Messages wrapper is entered rather than skipped. Its child elements are read
				// by this same loop, so messages are found whether or not they sit inside a
				// Messages root.
				continue;
			}
			else if (tagName.equalsIgnoreCase("WmxMessageHeader"))
			{
				// The header is routed away from the message dispatch, so it never produces a
				// message or reaches the null result for unknown tags.
				ignoreTag(tagName);
			}
			else
			{
				// Each message reader stops on its own END_TAG, so the next nextTag here moves to
				// the following sibling. If any nested read throws, for example on a non-numeric
				// Id, the whole call fails and the messages gathered so far are not returned.
				Message message = readMessage(tagName);
				if (message != null)
				{
					messages.add(message);
				}
			}
		}

		return messages;
	}

	private Message readMessage(String tagName) throws NumberFormatException, XmlPullParserException, IOException
	{
		// Tag names are compared case-insensitively, so "gpsmessage" and "GpsMessage" dispatch the
		// same way. Every name in the chain is distinct, so the order of the branches does not
		// change the result.
		if (tagName.equalsIgnoreCase("LogonResponseMessage"))
		{
			return readLogonResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LogonMessage"))
		{
			return readLogonMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("ErrorMessage"))
		{
			return readErrorMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("MessageBundleResponseMessage"))
		{
			return readBundleResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("GpsMessage"))
		{
			return readGpsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteLoadRequestMessage"))
		{
			return readRouteLoadRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteLoadMessage"))
		{
			return readRouteLoadMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("SoftwareVersionErrorMessage"))
		{
			return readSoftwareVersionErrorMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteStartMessage"))
		{
			return readRouteStartMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteDepartMessage"))
		{
			return readRouteDepartMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteArriveMessage"))
		{
			return readRouteArriveMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteCompleteMessage"))
		{
			return readRouteCompleteMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopArriveMessage"))
		{
			return readStopArriveMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopDepartMessage"))
		{
			return readStopDepartMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("GroupStopArriveMessage"))
		{
			return readGroupStopArriveMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("GroupStopDepartMessage"))
		{
			return readGroupStopDepartMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StartDayMessage"))
		{
			return readStartDayMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StartDayRequestMessage"))
		{
			return readStartDayRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopStartServiceMessage"))
		{
			return readStopStartServiceMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopCancelMessage"))
		{
			return readStopCancelMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("MassSequenceMessage"))
		{
			return readMassSequenceMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("TextMessage"))
		{
			return readTextMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopGeocodeMessage"))
		{
			return readStopGeocodeMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateStopMessage"))
		{
			return readUpdateStopMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RedeliverStopMessage"))
		{
			return readRedeliverStopMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EndWaitMessage"))
		{
			return readEndWaitMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopSignatureMessage"))
		{
			return readStopSignatureMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("SignatureCaptureMessage"))
		{
			return readSignatureCaptureMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("ArchiveFileMessage"))
		{
			return readArchiveFileMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LocationsUpdateRequestMessage"))
		{
			return readLocationsUpdateRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LocationsUpdateMessage"))
		{
			return readLocationsUpdateMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("SurveyResponseMessage"))
		{
			return readSurveyResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EndDayMessage"))
		{
			return readEndDayMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateOrderMessage"))
		{
			return readUpdateOrderMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateLineItemMessage"))
		{
			return readUpdateLineItemMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DeliveryDetailMessage"))
		{
			return readDeliveryDetailMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("KillRouteMessage"))
		{
			return readKillRouteMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StartTrackingResponseMessage"))
		{
			return readStartTrackingResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EndTrackingMessage"))
		{
			return readEndTrackingMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StartBreakMessage"))
		{
			return readStartBreakMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EndBreakMessage"))
		{
			return readEndBreakMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DeviceStatusMessage"))
		{
			return readDeviceStatusMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DrivingDirectionsRequestMessage"))
		{
			return readDrivingDirectionsRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DrivingDirectionsMessage"))
		{
			return readDrivingDirectionsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LocationServiceHistoryMessage"))
		{
			return readLocationServiceHistoryMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LocationCommentsMessage"))
		{
			return readLocationCommentsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("SaveLocationCommentsMessage"))
		{
			return readSaveLocationCommentsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DeleteLocationCommentsMessage"))
		{
			return readDeleteLocationCommentsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateProjectionsMessage"))
		{
			return readUpdateProjectionsMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateManifestRequestMessage"))
		{
			return readUpdateManifestRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateManifestResponseMessage"))
		{
			return readUpdateManifestResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateEquipmentAssignmentsResponseMessage"))
		{
			return readUpdateEquipmentAssignmentsResponse(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateEquipmentAssignmentsRequestMessage"))
		{
			return readUpdateEquipmentAssignmentsRequest(tagName);
		}
		else if (tagName.equalsIgnoreCase("AssignedRoutesRequestMessage"))
		{
			return readAssignedRoutesRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("AssignedRoutesMessage"))
		{
			return readAssignedRoutesMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RetrieveRoutesRequest"))
		{
			// These two wire names have no "Message" suffix, unlike the others. Matching must use
			// the names exactly as they appear in the stream, and the reader method names do not
			// always follow the tag names.
			return readRetrieveRoutesRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RetrieveRoutesResponse"))
		{
			return readRetrieveRoutesResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteSuspendRequestMessage"))
		{
			return readRouteSuspendRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteSuspendResponseMessage"))
		{
			return readRouteSuspendResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateNonServiceableStopMessage"))
		{
			return readUpdateNonServiceableStopMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("AssociateStationaryPointMessage"))
		{
			return readAssociateStationaryPointMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteSharingRequestMessage"))
		{
			return readRouteSharingRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteSharingResponseMessage"))
		{
			return readRouteSharingResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("WorkerStatusUpdateMessage"))
		{
			return readWorkerStatusUpdateMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopTransferRequestMessage"))
		{
			return readStopTransferRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopTransferResponseMessage"))
		{
			return readStopTransferResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("VerificationDetailMessage"))
		{
			return readVerificationDetailMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteSharingStopUpdateRequestMessage"))
		{
			return readRouteSharingStopUpdateRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("CorrespondenceRequestMessage"))
		{
			return readCorrespondenceRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("CorrespondenceListMessage"))
		{
			return readCorrespondenceListMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateCorrespondenceMessage"))
		{
			return readUpdateCorrespondenceMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("CreateCorrespondenceMessage"))
		{
			return readCreateCorrespondenceMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("AttachmentRequestMessage"))
		{
			return readAttachmentRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("AttachmentResponseMessage"))
		{
			return readAttachmentResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("LogOffMessage"))
		{
			return readLogOffMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("MatchingEquipmentRequestMessage"))
		{
			return readMatchingEquipmentRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EquipmentIdentityListResponseMessage"))
		{
			return readEquipmentIdentityListResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("EquipmentDropHookMessage"))
		{
			return readEquipmentDropHookMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateRouteTenderRequestMessage"))
		{
			return readUpdateRouteTenderRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("UpdateRouteTenderResponseMessage"))
		{
			return readUpdateRouteTenderResponse(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteTenderMessage"))
		{
			return readRouteTenderMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DriverResetRouteRequestMessage"))
		{
			return readDriverResetRouteRequestMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("DriverResetRouteResponseMessage"))
		{
			return readDriverResetRouteResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteOptimizationSuggestionMessage"))
		{
			return readRouteOptimizationSuggestionMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("RouteOptimizationResponseMessage"))
		{
			return readRouteOptimizationResponseMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("StopRemoveMessage"))
		{
			return readStopRemoveMessage(tagName);
		}
		else if (tagName.equalsIgnoreCase("ContactlessSignatureUpdateMessage"))
		{
			return readContactlessSignatureUpdateMessage(tagName);
		}
		else
		{
			// An unrecognised message element is handed to ignoreTag and yields null. The caller
			// drops it without logging, and parsing continues with the next sibling.
			ignoreTag(tagName);
		}

		return null;
	}

	private Message readRouteSharingStopUpdateRequestMessage(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		RouteSharingStopUpdateRequestMessage msg = new RouteSharingStopUpdateRequestMessage();
		requireStartTag(tagName);
		// Child elements may arrive in any order. A repeated child calls its setter again, so the
		// last occurrence wins, and a missing child leaves the message's default value in place.
		// Unknown children are passed to ignoreTag, so additional fields in the stream do not
		// break parsing.
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();

			if ("Id".equalsIgnoreCase(startTagName))
			{
				msg.setId(readLong());
			}
			else if ("Signatures".equalsIgnoreCase(startTagName))
			{
				// An empty Signatures element sets an empty list. Only an absent element leaves
				// the setter uncalled.
				msg.setSignatures(readSignatureList(startTagName));
			}
			else if ("SharedStopUpdates".equalsIgnoreCase(startTagName))
			{
				msg.setSharedStopUpdates(readSharedStopUpdateList(startTagName));
			}
			else if ("GroupSurveyResponses".equalsIgnoreCase(startTagName))
			{
				msg.setGroupSurveyResponses(readSurveyResponses(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		// This confirms that the loop ended on this element's own closing tag. A mismatched
		// closing tag raises XmlPullParserException instead of silently parsing the wrong element.
		requireEndTag(tagName);

		return msg;
	}

	/**
	 * Only SharedStopUpdate children become entries, and every other child is skipped. An empty
	 * wrapper returns an empty list, never null.
	 */
	private List<SharedStopUpdate> readSharedStopUpdateList(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		List<SharedStopUpdate> updates = new ArrayList<SharedStopUpdate>();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("SharedStopUpdate".equalsIgnoreCase(startTagName))
			{
				updates.add(readSharedStopUpdate(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return updates;
	}

	/**
	 * Each child element fills one field of the update. Both AddedLineItems and ModifiedLineItems
	 * are read by readLineItemList under their own tag names.
	 */
	private SharedStopUpdate readSharedStopUpdate(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		SharedStopUpdate update = new SharedStopUpdate();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();

			if ("AddedLineItems".equalsIgnoreCase(startTagName))
			{
				update.setAddedLineItems(readLineItemList(startTagName));
			}
			else if ("Consignee".equalsIgnoreCase(startTagName))
			{
				update.setConsignee(readString());
			}
			else if ("DeliveryDetailsItems".equalsIgnoreCase(startTagName))
			{
				update.setDeliveryDetailItems(readDeliveryDetailItems(startTagName));
			}
			else if ("InternalStopId".equalsIgnoreCase(startTagName))
			{
				update.setInternalStopId(readLong());
			}
			else if ("ModifiedLineItems".equalsIgnoreCase(startTagName))
			{
				update.setModifiedLineItems(readLineItemList(startTagName));
			}
			else if ("ModifiedOrders".equalsIgnoreCase(startTagName))
			{
				update.setModifiedOrders(readOrderList(startTagName));
			}
			else if ("AddedOrders".equalsIgnoreCase(startTagName))
			{
				update.setAddedOrders(readOrderList(startTagName));
			}
			else if ("StopSignatureKey".equalsIgnoreCase(startTagName))
			{
				update.setStopSignatureKey(readPrimaryKey(startTagName));
			}
			else if ("SurveyResponses".equalsIgnoreCase(startTagName))
			{
				update.setSurveyResponses(readSurveyResponses(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return update;
	}

	/**
	 * Only Order children are collected. The same method serves both ModifiedOrders and
	 * AddedOrders, because it checks that the wrapper opens and closes with whichever tag name it
	 * was given.
	 */
	private List<Order> readOrderList(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		List<Order> orders = new ArrayList<Order>();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Order".equalsIgnoreCase(startTagName))
			{
				orders.add(readOrder(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return orders;
	}

	/**
	 * Only Signature children are collected, in the order they appear in the stream. An empty
	 * wrapper gives an empty list.
	 */
	private List<Signature> readSignatureList(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		List<Signature> signatures = new ArrayList<Signature>();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Signature".equalsIgnoreCase(startTagName))
			{
				signatures.add(readSignature(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return signatures;
	}

	private Message readEquipmentIdentityListResponseMessage(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		EquipmentIdentityListResponseMessage msg = new EquipmentIdentityListResponseMessage();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Id".equalsIgnoreCase(startTagName))
			{
				msg.setId(readLong());
			}
			else if ("Equipment".equalsIgnoreCase(startTagName))
			{
				msg.setEquipment(readEquipmentIdentityList(startTagName));
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return msg;
	}

	/**
	 * Timestamp is read through readDate with its tag name. Id and StopServerKey are read as longs
	 * from the current element's text.
	 */
	private Message readEquipmentDropHookMessage(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		EquipmentDropHookMessage msg = new EquipmentDropHookMessage();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Id".equalsIgnoreCase(startTagName))
			{
				msg.setId(readLong());
			}
			else if ("DropHookInfo".equalsIgnoreCase(startTagName))
			{
				msg.setDropHookInfo(readDropHookInfo(startTagName));
			}
			else if ("Timestamp".equalsIgnoreCase(startTagName))
			{
				msg.setTimestamp(readDate(startTagName));
			}
			else if ("StopServerKey".equalsIgnoreCase(startTagName))
			{
				msg.setStopServerKey(readLong());
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);
		return msg;
	}

	/**
	 * IsHook and IsEmpty are read as independent flags. A missing flag keeps the default of the
	 * new EquipmentDropHookInfo.
	 */
	private EquipmentDropHookInfo readDropHookInfo(String tagname) throws NumberFormatException, IOException, XmlPullParserException
	{
		EquipmentDropHookInfo dhi = new EquipmentDropHookInfo();
		requireStartTag(tagname);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("EquipmentIdentity".equalsIgnoreCase(startTagName))
			{
				dhi.setEquipmentIdentity(readEquipmentIdentity(startTagName));
			}
			else if ("IsHook".equalsIgnoreCase(startTagName))
			{
				dhi.setIsHook(readBoolean());
			}
			else if ("IsEmpty".equalsIgnoreCase(startTagName))
			{
				dhi.setIsEmpty(readBoolean());
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagname);

		return dhi;
	}

	private Message readUpdateRouteTenderRequestMessage(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		UpdateRouteTenderRequestMessage msg = new UpdateRouteTenderRequestMessage();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Id".equalsIgnoreCase(startTagName))
			{
				msg.setId(readLong());
			}
			else if ("ReasonCode".equalsIgnoreCase(startTagName))
			{
				// The reason code is filled into a new RouteTenderReasonCode instance. The cast
				// only holds if readReasonCode returns an object of the type it was given.
				msg.setReasonCode((RouteTenderReasonCode) readReasonCode(startTagName, new RouteTenderReasonCode()));
			}
			else if ("ServerRouteKey".equalsIgnoreCase(startTagName))
			{
				msg.setServerRouteKey(readLong());
			}
			else if ("AcceptRoute".equalsIgnoreCase(startTagName))
			{
				msg.setAcceptRoute(readBoolean());
			}
			else if ("DriverId".equalsIgnoreCase(startTagName))
			{
				msg.setDriverId(safeNextText());
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return msg;
	}

	/**
	 * Only Id and IsUpdated are taken from the response, and any other child is skipped.
	 */
	private Message readUpdateRouteTenderResponse(String tagName)throws NumberFormatException, IOException, XmlPullParserException
	{
		UpdateRouteTenderResponseMessage msg = new UpdateRouteTenderResponseMessage();
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();
			if ("Id".equalsIgnoreCase(startTagName))
			{
				msg.setId(readLong());
			}
			else if ("IsUpdated".equalsIgnoreCase(startTagName))
			{
				msg.setIsUpdated(readBoolean());
			}
			else
			{
				ignoreTag(startTagName);
			}
		}
		requireEndTag(tagName);

		return msg;
	}
}
