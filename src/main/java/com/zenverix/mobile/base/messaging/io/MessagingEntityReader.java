/*
 * Turns an XML message stream into message entity objects, using one pull parser that every reader
 * method moves forward in turn. readMessages walks the top-level elements, steps into the Messages
 * wrapper, skips the header, and passes every other element to readMessage, which picks a
 * per-message reader by tag name. Each reader confirms it is on its start tag, loops over the
 * child start tags, fills fields by child name, and skips unknown children with ignoreTag. It
 * returns with the parser on its own end tag so the caller's loop can go on. Nested entities are
 * read by smaller helpers in the same way, and a few of them write decoded signature images or
 * attachments to disk as they go.
 */
package com.zenverix.mobile.base.messaging.io;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import androidx.core.util.Pair;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.Battery;
import com.zenverix.mobile.base.entities.BreakReasonCodeList;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.CannedTextMessageList;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DelayReasonCodeList;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.OrderCancelReasonCodeList;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.PrintTemplateList;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityReasonCodeList;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.ReasonCodeList;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCodeList;
import com.zenverix.mobile.base.entities.RouteTender;
import com.zenverix.mobile.base.entities.RouteTenderNotificationType;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderReasonCodeList;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.SharedStopUpdate;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.SkuList;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopAlertAssignment;
import com.zenverix.mobile.base.entities.StopCancelCodeList;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.entities.SurveyIdentity;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.entities.TextAliasList;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.entities.UndeliverableStopCodeList;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.ArchiveFileMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.AssociateStationaryPointMessage;
import com.zenverix.mobile.base.messaging.entities.AttachmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.AttachmentResponseMessage;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ContactlessSignatureUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceRequestMessage;
import com.zenverix.mobile.base.messaging.entities.CreateCorrespondenceMessage;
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
import com.zenverix.mobile.base.messaging.entities.KillRouteMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LogOffMessage;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.MassSequenceMessage;
import com.zenverix.mobile.base.messaging.entities.MatchingEquipmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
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
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationSuggestionMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;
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
import com.zenverix.mobile.base.messaging.entities.StopWithOrdersWithLineItemsHash;
import com.zenverix.mobile.base.messaging.entities.SurveyResponseMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateCorrespondenceMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateNonServiceableStopMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateProjectionsMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateRouteTenderResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;
import com.zenverix.mobile.base.messaging.entities.VerificationDetailMessage;
import com.zenverix.mobile.base.messaging.entities.WorkerStatusUpdateMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.Polygon;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.EnumParser;
import com.zenverix.mobile.base.util.FileUtil;
import com.zenverix.mobile.base.util.PlatformIndependentHash;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML message stream and turns each message element into a message entity.
 */
public class MessagingEntityReader
{
	/**
	 * Static, so it is shared by every reader and by the static saveFileAttachment. Date, hash,
	 * image and attachment failures are logged here and parsing carries on, instead of the failure
	 * stopping the whole stream.
	 */
	private static final ILog _logger = LogManager.getLogger("MessagingEntityReader");
	/**
	 * The only cursor over the input. Every read method moves it forward. A method must be called
	 * only when the parser is on the start tag it expects, and it must return with the parser on
	 * the matching end tag, or the caller's loop loses its place.
	 */
	private final XmlPullParser _parser;
	/**
	 * Set on each readMessages call and read only in readQuestionResponse. When true, a decoded
	 * survey attachment is written to a temp file. When false, only a placeholder path is recorded
	 * and no file is written.
	 */
	private boolean _readExtraData;


	/**
	 * Binds the parser to the stream once. The parser cannot rewind, so the reader is single pass
	 * and a new instance is needed for each stream.
	 */
	public MessagingEntityReader(InputStream inputStream) throws XmlPullParserException
	{
		_parser = Xml.newPullParser();
		// A null input encoding tells the pull parser to detect the character encoding itself, for
		// example from the XML declaration or a byte order mark.
		_parser.setInput(inputStream, null);
	}

	/**
	 * Reads with extra data off. Any survey response attachment is then recorded only as the
	 * placeholder path and is never written to the temp directory.
	 */
	public List<Message> readMessages() throws NumberFormatException, XmlPullParserException, IOException
	{
		return this.readMessages(false);
	}

	/**
	 * Returns the parsed messages in document order. Unknown elements are skipped and never
	 * produce a list entry. Malformed structure or unparsable numbers throw out of this call, and
	 * messages already parsed are lost with it.
	 */
	public List<Message> readMessages(boolean readExtraData) throws NumberFormatException, XmlPullParserException, IOException
	{
		List<Message> messages = new ArrayList<Message>();
		// Stored in a field instead of being passed down, because the flag is needed several calls
		// deep inside the survey response readers.
		_readExtraData = readExtraData;

		// The parser must still be at the very start of the document. A second call on the same
		// reader fails this check, so each reader serves a single readMessages call.
		_parser.require(XmlPullParser.START_DOCUMENT, null, null);
		// nextTag skips whitespace and returns START_TAG or END_TAG. The loop ends at the first
		// end tag met at the current level, normally the closing Messages element, because every
		// reader below returns on its own end tag.
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String tagName = _parser.getName();
			if (tagName.equalsIgnoreCase("Messages"))
			{
				// Continuing without skipping steps into the wrapper. Its children are then met by
				// the next nextTag calls and handled exactly like top-level elements.
				continue;
			}
			else if (tagName.equalsIgnoreCase("WmxMessageHeader"))
			{
				// The header is consumed with all its children, so none of its contents reach
				// readMessage.
				ignoreTag(tagName);
			}
			else
			{
				// readMessage returns null after skipping an element it does not know, which is
				// why the result is checked before it is added.
				Message message = readMessage(tagName);
				if (message != null)
				{
					messages.add(message);
				}
			}
		}

		return messages;
	}

	/**
	 * Picks the reader by element name, ignoring case. The parser is on the element's start tag on
	 * entry and on its end tag on return, whether the element was parsed or skipped. The order of
	 * checks does not matter because the names are distinct.
	 */
	private Message readMessage(String tagName) throws NumberFormatException, XmlPullParserException, IOException
	{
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
			// These two tags have no Message suffix in the XML, unlike the names around them, so
			// the matched text differs from the reader method names.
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
			// An unknown message is skipped with all its nested children so the next sibling can
			// still be read. The null returned below tells readMessages to drop it.
			ignoreTag(tagName);
		}

		return null;
	}

	/**
	 * Reads a shared-stop update request: its Id, the captured signatures, one update per shared
	 * stop, and group survey responses. Each list child is handed to its own reader, which returns
	 * on that child's end tag so this loop can go on.
	 */
	private Message readRouteSharingStopUpdateRequestMessage(String tagName) throws NumberFormatException, IOException, XmlPullParserException
	{
		RouteSharingStopUpdateRequestMessage msg = new RouteSharingStopUpdateRequestMessage();
		// Confirms the parser is on this message's start tag before any child is read. A mismatch
		// throws XmlPullParserException.
		requireStartTag(tagName);
		while (XmlPullParser.START_TAG == _parser.nextTag())
		{
			String startTagName = _parser.getName();

			if ("Id".equalsIgnoreCase(startTagName))
			{
				// readLong parses the element text with Long.parseLong, so an empty or non-numeric
				// Id throws NumberFormatException out of the whole read.
				msg.setId(readLong());
			}
			else if ("Signatures".equalsIgnoreCase(startTagName))
			{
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
		// The loop above only ends on an end tag. This check confirms it is this message's own end
		// tag and not a stray one.
		requireEndTag(tagName);

		return msg;
	}

	/**
	 * Collects SharedStopUpdate children in document order and skips anything else. An empty
	 * wrapper gives an empty list, never null.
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
	 * Fills one SharedStopUpdate from its children in any order. Line items and orders are each
	 * read as a list, the stop signature key as a PrimaryKey, and survey responses through
	 * readSurveyResponses.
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
				// readLineItemList checks neither start nor end tag. It stops on this child's end
				// tag, which is enough for the loop here to go on.
				update.setAddedLineItems(readLineItemList(startTagName));
			}
			else if ("Consignee".equalsIgnoreCase(startTagName))
			{
				// readString is safeNextText, so an empty Consignee element yields an empty string
				// rather than null.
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
				// readPrimaryKey returns null when the key element has no Value child, so the
				// update can carry a null signature key.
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
	 * Collects Order children in document order and skips anything else. An empty wrapper yields
	 * an empty list.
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
	 * Collects Signature children in order. Each readSignature call may also write a delivery
	 * image file to disk as a side effect.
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

	/**
	 * Reads the equipment identity list answering a request, along with the message Id. Equipment
	 * is the wrapper holding the EquipmentIdentity children.
	 */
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
	 * Reads a drop-or-hook event for one piece of equipment: what was dropped or hooked, when, and
	 * the server key of the stop where it happened.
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
				// readDate returns null when the text cannot be parsed as a date. The failure is
				// logged and the message is still returned.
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
	 * Builds an EquipmentDropHookInfo from the equipment identity and two flags. Children may come
	 * in any order, and unknown ones are skipped.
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
				// Boolean.parseBoolean gives true only for the text true in any letter case.
				// Anything else, an empty element included, gives false without throwing.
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

	/**
	 * Reads a driver's answer to a route tender: accept or decline, the reason code, the route's
	 * server key, and the driver.
	 */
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
				// readReasonCode fills the RouteTenderReasonCode passed in and returns that same
				// object typed as IReasonCode, which is why it is cast back.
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
				// DriverId is kept as raw text. An empty element gives an empty string.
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
	 * Reads the server's answer to a tender update. IsUpdated carries the outcome and Id is parsed
	 * as a long.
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

    /**
     * Reads a tender notification for a driver: the message Id, an int notification id, the driver
     * id, and the kind of notification.
     */
    private Message readRouteTenderMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteTenderMessage tenderMessage = new RouteTenderMessage();
        requireStartTag(tag);

        // 2 is the value of XmlPullParser.START_TAG, so this loop matches the others. It runs over
        // the child start tags and stops on this element's end tag.
        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equalsIgnoreCase(tagElement)) {
                tenderMessage.setId(readLong());
            } else if (tagElement.equalsIgnoreCase("NotificationId")) {
                // The notification id is parsed as an int. Empty text, or a value outside the int
                // range, throws NumberFormatException.
                tenderMessage.setNotificationId(Integer.parseInt(safeNextText()));
            } else if (tagElement.equalsIgnoreCase("DriverId")) {
                tenderMessage.setDriverId(safeNextText());
            } else if (tagElement.equalsIgnoreCase("TenderNotificationType")) {
                // The default handed to readEnum also fixes which enum type the text is parsed
                // into, here RouteTenderNotificationType.
                tenderMessage.setTenderNotificationType(readEnum(RouteTenderNotificationType.Add));
            } else {
                ignoreTag(tagElement);
            }
        }

        requireEndTag(tag);
        return tenderMessage;
    }

    /**
     * Reads a driver's request to reset a route. Only Id is taken, and every other child is
     * skipped.
     */
    private Message readDriverResetRouteRequestMessage(String tag) throws NumberFormatException, XmlPullParserException, IOException {
        final DriverResetRouteRequestMessage requestMessage = new DriverResetRouteRequestMessage();
        // The same check requireStartTag performs, written out directly.
        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            // Matched with equals, not equalsIgnoreCase, so only the exact spelling Id is read. A
            // differently cased tag falls through to ignoreTag.
            if ("Id".equals(tagElement)) {
                requestMessage.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);
        return requestMessage;
    }

    /**
     * Reads the reset answer. Both Id and IsReset are matched with exact case.
     */
    private Message readDriverResetRouteResponseMessage(String tag) throws NumberFormatException, XmlPullParserException, IOException {
        final DriverResetRouteResponseMessage responseMessage = new DriverResetRouteResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (2 == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("Id".equals(tagElement)) {
                responseMessage.setId(Long.parseLong(safeNextText()));
            } else if ("IsReset".equals(tagElement)) {
                // IsReset is true only for the text true, ignoring case. Any other text, or an
                // empty element, gives false.
                responseMessage.setIsReset(Boolean.parseBoolean(safeNextText()));
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);
        return responseMessage;
    }

    /**
     * Reads a suggested route optimization together with its message Id and an int notification
     * id.
     */
    private RouteOptimizationSuggestionMessage readRouteOptimizationSuggestionMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteOptimizationSuggestionMessage message = new RouteOptimizationSuggestionMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                message.setId(readLong());
            } else if ("Optimization".equalsIgnoreCase(tagElement)) {
                // The optimization is a nested element of previous and new route metrics, read by
                // readRouteOptimization.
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
     * Reads the metrics of a proposed optimization. Each metric comes as a Previous and a New
     * value. Times are long milliseconds, distances and costs are doubles, and missed window
     * counts are ints.
     */
    private RouteOptimization readRouteOptimization(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        RouteOptimization obj = new RouteOptimization();
        requireStartTag(tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("StopSequenceList".equalsIgnoreCase(tagElement)) {
                // The proposed stop order is kept as raw text. Its format is not interpreted here.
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
                // The tag names have no Total in them, but they feed the setters that do:
                // PreviousMissedTimeWindowDurationMilliseconds sets the previous total missed
                // duration.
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

    /**
     * Reads the driver's response to an optimization: which optimization it was, its status, an
     * optional rejection reason code, and when it was answered.
     */
    private RouteOptimizationResponseMessage readRouteOptimizationResponseMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final RouteOptimizationResponseMessage responseMessage = new RouteOptimizationResponseMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                responseMessage.setId(readLong());
            } else if (tagElement.equalsIgnoreCase("ServerOptimizationKey")) {
                // Parsed straight with Long.parseLong, which is what readLong does, so the same
                // empty-text failure applies.
                responseMessage.setServerOptimizationKey(Long.parseLong(safeNextText()));
            } else if (tagElement.equalsIgnoreCase("ResponseStatus")) {
                // Pending is the default handed to readEnum and fixes the enum type as
                // RouteOptimization.Status.
                responseMessage.setResponseStatus(readEnum(RouteOptimization.Status.Pending));
            } else if (tagElement.equalsIgnoreCase("RejectionReasonCode")) {
                // A fresh RouteOptimizationRejectionReasonCode is filled by readReasonCode and
                // cast back from IReasonCode.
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

    /**
     * Reads an equipment search: an optional substring to match, and whether power units are
     * included.
     */
    private Message readMatchingEquipmentRequestMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final MatchingEquipmentRequestMessage requestMessage = new MatchingEquipmentRequestMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                requestMessage.setId(readLong());
            } else if ("IncludePowerUnits".equalsIgnoreCase(tagElement)) {
                // IncludePowerUnits is false unless the text is true, ignoring case.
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

    /**
     * Reads a log-off: the driver and the event time. The time is null if it cannot be parsed.
     */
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

    /**
     * Reads a request for one attachment, named by its long AttachmentKey.
     */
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

    /**
     * Reads the reply that carries a single attachment.
     */
    private Message readAttachmentResponseMessage(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final AttachmentResponseMessage responseMessage = new AttachmentResponseMessage();
        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Id".equalsIgnoreCase(tagElement)) {
                responseMessage.setId(readLong());
            } else if ("Attachment".equalsIgnoreCase(tagElement)) {
                // readFileAttachment parses the attachment and, when it holds file bytes, saves
                // them into the attachments directory before returning.
                responseMessage.setAttachment(readFileAttachment(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return responseMessage;
    }

    /**
     * Reads a new piece of correspondence wrapped in a message.
     */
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

    /**
     * Reads a status change applied to several correspondence items at once, named by their GUIDs,
     * with a timestamp and the kind of change.
     */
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
                // Read is the default handed to readEnum, which fixes the type as
                // UpdateCorrespondenceMessage.Type.
                message.setUpdateType(readEnum(UpdateCorrespondenceMessage.Type.Read));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return message;
    }

    /**
     * Collects the guid children in order and skips other children. An empty wrapper gives an
     * empty list.
     */
    private List<UUID> readUuidList(String tag) throws IOException, XmlPullParserException {

        final ArrayList<UUID> list = new ArrayList<>();

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("guid".equalsIgnoreCase(tagElement)) {
                // readUuid uses UUID.fromString, which throws IllegalArgumentException on
                // malformed text. One bad guid aborts the whole stream read.
                list.add(readUuid());
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);
        return list;
    }

    /**
     * Reads a batch of correspondence and the time of the last update included.
     */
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
     * Collects Correspondence children in order. Each one may save attachment files while it is
     * read.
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

    /**
     * Builds a Correspondence from its children in any order, then applies the outbound rule once
     * every child has been seen.
     */
    private Correspondence readCorrespondence(String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final Correspondence correspondence = new Correspondence();
        // IsOutbound is held in a local and used only after the end tag. The sender name is then
        // cleared no matter whether SenderName comes before or after IsOutbound.
        boolean isOutbound = false;

        requireStartTag(tag);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("Attachments".equalsIgnoreCase(tagElement)) {
                // Each attachment in the list is saved to disk by readFileAttachment as it is
                // read.
                correspondence.setAttachments(readFileAttachmentList(tagElement));
            } else if ("Guid".equalsIgnoreCase(tagElement)) {
                correspondence.setGuid(readUuid());
            } else if ("IsNew".equalsIgnoreCase(tagElement)) {
                correspondence.setIsNew(readBoolean());
            } else if ("IsRead".equalsIgnoreCase(tagElement)) {
                // isRead(boolean) is the setter used for the IsRead element.
                correspondence.isRead(readBoolean());
            } else if ("Priority".equalsIgnoreCase(tagElement)) {
                // Normal is the default handed to readEnum and fixes the enum type as
                // Correspondence.Priority.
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

    /**
     * Reads a request for correspondence. The LastUpdateTime element feeds
     * setLastCorrespondenceUpdateTime.
     */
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

    /**
     * Reads verification details for a stop. Its items are line item and order ids with
     * quantities, plus the verification location and type.
     */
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
                // None and Delivery are the defaults handed to readEnum for the location type and
                // the verification type.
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
     * Collects VerificationDetailItem children in order and skips anything else.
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

    /**
     * Reads one verified item. Its Quantity is a single QuantityPart, not the multi-part Quantity
     * used for orders and stops.
     */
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
                item.setQuantity(readQuantityPart(tagElement));
            } else {
                ignoreTag(tagElement);
            }
        }
        requireEndTag(tag);

        return item;
    }

    /**
     * Reads a worker's duty status change: the user, on or off duty, and when. Id may appear
     * anywhere among the children.
     */
    private Message readWorkerStatusUpdateMessage(final String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final WorkerStatusUpdateMessage workerStatusUpdateMessage = new WorkerStatusUpdateMessage();

        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();

            if ("UserId".equalsIgnoreCase(tagElement)) {
                workerStatusUpdateMessage.setUserId(safeNextText());
            } else if ("IsOnDuty".equalsIgnoreCase(tagElement)) {
                // isOnDuty(boolean) is the setter. The flag is false unless the text is true,
                // ignoring case.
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
     * Reads one survey response inside a list. It holds the assignment it answers, the answered
     * controls, and the assignment id.
     */
    private SurveyResponse readSurveyResponse(final String tag) throws NumberFormatException, IOException, XmlPullParserException {
        final SurveyResponse response = new SurveyResponse();

        _parser.require(XmlPullParser.START_TAG, null, tag);

        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            final String tagElement = _parser.getName();
            if ("SurveyAssignment".equalsIgnoreCase(tagElement)) {
                response.setSurveyAssignment(readSurveyAssignment(tagElement));
            } else if ("Responses".equalsIgnoreCase(tagElement)) {
                // Answers are appended to the response's existing control list, so several
                // Responses elements build up instead of replacing each other.
                response.getFormControlInstances().addAll(readListOfQuestionResponse(tagElement));
            } else if ("SurveyAssignmentId".equalsIgnoreCase(tagElement)) {
                response.setSurveyAssignmentId(safeNextText());
            } else {
                ignoreTag(tagElement);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tag);

        return response;
    }

    /**
     * Reads a route-sharing request: the user, the customer's server key, and the maintenance
     * hashes the device holds.
     */
    private Message readRouteSharingRequestMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        RouteSharingRequestMessage message = new RouteSharingRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("UserId".equalsIgnoreCase(tag)) {
                message.setUserId(safeNextText());
            } else if ("CustomerServerKey".equalsIgnoreCase(tag)) {
                message.setCustomerServerKey(Long.parseLong(safeNextText()));
            } else if ("MaintenanceItemsHash".equalsIgnoreCase(tag)) {
                message.setMaintenanceItemsHash(readMaintenanceItemsHash(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads the route-sharing reply: the maintenance items and the manifest with details.
     */
    private Message readRouteSharingResponseMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        RouteSharingResponseMessage message = new RouteSharingResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("MaintenanceItems".equalsIgnoreCase(tag)) {
                message.setMaintenanceItems(readMaintenanceItems(tag));
            } else if ("ManifestWithDetails".equalsIgnoreCase(tag)) {
                message.setManifest(readManifestWithDetails(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads a manifest update request. It carries per-stop hashes and the id of the last text
     * message.
     */
    private Message readUpdateManifestRequestMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        UpdateManifestRequestMessage message = new UpdateManifestRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("StopWithOrdersHashes".equalsIgnoreCase(tag)) {
                message.setStopWithOrdersHashes(readArrayOfStopWithOrderHash(tag));
            } else if ("LastTextMessageId".equalsIgnoreCase(tag)) {
                // LastTextMessageId is parsed as a long. Empty text throws NumberFormatException.
                message.setLastTextMessageId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Collects StopWithOrdersWithLineItemsHash children in order. Any other child is skipped.
     */
    private ArrayList<StopWithOrdersWithLineItemsHash> readArrayOfStopWithOrderHash(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        ArrayList<StopWithOrdersWithLineItemsHash> result = new ArrayList<StopWithOrdersWithLineItemsHash>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("StopWithOrdersWithLineItemsHash".equalsIgnoreCase(tag)) {
                result.add(readStopWithOrdersWithLineItemsHash(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Reads the stop and order hashes for one internal stop id.
     */
    private StopWithOrdersWithLineItemsHash readStopWithOrdersWithLineItemsHash(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        StopWithOrdersWithLineItemsHash result = new StopWithOrdersWithLineItemsHash();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("InternalStopId".equalsIgnoreCase(tag)) {
                result.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("StopHash".equalsIgnoreCase(tag)) {
                // The hashes are parsed as ints, so negative values are fine, but anything past
                // the int range throws NumberFormatException.
                result.setStopHash(Integer.parseInt(safeNextText()));
            } else if ("OrdersWithLineItemsHash".equalsIgnoreCase(tag)) {
                result.setOrdersWithLineItemsHash(Integer.parseInt(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Reads a manifest update reply: the updated manifest, any new text messages, and the ids of
     * stops canceled since.
     */
    private Message readUpdateManifestResponseMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        UpdateManifestResponseMessage message = new UpdateManifestResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("UpdatedManifest".equalsIgnoreCase(tag)) {
                message.setUpdatedManifest(readManifestWithDetails(tag));
            } else if ("TextMessages".equalsIgnoreCase(tag)) {
                message.setNewTextMessages(readTextMessageList(tag));
            } else if ("CanceledStopIds".equalsIgnoreCase(tag)) {
                message.setCanceledStopIds(readLongList(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Every child is parsed as a long no matter its name, in document order. A non-numeric or
     * empty child throws NumberFormatException.
     */
    private List<Long> readLongList(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<Long> result = new ArrayList<Long>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            // safeNextText leaves the parser on the child's end tag, so the next nextTag moves to
            // the following child or to this element's end tag.
            result.add(Long.valueOf(safeNextText()));
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Every child is read as a TextMessage whatever its name. readTextMessage checks the start tag
     * against that same name, so the check always passes.
     */
    private List<TextMessage> readTextMessageList(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<TextMessage> messages = new ArrayList<TextMessage>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            Message message = readTextMessage(_parser.getName());
            // The cast holds because readTextMessage always builds a TextMessage, even though its
            // declared return type is Message.
            messages.add((TextMessage) message);
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return messages;
    }

    /**
     * Reads location comments and the message Id in any order.
     */
    private Message readLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationCommentsMessage message = new LocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Comments".equalsIgnoreCase(tag)) {
                message.setComments(readLocationComments(tag));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Same layout as the comments message: a Comments list plus Id.
     */
    private Message readSaveLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        SaveLocationCommentsMessage message = new SaveLocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Comments".equalsIgnoreCase(tag)) {
                message.setComments(readLocationComments(tag));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads a deletion of comments, named by their primary keys.
     */
    private Message readDeleteLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        DeleteLocationCommentsMessage message = new DeleteLocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else if (tag.equalsIgnoreCase("CommentKeys")) {
                // The literal CommentKeys is passed to readPrimaryKeys, and the start-tag check
                // there is case-sensitive.
                message.setCommentKeys(readPrimaryKeys("CommentKeys"));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Collects LocationComment children in order and skips anything else.
     */
    private List<LocationComment> readLocationComments(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<LocationComment> comments = new ArrayList<LocationComment>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("LocationComment".equalsIgnoreCase(tag)) {
                comments.add(readLocationComment(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return comments;
    }

    /**
     * Reads one comment. Identity holds its server key as a PrimaryKey with a Value child, and
     * LocationIdentity ties it to a service location.
     */
    private LocationComment readLocationComment(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationComment comment = new LocationComment();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Comment".equalsIgnoreCase(name)) {
                comment.setContent(safeNextText());
            } else if ("Identity".equalsIgnoreCase(name)) {
                // readPrimaryKey returns null if Identity has no Value child, so the comment can
                // end up with a null server key.
                comment.setServerKey(readPrimaryKey(name));
            } else if ("SenderName".equalsIgnoreCase(name)) {
                comment.setSenderName(safeNextText());
            } else if ("Timestamp".equalsIgnoreCase(name)) {
                comment.setTimestamp(readDate(name));
            } else if ("LocationIdentity".equalsIgnoreCase(name)) {
                comment.setLocationIdentity(readLocationIdentity(name));
            } else {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return comment;
    }

    /**
     * Reads service history for a location. Each ServiceHistoryItem inside ServiceHistory becomes
     * a string map, and the list is set on the message once ServiceHistory closes.
     */
    private Message readLocationServiceHistoryMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationServiceHistoryMessage message = new LocationServiceHistoryMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("ServiceHistory".equalsIgnoreCase(name)) {
                List<Map<String, String>> serviceHistory = new ArrayList<Map<String, String>>();
                // The inner loop runs to the ServiceHistory end tag without checking it, and the
                // outer loop's nextTag then moves past it.
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    name = _parser.getName();
                    if ("ServiceHistoryItem".equalsIgnoreCase(name)) {
                        serviceHistory.add(readServiceHistory(name));
                    } else if (name.equalsIgnoreCase("Id")) {
                        message.setId(Long.parseLong(safeNextText()));
                    } else {
                        ignoreTag(name);
                    }
                }
                message.setServiceHistory(serviceHistory);
            } else {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Passes the same name twice, so the entry-name test inside readSerializableDictionary always
     * passes for these items.
     */
    private Map<String, String> readServiceHistory(String elementName) throws XmlPullParserException, IOException {
        return readSerializableDictionary(elementName, "ServiceHistoryItem");
    }

    /**
     * Reads item children into a HashMap. Each item holds key and value elements, and each of
     * those wraps a string element. If two items share a key, the later value replaces the earlier
     * one.
     */
    private Map<String, String> readSerializableDictionary(String elementName, String entryName) throws XmlPullParserException, IOException {
        String key = null;
        String value = null;
        Map<String, String> dictionary = new HashMap<String, String>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        // require has just confirmed that the current name is elementName, so this compares
        // elementName with entryName, ignoring case. When they differ, the whole element is
        // skipped and an empty map is returned.
        if (entryName.equalsIgnoreCase(_parser.getName())) {
            while (XmlPullParser.START_TAG == _parser.nextTag()) {
                String name = _parser.getName();
                if ("item".equalsIgnoreCase(name)) {
                    // Reset for every item, so a missing key or value becomes null instead of
                    // carrying over the previous item's text. HashMap accepts a null key.
                    key = null;
                    value = null;
                    while (XmlPullParser.START_TAG == _parser.nextTag()) {
                        name = _parser.getName();
                        if ("key".equalsIgnoreCase(name)) {
                            // nextTag moves onto the string child, and safeNextText leaves the
                            // parser on the string end tag. The second nextTag then reaches the
                            // key end tag, so the loop's own nextTag continues at the next
                            // sibling.
                            _parser.nextTag();
                            // Throws XmlPullParserException if key holds anything other than a
                            // string element.
                            _parser.require(XmlPullParser.START_TAG, null, "string");
                            key = safeNextText();
                            _parser.nextTag();
                        } else if ("value".equalsIgnoreCase(name)) {
                            _parser.nextTag();
                            _parser.require(XmlPullParser.START_TAG, null, "string");
                            value = safeNextText();
                            _parser.nextTag();
                        } else {
                            ignoreTag(name);
                        }
                    }
                    // The put runs for every item, including one missing its key or its value.
                    dictionary.put(key, value);
                } else {
                    ignoreTag(name);
                }
            }

        } else {
            // The mismatched element is skipped whole, so the end-tag check below still sees
            // elementName.
            ignoreTag(_parser.getName());
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);

        return dictionary;
    }

    /**
     * Reads a kill-route order. Unlike most readers it does not check its start tag first. It
     * starts reading children at once and checks only the end tag.
     */
    private Message readKillRouteMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        KillRouteMessage message = new KillRouteMessage();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Reason".equalsIgnoreCase(tag)) {
                // KillRoute is the default handed to readEnum and fixes the type as
                // KillRouteMessage.ReasonCode.
                message.setReason(readEnum(KillRouteMessage.ReasonCode.KillRoute));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads an archive notice. The file name is stored as text and no file is touched.
     */
    private Message readArchiveFileMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        ArchiveFileMessage message = new ArchiveFileMessage();

        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("ArchiveFilename".equalsIgnoreCase(tag)) {
                message.setArchiveFileName(safeNextText());
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads a stop's signature: the stop id, the signature strokes, whether a helper captured it,
     * and whether signing was skipped.
     */
    private Message readStopSignatureMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        StopSignatureMessage message = new StopSignatureMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("InternalStopId".equalsIgnoreCase(tag)) {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("Signature".equalsIgnoreCase(tag)) {
                // Signature children are written into the signature object the message already
                // holds, not into a new one. The inner loop ends on the Signature end tag, and
                // only two child names are used.
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    if (_parser.getName().equalsIgnoreCase("SignatureStrokeData")) {
                        // SignatureStrokeData.fromString turns the stroke text into stroke data,
                        // and the format is defined there.
                        message.getSignature().setSignatureStrokeData(
                                SignatureStrokeData.fromString(safeNextText()));
                    } else if (_parser.getName().equalsIgnoreCase("HelperCaptured")) {
                        // HelperCaptured is false unless the text is true, ignoring case.
                        message.getSignature().setHelperCaptured(Boolean.parseBoolean(safeNextText()));
                    } else {
                        ignoreTag(_parser.getName());
                    }
                }
            } else if ("SkipSignature".equalsIgnoreCase(tag)) {
                message.setSkipSignature(Boolean.parseBoolean(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Reads signatures captured across stops. Signatures is a map from long keys to signatures,
     * and SignatureReferences ties those keys to stops and orders.
     */
    private Message readSignatureCaptureMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        SignatureCaptureMessage message = new SignatureCaptureMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("Signatures".equals(tag)) {
                message.setSignatures(readSignatureMap(tag));
            } else if ("SignatureReferences".equals(tag)) {
                message.setSignatureReferences(readArrayOfSignatureReferences(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Collects SignatureReferenceContainer children, matched with exact case, in order.
     */
    private List<SignatureCaptureMessage.SignatureReferenceContainer> readArrayOfSignatureReferences(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<SignatureCaptureMessage.SignatureReferenceContainer> result = new ArrayList<SignatureCaptureMessage.SignatureReferenceContainer>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("SignatureReferenceContainer".equals(tag)) {
                result.add(readSignatureReferenceContainer(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Reads one reference. Every name is matched with exact case, so any other casing is skipped.
     */
    private SignatureCaptureMessage.SignatureReferenceContainer readSignatureReferenceContainer(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        final SignatureCaptureMessage.SignatureReferenceContainer result = new SignatureCaptureMessage.SignatureReferenceContainer();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("InternalStopId".equals(tag)) {
                result.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("SignatureKey".equals(tag)) {
                // Long.valueOf fills a boxed key. Empty text still throws NumberFormatException.
                result.setSignatureKey(Long.valueOf(safeNextText()));
            } else if ("OrderId".equals(tag)) {
                result.setOrderId(safeNextText());
            } else if ("SkipSignature".equals(tag)) {
                result.setSkipSignature(Boolean.parseBoolean(safeNextText()));
            } else if ("Consignee".equals(tag)) {
                result.setConsignee(safeNextText());
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Reads item entries made of a key wrapping a long and a value wrapping a Signature. A missing
     * key becomes -1 and a missing value null, and the entry is stored either way. A repeated key
     * replaces the earlier signature.
     */
    private Map<Long, Signature> readSignatureMap(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        Map<Long, Signature> result = new HashMap<Long, Signature>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            if ("item".equalsIgnoreCase(_parser.getName())) {
                long key = -1;
                Signature value = null;
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    String name = _parser.getName();
                    if ("key".equals(name)) {
                        // Moves onto the long child. After safeNextText leaves the parser on the
                        // long end tag, the next nextTag reaches the key end tag, so the item loop
                        // continues at the next sibling.
                        _parser.nextTag();
                        _parser.require(XmlPullParser.START_TAG, null, "long");
                        key = Long.parseLong(safeNextText());
                        _parser.nextTag();
                    } else if ("value".equals(name)) {
                        _parser.nextTag();
                        // Any wrapper other than Signature inside value throws
                        // XmlPullParserException here.
                        _parser.require(XmlPullParser.START_TAG, null, "Signature");
                        // readSignature consumes the whole Signature element and may save its
                        // image. The following nextTag then reaches the value end tag.
                        value = readSignature(_parser.getName());
                        _parser.nextTag();
                    } else {
                        ignoreTag(name);
                    }
                }
                result.put(key, value);
            } else {
                ignoreTag(_parser.getName());
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }
    
    /**
     * Builds a Signature from its children. When both DeliveryImageData and DeliveryImagePath are
     * present, the decoded image is written to that path once the element is fully read, so the
     * two may come in either order.
     */
    private Signature readSignature(String tagName) throws NumberFormatException, IOException, XmlPullParserException
    {
        Signature signature = new Signature();

        // Decoded bytes are held until the end so that the path check can run after both the data
        // and the path are known.
        byte[] imageData = null;
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String elementName = _parser.getName();

            // SignatureStrokeData, HelperCaptured and PrimaryKey are matched with exact case,
            // while the three delivery fields ignore case.
            if("SignatureStrokeData".equals(elementName))
            {
                signature.setSignatureStrokeData(SignatureStrokeData.fromString(safeNextText()));
            }
            else if("HelperCaptured".equals(elementName))
            {
                signature.setHelperCaptured(Boolean.parseBoolean(safeNextText()));
            }
            else if("PrimaryKey".equals(elementName))
            {
                // PrimaryKey arrives here as plain text and sets the value of the signature's
                // existing key object.
                signature.getKey().setValue(Long.parseLong(safeNextText()));
            }
            else if(elementName.equalsIgnoreCase("DeliveryImagePath"))
            {
                signature.setDeliveryImagePath(safeNextText());
            }
            else if(elementName.equalsIgnoreCase("DeliveryImageData"))
            {
                // The data is Base64 text. Base64.decode throws IllegalArgumentException on
                // malformed input, which aborts the read.
                imageData = readByteArray();
            }
            else if(elementName.equalsIgnoreCase("DeliveryDescription"))
            {
                signature.setDeliveryDescription(readString());
            }
            else
            {
                ignoreTag(elementName);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        // Nothing is written unless both the decoded bytes and a path are present. Either one
        // alone leaves the signature as parsed.
        if((imageData != null) && (signature.getDeliveryImagePath() != null))
        {
            // getCanonicalPath resolves dot segments and symbolic links. A path such as
            // images/../x therefore resolves outside the directory and fails the test below. The
            // separator added after the directory stops a sibling folder whose name merely starts
            // with the same text from matching.
            File imageFile = new File(signature.getDeliveryImagePath());
            // Only a path inside the images directory is kept; any other path counts as a failed save.
            if(!imageFile.getCanonicalPath().startsWith(ZenverixApplication.getInstance().getImagesDirectory().getCanonicalPath() + File.separator))
            {
                // Dropping the path leaves the signature with no image path, the same result as a
                // failed write.
                signature.setDeliveryImagePath(null);
            }
            else if(!imageFile.exists())
            {
                // The write happens only when nothing exists at the path yet.
                try
                {
                    FileUtil.writeBytes(imageFile, imageData);
                }
                catch(IOException e)
                {
                    _logger.error("Failed to save proof of delivery image", e);
                    // A failed write clears the path so the signature does not name a file that
                    // was never written.
                    signature.setDeliveryImagePath(null);
                }
            }
            else
            {
                // An existing file is never overwritten. The path is kept, so the signature points
                // at whatever file is already there.
                _logger.warnFormat("Proof of delivery image at path %s already exists", signature.getDeliveryImagePath());
            }
        }

        return signature;
    }
    
    /**
     * Fills the settings map of a new RegionOptions from Settings, whose item children hold key
     * and value elements wrapping strings. A repeated key overwrites the earlier value, and a
     * missing key or value is stored as null.
     */
    private RegionOptions readRegionOptions(String tagName) throws XmlPullParserException, IOException
    {
        RegionOptions regionOptions = new RegionOptions();
        Map<String, String> settings = regionOptions.getSettings();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tag = _parser.getName();
            
            if("Settings".equalsIgnoreCase(tag))
            {
                // The inner loop ends on the Settings end tag without a check, and the outer
                // nextTag moves on from there.
                while(XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String settingsTag = _parser.getName();
                    
                    if("item".equalsIgnoreCase(settingsTag))
                    {
                        String key = null;
                        String value = null;
                        while(XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            final String itemTag = _parser.getName();
                            
                            if("key".equalsIgnoreCase(itemTag))
                            {
                                // Moves onto the string child, reads it, then moves to the key end
                                // tag so this loop's nextTag reaches the next sibling.
                                _parser.nextTag();
                                _parser.require(XmlPullParser.START_TAG, null, "string");
                                key = safeNextText();
                                _parser.nextTag();
                            }
                            else if("value".equalsIgnoreCase(itemTag))
                            {
                                _parser.nextTag();
                                _parser.require(XmlPullParser.START_TAG, null, "string");
                                value = safeNextText();
                                _parser.nextTag();
                            }
                            else
                            {
                                ignoreTag(itemTag);
                            }
                        }
                        
                        // Stored once per item even if key or value was absent.
                        settings.put(key, value);
                    }
                    else
                    {
                        ignoreTag(settingsTag);
                    }
                }
            }
            else
            {
                // Anything other than Settings, including any unknown sibling, is skipped whole.
                ignoreTag(_parser.getName());
            }

        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return regionOptions;
    }

    /**
     * Reads the end of a wait at a stop: the wait stop id, the distance covered, the end time, and
     * how reliable the distance is.
     */
    private Message readEndWaitMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                            IOException
    {
        final  EndWaitMessage message = new EndWaitMessage();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            
            if("Id".equalsIgnoreCase(name))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("WaitInternalStopId".equalsIgnoreCase(name))
            {
                message.setWaitInternalStopId(Long.parseLong(safeNextText()));
            }
            else if("ActualDistance".equalsIgnoreCase(name))
            {
                // ActualDistance is parsed as a double. Empty text throws NumberFormatException.
                message.setActualDistance(Double.parseDouble(safeNextText()));
            }
            else if("EndWaitTime".equalsIgnoreCase(name))
            {
                message.setEndWaitTime(readDate(name));
            }
            else if("DistanceDataQuality".equalsIgnoreCase(name))
            {
                // readDataQuality passes Unknown as the default for the enum read.
                message.setDistanceDataQuality(readDataQuality());
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }

    /**
     * Reads a redelivery that links a new stop id to the original stop, with an int notification
     * id and the new stop's sequence.
     */
    private Message readRedeliverStopMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                                    IOException
    {
        final RedeliverStopMessage message = new RedeliverStopMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();

            if("Id".equalsIgnoreCase(name))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("RedeliveredStopId".equalsIgnoreCase(name))
            {
                message.setRedeliveredStopId(Long.parseLong(safeNextText()));
            }
            else if("OriginalStopId".equalsIgnoreCase(name))
            {
                message.setOriginalStopId(Long.parseLong(safeNextText()));
            }
            else if("NotificationId".equalsIgnoreCase(name))
            {
                message.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else if("StopSequence".equalsIgnoreCase(name))
            {
                message.setStopSequence(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }
    
    /**
     * Reads a stop update. It may carry one stop with details, a list of such stops, alerts,
     * surveys and revised planned route times. Alerts get their stop id only after the whole
     * element has been read.
     */
    private Message readUpdateStopMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                                    IOException
    {
        final UpdateStopMessage message = new UpdateStopMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            if("Id".equalsIgnoreCase(name))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("NotificationId".equalsIgnoreCase(name))
            {
                message.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else if("StopWithDetails".equalsIgnoreCase(name))
            {
                message.setStopWithDetails(readStopWithOrdersWithLineItems(name));
            }
            else if("Alerts".equalsIgnoreCase(name))
            {
                // readUpdateAlerts keeps only alerts whose text is not blank.
                message.setStopAlerts(readUpdateAlerts(name));
            }
            else if("StopWithDetailsList".equalsIgnoreCase(name))
            {
                message.setStopsWithDetails(readStops(name));
            }
            else if("SurveyAssignments".equalsIgnoreCase(name))
            {
                // Assignments and surveys arrive alongside the stop so they can be applied with
                // it.
                message.setSurveyAssignments(readSurveyAssignments(name));
            }
            else if("SurveyList".equalsIgnoreCase(name))
            {
                message.setSurveyList(readSurveys(name));
            }
            else if("IsMobileGenerated".equalsIgnoreCase(name))
            {
                // isMobileGenerated(boolean) is the setter. It is false unless the text is true,
                // ignoring case.
                message.isMobileGenerated(Boolean.parseBoolean(safeNextText()));
            }
            else if("RoutePlannedArrivalTime".equalsIgnoreCase(name))
            {
                // Each of the three RoutePlanned times may be null if its text does not parse.
                message.setUpdatedRoutePlannedArrivalTime(readDate(name));
            }
            else if("RoutePlannedDepartureTime".equalsIgnoreCase(name))
            {
                message.setUpdatedRoutePlannedDepartureTime(readDate(name));
            }
            else if("RoutePlannedCompleteTime".equalsIgnoreCase(name))
            {
                message.setUpdatedRoutePlannedCompletionTime(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        // Give each alert the internal stop id of the updated stop
        for(Alert alert : message.getStopAlerts())
        {
            // Runs after the end tag so the order of Alerts and StopWithDetails does not matter.
            // Whenever the message holds any alert, StopWithDetails must have been read for this
            // call to succeed.
            alert.setInternalStopId(message.getStopWithDetails().getStop().getInternalStopId());
        }

        return message;
    }

    /**
     * Reads a stop that cannot be serviced: the stop with details, the internal id of a related
     * stop, and how the stop is to be placed.
     */
    private Message readUpdateNonServiceableStopMessage(String tagName) throws NumberFormatException, XmlPullParserException,
            IOException
    {
        final UpdateNonServiceableStopMessage message = new UpdateNonServiceableStopMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            if("Id".equalsIgnoreCase(name))
            {
                // Id is parsed with Integer.parseInt here, so a value past the int range throws
                // NumberFormatException even though setId is fed longs elsewhere.
                message.setId(Integer.parseInt(safeNextText()));
            }
            else if("StopWithDetails".equalsIgnoreCase(name))
            {
                message.setStopWithDetails(readStopWithOrdersWithLineItems(name));
            }
            else if("RelatedStopInternalId".equalsIgnoreCase(name))
            {
                // Long.valueOf boxes the related stop id. Empty text throws NumberFormatException.
                message.setRelatedStopInternalId(Long.valueOf(safeNextText()));
            }
            else if("PlacementMethod".equalsIgnoreCase(name))
            {
                // Unspecified is the default and fixes the type as
                // NonServiceableStopPlacementMethod.
                message.setPlacementMethod(readEnum(NonServiceableStopPlacementMethod.Unspecified));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * Reads a stationary event to be tied to stops: its start, end and position, the stop ids it
     * concerns, whether it is still in progress, and whether stops should be geocoded.
     */
    private Message readAssociateStationaryPointMessage(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final AssociateStationaryPointMessage message = new AssociateStationaryPointMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            if("Id".equalsIgnoreCase(name))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("Geocode".equalsIgnoreCase(name))
            {
                // The Geocode element feeds setGeocodeStops. It is false unless the text is true.
                message.setGeocodeStops(Boolean.parseBoolean(safeNextText()));
            }
            else if("EventStartTimestamp".equalsIgnoreCase(name))
            {
                message.setEventStartTimeStamp(readDate(name));
            }
            else if("EventEndTimestamp".equalsIgnoreCase(name))
            {
                message.setEventEndTimeStamp(readDate(name));
            }
            else if("EventCoordinate".equalsIgnoreCase(name))
            {
                message.setEventCoordinate(readCoordinate(name));
            }
            else if("StopIdentifiers".equalsIgnoreCase(name))
            {
                // readLongList reads every child as a long stop id, whatever the child is named.
                message.setStopIdentifiers(readLongList(name));
            }
            else if("InProgress".equalsIgnoreCase(name))
            {
                message.setInProgress(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * Collects StopDriverAlert children in order and drops those with blank text. Other children
     * are skipped.
     */
    private List<Alert> readUpdateAlerts(String tagName) throws XmlPullParserException, IOException
    {
        final List<Alert> alerts = new ArrayList<Alert>();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String alertTag = _parser.getName();

            if("StopDriverAlert".equalsIgnoreCase(alertTag))
            {
               final Alert alert = readUpdateAlert(alertTag);

               // Text is trimmed only for the test. A value of three spaces trims to nothing and
               // is dropped, while a value with text and surrounding spaces is kept with its
               // spaces intact.
               if(!TextUtils.isEmpty(alert.getText().trim()))
               {
                   alerts.add(alert);
               }
            }
            else
            {
                ignoreTag(alertTag);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return alerts;
    }

    /**
     * Only Text is taken from each alert. The stop id is filled in later by readUpdateStopMessage.
     */
    private Alert readUpdateAlert(String tagName) throws XmlPullParserException, IOException
    {
        final Alert alert = new Alert();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String alertTag = _parser.getName();
            
            if("Text".equalsIgnoreCase(alertTag))
            {
                alert.setText(safeNextText());
            }
            else
            {
                ignoreTag(alertTag);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return alert;
    }

    /**
     * Reads a geocode result for a stop: the location type and id as text, the position, and the
     * stop's internal id.
     */
    private Message readStopGeocodeMessage(String tagName) throws NumberFormatException, XmlPullParserException,
            IOException
    {
        final StopGeocodeMessage message = new StopGeocodeMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            if("Id".equalsIgnoreCase(name))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("LocationType".equalsIgnoreCase(name))
            {
                message.setLocationType(safeNextText());
            }
            else if("LocationId".equalsIgnoreCase(name))
            {
                message.setLocationId(safeNextText());
            }
            else if("Position".equalsIgnoreCase(name))
            {
                // readCoordinate parses latitude and longitude as ints.
                message.setPosition(readCoordinate(name));
            }
            else if("InternalStopId".equalsIgnoreCase(name))
            {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * Reads a text message. It serves both as a top-level message and for every entry of
     * readTextMessageList, and child names are matched ignoring case.
     */
    private Message readTextMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                           IOException
    {
        final TextMessage message = new TextMessage();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            
            if(name.equalsIgnoreCase("MessageText"))
            {
                message.setText(safeNextText());
            }
            else if(name.equalsIgnoreCase("SenderName"))
            {
                message.setSenderName(safeNextText());
            }
            else if(name.equalsIgnoreCase("InternalStopId"))
            {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("OrderNumber"))
            {
                message.setOrderNumber(safeNextText());
            }
            else if(name.equalsIgnoreCase("LineItemId"))
            {
                message.setLineItemId(safeNextText());
            }
            else if(name.equalsIgnoreCase("NotificationId"))
            {
                message.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else if(name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("PicturePath"))
            {
                message.setPicturePath(safeNextText());
            }
            else if(name.equalsIgnoreCase("EnteredTime"))
            {
                // EnteredTime is null if its text does not parse as a date.
                message.setEnteredTime(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }

    /**
     * Reads a full resequencing of stops: the ordered stop ids, an int notification id, and the
     * message Id.
     */
    private Message readMassSequenceMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                                   IOException
    {
        final MassSequenceMessage message = new MassSequenceMessage();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            
            if(name.equalsIgnoreCase("SequenceList"))
            {
                // Each SequenceList child, whatever its name, is one internal stop id appended in
                // document order. The require confirms that safeNextText left the parser on that
                // child's end tag.
                while(XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String sequenceNode = _parser.getName();
                    message.getSequenceList().add(Long.valueOf(safeNextText()));
                    _parser.require(XmlPullParser.END_TAG, null, sequenceNode);
                }
            }
            else if(name.equalsIgnoreCase("NotificationId"))
            {
                message.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else if(name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }

    /**
     * Reads a stop cancelation. It may name one stop, a set of stops, or both, with the cancel
     * code, cancel time and revised planned route times.
     */
    private Message readStopCancelMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                                 IOException
    {
        final StopCancelMessage message = new StopCancelMessage();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            
            if(name.equalsIgnoreCase("InternalStopId"))
            {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("Code"))
            {
                message.setCode(safeNextText());
            }
            else if(name.equalsIgnoreCase("NotificationId"))
            {
                message.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else if(name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("InternalStopIds"))
            {
                // A HashSet drops repeated ids. Two children both holding 5 give a single entry,
                // and document order is not kept.
                HashSet<Long> internalStopIds = new HashSet<Long>();
                while(XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String stopIdNode = _parser.getName();
                    internalStopIds.add(Long.valueOf(safeNextText()));
                    // Confirms each id child ended where expected before the next is read.
                    _parser.require(XmlPullParser.END_TAG, null, stopIdNode);
                }
                message.setInternalStopIds(internalStopIds);
            }
            else if(name.equalsIgnoreCase("CancelTime"))
            {
                message.setCancelTime(readDate(name));
            }
            else if(name.equalsIgnoreCase("RoutePlannedArrivalTime"))
            {
                message.setUpdatedRoutePlannedArrivalTime(readDate(name));
            }
            else if(name.equalsIgnoreCase("RoutePlannedDepartureTime"))
            {
                message.setUpdatedRoutePlannedDepartureTime(readDate(name));
            }
            else if(name.equalsIgnoreCase("RoutePlannedCompleteTime"))
            {
                message.setUpdatedRoutePlannedCompletionTime(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }

    /**
     * Reads a stop removal naming one stop, a set of stops, or both.
     */
    private Message readStopRemoveMessage(String tagName) throws NumberFormatException, XmlPullParserException,
															   IOException
	{
		final StopRemoveMessage message = new StopRemoveMessage();

		_parser.require(XmlPullParser.START_TAG, null, tagName);
		while(XmlPullParser.START_TAG == _parser.nextTag())
		{
			final String name = _parser.getName();

			if(name.equalsIgnoreCase("InternalStopId"))
			{
				message.setInternalStopId(Long.parseLong(safeNextText()));
			}
			else if(name.equalsIgnoreCase("Id"))
			{
				// Id is parsed as an int here, so a value past the int range throws
				// NumberFormatException.
				message.setId(Integer.parseInt(safeNextText()));
			}
			else if(name.equalsIgnoreCase("InternalStopIds"))
			{
				// Repeated stop ids collapse into one entry, and order is lost.
				HashSet<Long> internalStopIds = new HashSet<Long>();
				while(XmlPullParser.START_TAG == _parser.nextTag())
				{
					final String stopIdNode = _parser.getName();
					internalStopIds.add(Long.valueOf(safeNextText()));
					_parser.require(XmlPullParser.END_TAG, null, stopIdNode);
				}
				message.setInternalStopIds(internalStopIds);
			}
			else
			{
				ignoreTag(name);
			}
		}

		_parser.require(XmlPullParser.END_TAG, null, tagName);

		return message;
	}

    /**
     * Reads the start of service at a stop: the stop, the related wait stop, the actual start
     * time, and its quality.
     */
    private Message readStopStartServiceMessage(String tagName) throws NumberFormatException, XmlPullParserException,
                                                                        IOException
    {
        final StopStartServiceMessage message = new StopStartServiceMessage();
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            
            if(name.equalsIgnoreCase("InternalStopId"))
            {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("WaitInternalStopId"))
            {
                message.setWaitInternalStopId(Long.parseLong(safeNextText()));
            }
            else if(name.equalsIgnoreCase("ActualStartServiceTime"))
            {
                message.setActualStartServiceTime(readDate(name));
            }
            else if(name.equalsIgnoreCase("TimeQuality"))
            {
                message.setTimeQuality(readDataQuality());
            }
            else if(name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return message;
    }

    /**
     * Reads a route load request. Besides the user and region, it may carry the device's
     * maintenance hashes, assigned equipment, the route identity, co-driver ids and the current
     * position.
     */
    private Message readRouteLoadRequestMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteLoadRequestMessage routeLoadRequest = new RouteLoadRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("RegionId"))
            {
                routeLoadRequest.setRegionId(safeNextText());
            }
            else if (name.equalsIgnoreCase("UserId"))
            {
                routeLoadRequest.setUserId(safeNextText());
            }
            else if (name.equalsIgnoreCase("HashedUser"))
            {
                routeLoadRequest.setHashedUser(safeNextText());
            }
            else if (name.equalsIgnoreCase("ForPreview"))
            {
                // ForPreview and ForAcceptDecline are false unless their text is true, ignoring
                // case.
                routeLoadRequest.setForPreview(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("MaintenanceItemsHash"))
            {
                routeLoadRequest.setMaintenanceItemsHash(readMaintenanceItemsHash(name));
            }
            else if (name.equalsIgnoreCase("Equipment"))
            {
                routeLoadRequest.setEquipment(readEquipmentIdentityList(name));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                routeLoadRequest.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("RouteIdentity"))
            {
                routeLoadRequest.setRouteIdentity(readRouteIdentity(name));
            }
            else if (name.equalsIgnoreCase("ForAcceptDecline"))
            {
                routeLoadRequest.setForAcceptDecline(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("CoDriverIds"))
            {
                // CoDriverIds is an array of string elements, and only string children are kept.
                routeLoadRequest.setCoDriverIds(readArrayOfString(name));
            }
            else if (name.equalsIgnoreCase("CurrentPosition"))
            {
                routeLoadRequest.setCurrentPosition(readCoordinate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return routeLoadRequest;
    }

    /**
     * Reads a route identity. Region ignores case, but Date, Id and ServerRouteKey are matched
     * exactly.
     */
    private RouteIdentity readRouteIdentity(String elementName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteIdentity routeIdentity = new RouteIdentity();

        _parser.require(XmlPullParser.START_TAG, null, elementName);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if (name.equalsIgnoreCase("Region"))
            {
                // readRegionId reads the full Region element and keeps only its id text.
                routeIdentity.setRegion(readRegionId(name));
            }
            else if ("Date".equals(name))
            {
                routeIdentity.setDate(readDate(name));
            }
            else if ("Id".equals(name))
            {
                routeIdentity.setId(safeNextText());
            }
            else if ("ServerRouteKey".equals(name))
            {
                routeIdentity.setServerRouteKey(readPrimaryKey(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);

        return routeIdentity;
    }

    /**
     * Reads a version mismatch error carrying the current mobile and server versions.
     */
    private Message readSoftwareVersionErrorMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        SoftwareVersionErrorMessage message = new SoftwareVersionErrorMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if (name.equalsIgnoreCase("CurrentSoftwareVersion"))
            {
                // Both version strings are written into the version object the message already
                // holds. The inner loop ends on the CurrentSoftwareVersion end tag.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    String currentSoftwareVersionName = _parser.getName();

                    if (currentSoftwareVersionName.equalsIgnoreCase("CurrentMobileVersion"))
                    {
                        message.getCurrentSoftwareVersion().setCurrentMobileVersion(safeNextText());
                    }
                    else if (currentSoftwareVersionName.equalsIgnoreCase("CurrentServerVersion"))
                    {
                        message.getCurrentSoftwareVersion().setCurrentServerVersion(safeNextText());
                    }
                    else
                    {
                        ignoreTag(currentSoftwareVersionName);
                    }
                }
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads a start-of-day reply carrying the manifest and maintenance items.
     */
    private Message readStartDayMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StartDayMessage message = new StartDayMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("Id"))
            {
                // Id is parsed as an int here. A value past the int range throws
                // NumberFormatException.
                message.setId(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Manifest"))
            {
                message.setManifest(readManifestWithDetails(name));
            }
            else if ("MaintenanceItems".equals(name))
            {
                message.setMaintenanceItems(readMaintenanceItems(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads a start-of-day request: the user and region, the starting location and position, the
     * maintenance hashes held, and whether stops may be generated from GPS.
     */
    private Message readStartDayRequestMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StartDayRequestMessage message = new StartDayRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("RegionId"))
            {
                message.setRegionId(safeNextText());
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("UserId"))
            {
                message.setUserId(safeNextText());
            }
            else if (name.equalsIgnoreCase("HashedUser"))
            {
                message.setHashedUser(safeNextText());
            }
            else if (name.equalsIgnoreCase("Location"))
            {
                message.setLocation(readLocationIdentity(name));
            }
            else if (name.equalsIgnoreCase("CanGenerateStopsFromGps"))
            {
                message.setCanGenerateStopsFromGps(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("MaintenanceItemsHash"))
            {
                message.setMaintenanceItemsHash(readMaintenanceItemsHash(name));
            }
            else if (name.equalsIgnoreCase("Position"))
            {
                message.setPosition(readCoordinate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads the end of the day: arrival time, its quality, and the destination location.
     */
    private Message readEndDayMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        EndDayMessage message = new EndDayMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("Arrive"))
            {
                message.setArrivalTime(readDate(name));
            }
            else if (name.equalsIgnoreCase("TimeQuality"))
            {
                message.setDataQuality(readDataQuality());
            }
            else if (name.equalsIgnoreCase("Destination"))
            {
                message.setDestinationIdentity((readLocationIdentity(name)));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads a route load reply: the manifest, maintenance items, and driving directions.
     */
    private Message readRouteLoadMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteLoadMessage message = new RouteLoadMessage();
        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if (name.equalsIgnoreCase("ManifestWithDetails"))
            {
                message.setManifest(readManifestWithDetails(name));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                // Id is parsed as an int here, unlike most messages.
                message.setId(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("MaintenanceItems"))
            {
                message.setMaintenanceItems(readMaintenanceItems(name));
            }
            else if (name.equalsIgnoreCase("DrivingDirections"))
            {
                // readDrivingDirectionList checks the start tag but not the end tag. Its loop
                // still stops on the DrivingDirections end tag.
                message.setDrivingDirections(readDrivingDirectionList(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Collects GroupStop children in order and skips anything else.
     */
    private List<GroupStop> readGroupStopList(String elementName) throws NumberFormatException, IOException, XmlPullParserException
    {
        final List<GroupStop> groupStopList = new ArrayList<>();

        requireStartTag(elementName);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if ("GroupStop".equalsIgnoreCase(name))
            {
                GroupStop groupStop = readGroupStop(name);
                groupStopList.add(groupStop);
            }
            else
            {
                ignoreTag(name);
            }
        }

        requireEndTag(elementName);

        return groupStopList;
    }

    /**
     * Reads a full manifest. Stop alert ids and their trigger proximities arrive as two separate
     * maps keyed by internal stop id. They are merged into assignments only after the end tag, so
     * either may come first or be missing.
     */
    private ManifestWithDetails readManifestWithDetails(String elementName) throws NumberFormatException, IOException, XmlPullParserException
    {
        ManifestWithDetails manifestWithDetails = new ManifestWithDetails();
        // Both maps start empty so that the merge after the loop still runs when StopAlerts or
        // StopAlertTriggers is absent.
        HashMap<Long, List<Integer>> stopAlerts = new HashMap<>();
        HashMap<Long, List<Alert.TriggerProximity>> stopAlertTriggers = new HashMap<>();

        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if (name.equalsIgnoreCase("Route"))
            {
                manifestWithDetails.setRoute(readRoute(name));
            }
            else if (name.equalsIgnoreCase("StopsWithOrdersWithLineItems"))
            {
                manifestWithDetails.setStops(readStops(name));
            }
            else if (name.equalsIgnoreCase("Alerts"))
            {
                manifestWithDetails.setAlerts(readAlerts(name));
            }
            else if (name.equalsIgnoreCase("StopAlerts"))
            {
                // Replaces the empty default with the map parsed from the element.
                stopAlerts = readStopAlerts(name);
            }
            else if (name.equalsIgnoreCase("StopAlertTriggers"))
            {
                stopAlertTriggers = readStopAlertTriggers(name);
            }
            else if (name.equalsIgnoreCase("Options"))
            {
                // Options here become RegionOptions, the same reader used by the start-tracking
                // reply.
                manifestWithDetails.setRegionOptions(readRegionOptions(name));
            }
            else if (name.equalsIgnoreCase("SurveyAssignments"))
            {
                manifestWithDetails.setSurveyAssignments(readSurveyAssignments(name));
            }
            else if (name.equalsIgnoreCase("SurveyAssignmentRules"))
            {
                manifestWithDetails.setSurveyAssignmentRules(readSurveyAssignmentRules(name));
            }
            else if (name.equalsIgnoreCase("SurveyResponses"))
            {
                manifestWithDetails.setSurveyResponses(readSurveyResponses(name));
            }
            else if (name.equalsIgnoreCase("UserDefinedFieldsMetadataSettings"))
            {
                manifestWithDetails.setUdfMetadata(readUserDefinedFieldsMetadataSettings(name));
            }
            else if (name.equalsIgnoreCase("EquipmentAssignments"))
            {
                manifestWithDetails.setEquipmentAssignments(readEquipmentIdentityList(name));
            }
            else if (name.equalsIgnoreCase("GroupStops"))
            {
                manifestWithDetails.setGroupStops(readGroupStopList(name));
            }
            else if (name.equalsIgnoreCase("Signatures"))
            {
                manifestWithDetails.setSignatures(readSignatureList(name));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        // StopAlertAssignment.convertToAssignmentMap combines the two maps. How the lists are
        // paired is defined there.
        manifestWithDetails.setStopAlerts(StopAlertAssignment.convertToAssignmentMap(stopAlerts, stopAlertTriggers));

        return manifestWithDetails;
    }

    /**
     * Reads one group stop: actual arrival and departure times with their qualities, and its id.
     */
    private GroupStop readGroupStop(String elementName) throws NumberFormatException, IOException, XmlPullParserException
    {
        GroupStop groupStop = new GroupStop();

        requireStartTag(elementName);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            if ("ActualArrive".equalsIgnoreCase(name))
            {
                groupStop.setActualArrive(readDate(name));
            }
            else if ("ActualDepart".equalsIgnoreCase(name))
            {
                groupStop.setActualDepart(readDate(name));
            }
            else if ("ArrivalQuality".equalsIgnoreCase(name))
            {
                groupStop.setArrivalQuality(readDataQuality());
            }
            else if ("DepartureQuality".equalsIgnoreCase(name))
            {
                groupStop.setDepartureQuality(readDataQuality());
            }
            else if ("GroupStopId".equalsIgnoreCase(name))
            {
                groupStop.setGroupStopId(readLong());
            }
            else
            {
                ignoreTag(name);
            }
        }

        requireEndTag(elementName);

        return groupStop;
    }

    /**
     * Reads a GPS fix: position, time, an int speed, free-text information, and the message Id.
     */
    private Message readGpsMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        GpsMessage message = new GpsMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();

            if (name.equalsIgnoreCase("Position"))
            {
                message.setPosition(readCoordinate(name));
            }
            else if (name.equalsIgnoreCase("PositionDate"))
            {
                message.setPositionDate(readDate(name));
            }
            else if (name.equalsIgnoreCase("Speed"))
            {
                // Speed is parsed as an int, so fractional text such as 12.5 throws
                // NumberFormatException.
                message.setSpeed(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Information"))
            {
                message.setInformation(safeNextText());
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads an acknowledgment that lists the ids of the messages it covers.
     */
    private Message readBundleResponseMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        BundleResponseMessage message = new BundleResponseMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String name = _parser.getName();
            if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("MessageIds"))
            {
                // Each MessageIds child, whatever its name, adds one long id in document order.
                // The require confirms the parser is on that child's end tag.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerName = _parser.getName();
                    message.getMessageIds().add(Long.valueOf(safeNextText()));
                    _parser.require(XmlPullParser.END_TAG, null, innerName);
                }
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads an error reply with a code, a text message, and the message Id.
     */
    private Message readErrorMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        ErrorMessage message = new ErrorMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("Code"))
            {
                // Invalid is the default handed to readEnum and fixes the type as ErrorCode.
                message.setCode(readEnum(ErrorCode.Invalid));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Message"))
            {
                message.setMessage(safeNextText());
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads a logon: user, region, hashed user, whether this is a co-driver, and the message Id.
     */
    private Message readLogonMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        LogonMessage message = new LogonMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("UserId"))
            {
                message.setUserId(safeNextText());
            }
            else if (name.equalsIgnoreCase("RegionId"))
            {
                message.setRegionId(safeNextText());
            }
            else if (name.equalsIgnoreCase("HashedUser"))
            {
                message.setHashedUser(safeNextText());
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsCoDriver"))
            {
                message.setIsCoDriver(readBoolean());
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, messageName);
        
        return message;
    }

    /**
     * Reads a logon reply. Besides the user's names and ids, it reads assigned regions, equipment
     * types, routeless surveys with their assignments, UDF metadata, and an Options dictionary of
     * strings.
     */
    private Message readLogonResponseMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        LogonResponseMessage message = new LogonResponseMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("UserId"))
            {
                message.setUserId(safeNextText());
            }
            else if (name.equalsIgnoreCase("WorkerId"))
            {
                message.setWorkerId(safeNextText());
            }
            else if (name.equalsIgnoreCase("LastName"))
            {
                message.setLastName(safeNextText());
            }
            else if (name.equalsIgnoreCase("FirstName"))
            {
                message.setFirstName(safeNextText());
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsDriver"))
            {
                message.setDriver(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("AssignedRegions"))
            {
                // readArrayOfRegion keeps full Region objects here, unlike the places that keep
                // only a region id.
                message.setAssignedRegions(readArrayOfRegion(name));
            }
            else if (name.equalsIgnoreCase("EquipmentTypes"))
            {
                message.setEquipmentTypes(readEquipmentTypeList(name));
            }
            else if (name.equalsIgnoreCase("RoutelessSurveys"))
            {
                message.setRoutelessSurveys(readSurveys(name));
            }
            else if (name.equalsIgnoreCase("RoutelessSurveyAssignments"))
            {
                message.setRoutelessSurveyAssignments(readSurveyAssignments(name));
            }
            else if (name.equalsIgnoreCase("UserDefinedFieldsMetadataSettings"))
            {
                message.setUdfMetadata(readUserDefinedFieldsMetadataSettings(name));
            }
            else if ("Options".equalsIgnoreCase(_parser.getName()))
            {
                // Options holds item elements whose key and value elements each wrap a string
                // element, the same layout as the RegionOptions settings. The pairs go into the
                // message's own options map.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerName = _parser.getName();

                    if ("item".equalsIgnoreCase(innerName))
                    {
                        // Reset for every item so a missing key or value is stored as null, not
                        // the previous item's text.
                        String key = null;
                        String value = null;

                        while (XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            final String innerMostName = _parser.getName();

                            if ("key".equalsIgnoreCase(innerMostName))
                            {
                                // This actually consumes the child of the tag we're processing
                                // and moves past it.  We perform this dance, in order to maintain
                                // the next tag call that is at the head of the loop.  It's like
                                // peeking inside the child tag and discarding it.
                                _parser.nextTag();
                                _parser.require(XmlPullParser.START_TAG, null, "string");
                                key = safeNextText();

                                // This moves our current position to the end of the KEY tag
                                _parser.nextTag();
                            }
                            else if ("value".equalsIgnoreCase(innerMostName))
                            {
                                // This actually consumes the child of the tag we're processing
                                // and moves past it.  We perform this dance, in order to maintain
                                // the next tag call that is at the head of the loop.  It's like
                                // peeking inside the child tag and discarding it.
                                _parser.nextTag();
                                _parser.require(XmlPullParser.START_TAG, null, "string");
                                value = safeNextText();

                                // This moves our current position to the end of the VALUE tag
                                _parser.nextTag();
                            }
                            else
                            {
                                ignoreTag(innerMostName);
                            }
                        }

                        // A repeated key replaces the earlier value, and the put runs even when
                        // key or value was absent.
                        message.getOptions().put(key, value);
                    }
                    else
                    {
                        ignoreTag(innerName);
                    }
                }
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, messageName);
        return message;
    }

    /**
     * Reads a route start: the start time, its quality, and the message Id.
     */
    private Message readRouteStartMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteStartMessage message = new RouteStartMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();
            if (name.equalsIgnoreCase("Start"))
            {
                message.setStart(readDate(name));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("TimeQuality"))
            {
                message.setStartTimeDataQuality(readDataQuality());
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

    /**
     * Reads a route departure. The parameter holds the message's own tag name and is used for both
     * the start and end checks.
     */
    private Message readRouteDepartMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteDepartMessage message = new RouteDepartMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Depart"))
                message.setDepart(readDate(tagName));
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setDepartTimeDataQuality(readDataQuality());
            else
                ignoreTag(tagName);
           
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a route arrival: the time, its quality, and the message Id.
     */
    private Message readRouteArriveMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteArriveMessage message = new RouteArriveMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Arrive"))
                message.setArrive(readDate(tagName));
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setArriveTimeDataQuality(readDataQuality());
            else
                ignoreTag(tagName);
           
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a route completion: the time and distance with their qualities. The distance arrives
     * as ActualLegDistance and is stored through setDistance.
     */
    private Message readRouteCompleteMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteCompleteMessage message = new RouteCompleteMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Complete"))
                message.setComplete(readDate(tagName));
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setCompleteTimeDataQuality(readDataQuality());
            else if (tagName.equalsIgnoreCase("DistanceQuality"))
                message.setDistanceDataQuality(readDataQuality());
            else if (tagName.equalsIgnoreCase("ActualLegDistance"))
                message.setDistance(Double.parseDouble(safeNextText()));
            else 
                ignoreTag(tagName);
            
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a stop arrival: the time and its quality, plus wait details covering the wait stop id
     * and whether the wait is paid, planned or ongoing. Each flag is false unless its text is
     * true.
     */
    private Message readStopArriveMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StopArriveMessage message = new StopArriveMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();  
            if (tagName.equalsIgnoreCase("ActualArrivalTime"))
                message.setArrive(readDate(tagName));
            else if (tagName.equalsIgnoreCase("InternalStopId"))
                message.setInternalStopId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setArriveTimeDataQuality(readDataQuality());
            else if (tagName.equalsIgnoreCase("WaitInternalStopId"))
                message.setWaitInternalStopId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("IsWaitPaid"))
                message.setIsWaitPaid(Boolean.parseBoolean(safeNextText()));
            else if (tagName.equalsIgnoreCase("IsWaitPlanned"))
                message.setIsWaitPlanned(Boolean.parseBoolean(safeNextText()));
            else if (tagName.equalsIgnoreCase("IsWaiting"))
                message.setIsWaiting(Boolean.parseBoolean(safeNextText()));   
            else
                ignoreTag(tagName);
           
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a stop departure: time, distance and their qualities, undeliverable state and code,
     * redelivery and group stop links, the consignee, and whether the stop is suspended.
     */
    private Message readStopDepartMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StopDepartMessage message = new StopDepartMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Id"))
                message.setId(readLong());
            else if (tagName.equalsIgnoreCase("ActualDepartTime"))
                message.setDepart(readDate(tagName));
            else if (tagName.equalsIgnoreCase("InternalStopId"))
                message.setInternalStopId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setDepartTimeDataQuality(readDataQuality());
            else if (tagName.equalsIgnoreCase("DistanceQuality"))
                message.setDistanceDataQuality(readDataQuality());
            else if (tagName.equalsIgnoreCase("ActualDistance"))
                message.setDistance(Double.parseDouble(safeNextText()));
            else if (tagName.equalsIgnoreCase("Undeliverable"))
                message.setUndeliverable(Boolean.parseBoolean(safeNextText()));
            else if (tagName.equalsIgnoreCase("UndeliverableCode"))
                message.setUndeliverableCode(safeNextText());
            else if (tagName.equalsIgnoreCase("RedeliveryId"))
                message.setRedeliveryId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("Consignee"))
                message.setConsignee(safeNextText());
            else if (tagName.equalsIgnoreCase("GroupStopId"))
                message.setGroupStopId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("IsSuspended"))
                message.setSuspended(Boolean.parseBoolean(safeNextText()));
            else
                ignoreTag(tagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a group stop arrival keyed by the device's group stop id.
     */
    private Message readGroupStopArriveMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        GroupStopArriveMessage message = new GroupStopArriveMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("ArrivalTime"))
                message.setArrive(readDate(tagName));
            else if (tagName.equalsIgnoreCase("DeviceGroupStopId"))     
                message.setDeviceGroupStopId(Long.parseLong(safeNextText()));         
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setTimeQuality(readDataQuality());
            else
                ignoreTag(tagName);
           
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a group stop departure keyed by the device's group stop id.
     */
    private Message readGroupStopDepartMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        GroupStopDepartMessage message = new GroupStopDepartMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())            
        {
            String tagName = _parser.getName();
            if(tagName.equalsIgnoreCase("DepartureTime"))
                message.setDepart(readDate(tagName));
            else if(tagName.equalsIgnoreCase("DeviceGroupStopId"))
                message.setDeviceGroupStopId(Long.parseLong(safeNextText()));
            else if(tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if(tagName.equalsIgnoreCase("TimeQuality"))
                message.setTimeQuality(readDataQuality());
            else
                ignoreTag(tagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a request for location updates: region, employee, last update time, locations already
     * known, current position, a search substring, and the kind of locations wanted.
     */
    private Message readLocationsUpdateRequestMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        LocationsUpdateRequestMessage message = new LocationsUpdateRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())            
        {
            String tagName = _parser.getName();            
            if ("RegionId".equalsIgnoreCase(tagName))
                message.setRegionId(safeNextText());
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if ("EmployeeId".equalsIgnoreCase(tagName))
                message.setEmployeeId(safeNextText());
            else if ("LastUpdate".equalsIgnoreCase(tagName))
                message.setLastUpdate(readDate(tagName));
            else if ("KnownLocationIdentities".equalsIgnoreCase(tagName))
            {
                // The known identities are collected into a fresh list. The inner loop ends on the
                // wrapper's end tag without checking it, and only LocationIdentity children are
                // kept.
                ArrayList<ServiceLocationIdentity> identities = new ArrayList<ServiceLocationIdentity>();
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    tagName = _parser.getName();
                    if ("LocationIdentity".equalsIgnoreCase(tagName))
                        identities.add(readLocationIdentity(tagName));                       
                    else
                        ignoreTag(tagName);
                }
                message.setKnownLocationIdentities(identities);
            }            
            else if ("CurrentPosition".equalsIgnoreCase(tagName))
                message.setCurrentPosition(readCoordinate(tagName));
            else if ("Substring".equalsIgnoreCase(tagName))
                message.setSubstring(safeNextText());
            else if ("LocationUpdateType".equalsIgnoreCase(tagName))
                message.setLocationUpdateType(readEnum(LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation));
            else
                ignoreTag(tagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads location changes in three groups. Added and updated locations are read in full, and
     * deleted ones only as identities. All of them are appended to lists the message already
     * holds.
     */
    private Message readLocationsUpdateMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        LocationsUpdateMessage message = new LocationsUpdateMessage();
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())            
        {
            String tagName = _parser.getName();            
            if ("Added".equalsIgnoreCase(tagName))
            {   
                // Id is accepted inside Added as well as at message level. Both set the same
                // field, and the last one read wins.
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    tagName = _parser.getName();
                    if ("Location".equalsIgnoreCase(tagName))
                        message.getAdded().add(readLocation(tagName));                      
                    else if (tagName.equalsIgnoreCase("Id"))
                        message.setId(Long.parseLong(safeNextText()));
                    else
                        ignoreTag(tagName);
                }
            }
            else if ("Updated".equalsIgnoreCase(tagName))
            {
                while(XmlPullParser.START_TAG == _parser.nextTag()) {
                    tagName = _parser.getName();
                    if ("Location".equalsIgnoreCase(tagName))
                        message.getUpdated().add(readLocation(tagName));                        
                    else 
                        ignoreTag(tagName);
                }                
            }
            else if ("Deleted".equalsIgnoreCase(tagName))
            {
                while(XmlPullParser.START_TAG == _parser.nextTag()) {
                    tagName = _parser.getName();
                    if ("LocationIdentity".equalsIgnoreCase(tagName))
                        message.getDeleted().add(readLocationIdentity(tagName));                        
                    else 
                        ignoreTag(tagName);
                }
            }
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else
                ignoreTag(tagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads a single survey response and rebuilds its SurveyAssignment from fields that arrive
     * loose in the message element. The assignment is built after the loop so those fields can
     * come in any order.
     */
    private Message readSurveyResponseMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        SurveyResponseMessage message = new SurveyResponseMessage();
        SurveyResponse response = new SurveyResponse();
        
        // The defaults stand when an element is absent: PerformedAt.None, stop id -1, and null
        // equipment, order and line item ids.
        PerformedAt performedAt = PerformedAt.None;
        long internalStopId = -1;
        EquipmentIdentity equipmentIdentity = null;
        String orderId = null;
        String lineItemId = null;
        
        // No start-tag check is made. The loop begins at the first child, and the end tag is
        // checked only after the assignment is built.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("Responses".equalsIgnoreCase(tagName))
            {
                // Answers are appended to the response's control list, so more than one Responses
                // element builds up.
                response.getFormControlInstances().addAll(readListOfQuestionResponse(tagName));
            }
            //surveyAssignment fields
            else if ("PerformedAt".equalsIgnoreCase(tagName))
            {
                performedAt = readEnum(PerformedAt.None);
            }
            else if ("InternalStopId".equalsIgnoreCase(tagName))
            {
                internalStopId = Long.parseLong(safeNextText());
            }
            else if ("Equipment".equalsIgnoreCase(tagName))
            {
                equipmentIdentity = readEquipmentIdentity(tagName);
            }
            else if ("Id".equalsIgnoreCase(tagName))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if("OrderId".equalsIgnoreCase(tagName))
            {
                orderId = safeNextText();
            }
            else if("LineItemId".equalsIgnoreCase(tagName))
            {
                lineItemId = safeNextText();
            }
            else if ("SurveyAssignmentId".equalsIgnoreCase(tagName))
            {
                response.setSurveyAssignmentId(safeNextText());
            }
            else
            {
                ignoreTag(tagName);
            }            
        }
        
        //Create SurveyAssignment
        SurveyAssignment surveyAssignment = new SurveyAssignment(
            performedAt,
            new StopIdentity(internalStopId),
            new PrimaryKey(),
            new PrimaryKey(),
            orderId,
            lineItemId);
        // Equipment and the assignment id are set after construction. The assignment id is copied
        // from the response so both carry the same value.
        surveyAssignment.setEquipmentIdentity(equipmentIdentity);
        surveyAssignment.setSurveyAssignmentId(response.getSurveyAssignmentId());
        
        response.setSurveyAssignment(surveyAssignment);
        // The response now holds the rebuilt assignment and the answers, and it is the message's
        // only payload.
        message.setResponse(response);
        
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Reads projected route and stop times. It checks neither its start nor its end tag, and
     * matches names with exact case. The loop ends on this element's end tag, where the dispatcher
     * expects the parser to be.
     */
    private Message readUpdateProjectionsMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        UpdateProjectionsMessage message = new UpdateProjectionsMessage();

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("RouteComplete".equals(tagName))
            {
                message.setRouteComplete(readDate(tagName));
            }
            else if ("RouteArrive".equals(tagName))
            {
                message.setRouteArrive(readDate(tagName));
            }
            else if ("StopProjections".equals(tagName))
            {
                // readStopProjections also checks no tags and stops on the StopProjections end
                // tag.
                message.setStopProjections(readStopProjections(tagName));
            }
            else if ("Id".equals(tagName))
            {
            	message.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }            
        }
        
        return message;
    }
    
    /**
     * Collects StopProjection children, matched with exact case, in order. No tag checks are made,
     * and the loop stops on the parent's end tag.
     */
    private List<StopProjection> readStopProjections(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        List<StopProjection> result = new ArrayList<StopProjection>();
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("StopProjection".equals(tagName))
            {
                result.add(readStopProjection(tagName));
            }
            else
            {
                ignoreTag(tagName);
            }            
        }
        
        return result;
    }
    
    /**
     * Reads one projection: an internal stop id and its projected arrival. Names are matched with
     * exact case and no tags are checked.
     */
    private StopProjection readStopProjection(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StopProjection stopProjection = new StopProjection();
        
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("InternalStopId".equals(tagName))
            {
                stopProjection.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if ("ProjectedArrival".equals(tagName)) 
            {
                stopProjection.setProjectedArrival(readDate(tagName));
            }
            else
            {
                ignoreTag(tagName);
            }            
        }
        
        return stopProjection;
    }
    
    /**
     * Reads a coordinate with start and end times. Names are matched with exact case, no tags are
     * checked, and the loop stops on the element's end tag.
     */
    private StationaryPoint readStationaryPoint(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        StationaryPoint stationaryPoint = new StationaryPoint();
        
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("Coordinate".equals(tagName))
            {
                stationaryPoint.setCoordinate(readCoordinate(tagName));
            }
            else if("StartTime".equals(tagName))
            {
                stationaryPoint.setStartTime(readDate(tagName));
            }
            else if ("EndTime".equals(tagName))
            {
                stationaryPoint.setEndTime(readDate(tagName));
            }
            else
            {
                ignoreTag(tagName);
            }            
        }
        
        return stationaryPoint;
    }
    
    /**
     * Collects QuestionResponse children in order, each as a FormControlInstance, then confirms
     * the end tag named by endTag.
     */
    private List<FormControlInstance> readListOfQuestionResponse(String endTag) throws NumberFormatException, XmlPullParserException, IOException
    {
        ArrayList<FormControlInstance> questionResponses = new ArrayList<FormControlInstance>();
        
        // Same effect as the usual while loop. It breaks on the first event that is not a start
        // tag, which nextTag guarantees is an end tag, here the one checked below.
        while (true)
        {
            int type = _parser.nextTag();
            if (XmlPullParser.START_TAG == type)
            {
                String tagName = _parser.getName();
                if ("QuestionResponse".equalsIgnoreCase(tagName))
                {
                    questionResponses.add(readQuestionResponse(tagName));                    
                }
                else
                {
                    ignoreTag(tagName);                    
                }
            }
            else
            {
                break;
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, endTag);
        return questionResponses;
    }
    
    /**
     * Builds a FormControlInstance around a new Question. Question fields and a QuestionResponse
     * are filled from the children, and the attachment path is settled only after every child has
     * been read.
     */
    private FormControlInstance readQuestionResponse(String endTag) throws NumberFormatException, XmlPullParserException, IOException
    {
        FormControlInstance instance = new FormControlInstance();
        // The control is always a Question here, which lets the ResponseType branch cast it
        // safely.
        instance.setFormControl(new Question());
        QuestionResponse questionResponse = new QuestionResponse();
        
        // raw attachment content, stored after parsing as a temp file or a placeholder path
        byte[] attachment = null;

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();  
            // SurveyCode and Descriptor go on the question, while Value, IsPositive, AnsweredTime
            // and ExtraData go on the response.
            if (tagName.equalsIgnoreCase("SurveyCode"))
            {
                instance.getFormControl().setSurveyCode(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Descriptor"))
            {
                instance.getFormControl().setDescriptor(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Value"))
            {
                questionResponse.setValue(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("ResponseType"))
            {
                ((Question) instance.getFormControl()).setResponseType(readEnum(Question.ResponseType.None));
            }
            else if (tagName.equalsIgnoreCase("IsPositive"))
            {
                questionResponse.setPositive(Boolean.parseBoolean(safeNextText()));
            }
            else if (tagName.equalsIgnoreCase("AnsweredTime"))
            {
                questionResponse.setAnswerTime(readDate(tagName));
            }
            else if (tagName.equalsIgnoreCase("AttachmentPath"))
            {
                // overwritten below when an Attachment element is present
                questionResponse.setAttachmentPath(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Attachment"))
            {
                // readAttachment returns the decoded Data bytes, or null if the element has no
                // Data child.
                attachment = readAttachment(tagName);
            }
            else if (tagName.equalsIgnoreCase("ExtraData"))
            {
                //set ExtraData on QuestionResponse
                questionResponse.setExtraData(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("RepetitionNumber"))
            {
                // RepetitionNumber is parsed as an int. Empty text throws NumberFormatException.
                instance.setRepetitionNumber(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
            
        }
        // With extra data on, the bytes go into a new temp file named by a random UUID and its
        // absolute path is recorded. A write failure throws IOException out of the whole read.
        if (attachment != null &&  _readExtraData){
            File file = new File(ZenverixApplication.getInstance().getTempDirectory(), UUID.randomUUID().toString());
            FileUtil.writeBytes(file, attachment);
            questionResponse.setAttachmentPath(file.getAbsolutePath());
        } else if (attachment != null) {
            // With extra data off, only the marker text PLACEHOLDER is stored. No file is written,
            // but the path is still set, so it is not the AttachmentPath text that was read.
            questionResponse.setAttachmentPath("PLACEHOLDER");
        }
        
        instance.setQuestionResponse(questionResponse);
        // Checked only after the file step. The loop above already ended on this end tag.
        _parser.require(XmlPullParser.END_TAG, null, endTag);
        return instance;
    }

   /**
    * Returns the decoded Data child, or null if there is none. If Data appears twice, the last one
    * wins.
    */
   private byte[] readAttachment(String name) throws IOException, XmlPullParserException
   {
      byte[] data = null;
      _parser.require(XmlPullParser.START_TAG, null, name);
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Data"))
            data = readFile(tag);
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);
      return data;
   }

   /**
    * Unlike readByteArray, it checks the start and end tag around the Base64 text. Malformed
    * Base64 throws IllegalArgumentException.
    */
   private byte[] readFile(final String name) throws IOException, XmlPullParserException
   {
      _parser.require(XmlPullParser.START_TAG, null, name);
      final String base64EncodedData = safeNextText();
      byte[] data = Base64.decode(base64EncodedData, Base64.DEFAULT);
      _parser.require(XmlPullParser.END_TAG, null, name);
      return data;
   }

   /**
    * Reads a device status report: its timestamp, the battery state, and the message Id.
    */
   private DeviceStatusMessage readDeviceStatusMessage(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final DeviceStatusMessage message = new DeviceStatusMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("StatusTimestamp"))
            message.setStatusTimestamp(readDate(tag));
         else if (tag.equalsIgnoreCase("CurrentBattery"))
            message.setCurrentBattery(readBattery(tag));
         else if (tag.equalsIgnoreCase("Id"))
            message.setId(Long.parseLong(safeNextText()));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   /**
    * Reads a request for the routes assigned to a user. Names are matched with exact case.
    */
   private AssignedRoutesRequestMessage readAssignedRoutesRequestMessage(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final AssignedRoutesRequestMessage message = new AssignedRoutesRequestMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("RegionId".equals(tag))
            message.setRegionId(safeNextText());
         else if ("UserId".equals(tag))
            message.setUserId(safeNextText());
         else if ("HashedUser".equals(tag))
            message.setHashedUser(safeNextText());
         else if ("Id".equals(tag))
            message.setId(Long.parseLong(safeNextText()));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   /**
    * Reads the list of routes assigned to a user. Routes and Id are matched with exact case.
    */
   private AssignedRoutesMessage readAssignedRoutesMessage(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final AssignedRoutesMessage message = new AssignedRoutesMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Routes".equals(tag))
            message.setRoutes(readArrayOfRoute(tag));
         else if ("Id".equals(tag))
            message.setId(Long.parseLong((safeNextText())));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   /**
    * Collects Route children in order, matching Route ignoring case.
    */
   private ArrayList<Route> readArrayOfRoute(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final ArrayList<Route> routes = new ArrayList<Route>();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if ("Route".equalsIgnoreCase(tag))
            routes.add(readRoute(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return routes;
   }

   /**
    * Reads battery state. Charge is a double, and status, source and health use Unknown as the
    * enum default.
    */
   private Battery readBattery(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      Battery battery = new Battery();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Charge"))
            battery.setCharge(Double.parseDouble(safeNextText()));
         else if (tag.equalsIgnoreCase("ChargeStatus"))
            battery.setChargeStatus(readEnum(Battery.ChargingStatus.Unknown));
         else if (tag.equalsIgnoreCase("ChargeSource"))
            battery.setChargeSource(readEnum(Battery.ChargingSource.Unknown));
         else if (tag.equalsIgnoreCase("CurrentHealth"))
            battery.setCurrentHealth(readEnum(Battery.Health.Unknown));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return battery;
   }

   /**
    * Reads a service location identity: region id, server key, type and id.
    */
   private ServiceLocationIdentity readLocationIdentity(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      ServiceLocationIdentity identity = new ServiceLocationIdentity();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Region".equalsIgnoreCase(tag))
            identity.setRegion(readRegionId(tag));
         else if ("ServerKey".equalsIgnoreCase(tag))
            identity.setServerKey(readPrimaryKey(tag));
         else if ("Type".equalsIgnoreCase(tag))
            identity.setType(safeNextText());
         else if ("Id".equalsIgnoreCase(tag))
            identity.setId(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return identity;
   }

   /**
    * Reads an address made of two lines, three region levels, a postal code and a country, all
    * kept as text.
    */
   private Address readAddress(final String name) throws XmlPullParserException, IOException
   {
      Address address = new Address();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Line1"))
            address.setLine1(safeNextText());
         else if (tag.equalsIgnoreCase("Line2"))
            address.setLine2(safeNextText());
         else if (tag.equalsIgnoreCase("Region1"))
            address.setRegion1(safeNextText());
         else if (tag.equalsIgnoreCase("Region2"))
            address.setRegion2(safeNextText());
         else if (tag.equalsIgnoreCase("Region3"))
            address.setRegion3(safeNextText());
         else if (tag.equalsIgnoreCase("PostalCode"))
            address.setPostalCode(safeNextText());
         else if (tag.equalsIgnoreCase("Country"))
            address.setCountry(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return address;
   }

   /**
    * Reads a coordinate. Latitude and Longitude are parsed as ints, so the XML carries whole
    * numbers, and text such as 40.5 throws NumberFormatException.
    */
   private Coordinate readCoordinate(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      Coordinate coordinate = new Coordinate();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Latitude"))
            coordinate.setLatitude(Integer.parseInt((safeNextText())));
         else if (tag.equalsIgnoreCase("Longitude"))
            coordinate.setLongitude(Integer.parseInt((safeNextText())));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return coordinate;
   }

   /**
    * Collects Coordinate children in order.
    */
   private List<Coordinate> readArrayOfCoordinate(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      List<Coordinate> coordinates = new ArrayList<Coordinate>();
      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Coordinate"))
            coordinates.add(readCoordinate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return coordinates;
   }

   /**
    * Reads planned, actual and projected times. Any of them whose text fails to parse is left null
    * by readDate.
    */
   private DateTimeSet readDateTimeSet(String name) throws XmlPullParserException, IOException
   {
      DateTimeSet dateTimeSet = new DateTimeSet();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Planned"))
            dateTimeSet.setPlanned(readDate(tag));
         else if (tag.equalsIgnoreCase("Actual"))
            dateTimeSet.setActual(readDate(tag));
         else if (tag.equalsIgnoreCase("Projected"))
            dateTimeSet.setProjected(readDate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return dateTimeSet;
   }

   /**
    * Reads a full service location: identity fields, name, address, coordinates, phone numbers,
    * URL, delivery radius, user fields, last order date, consignee history, service area polygon,
    * contacts and entry point.
    */
   private ServiceLocation readLocation(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      ServiceLocation location = new ServiceLocation();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Region"))
            location.setRegion(readRegionId(tag));
         else if (tag.equalsIgnoreCase("ServerKey"))
            location.setServerKey(readPrimaryKey(tag));
         else if (tag.equalsIgnoreCase("Id"))
            location.setId(safeNextText());
         else if (tag.equalsIgnoreCase("Type"))
            location.setType(safeNextText());
         else if (tag.equalsIgnoreCase("Name"))
            location.setName(safeNextText());
         else if (tag.equalsIgnoreCase("Address"))
            location.setAddress(readAddress(tag));
         else if (tag.equalsIgnoreCase("Coordinate"))
            location.setCoordinate(readCoordinate(tag));
         else if (tag.equalsIgnoreCase("PhoneNumber"))
            location.setPhoneNumber(readPhoneNumber(tag));
         else if (tag.equalsIgnoreCase("AlternatePhoneNumber"))
            location.setAlternatePhoneNumber(readPhoneNumber(tag));
         else if (tag.equalsIgnoreCase("Url"))
            location.setUrl(safeNextText());
         else if (tag.equalsIgnoreCase("DeliveryRadius"))
            location.setDeliveryRadius(Double.parseDouble(safeNextText()));
         else if (tag.equalsIgnoreCase("UserDefinedFields"))
            location.setUserDefined(readUserDefined(tag));
         else if (tag.equalsIgnoreCase("LastOrderDate"))
            location.setLastOrderDate(readDate(tag));
         else if (tag.equalsIgnoreCase("ConsigneeHistory"))
            location.setConsigneeHistory(readConsigneeHistory(tag, location));
         else if (tag.equalsIgnoreCase("ServiceArea"))
            location.setServiceArea(readPolygon(tag));
         else if (tag.equalsIgnoreCase("ContactName"))
            location.setContactName(safeNextText());
         else if (tag.equalsIgnoreCase("AlternateContactName"))
            location.setAlternateContactName(safeNextText());
         else if (tag.equalsIgnoreCase("EntryPoint"))
            location.setEntryPoint(readCoordinate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return location;
   }

   /**
    * Builds a Polygon from the Points child. Other children are skipped.
    */
   private Polygon readPolygon(String name) throws NumberFormatException, IOException, XmlPullParserException
   {
      // Starts empty so that a ServiceArea without Points still gives a Polygon with no points.
      List<Coordinate> points = new ArrayList<Coordinate>();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Points"))
            points = readArrayOfCoordinate(tag);
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);

      return new Polygon(points);
   }

   /**
    * Each string in Consignees becomes its own ConsigneeHistory tied to the identity passed in.
    * readLocation passes the ServiceLocation it is still filling.
    */
   private List<ConsigneeHistory> readConsigneeHistory(String name, ServiceLocationIdentity locationIdentity) throws XmlPullParserException, IOException
   {
      List<ConsigneeHistory> consigneeHistories = new ArrayList<ConsigneeHistory>();

      _parser.require(XmlPullParser.START_TAG, null, name);
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Consignees".equalsIgnoreCase(tag))
         {
            final List<String> consignees = readArrayOfString(tag);
            for (String consignee : consignees)
            {
               ConsigneeHistory history = new ConsigneeHistory();
               history.setConsignee(consignee);
               history.setLocationIdentity(locationIdentity);
               consigneeHistories.add(history);
            }
         }
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return consigneeHistories;
   }

   /**
    * Reads a phone number. Only ForCall is kept, and every other child is skipped.
    */
   private PhoneNumber readPhoneNumber(String name) throws XmlPullParserException, IOException
   {
      PhoneNumber res = new PhoneNumber();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         String tag = _parser.getName();
         if ("ForCall".equalsIgnoreCase(tag))
            res.setPhoneNumber(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return res;
   }

   /**
    * Reads the whole Region element but returns only its id. Description and server key are
    * dropped.
    */
   private String readRegionId(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final Region r = readRegion(name);
      return r.getId();
   }

   /**
    * Reads a region: id, description and a numeric server key written into the region's existing
    * key object.
    */
   private Region readRegion(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final Region r = new Region();

      _parser.require(XmlPullParser.START_TAG, null, name);
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Id"))
            r.setId(safeNextText());
         else if (tag.equalsIgnoreCase("Description"))
            r.setDescription(safeNextText());
         else if (tag.equalsIgnoreCase("ServerKey"))
         {
            final String lv = safeNextText();
            // An empty ServerKey element becomes -1 instead of a NumberFormatException.
            r.getServerKey().setValue(TextUtils.isEmpty(lv) ? -1 : Long.parseLong(lv));
         }
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);

      return r;
   }

   /**
    * Collects Region children in order, keeping them whole.
    */
   private List<Region> readArrayOfRegion(String name) throws NumberFormatException, IOException, XmlPullParserException
   {
      List<Region> regions = new ArrayList<Region>();
      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Region".equalsIgnoreCase(tag))
            regions.add(readRegion(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);

      return regions;
   }

   /**
    * Reads one hash per maintenance list the device holds: stop cancel codes, quantity reasons,
    * undeliverable codes, surveys, canned texts, print templates, delay and break reasons, SKUs,
    * screen components, equipment types, text aliases and several reason code lists.
    */
   private MaintenanceItemsHash readMaintenanceItemsHash(String name) throws XmlPullParserException, IOException
    {
        final MaintenanceItemsHash miHash = new MaintenanceItemsHash();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tag = _parser.getName();

            if (tag.equalsIgnoreCase("StopCancelCodesHash"))
                miHash.setStopCancelCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("QuantityReasonCodesHash"))
                miHash.setQuantityReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("UndeliverableStopCodesHash"))
                miHash.setUndeliverableStopCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("SurveysHash"))
                miHash.setSurveysHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("CannedTextMessagesHash"))
                miHash.setCannedTextMessagesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("PrintTemplatesHash"))
                miHash.setPrintTemplatesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("DelayReasonCodesHash"))
                miHash.setDelayReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("BreakReasonCodesHash"))
                miHash.setBreakReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("SkuListHash"))
                miHash.setSkuListHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("ScreenComponentsHash"))
                miHash.setScreenComponentsHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("EquipmentTypesHash"))
                miHash.setEquipmentTypesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("TextAliasesHash"))
                miHash.setTextAliasesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("RouteTenderReasonCodesHash"))
                miHash.setRouteTenderReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("RouteOptimizationRejectionReasonCodesHash"))
                miHash.setRouteOptimizationRejectionReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("OrderCancelReasonCodesHash"))
                miHash.setOrderCancelReasonCodesHash(readPlatformIndependentHash(tag));
            else
                ignoreTag(tag);
        }

        _parser.require(XmlPullParser.END_TAG, null, name);
        return miHash;
    }

    /**
     * Returns null if there is no Value child, or if reading or converting its text throws
     * IOException or XmlPullParserException. The failure is logged and parsing goes on.
     */
    private PlatformIndependentHash readPlatformIndependentHash(String name) throws XmlPullParserException, IOException
    {
        PlatformIndependentHash hash = null;
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tag = _parser.getName();

            if (tag.equalsIgnoreCase("Value"))
            {
                try
                {
                    // PlatformIndependentHash.fromString turns the text into a hash, and its
                    // format is defined there.
                    hash = PlatformIndependentHash.fromString(safeNextText());
                }
                catch (IOException | XmlPullParserException e)
                {
                    _logger.error("Caught an exception when trying to read platform independent hash with message: " + e.getMessage(), e);
                }
            }
            else
                ignoreTag(tag);
        }

        _parser.require(XmlPullParser.END_TAG, null, name);
        return hash;
    }

    /**
     * Reads a route: identity, times as DateTimeSets, origin and destination, user fields, planned
     * distance, flags, assigned drivers, tenders and dead-head miles.
     */
    private Route readRoute(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        Route route = new Route();

        _parser.require(XmlPullParser.START_TAG, null, rootName);

        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if (name.equalsIgnoreCase("Region"))
            {
                route.setRegion(readRegionId(name));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                route.setId(safeNextText());
            }
            else if (name.equalsIgnoreCase("LastMessageId"))
            {
                // LastMessageId is parsed through readLong. Empty text throws
                // NumberFormatException.
                route.setLastMessageId(readLong());
            }
            else if (name.equalsIgnoreCase("Date"))
            {
                route.setDate(readDate(name));
            }
            else if (name.equalsIgnoreCase("Description"))
            {
                route.setDescription(safeNextText());
            }
            else if (name.equalsIgnoreCase("Start"))
            {
                route.setStart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Depart"))
            {
                route.setDepart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Arrive"))
            {
                route.setArrive(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Complete"))
            {
                route.setComplete(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Origin"))
            {
                route.setOrigin(readLocation(name));
            }
            else if (name.equalsIgnoreCase("Destination"))
            {
                route.setDestination(readLocation(name));
            }
            else if (name.equalsIgnoreCase("ServerRouteKey"))
            {
                route.setServerRouteKey(readPrimaryKey(name));
            }
            else if (name.equalsIgnoreCase("UserDefinedFields"))
            {
                route.setUserDefined(readUserDefined(name));
            }
            else if (name.equalsIgnoreCase("PlannedDistance"))
            {
                route.setPlannedDistance(Double.parseDouble(safeNextText()));
            }
            else if (name.equalsIgnoreCase("LastStopIsDestination"))
            {
                route.setLastStopIsDestination(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsLoaded"))
            {
                route.setLoaded(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("AssignedDrivers"))
            {
                route.setAssignedDrivers(readArrayOfEmployee(name));
            }
            else if (name.equalsIgnoreCase("IsSuspended"))
            {
                route.setSuspended(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("RouteTenders"))
            {
                // Tenders are added to the route's existing list, so repeated RouteTenders
                // elements build up.
                route.getRouteTenders().addAll(readRouteTenderList(name));
            }
            else if (name.equalsIgnoreCase("DeadHeadMiles"))
            {
                // DeadHeadMiles uses readDouble. Empty text throws NumberFormatException.
                route.setDeadHeadMiles(readDouble());
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return route;
    }

    /**
     * Collects RouteTender children in order and skips anything else.
     */
    private List<RouteTender> readRouteTenderList(final String name) throws XmlPullParserException, IOException
    {
        final List<RouteTender> list = new ArrayList<RouteTender>();
        _parser.require(XmlPullParser.START_TAG, null, name);
        String routeTenderListElementName;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            routeTenderListElementName = _parser.getName();
            if ("RouteTender".equalsIgnoreCase(routeTenderListElementName))
            {
                list.add(readRouteTender(routeTenderListElementName));
            }
            else
            {
                ignoreTag(routeTenderListElementName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, name);
        return list;
    }

    /**
     * Reads one tender: the driver and the tender state, with None as the enum default.
     */
    private RouteTender readRouteTender(final String rootName) throws IOException, XmlPullParserException
    {
        final RouteTender result = new RouteTender();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if ("DriverId".equalsIgnoreCase(name))
                result.setDriverId(safeNextText());
            else if ("TenderState".equalsIgnoreCase(name))
                result.setState(readEnum(RouteTenderState.None));
            else
                ignoreTag(name);

        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return result;
    }

    /**
     * Reads one stop together with its orders, line items and the two int hashes sent for it.
     */
    private StopWithOrdersWithLineItems readStopWithOrdersWithLineItems(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final StopWithOrdersWithLineItems stopWithOrdersWithLineItems = new StopWithOrdersWithLineItems();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Stop".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setStop(readStop(name));
            }
            else if ("OrdersWithLineItems".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setOrdersWithLineItems(readOrdersWithLineItems(name));
            }
            else if ("StopHash".equalsIgnoreCase(name))
            {
                // The hashes are parsed as ints. Text past the int range throws
                // NumberFormatException.
                stopWithOrdersWithLineItems.setStopHash(Integer.parseInt(safeNextText()));
            }
            else if ("OrdersWithLineItemsHash".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setOrdersWithLineItemsHash(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stopWithOrdersWithLineItems;
    }

    /**
     * Collects OrderWithLineItems children in order.
     */
    private List<OrderWithLineItems> readOrdersWithLineItems(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<OrderWithLineItems> ordersWithLineItems = new ArrayList<OrderWithLineItems>();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if ("OrderWithLineItems".equalsIgnoreCase(name))
            {
                ordersWithLineItems.add(readOrderWithLineItem(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return ordersWithLineItems;
    }

    /**
     * Reads one order and its line items.
     */
    private OrderWithLineItems readOrderWithLineItem(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final OrderWithLineItems orderWithLineItems = new OrderWithLineItems();

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Order".equalsIgnoreCase(name))
            {
                orderWithLineItems.setOrder(readOrder(name));
            }
            else if ("LineItems".equalsIgnoreCase(name))
            {
                orderWithLineItems.setLineItems(readLineItemList(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return orderWithLineItems;
    }

    /**
     * Reads an order: descriptor, instructions, stop id, order id, quantity, preferred line item
     * type, user fields, cancel state, consignee, signature key and hazmat types.
     */
    private Order readOrder(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Order order = new Order();

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Descriptor".equalsIgnoreCase(name))
            {
                order.setDescriptor(safeNextText());
            }
            else if ("Instructions".equalsIgnoreCase(name))
            {
                order.setInstructions(safeNextText());
            }
            else if ("InternalStopId".equalsIgnoreCase(name))
            {
                order.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if ("OrderId".equalsIgnoreCase(name))
            {
                order.setOrderId(safeNextText());
            }
            else if ("Quantity".equalsIgnoreCase(name))
            {
                order.setQuantity(readQuantity(name));
            }
            else if ("LineItemPreference".equalsIgnoreCase(name))
            {
                // Delivery is the default handed to readEnum and fixes the type as
                // Order.LineItemTypeDefault.
                order.setLineItemPreference(readEnum(Order.LineItemTypeDefault.Delivery));
            }
            else if ("UserDefinedFields".equalsIgnoreCase(name))
            {
                order.setUserDefined(readUserDefined(name));
            }
            else if ("IsCancelled".equalsIgnoreCase(name))
            {
                // isCancelled(boolean) is the setter used for IsCancelled.
                order.isCancelled(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Consignee".equalsIgnoreCase(name))
            {
                order.setConsignee(safeNextText());
            }
            else if ("IsConsigneeHelperCaptured".equalsIgnoreCase(name))
            {
                order.setConsigneeHelperCaptured(Boolean.parseBoolean(safeNextText()));
            }
            else if ("SignatureKey".equalsIgnoreCase(name))
            {
                // The key is read into a temporary PrimaryKey and only its value is copied into
                // the order's existing signature key. The Value child must be present, because
                // readPrimaryKey returns null without it.
                final PrimaryKey temp = readPrimaryKey(name);
                order.getSignatureKey().setValue(temp.getValue());
            }
            else if ("HazmatTypeFlags".equalsIgnoreCase(name))
            {
                final String nextText = safeNextText();
                // Empty flag text leaves the hazmat types as they were. Otherwise the
                // space-separated names are parsed into an enum set, so two names separated by a
                // space give a set of two.
                if (!nextText.isEmpty())
                {
                    order.setHazmatTypes(EnumParser.readEnumSet(nextText, HazmatType.class, EnumParser.EnumSeparator.SPACE));
                }

            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return order;
    }

    /**
     * Reads a stop. Most names ignore case, but PlannedDistance, IsSignatureRequired,
     * IsConsigneeRequired, StopReasonCode, IsSuspended and GroupStopKey are matched exactly.
     */
    private Stop readStop(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Stop stop = new Stop();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("InternalStopId"))
            {
                stop.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Quantity"))
            {
                stop.setQuantity(readQuantity(name));
            }
            else if (name.equalsIgnoreCase("Type"))
            {
                // None is the default handed to readEnum and fixes the type as StopType.
                stop.setType(readEnum(StopType.None));
            }
            else if (name.equalsIgnoreCase("PlannnedSequence"))
            {
                // The element is spelled PlannnedSequence in the XML, and only that spelling,
                // ignoring case, is matched here.
                stop.setPlannedSequence(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ActualSequence"))
            {
                stop.setActualSequence(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsCanceled"))
            {
                stop.isCanceled(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ServiceStart"))
            {
                stop.setServiceStart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Window1"))
            {
                stop.setWindow1(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Window2"))
            {
                stop.setWindow2(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Hours"))
            {
                stop.setHours(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Instructions"))
            {
                stop.setInstructions(safeNextText());
            }
            else if (name.equalsIgnoreCase("Arrive"))
            {
                stop.setArrive(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("ArrivalQuality"))
            {
                // Arrival quality is set on the arrival set that getArrive returns at this moment,
                // not on a separate stop field.
                stop.getArrive().setDataQuality(readDataQuality());
            }

            else if (name.equalsIgnoreCase("Depart"))
            {
                stop.setDepart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Location"))
            {
                stop.setLocation(readLocation(name));
            }
            else if (name.equalsIgnoreCase("ServerRouteKey"))
            {
                stop.setServerRouteKey(readPrimaryKey(name));
            }
            else if (name.equalsIgnoreCase("WaitInternalStopId"))
            {
                stop.setWaitInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ChainedInternalStopId"))
            {
                stop.setChainedInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("UserDefinedFields"))
            {
                stop.setUserDefined(readUserDefined(name));
            }
            else if ("PlannedDistance".equals(name))
            {
                stop.setPlannedDistance(Double.parseDouble(safeNextText()));
            }
            else if ("IsSignatureRequired".equals(name))
            {
                stop.isSignatureRequired(Boolean.parseBoolean(safeNextText()));
            }
            else if ("IsConsigneeRequired".equals(name))
            {
                stop.isConsigneeRequired(Boolean.parseBoolean(safeNextText()));
            }
            else if ("StopReasonCode".equals(name))
            {
                stop.setStopReasonCode(safeNextText());
            }
            else if ("IsSuspended".equals(name))
            {
                stop.setSuspended(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Consignee".equalsIgnoreCase(name))
            {
                stop.setConsignee(safeNextText());
            }
            else if ("SignatureKey".equalsIgnoreCase(name))
            {
                final PrimaryKey temp = readPrimaryKey(name);
                // Only the key value is copied into the stop's existing signature key. The element
                // needs its Value child.
                stop.getSignatureKey().setValue(temp.getValue());
            }
            else if ("GroupStopKey".equals(name))
            {
                stop.setGroupStopKey(readPrimaryKey(name));
            }
            else if ("HideSignatureTask".equalsIgnoreCase(name))
            {
                // HideSignatureTask uses readBoolean, so it is false unless the text is true.
                stop.setHideSignatureTask(readBoolean());
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stop;
    }

    /**
     * Reads a multi-part quantity. The type, the scan details for the actual part, and up to seven
     * named component parts are each read from their own child.
     */
    private Quantity readQuantity(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Quantity quantity = new Quantity();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Type"))
            {
                quantity.setType(readEnum(QuantityType.None));
            }
            else if (name.equalsIgnoreCase("ScanQuality"))
            {
                // ScanQuality and ScanTimestamp go onto the Actual part the quantity holds at this
                // moment.
                quantity.get(Quantity.ComponentPart.Actual).setInputQuality(readEnum(QuantityInputQuality.None));
            }
            else if (name.equalsIgnoreCase("ScanTimestamp"))
            {
                quantity.get(Quantity.ComponentPart.Actual).setInputTimestamp(readDate(name));
            }
            else if (name.equalsIgnoreCase("Planned"))
            {
                // Each component part is replaced whole by the QuantityPart parsed from its
                // element.
                quantity.set(Quantity.ComponentPart.Planned, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Actual"))
            {
                quantity.set(Quantity.ComponentPart.Actual, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Over"))
            {
                quantity.set(Quantity.ComponentPart.Over, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Short"))
            {
                quantity.set(Quantity.ComponentPart.Short, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Damaged"))
            {
                quantity.set(Quantity.ComponentPart.Damaged, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Loaded"))
            {
                quantity.set(Quantity.ComponentPart.Loaded, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("UnloadedForDelivery"))
            {
                quantity.set(Quantity.ComponentPart.UnloadedForDelivery, readQuantityPart(name));
            }
            else
                ignoreTag(name);
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return quantity;
    }


    /**
     * Reads one quantity part. The three sizes and the count are stored as doubles keyed by
     * QuantityPart.Size, along with an optional reason code and input quality and time.
     */
    private QuantityPart readQuantityPart(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final QuantityPart quantityPart = new QuantityPart();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Size1"))
            {
                // Double.valueOf accepts fractional text, so a count of 2.5 is stored as given.
                quantityPart.set(QuantityPart.Size.One, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Size2"))
            {
                quantityPart.set(QuantityPart.Size.Two, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Size3"))
            {
                quantityPart.set(QuantityPart.Size.Three, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Count"))
            {
                quantityPart.set(QuantityPart.Size.Count, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ReasonCode"))
            {
                // The literal ReasonCode is passed, and the start-tag check inside
                // readQuantityReasonCode compares it with exact case.
                quantityPart.setReasonCode(readQuantityReasonCode("ReasonCode"));
            }
            else if (name.equalsIgnoreCase("InputQuality"))
            {
                quantityPart.setInputQuality(readEnum(QuantityInputQuality.None));
            }
            else if (name.equalsIgnoreCase("InputTimestamp"))
            {
                quantityPart.setInputTimestamp(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return quantityPart;
    }

    /**
     * Collects StopWithOrdersWithLineItems children in order. It serves the manifest, the stop
     * update list and the sharing reply.
     */
    private ArrayList<StopWithOrdersWithLineItems> readStops(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final ArrayList<StopWithOrdersWithLineItems> stops = new ArrayList<StopWithOrdersWithLineItems>();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("StopWithOrdersWithLineItems"))
            {
                stops.add(readStopWithOrdersWithLineItems(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stops;
    }

    /**
     * Reads open and close times. Either one is null if its text does not parse.
     */
    private TimeWindow readTimeWindow(final String rootName) throws XmlPullParserException, IOException
    {
        final TimeWindow timeWindow = new TimeWindow();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Open"))
            {
                timeWindow.setOpen(readDate(name));
            }
            else if (name.equalsIgnoreCase("Close"))
            {
                timeWindow.setClose(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return timeWindow;
    }

    /**
     * Reads the text of the current element as a date. A ParseException is logged with the element
     * name and null is returned, so a bad date never stops parsing.
     */
    private Date readDate(final String rootName) throws XmlPullParserException, IOException
    {
        Date returnDate = null;
        _parser.require(XmlPullParser.START_TAG, null, rootName);

        try
        {
            // safeNextText runs before DateUtil.parseDate, so the parser has already moved past
            // the text even when the parse fails, and the end-tag check still passes.
            returnDate = DateUtil.parseDate(safeNextText());
        }
        catch (final ParseException ex)
        {
            _logger.error("Caught an exception when trying to convert date from string(" + rootName + "): " + ex.getMessage(), ex);
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return returnDate;
    }

    /**
     * Returns null when the element has no Value child. If Value repeats, the last one wins. Empty
     * Value text throws NumberFormatException.
     */
    private PrimaryKey readPrimaryKey(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        PrimaryKey returnValue = null;
        String name;

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Value"))
            {
                returnValue = new PrimaryKey(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return returnValue;
    }

    /**
     * Collects PrimaryKey children in order. Each is read through readPrimaryKey with the literal
     * name PrimaryKey, whose start check is case-sensitive.
     */
    private List<PrimaryKey> readPrimaryKeys(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<PrimaryKey> returnValue = new ArrayList<PrimaryKey>();
        String name;

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("PrimaryKey"))
            {
                returnValue.add(readPrimaryKey("PrimaryKey"));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);

        return returnValue;
    }

    /**
     * Reads up to six user-defined text fields. An absent field is not set, and an empty element
     * sets an empty string.
     */
    private UserDefined readUserDefined(String name) throws XmlPullParserException, IOException
    {
        final UserDefined userDefined = new UserDefined();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();

            if (tagName.equalsIgnoreCase("UserField1"))
            {
                userDefined.setField1(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("UserField2"))
            {
                userDefined.setField2(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("UserField3"))
            {
                userDefined.setField3(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("UserField4"))
            {
                userDefined.setField4(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("UserField5"))
            {
                userDefined.setField5(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("UserField6"))
            {
                userDefined.setField6(safeNextText());
            }
            else
            {
                ignoreTag(tagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, name);

        return userDefined;
    }

    /**
     * Reads a map from internal stop id to alert ids. Each item holds a key wrapping an int or
     * long and a value wrapping an ArrayOfInt of int elements.
     */
    private HashMap<Long, List<Integer>> readStopAlerts(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final HashMap<Long, List<Integer>> stopAlerts = new HashMap<Long, List<Integer>>();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String alertTagName = _parser.getName();
            if ("item".equalsIgnoreCase(alertTagName))
            {
                // The key starts at -1 and the list starts empty, so an item is kept only if a key
                // was read and at least one alert id followed.
                long stopId = -1;
                final List<Integer> pendingAlerts = new ArrayList<Integer>();
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String tagName = _parser.getName();
                    if ("key".equalsIgnoreCase(tagName))
                    {
                        // Moves onto the int or long child and reads it, then steps to the key end
                        // tag, which require confirms.
                        _parser.nextTag();
                        stopId = readStopAlertInternalStopId(_parser.getName());
                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else if ("value".equalsIgnoreCase(tagName))
                    {
                        // For a value holding an ArrayOfInt of 3 and 7, the loop adds 3 and then
                        // 7. It ends on the ArrayOfInt end tag, and the next nextTag reaches the
                        // value end tag.
                        _parser.nextTag();
                        _parser.require(XmlPullParser.START_TAG, null, "ArrayOfInt");
                        while (XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            // Any element other than int inside ArrayOfInt throws
                            // XmlPullParserException.
                            _parser.require(XmlPullParser.START_TAG, null, "int");
                            pendingAlerts.add(Integer.valueOf(safeNextText()));
                        }

                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else
                    {
                        ignoreTag(tagName);
                    }
                }

                // An item with key 42 and alerts 3 and 7 adds 42 mapped to [3, 7]. An item with
                // key 42 and no alerts adds nothing. A repeated stop id replaces the earlier list.
                if (stopId != -1 && pendingAlerts.size() > 0)
                {
                    stopAlerts.put(stopId, pendingAlerts);
                }
            }
            else
            {
                ignoreTag(_parser.getName());
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return stopAlerts;
    }

    /**
     * Reads a map from internal stop id to alert trigger proximities. It uses the same layout as
     * readStopAlerts, with an ArrayOfStopAlertTriggerProximity of StopAlertTriggerProximity
     * elements as the value.
     */
    private HashMap<Long, List<Alert.TriggerProximity>> readStopAlertTriggers(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final HashMap<Long, List<Alert.TriggerProximity>> stopAlerts = new HashMap<Long, List<Alert.TriggerProximity>>();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String alertTagName = _parser.getName();
            if ("item".equalsIgnoreCase(alertTagName))
            {
                long stopId = -1;
                final List<Alert.TriggerProximity> pendingAlerts = new ArrayList<Alert.TriggerProximity>();
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String tagName = _parser.getName();
                    if ("key".equalsIgnoreCase(tagName))
                    {
                        _parser.nextTag();
                        stopId = readStopAlertInternalStopId(_parser.getName());
                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else if ("value".equalsIgnoreCase(tagName))
                    {
                        _parser.nextTag();
                        _parser.require(XmlPullParser.START_TAG, null, "ArrayOfStopAlertTriggerProximity");
                        while (XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            _parser.require(XmlPullParser.START_TAG, null, "StopAlertTriggerProximity");
                            // Each proximity is parsed as an enum with None as the default, in
                            // document order.
                            pendingAlerts.add(readEnum(Alert.TriggerProximity.None));
                        }

                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else
                    {
                        ignoreTag(tagName);
                    }
                }

                // Kept only when a key was read and at least one proximity followed. A repeated
                // stop id replaces the earlier list.
                if (stopId != -1 && pendingAlerts.size() > 0)
                {
                    stopAlerts.put(stopId, pendingAlerts);
                }
            }
            else
            {
                ignoreTag(_parser.getName());
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return stopAlerts;
    }

    /**
     * Accepts an int or long element. For any other name nothing is read, the parser stays on the
     * start tag, and the end-tag check throws XmlPullParserException.
     */
    private long readStopAlertInternalStopId(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        long stopId = -1;

        _parser.require(XmlPullParser.START_TAG, null, name);

        if (_parser.getName().equals("int") || _parser.getName().equals("long"))
        {
            stopId = Long.parseLong(safeNextText());
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return stopId;
    }

    /**
     * Alerts are a plain array of string elements, kept in order.
     */
    private List<String> readAlerts(String name) throws XmlPullParserException, IOException
    {
        return readArrayOfString(name);
    }


    /**
     * Reads the maintenance items. Child names are matched with exact case. Each list goes to its
     * own reader, and the simple reason code lists go through readSimpleReasonCodeList with a
     * fresh list and the name of their entries.
     */
    private MaintenanceItems readMaintenanceItems(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final MaintenanceItems maintenanceItems = new MaintenanceItems();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("StopCancelCodes".equals(tagName))
            {

                // readSimpleReasonCodeList returns the same list object it was given, which is why
                // the result is cast back to StopCancelCodeList.
                maintenanceItems.setStopCancelCodes(
                        (StopCancelCodeList) readSimpleReasonCodeList(new StopCancelCodeList(), "StopCancelCode")
                                                   );
            }
            else if ("QuantityReasonCodes".equals(tagName))
            {

                QuantityReasonCodeList quantityReasonCodeList = readQuantityReasonCodeList(tagName);
                maintenanceItems.setQuantityReasonCodes(quantityReasonCodeList);
            }
            else if ("UndeliverableStopCodes".equals(tagName))
            {

                maintenanceItems.setUndeliverableStopCodes(
                        (UndeliverableStopCodeList) readSimpleReasonCodeList(new UndeliverableStopCodeList(),
                                                                                     "UndeliverableStopCode"));
            }
            else if ("Surveys".equals(tagName))
            {

                // Surveys here use the IsUpdated/List wrapper read by readSurveys, not the bare
                // list read by readSurveyList.
                maintenanceItems.setSurveys(readSurveys(tagName));
            }
            else if ("CannedTextMessages".equals(tagName))
            {

                maintenanceItems.setCannedTextMessages(readCannedTextMessages(tagName));
            }
            else if ("PrintTemplates".equals(tagName))
            {

                maintenanceItems.setPrintTemplateList(readPrintTemplateList(tagName));
            }
            else if ("EquipmentTypes".equals(tagName))
            {

                maintenanceItems.setEquipmentTypeList(readEquipmentTypeList(tagName));
            }
            else if ("DelayReasonCodes".equals(tagName))
            {

                maintenanceItems.setDelayReasonCodes(
                        (DelayReasonCodeList) readSimpleReasonCodeList(
                                new DelayReasonCodeList(),
                                "DelayReasonCode"));
            }
            else if ("BreakReasonCodes".equals(tagName))
            {

                maintenanceItems.setBreakReasonCodes(
                        (BreakReasonCodeList) readSimpleReasonCodeList(
                                new BreakReasonCodeList(),
                                "BreakReasonCode"));
            }
            else if ("RouteTenderReasonCodes".equals(tagName))
            {

                maintenanceItems.setRouteTenderReasonCodes((RouteTenderReasonCodeList)
                        readSimpleReasonCodeList(
                                new RouteTenderReasonCodeList(),
                                "RouteTenderReasonCode"));
            }
            else if ("RouteOptimizationRejectionReasonCodes".equals(tagName))
            {

                maintenanceItems.setRouteOptimizationRejectionReasonCodes((RouteOptimizationRejectionReasonCodeList)
                        readSimpleReasonCodeList(
                                new RouteOptimizationRejectionReasonCodeList(),
                                "RouteOptimizationRejectionReasonCode"));
            }
            else if ("OrderCancelReasonCodes".equals(tagName))
            {

                maintenanceItems.setOrderCancelReasonCodes((OrderCancelReasonCodeList)
                        readSimpleReasonCodeList(
                                new OrderCancelReasonCodeList(),
                                "OrderCancelReasonCode"));
            }
            else if ("SkuList".equals(tagName))
            {

                maintenanceItems.setSkuList(readSkuList(tagName));
            }
            else if ("ScreenComponents".equals(tagName))
            {

                maintenanceItems.setScreenComponentList(readScreenComponentList(tagName));
            }
            else if ("TextAliases".equals(tagName))
            {

                maintenanceItems.setTextAliasList(readTextAliasList(tagName));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return maintenanceItems;
    }

    /**
     * Fills the given list from its IsUpdated and List children and returns it. It checks no tags
     * itself and stops on the parent's end tag. Entries are taken only when their name equals
     * reasonCodeEntityName exactly, and each is filled into the instance
     * getInstanceOfReasonCodeType returns.
     */
    private ReasonCodeList readSimpleReasonCodeList(ReasonCodeList reasonCodeList, String reasonCodeEntityName) throws NumberFormatException,
                                                                                                                    XmlPullParserException,
                                                                                                                    IOException
    {
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("IsUpdated".equals(tagName))
            {
                // IsUpdated is false unless the text is true, ignoring case.
                reasonCodeList.setUpdate(Boolean.parseBoolean(safeNextText()));
            }
            else if ("List".equals(tagName))
            {
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    String reasonCodeTagName = _parser.getName();
                    if (reasonCodeEntityName.equals(reasonCodeTagName))
                    {
                        reasonCodeList.getList().add(readReasonCode(reasonCodeTagName, reasonCodeList.getInstanceOfReasonCodeType()));
                    }
                    else
                    {
                        ignoreTag(reasonCodeTagName);
                    }
                }
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        return reasonCodeList;
    }

    /**
     * Reads quantity reason codes together with the IsUpdated flag.
     */
    private QuantityReasonCodeList readQuantityReasonCodeList(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final QuantityReasonCodeList quantityReasonCodeList = new QuantityReasonCodeList();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("List".equalsIgnoreCase(tagName))
            {
                // Every child of List is read as a QuantityReasonCode whatever its name.
                // readQuantityReasonCode checks the start tag against that same name, so the check
                // always passes.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    String reasonCodeTagName = _parser.getName();
                    quantityReasonCodeList.getList().add(readQuantityReasonCode(reasonCodeTagName));
                }

                _parser.require(XmlPullParser.END_TAG, null, tagName);
            }
            else if ("IsUpdated".equalsIgnoreCase(tagName))
            {
                quantityReasonCodeList.setUpdate(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return quantityReasonCodeList;
    }

    /**
     * Reads one quantity reason code: code, description, region, a set of types, and whether free
     * text is allowed.
     */
    private QuantityReasonCode readQuantityReasonCode(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final QuantityReasonCode reasonCode = new QuantityReasonCode();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Code"))
            {
                reasonCode.setCode(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Description"))
            {
                reasonCode.setDescription(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Region"))
            {
                reasonCode.setRegion(readRegion(tagName));
            }
            else if (tagName.equalsIgnoreCase("Type"))
            {
                // Type holds space-separated CodeType names parsed into an enum set, so one code
                // can carry several types.
                reasonCode.setType(EnumParser.readEnumSet(safeNextText(), QuantityReasonCode.CodeType.class, EnumParser
                        .EnumSeparator.SPACE));
            }
            else if (tagName.equalsIgnoreCase("IsFreeform"))
            {
                reasonCode.setIsFreeform(readBoolean());
            }
            else
            {
                ignoreTag(tagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, name);

        return reasonCode;
    }

    /**
     * Reads canned text messages. It checks no tags and stops on the parent's end tag. Only
     * CannedTextMessage children of List are kept.
     */
    private CannedTextMessageList readCannedTextMessages(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final CannedTextMessageList cannedTextMessages = new CannedTextMessageList();

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("List"))
            {
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String cannedTextTagName = _parser.getName();
                    if (cannedTextTagName.equalsIgnoreCase("CannedTextMessage"))
                    {
                        cannedTextMessages.getList().add(readCannedTextMessage(cannedTextTagName));
                    }
                    else
                    {
                        ignoreTag(cannedTextTagName);
                    }
                }
            }
            else if (tagName.equalsIgnoreCase("IsUpdated"))
            {
                cannedTextMessages.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        return cannedTextMessages;
    }

    /**
     * Reads one canned message: text, region id and a long id. No tags are checked, and the loop
     * stops on the entry's end tag.
     */
    private CannedTextMessage readCannedTextMessage(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final CannedTextMessage cannedTextMessage = new CannedTextMessage();

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if (tagName.equalsIgnoreCase("Text"))
            {
                cannedTextMessage.setText(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("RegionId"))
            {
                cannedTextMessage.setRegionId(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("Id"))
            {
                cannedTextMessage.setId(Long.parseLong(safeNextText()));
            }
            else if (tagName.equalsIgnoreCase("Id"))
            {
                cannedTextMessage.setId(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        return cannedTextMessage;
    }

    /**
     * Collects SurveyAssignment children in order.
     */
    private List<SurveyAssignment> readSurveyAssignments(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<SurveyAssignment> surveyAssignments = new ArrayList<SurveyAssignment>();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String itemTagName = _parser.getName();
            if ("SurveyAssignment".equalsIgnoreCase(itemTagName))
            {
                surveyAssignments.add(readSurveyAssignment(itemTagName));
            }
            else
            {
                ignoreTag(itemTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return surveyAssignments;
    }

    /**
     * Reads one survey assignment: where it is performed, the stop, the survey, the equipment, the
     * order and line item, and its id.
     */
    private SurveyAssignment readSurveyAssignment(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        SurveyAssignment surveyAssignment = new SurveyAssignment();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("PerformedAt".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setPerformedAt(readEnum(PerformedAt.None));
            }
            else if ("InternalStopId".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if ("SurveyIdentity".equalsIgnoreCase(tagName))
            {
                // SurveyIdentity wraps SurveyKey, which is itself a PrimaryKey with a Value child.
                // Only the numeric value is copied into the assignment's existing survey key.
                surveyAssignment.getSurveyKey().setValue(readSurveyKey(tagName).getValue());
            }
            else if ("EquipmentIdentity".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setEquipmentIdentity(readEquipmentIdentity(tagName));
            }
            else if ("OrderId".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setOrderId(safeNextText());
            }
            else if ("LineItemId".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setLineItemId(safeNextText());
            }
            else if ("SurveyAssignmentId".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setSurveyAssignmentId(safeNextText());
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return surveyAssignment;
    }

    /**
     * Collects SurveyAssignmentRule children in order.
     */
    private List<SurveyAssignmentRule> readSurveyAssignmentRules(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<SurveyAssignmentRule> surveyAssignmentRules = new ArrayList<SurveyAssignmentRule>();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String itemTagName = _parser.getName();
            if ("SurveyAssignmentRule".equalsIgnoreCase(itemTagName))
            {
                surveyAssignmentRules.add(readSurveyAssignmentRule(itemTagName));
            }
            else
            {
                ignoreTag(itemTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return surveyAssignmentRules;
    }

    /**
     * Reads one rule: where it is performed, the survey it names, and an assignment query kept as
     * raw text.
     */
    private SurveyAssignmentRule readSurveyAssignmentRule(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final SurveyAssignmentRule surveyAssignmentRule = new SurveyAssignmentRule();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("PerformedAt".equalsIgnoreCase(tagName))
            {
                surveyAssignmentRule.setPerformedAt(readEnum(PerformedAt.None));
            }
            else if ("SurveyIdentity".equalsIgnoreCase(tagName))
            {
                surveyAssignmentRule.getSurveyKey().setValue(readSurveyKey(tagName).getValue());
            }
            else if ("AssignmentQuery".equalsIgnoreCase(tagName))
            {
                surveyAssignmentRule.setAssignmentQuery(safeNextText());
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return surveyAssignmentRule;
    }

    /**
     * Collects SurveyResponse children in order.
     */
    private List<SurveyResponse> readSurveyResponses(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<SurveyResponse> surveyResponses = new ArrayList<SurveyResponse>();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String itemTagName = _parser.getName();
            if ("SurveyResponse".equalsIgnoreCase(itemTagName))
            {
                surveyResponses.add(readSurveyResponse(itemTagName));
            }
            else
            {
                ignoreTag(itemTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return surveyResponses;
    }

    /**
     * Reads equipment identity: id and type id as text, and a server key parsed as a primitive
     * long.
     */
    private EquipmentIdentity readEquipmentIdentity(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final EquipmentIdentity equipmentIdentity = new EquipmentIdentity();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("Id".equalsIgnoreCase(tagName))
            {
                equipmentIdentity.setId(safeNextText());
            }
            else if ("EquipmentTypeId".equalsIgnoreCase(tagName))
            {
                equipmentIdentity.setEquipmentTypeId(safeNextText());
            }
            else if ("ServerKey".equalsIgnoreCase(tagName))
            {
                equipmentIdentity.setServerKey(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return equipmentIdentity;
    }

    /**
     * Starts from a new PrimaryKey so an element without a SurveyKey child still returns a key
     * object.
     */
    private PrimaryKey readSurveyKey(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        PrimaryKey retVal = new PrimaryKey();
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("SurveyKey".equalsIgnoreCase(tagName))
            {
                retVal = readPrimaryKey(tagName);
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return retVal;
    }

    /**
     * Reads a survey list. The IsUpdated flag and the List of surveys may come in either order.
     */
    private SurveyList readSurveys(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final SurveyList retSurveys = new SurveyList();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("List".equalsIgnoreCase(tagName))
            {
                retSurveys.setList(readSurveyList(tagName));
            }
            else if ("IsUpdated".equalsIgnoreCase(tagName))
            {
                retSurveys.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return retSurveys;
    }

    /**
     * Reads a survey and its form controls, then wraps both in a SurveyWithQuestions once the
     * element is closed.
     */
    private SurveyWithQuestions readSurvey(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        Survey survey = new Survey();
        List<FormControl> formControls = new ArrayList<FormControl>();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("SurveyKey".equalsIgnoreCase(name)) {
                survey.setSurveyKey(readPrimaryKey(name));
            } else if ("Code".equalsIgnoreCase(name)) {
                survey.setCode(safeNextText());
            } else if ("Description".equalsIgnoreCase(name)) {
                survey.setDescription(safeNextText());
            } else if ("DefaultFor".equalsIgnoreCase(name)) {
                survey.setDefaultFor(readEnum(PerformedAt.None));
            } else if ("IsRequired".equalsIgnoreCase(name)) {
                survey.isRequired(Boolean.parseBoolean(safeNextText()));
            } else if ("Questions".equalsIgnoreCase(name)) {
                // Questions, ConditionalQuestions and OtherFormControls all feed one list in
                // document order, so the group each control came from is not kept. Only
                // OtherFormControls needs exact case.
                formControls.addAll(readQuestionList(name));
            } else if ("ConditionalQuestions".equalsIgnoreCase(name)) {
                formControls.addAll(readQuestionList(name));
            } else if ("OtherFormControls".equals(name)) {
                formControls.addAll(readQuestionList(name));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        SurveyWithQuestions survey2 = new SurveyWithQuestions();
        survey2.setSurvey(survey);
        survey2.setFormControls(formControls);
        return survey2;
    }

    /**
     * Collects Question children in order. It does not check the start tag, but it does check the
     * end tag against the given name.
     */
    private List<Question> readQuestionList(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<Question> questions = new ArrayList<Question>();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Question".equalsIgnoreCase(name)) {
                questions.add(readQuestion(name));
            } else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return questions;
    }

    /**
     * Reads a question. No tags are checked, and the loop stops on the Question end tag.
     */
    private Question readQuestion(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        Question question = new Question();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("SurveyCode".equalsIgnoreCase(name)) {
                question.setSurveyCode(safeNextText());
            } else if ("Descriptor".equalsIgnoreCase(name)) {
                question.setDescriptor(safeNextText());
            } else if ("Sequence".equalsIgnoreCase(name)) {
                question.setSequence(Integer.parseInt(safeNextText()));
            } else if ("Text".equalsIgnoreCase(name)) {
                question.setText(safeNextText());
            } else if ("ResponseType".equalsIgnoreCase(name)) {
                question.setResponseType(readEnum(Question.ResponseType.None));
            } else if ("ResponseList".equalsIgnoreCase(name)) {
                // The valid responses are stored as raw text and not split here.
                question.setValidResponses(safeNextText());
            } else if ("Required".equalsIgnoreCase(name)) {
                question.setResponseRequired(Boolean.parseBoolean(safeNextText()));
            } else if ("AttachmentRequired".equalsIgnoreCase(name)) {
                question.setAttachmentRequired(Boolean.parseBoolean(safeNextText()));
            } else if ("ParentSequence".equalsIgnoreCase(name)) {
                question.setParentSequence(safeNextText());
            } else if ("Condition".equalsIgnoreCase(name)) {
                question.setCondition(safeNextText());
            } else if ("SourceEntity".equalsIgnoreCase(name)) {
                question.setSourceEntity(readEnum(Question.DynamicPickListSourceEntity.None));
            } else if ("PropertyIndex".equalsIgnoreCase(name)) {
                question.setPropertyIndex(Integer.parseInt(safeNextText()));
            } else if ("Type".equalsIgnoreCase(name)) {
                question.setType(readEnum(FormControl.Type.Question));
            } else if ("MinValue".equalsIgnoreCase(name)) {
                // MinValue and MaxValue become null when empty. Otherwise new BigDecimal parses
                // them, and bad text throws NumberFormatException.
                question.setMinValue(readBigDecimal());
            } else if ("MaxValue".equalsIgnoreCase(name)) {
                question.setMaxValue(readBigDecimal());
            } else if ("ValidationRegularExpression".equalsIgnoreCase(name)) {
                question.setValidationRegularExpression(safeNextText());
            }
            else {
                ignoreTag(name);
            }
        }
        return question;
    }

    /**
     * Collects LineItem children in order. No tags are checked, and the loop stops on the parent's
     * end tag.
     */
    private List<LineItem> readLineItemList(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<LineItem> lineItems = new ArrayList<LineItem>();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("LineItem".equalsIgnoreCase(name)) {
                lineItems.add(readLineItem(name));
            } else {
                ignoreTag(name);
            }
        }
        return lineItems;
    }

    /**
     * Reads a line item. No tags are checked, and the loop stops on the LineItem end tag.
     */
    private LineItem readLineItem(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        LineItem lineItem = new LineItem();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Quantity".equalsIgnoreCase(name)) {
                lineItem.setQuantity(readQuantity(name));
            } else if ("Descriptor".equalsIgnoreCase(name)) {
                lineItem.setDescriptor(safeNextText());
            } else if ("UserDefinedFields".equalsIgnoreCase(name)) {
                lineItem.setUserDefined(readUserDefined(name));
            } else if ("LineItemId".equalsIgnoreCase(name)) {
                lineItem.setLineItemId(safeNextText());
            } else if ("OrderId".equalsIgnoreCase(name)) {
                lineItem.setOrderId(safeNextText());
            } else if ("InternalStopId".equalsIgnoreCase(name)) {
                lineItem.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("ServerRouteKey".equalsIgnoreCase(name)) {
                lineItem.setServerRouteKey(readPrimaryKey(name));
            } else if ("PackageTypeId".equalsIgnoreCase(name)) {
                lineItem.setPackageTypeId(safeNextText());
            } else if ("SkuId".equalsIgnoreCase(name)) {
                lineItem.setSkuId(safeNextText());
            } else if ("SkuDescription".equalsIgnoreCase(name)) {
                lineItem.setSkuDescription(safeNextText());
            } else if ("HazmatTypeFlags".equalsIgnoreCase(name)) {
                String hazmatTypeFlags = safeNextText();
                // Empty flag text leaves the hazmat types as they were. Otherwise the
                // space-separated names become an enum set.
                if(!hazmatTypeFlags.isEmpty()) {
                    lineItem.setHazmatTypes(EnumParser.readEnumSet(hazmatTypeFlags, HazmatType.class, EnumParser.EnumSeparator.SPACE));
                }
            }
            else {
                ignoreTag(name);
            }
        }
        return lineItem;
    }

    /**
     * Reads an order added or changed on a stop, with the stop's changed quantity values, the
     * order type, and an int notification id.
     */
    private Message readUpdateOrderMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                updateOrderMessage.setId(Long.parseLong(safeNextText()));
            } else if ("OrderWithDetails".equalsIgnoreCase(name)) {
                updateOrderMessage.setOrderWithDetails(readOrderWithLineItem(name));
            } else if ("StopModifiedValues".equalsIgnoreCase(name)) {
                updateOrderMessage.setStopModifiedValues(readQuantity(name));
            } else if ("NotificationId".equalsIgnoreCase(name)) {
                updateOrderMessage.setNotificationId(Integer.parseInt(safeNextText()));
            } else if ("IsAdd".equalsIgnoreCase(name)) {
                updateOrderMessage.setIsAdd(Boolean.parseBoolean(safeNextText()));
            } else if ("OrderType".equalsIgnoreCase(name)) {
                updateOrderMessage.setOrderType(readEnum(QuantityType.None));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return updateOrderMessage;
    }

    /**
     * Reads a changed line item, with the changed quantity values of its stop and its order.
     */
    private Message readUpdateLineItemMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        UpdateLineItemMessage updateLineItemMessage = new UpdateLineItemMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                updateLineItemMessage.setId(Long.parseLong(safeNextText()));
            } else if ("LineItem".equalsIgnoreCase(name)) {
                updateLineItemMessage.setLineItem(readLineItem(name));
            } else if ("StopModifiedValues".equalsIgnoreCase(name)) {
                updateLineItemMessage.setStopModifiedValues(readQuantity(name));
            } else if ("OrderModifiedValues".equalsIgnoreCase(name)) {
                updateLineItemMessage.setOrderModifiedValues(readQuantity(name));
            } else if ("NotificationId".equalsIgnoreCase(name)) {
                updateLineItemMessage.setNotificationId(Integer.parseInt(safeNextText()));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return updateLineItemMessage;
    }

    /**
     * Reads delivery details for a stop: where they were performed, their items, and the detail
     * level, with LineItem as the enum default.
     */
    private Message readDeliveryDetailMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DeliveryDetailMessage deliveryDetailMessage = new DeliveryDetailMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                deliveryDetailMessage.setId(Long.parseLong(safeNextText()));
            } else if ("PerformedAt".equalsIgnoreCase(name)) {
                deliveryDetailMessage.setPerformedAt(readEnum(PerformedAt.None));
            } else if ("InternalStopId".equalsIgnoreCase(name)) {
                deliveryDetailMessage.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("DetailItems".equalsIgnoreCase(name)) {
                deliveryDetailMessage.setDetailItems(readDeliveryDetailItems(name));
            } else if ("DetailLevel".equalsIgnoreCase(name)) {
                deliveryDetailMessage.setDetailLevel(readEnum(DetailLevel.LineItem));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return deliveryDetailMessage;
    }

    /**
     * Collects DeliveryDetailItem children in order.
     */
    private List<DeliveryDetailItem> readDeliveryDetailItems(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<DeliveryDetailItem> deliveryDetailItems = new ArrayList<DeliveryDetailItem>();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("DeliveryDetailItem".equalsIgnoreCase(name)) {
                deliveryDetailItems.add(readDeliveryDetailItem(name));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return deliveryDetailItems;
    }

    /**
     * Reads one delivery detail item: ids, status code, quantity, user fields and cancel state.
     */
    private DeliveryDetailItem readDeliveryDetailItem(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DeliveryDetailItem deliveryDetailItem = new DeliveryDetailItem();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("LineItemId".equalsIgnoreCase(name)) {
                deliveryDetailItem.setLineItemId(safeNextText());
            } else if ("OrderNumber".equalsIgnoreCase(name)) {
                // OrderNumber fills orderId and OrderReferenceNumber fills the order descriptor,
                // so the tag names and field names differ.
                deliveryDetailItem.setOrderId(safeNextText());
            } else if ("OrderReferenceNumber".equalsIgnoreCase(name)) {
                deliveryDetailItem.setOrderDescriptor(safeNextText());
            } else if ("OrderStatusCode".equalsIgnoreCase(name)) {
                deliveryDetailItem.setOrderStatusCode(safeNextText());
            } else if ("Quantity".equalsIgnoreCase(name)) {
                deliveryDetailItem.setQuantity(readQuantity(name));
            } else if ("UserDefinedFields".equalsIgnoreCase(name)) {
                deliveryDetailItem.setUserDefinedFields(readUserDefined(name));
            } else if ("IsCancelled".equalsIgnoreCase(name)) {
                deliveryDetailItem.setIsCancelled(Boolean.parseBoolean(safeNextText()));
            } else if ("OrderCancelReasonCode".equalsIgnoreCase(name)) {
                // A fresh OrderCancelReasonCode is filled by readReasonCode and cast back.
                deliveryDetailItem.setOrderCancelReasonCode((OrderCancelReasonCode) readReasonCode(name, new OrderCancelReasonCode()));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return deliveryDetailItem;
    }

    /**
     * Reads the start-tracking reply. Its Options become RegionOptions, and Id is matched with
     * exact case.
     */
    private Message readStartTrackingResponseMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        StartTrackingResponseMessage startTrackingResponseMessage = new StartTrackingResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Options".equalsIgnoreCase(name)) {
                startTrackingResponseMessage.setRegionOptions(readRegionOptions(name));
            } else if ("Id".equals(name)) {
                startTrackingResponseMessage.setId(Long.parseLong(safeNextText()));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return startTrackingResponseMessage;
    }

    /**
     * Reads an end of tracking: time, data quality, user and message Id.
     */
    private Message readEndTrackingMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        EndTrackingMessage endTrackingMessage = new EndTrackingMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("EndTime".equalsIgnoreCase(name)) {
                endTrackingMessage.setEndTime(readDate(name));
            } else if ("DataQuality".equalsIgnoreCase(name)) {
                endTrackingMessage.setDataQuality(readDataQuality());
            } else if ("UserId".equalsIgnoreCase(name)) {
                endTrackingMessage.setUserId(safeNextText());
            } else if(name.equalsIgnoreCase("Id")) {
                endTrackingMessage.setId(Long.parseLong(safeNextText()));
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return endTrackingMessage;
    }

    /**
     * Reads a break start: time, data quality, message Id and user.
     */
    private Message readStartBreakMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        StartBreakMessage breakMessage = new StartBreakMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("StartTime".equalsIgnoreCase(name)) {
                breakMessage.setStartTime(readDate(name));
            } else if ("DataQuality".equalsIgnoreCase(name)) {
                breakMessage.setDataQuality(readDataQuality());
            } else if (name.equalsIgnoreCase("Id")) {
                breakMessage.setId(Long.parseLong(safeNextText()));
            } else if(name.equalsIgnoreCase("UserId")) {
                breakMessage.setUserId(safeNextText());
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return breakMessage;
    }

    /**
     * Reads a break end. EndTime is stored as the resume time.
     */
    private Message readEndBreakMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        EndBreakMessage endBreakMessage = new EndBreakMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("EndTime".equalsIgnoreCase(name)) {
                endBreakMessage.setResumeTime(readDate(name));
            } else if ("DataQuality".equalsIgnoreCase(name)) {
                endBreakMessage.setDataQuality(readDataQuality());
            } else if (name.equalsIgnoreCase("Id")) {
                endBreakMessage.setId(Long.parseLong(safeNextText()));
            } else if(name.equalsIgnoreCase("UserId")) {
                endBreakMessage.setUserId(safeNextText());
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return endBreakMessage;
    }

    /**
     * Reads a request for driving directions between two coordinates, in the given language.
     */
    private Message readDrivingDirectionsRequestMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DrivingDirectionsRequestMessage drivingDirectionsRequestMessage = new DrivingDirectionsRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                drivingDirectionsRequestMessage.setId(Long.parseLong(safeNextText()));
            } else if ("Origin".equalsIgnoreCase(name)) {
                drivingDirectionsRequestMessage.setOrigin(readCoordinate(name));
            } else if ("Destination".equalsIgnoreCase(name)) {
                drivingDirectionsRequestMessage.setDestination(readCoordinate(name));
            } else if ("Language".equalsIgnoreCase(name)) {
                drivingDirectionsRequestMessage.setLanguage(safeNextText());
            }
            else {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        return drivingDirectionsRequestMessage;
    }

    /**
     * Reads driving directions. It checks the start tag but not the end tag, and its loop already
     * ends on it.
     */
    private Message readDrivingDirectionsMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DrivingDirectionsMessage drivingDirectionsMessage = new DrivingDirectionsMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                drivingDirectionsMessage.setId(Long.parseLong(safeNextText()));
            } else if ("Directions".equalsIgnoreCase(name)) {
                drivingDirectionsMessage.setDirections(readDrivingDirectionList(name));
            }
            else {
                ignoreTag(name);
            }
        }
        return drivingDirectionsMessage;
    }

    /**
     * Collects DrivingDirection children in order. It checks the start tag only.
     */
    private List<DrivingDirection> readDrivingDirectionList(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<DrivingDirection> drivingDirections = new ArrayList<DrivingDirection>();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("DrivingDirection".equalsIgnoreCase(name)) {
                drivingDirections.add(readDrivingDirection(name));
            }
            else {
                ignoreTag(name);
            }
        }
        return drivingDirections;
    }

    /**
     * Reads one leg: origin, destination and turn instructions. It checks the start tag only.
     */
    private DrivingDirection readDrivingDirection(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DrivingDirection drivingDirection = new DrivingDirection();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Origin".equalsIgnoreCase(name)) {
                drivingDirection.setOrigin(readCoordinate(name));
            } else if ("Destination".equalsIgnoreCase(name)) {
                drivingDirection.setDestination(readCoordinate(name));
            } else if ("Instructions".equalsIgnoreCase(name)) {
                drivingDirection.setInstructions(readDrivingDirectionInstructionList(name));
            }
            else {
                ignoreTag(name);
            }
        }
        return drivingDirection;
    }

    /**
     * Collects Instruction children in order. It checks the start tag only.
     */
    private List<DrivingDirection.Instruction> readDrivingDirectionInstructionList(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<DrivingDirection.Instruction> instructions = new ArrayList<DrivingDirection.Instruction>();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Instruction".equalsIgnoreCase(name)) {
                instructions.add(readDrivingDirectionInstruction(name));
            }
            else {
                ignoreTag(name);
            }
        }
        return instructions;
    }

    /**
     * @param tagName tag name.
     * @return DrivingDirection.Instruction
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private DrivingDirection.Instruction readDrivingDirectionInstruction(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final DrivingDirection.Instruction instruction = new DrivingDirection.Instruction();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();
            if ("Description".equalsIgnoreCase(subTagName))
            {
                instruction.setDescription(safeNextText());
            }
            else if ("IsForARamp".equalsIgnoreCase(subTagName))
            {
                instruction.setIsForARamp(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Path".equalsIgnoreCase(subTagName))
            {
                // Confirms the Path start tag, then appends each Coordinate child to the
                // instruction's own path list. The inner loop ends on the Path end tag.
                _parser.require(XmlPullParser.START_TAG, null, subTagName);
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();

                    if ("Coordinate".equalsIgnoreCase(innerTagName))
                    {
                        instruction.getPath().add(readCoordinate(innerTagName));
                    }
                    else
                    {
                        ignoreTag(innerTagName);
                    }
                }
            }
            else if ("StreetName".equalsIgnoreCase(subTagName))
            {
                instruction.setStreetName(safeNextText());
            }
            else //Ignore the unknown
            {
                ignoreTag(subTagName);
            }
        }

        return instruction;
    }

    /**
     * @param tagName tag name.
     * @return PrintTemplateList
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private PrintTemplateList readPrintTemplateList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final PrintTemplateList printTemplateList = new PrintTemplateList();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("List".equalsIgnoreCase(subTagName))
            {
                // Every List child is read as a PrintTemplate whatever its name, and its end tag
                // is confirmed afterwards.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();
                    printTemplateList.getList().add(readPrintTemplate(innerTagName));
                    _parser.require(XmlPullParser.END_TAG, null, innerTagName);
                }
                _parser.require(XmlPullParser.END_TAG, null, subTagName);
            }
            else if ("IsUpdated".equalsIgnoreCase(subTagName))
            {
                printTemplateList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else //Ignore the unknown
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return printTemplateList;
    }

    /**
     * @param tagName tag name.
     * @return PrintTemplate
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private PrintTemplate readPrintTemplate(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final PrintTemplate result = new PrintTemplate();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Key".equalsIgnoreCase(subTagName))
            {
                result.setServerKey(readPrimaryKey(subTagName));
            }
            else if ("Name".equalsIgnoreCase(subTagName))
            {
                result.setName(safeNextText());
            }
            else if ("Contents".equalsIgnoreCase(subTagName))
            {
                result.setContents(safeNextText());
            }
            else if ("Hash".equalsIgnoreCase(subTagName))
            {
                // The hash is null if it cannot be read, because readPlatformIndependentHash logs
                // the failure instead of throwing.
                result.setHash(readPlatformIndependentHash(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return result;
    }

    /**
     * @param tagName tag name.
     * @return EquipmentTypeList
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private EquipmentTypeList readEquipmentTypeList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads equipment types with the IsUpdated flag. Every List child is read as an
        // EquipmentType whatever its name.
        final EquipmentTypeList equipmentTypeList = new EquipmentTypeList();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("List".equalsIgnoreCase(subTagName))
            {
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();
                    equipmentTypeList.getList().add(readEquipmentType(innerTagName));
                    _parser.require(XmlPullParser.END_TAG, null, innerTagName);
                }
                _parser.require(XmlPullParser.END_TAG, null, subTagName);
            }
            else if ("IsUpdated".equalsIgnoreCase(subTagName))
            {
                equipmentTypeList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentTypeList;
    }

    /**
     * @param tagName tag name.
     * @return EquipmentType
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private EquipmentType readEquipmentType(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads an equipment type: description, dimensions and weight as doubles, restriction and
        // power-unit flags, id, server key, and routing settings.
        final EquipmentType equipmentType = new EquipmentType();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Description".equalsIgnoreCase(subTagName))
            {
                equipmentType.setDescription(safeNextText());
            }
            else if ("Weight".equalsIgnoreCase(subTagName))
            {
                equipmentType.setWeight(Double.parseDouble(safeNextText()));
            }
            else if ("Length".equalsIgnoreCase(subTagName))
            {
                equipmentType.setLength(Double.parseDouble(safeNextText()));
            }
            else if ("Width".equalsIgnoreCase(subTagName))
            {
                equipmentType.setWidth(Double.parseDouble(safeNextText()));
            }
            else if ("Height".equalsIgnoreCase(subTagName))
            {
                equipmentType.setHeight(Double.parseDouble(safeNextText()));
            }
            else if ("HasCommercialRestrictions".equalsIgnoreCase(subTagName))
            {
                equipmentType.setHasCommercialRestrictions(Boolean.parseBoolean(safeNextText()));
            }
            else if ("IsPowerUnit".equalsIgnoreCase(subTagName))
            {
                equipmentType.setIsPowerUnit(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Id".equalsIgnoreCase(subTagName))
            {
                equipmentType.setId(safeNextText());
            }
            else if ("ServerKey".equalsIgnoreCase(subTagName))
            {
                equipmentType.setServerKey(Long.parseLong(safeNextText()));
            }
            else if ("CopilotPathSettings".equalsIgnoreCase(subTagName))
            {
                // The CopilotPathSettings element is read as a CopilotEquipmentType, so the tag
                // name and the type name differ.
                equipmentType.setCopilotEquipmentType(readCopilotEquipmentType(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentType;
    }

    /**
     * @param tagName tag name.
     * @return CopilotEquipmentType
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private CopilotEquipmentType readCopilotEquipmentType(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads routing settings for an equipment type. The two numeric limits are doubles, and
        // the other settings are text or booleans.
        final CopilotEquipmentType copilotEquipmentType = new CopilotEquipmentType();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("VehicleType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setVehicleType(safeNextText());
            }
            else if ("RoutingType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setRoutingType(safeNextText());
            }
            else if ("InternationalBorders".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setAllowInternationalBorders(Boolean.parseBoolean(safeNextText()));
            }
            else if ("TollRoadUsage".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setTollRoadUsage(safeNextText());
            }
            else if ("AvoidFerries".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setAvoidFerries(Boolean.parseBoolean(safeNextText()));
            }
            else if ("ElevationDiscouragedAbove".equalsIgnoreCase(subTagName))
            {
                // The text is a plain double. The feet unit exists only in the setter's name.
                copilotEquipmentType.setElevationDiscouragedAboveInFeet(Double.parseDouble(safeNextText()));
            }
            else if ("GovernorSpeedLimit".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setGovernorSpeedLimitInMph(Double.parseDouble(safeNextText()));
            }
            else if ("HazmatType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setHazmatType(safeNextText());
            }
            else if ("DisplayRoadRestrictionOnMap".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setDisplayRoadRestrictionOnMap(safeNextText());
            }
            else if ("FavorStateAndNationalNetwork".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setFavorStateAndNationalNetwork(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return copilotEquipmentType;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldsMetadataSettings
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldsMetadataSettings readUserDefinedFieldsMetadataSettings(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads UDF metadata for route, location, stop, order and line item. It checks no tags and
        // stops on the parent's end tag.
        final UserDefinedFieldsMetadataSettings settings = new UserDefinedFieldsMetadataSettings();

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();
            if ("RouteUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setRouteUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("LocationUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setLocationUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("StopUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setStopUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("OrderUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setOrderUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("LineItemUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setLineItemUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else //Ignore the unknown
            {
                ignoreTag(subTagName);
            }
        }

        return settings;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldsMetadata
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldsMetadata readUserDefinedFieldsMetadata(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads the metadata for user fields one to six.
        final UserDefinedFieldsMetadata userDefinedFieldsMetadata = new UserDefinedFieldsMetadata();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Field1Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField1Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field2Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField2Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field3Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField3Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field4Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField4Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field5Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField5Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field6Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField6Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return userDefinedFieldsMetadata;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldMetadata
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldMetadata readUserDefinedFieldMetadata(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads one field's metadata: alias, length, pattern, numeric bounds, data type and which
        // field it describes.
        final UserDefinedFieldMetadata userDefinedFieldsMetadata = new UserDefinedFieldMetadata();
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Alias".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setAlias(safeNextText());
            }
            else if ("Length".equalsIgnoreCase(subTagName))
            {
                // Length and MaxLength both set the maximum length, so whichever comes later wins.
                userDefinedFieldsMetadata.setMaxLength(Integer.parseInt(safeNextText()));
            }
            else if ("RegularExpression".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setRegularExpression(safeNextText());
            }
            else if ("MinValue".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMinValue(readBigDecimal());
            }
            else if ("MaxValue".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMaxValue(readBigDecimal());
            }
            else if ("Datatype".equalsIgnoreCase(subTagName))
            {
                // Unknown and LineItemUDF1 are the enum defaults for Datatype and Field.
                userDefinedFieldsMetadata.setDataType(readEnum(UserDefinedFieldMetadata.DataType.Unknown));
            }
            else if ("Field".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField(readEnum(UserDefined.Type.LineItemUDF1));
            }
            else if ("MaxLength".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMaxLength(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return userDefinedFieldsMetadata;
    }

    /**
     * @param tagName tag name.
     * @return UpdateEquipmentAssignmentsRequestMessage
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UpdateEquipmentAssignmentsRequestMessage readUpdateEquipmentAssignmentsRequest(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads a request to change equipment assignments. It carries the equipment now assigned
        // and the surveys the device already has.
        final UpdateEquipmentAssignmentsRequestMessage message = new UpdateEquipmentAssignmentsRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Equipment".equalsIgnoreCase(subTagName))
            {
                message.setAssignedEquipment(readEquipmentIdentityList(subTagName));
            }
            else if ("ExistingSurveys".equalsIgnoreCase(subTagName))
            {
                message.setExistingSurveys(readSurveyIdentityList(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;SurveyIdentity&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<SurveyIdentity> readSurveyIdentityList(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Wraps the PrimaryKey from each SurveyIdentity child in a new SurveyIdentity, in order.
        final List<SurveyIdentity> surveyIdentities = new ArrayList<SurveyIdentity>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();

            if ("SurveyIdentity".equalsIgnoreCase(subTagName))
            {
                surveyIdentities.add(new SurveyIdentity(readSurveyKey(subTagName)));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return surveyIdentities;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;EquipmentIdentity&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<EquipmentIdentity> readEquipmentIdentityList(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Collects EquipmentIdentity children in order. The wrapper's own name varies by caller,
        // for example Equipment or EquipmentIds.
        final List<EquipmentIdentity> equipmentIdentities = new ArrayList<EquipmentIdentity>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();

            if ("EquipmentIdentity".equalsIgnoreCase(subTagName))
            {
                equipmentIdentities.add(readEquipmentIdentity(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentIdentities;
    }

    /**
     * @param tagName tag name.
     * @return UpdateEquipmentAssignmentsResponseMessage
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UpdateEquipmentAssignmentsResponseMessage readUpdateEquipmentAssignmentsResponse(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads the equipment assignment reply with new surveys and their assignments.
        final UpdateEquipmentAssignmentsResponseMessage message = new UpdateEquipmentAssignmentsResponseMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Id".equalsIgnoreCase(subTagName))
            {
                message.setId(readLong());
            }
            else if ("Surveys".equalsIgnoreCase(subTagName))
            {
                // Surveys here go straight to readSurveyList, a bare list of survey elements,
                // unlike the IsUpdated/List wrapper read by readSurveys.
                message.setNewSurveys(readSurveyList(subTagName));
            }
            else if ("SurveyAssignments".equalsIgnoreCase(subTagName))
            {
                message.setSurveyAssignments(readSurveyAssignments(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;SurveyWithQuestions&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<SurveyWithQuestions> readSurveyList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Every child is read as a survey whatever its name. The checks around readSurvey confirm
        // it starts and ends on that child.
        final List<SurveyWithQuestions> surveyWithQuestions = new ArrayList<SurveyWithQuestions>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            _parser.require(XmlPullParser.START_TAG, null, subTagName);
            surveyWithQuestions.add(readSurvey(subTagName));
            _parser.require(XmlPullParser.END_TAG, null, subTagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return surveyWithQuestions;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;Employee&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<Employee> readArrayOfEmployee(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Collects Employee children in order.
        final List<Employee> employees = new ArrayList<Employee>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Employee".equalsIgnoreCase(subTagName))
            {
                employees.add(readEmployee(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return employees;
    }

    /**
     * @param tagName tag name.
     * @return Employee
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private Employee readEmployee(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads an employee: region id, id, driver flag and names.
        final Employee employee = new Employee();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Region".equalsIgnoreCase(subTagName))
            {
                employee.setRegion(readRegionId(subTagName));
            }
            else if ("Id".equalsIgnoreCase(subTagName))
            {
                employee.setId(safeNextText());
            }
            else if ("IsDriver".equalsIgnoreCase(subTagName))
            {
                employee.setDriver(Boolean.parseBoolean(safeNextText()));
            }
            else if ("FirstName".equalsIgnoreCase(subTagName))
            {
                employee.setFirstName(safeNextText());
            }
            else if ("LastName".equalsIgnoreCase(subTagName))
            {
                employee.setLastName(safeNextText());
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return employee;
    }

    /**
     * @param tagName tag name.
     * @return Message
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private Message readRetrieveRoutesRequestMessage(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        // Reads a route retrieval request. Names are matched with exact case.
        final RetrieveRoutesRequestMessage message = new RetrieveRoutesRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Id".equals(subTagName))
            {
                message.setId(Long.parseLong(safeNextText()));
            }
            else if ("RetrieveType".equals(subTagName))
            {
                message.setRetrieveType(readEnum(RetrieveRoutesType.LoadableRoutes));
            }
            else if ("ParentRouteId".equals(subTagName))
            {
                // ParentRouteId forces the ChildRoutes type. A RetrieveType element that comes
                // after it overwrites that choice, and one that comes before it is overwritten.
                message.setRetrieveType(RetrieveRoutesType.ChildRoutes);
                message.setParentRouteId(safeNextText());
            }
            else if ("UserId".equals(subTagName))
            {
                message.setUserId(safeNextText());
            }
            else if ("EquipmentIds".equals(subTagName))
            {
                // The literal EquipmentIds is passed to readEquipmentIdentityList, and its start
                // check is case-sensitive.
                message.setEquipmentIds(readEquipmentIdentityList("EquipmentIds"));
            }
            else if ("CurrentPosition".equals(subTagName))
            {
                message.setCurrentPosition(readCoordinate(subTagName));
            }
            else if ("CoDriverLoginList".equals(subTagName))
            {
                message.setCoDriverLoginList(readArrayOfString(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

	/**
	 * Reads the routes returned for a retrieval request.
	 */
	private Message readRetrieveRoutesResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RetrieveRoutesResponseMessage message = new RetrieveRoutesResponseMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("Routes".equals(name))
				message.setRoutes(readArrayOfRoute(name));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Reads a route suspend request. Only Id is used.
	 */
	private Message readRouteSuspendRequestMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RouteSuspendRequestMessage message = new RouteSuspendRequestMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Reads the suspend reply. IsSuspended is false unless its text is true.
	 */
	private Message readRouteSuspendResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RouteSuspendResponseMessage message = new RouteSuspendResponseMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("IsSuspended".equals(name))
				message.setIsSuspended(Boolean.parseBoolean(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Reads the SKU list and its IsUpdated flag. Every List child is read as a Sku whatever its
	 * name.
	 */
	private SkuList readSkuList(String startTag) throws XmlPullParserException, IOException {
		SkuList skuList = new SkuList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					skuList.getList().add(readSku(itemName));
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				skuList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return skuList;
	}

	/**
	 * Reads one SKU: description, id, package type and a long server key.
	 */
	private Sku readSku(String startTag) throws XmlPullParserException, IOException {
		Sku sku = new Sku();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Description".equalsIgnoreCase(name)) {
				sku.setDescription(safeNextText());
			} else if ("Id".equalsIgnoreCase(name)) {
				sku.setId(safeNextText());
			} else if ("PackageTypeDescription".equalsIgnoreCase(name)) {
				sku.setPackageTypeDescription(safeNextText());
			} else if ("PackageTypeId".equalsIgnoreCase(name)) {
				sku.setPackageTypeId(safeNextText());
			} else if ("ServerKey".equalsIgnoreCase(name)) {
				sku.setServerKey(Long.parseLong(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return sku;
	}

	/**
	 * Reads screen components and the IsUpdated flag. Every List child is read as a
	 * ScreenComponent whatever its name.
	 */
	private ScreenComponentList readScreenComponentList(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ScreenComponentList list = new ScreenComponentList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					list.getList().add(readScreenComponent(itemName));
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				list.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return list;
	}

	/**
	 * Reads one screen component: alias, int priority, three enums with their defaults, and an
	 * optional related entity key.
	 */
	private ScreenComponent readScreenComponent(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ScreenComponent component = new ScreenComponent();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Alias".equalsIgnoreCase(name)) {
				component.setAlias(safeNextText());
			} else if ("Priority".equalsIgnoreCase(name)) {
				component.setPriority(Integer.parseInt(safeNextText()));
			} else if ("ConfigurationType".equalsIgnoreCase(name)) {
				component.setConfigurationType(readEnum(ScreenConfigurationType.Unknown));
			} else if ("Display".equalsIgnoreCase(name)) {
				component.setDisplay(readEnum(ScreenComponentDisplay.Default));
			} else if ("Type".equalsIgnoreCase(name)) {
				component.setType(readEnum(ScreenComponentType.Unknown));
			} else if ("RelatedEntityKey".equalsIgnoreCase(name)) {
				// readLongObject gives null for empty text, so a component with no related entity
				// keeps a null key instead of zero.
				component.setRelatedServerEntityKey(readLongObject());
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return component;
	}

	/**
	 * Reads a request to move stops between routes: the stop ids and the source and destination
	 * route keys and id.
	 */
	private Message readStopTransferRequestMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		StopTransferRequestMessage message = new StopTransferRequestMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("StopIds".equalsIgnoreCase(name))
				message.setStopIds(readLongList(name));
			else if ("SourceRouteKey".equalsIgnoreCase(name))
				message.setSourceRouteKey(Long.parseLong(safeNextText()));
			else if ("DestinationRouteKey".equalsIgnoreCase(name))
				message.setDestinationRouteKey(Long.parseLong(safeNextText()));
			else if ("DestinationRouteId".equalsIgnoreCase(name))
				message.setDestinationRouteId(safeNextText());
			else if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Reads the transfer reply: stops that were not moved, the destination route, and revised
	 * planned route times.
	 */
	private Message readStopTransferResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		StopTransferResponseMessage message = new StopTransferResponseMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("UntransferredStopInfo".equalsIgnoreCase(name))
				message.setUntransferredStopInfo(readUntransferredStopInfo(name));
			else if ("DestinationRouteId".equalsIgnoreCase(name))
				message.setDestinationRouteId(safeNextText());
			else if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("RoutePlannedArrivalTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedArrivalTime(readDate(name));
			else if ("RoutePlannedDepartureTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedDepartureTime(readDate(name));
			else if ("RoutePlannedCompleteTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedCompletionTime(readDate(name));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Reads a contactless signature update: consignee, an int notification id, the stop and the
	 * message Id.
	 */
	private Message readContactlessSignatureUpdateMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ContactlessSignatureUpdateMessage message = new ContactlessSignatureUpdateMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if (name.equalsIgnoreCase("Consignee")) {
				message.setConsignee(safeNextText());
			} else if (name.equalsIgnoreCase("NotificationId")) {
				message.setNotificationId(Integer.parseInt(safeNextText()));
			} else if (name.equalsIgnoreCase("InternalStopId")) {
				message.setInternalStopId(readLong());
			} else if (name.equalsIgnoreCase("Id")) {
				message.setId(Long.parseLong(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	/**
	 * Each child, whatever its name, becomes a Pair of First as a Long and Second as text, and a
	 * missing part stays null. No tags are checked: the outer loop stops on the parent's end tag
	 * and the inner loop on each child's end tag.
	 */
	private List<Pair<Long, String>> readUntransferredStopInfo(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		List<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>();
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			Long rsk = null;
			String spid = null;
			while (XmlPullParser.START_TAG == _parser.nextTag()) {
				String name = _parser.getName();
				if ("First".equalsIgnoreCase(name))
					rsk = Long.valueOf(safeNextText());
				else if ("Second".equalsIgnoreCase(name))
					spid = safeNextText();
				else
					ignoreTag(name);
			}
			list.add(new Pair<Long, String>(rsk, spid));
		}
		return list;
	}

	/**
	 * Reads text aliases and the IsUpdated flag. Every List child is read as a TextAlias whatever
	 * its name.
	 */
	private TextAliasList readTextAliasList(String startTag) throws XmlPullParserException, IOException {
		TextAliasList textAliasList = new TextAliasList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					textAliasList.getList().add(readTextAlias(itemName));
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				textAliasList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return textAliasList;
	}

	/**
	 * Reads one alias key and value pair, both as text.
	 */
	private TextAlias readTextAlias(String startTag) throws XmlPullParserException, IOException {
		TextAlias alias = new TextAlias();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("AliasKey".equalsIgnoreCase(name)) {
				alias.setAliasKey(safeNextText());
			} else if ("AliasValue".equalsIgnoreCase(name)) {
				alias.setAliasValue(safeNextText());
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return alias;
	}

	/**
	 * A wrapper around {@link XmlPullParser#nextText()}: reads the text of the
	 * current element and, if the parser is not left on an end tag, calls
	 * {@link XmlPullParser#nextTag()} to advance to the next tag.
	 *
	 * @return The text between start and end tags.
	 *
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private String safeNextText() throws XmlPullParserException, IOException {
		// An element with no text yields an empty string. Numeric readers then throw
		// NumberFormatException on it, while text readers store the empty string.
		String text = _parser.nextText();
		if (_parser.getEventType() != XmlPullParser.END_TAG) {
			// Advance to the next tag.
			_parser.nextTag();
		}
		return text;
	}

	/**
	 * Only string children are kept, in document order. Empty string elements are kept as empty
	 * strings.
	 */
	private List<String> readArrayOfString(String startTag) throws XmlPullParserException, IOException {
		List<String> list = new ArrayList<String>();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			if (_parser.getName().equalsIgnoreCase("string"))
				list.add(safeNextText());
			else
				ignoreTag(_parser.getName());
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return list;
	}

	/**
	 * Empty text gives null instead of a parse error, so an absent value can be told apart from
	 * zero.
	 */
	private Long readLongObject() throws NumberFormatException, IOException, XmlPullParserException {
		String text = safeNextText();
		if (text.length() > 0) {
			return Long.valueOf(text);
		}
		return null;
	}

	/**
	 * Empty text gives null. Otherwise new BigDecimal parses the text, and bad text throws
	 * NumberFormatException.
	 */
	private BigDecimal readBigDecimal() throws IOException, XmlPullParserException {
		String text = safeNextText();
		if (text.length() > 0) {
			return new BigDecimal(text);
		}
		return null;
	}

	/**
	 * This Safely ignores all tags. The assumption is once we ignore an
	 * unknown start tag there may also be other child entity tags that are
	 * unknown that we are forced to ignore. So we use basic stack logic to
	 * determine when we have reached the proper end tag.
	 *
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void ignoreTag(String startTag) throws XmlPullParserException, IOException {
		// Must start on the tag being skipped, or the depth count would start off by one.
		_parser.require(XmlPullParser.START_TAG, null, startTag);

		// For A holding an empty B and a C with text, the depth goes to 2 at B's start and back to
		// 1 at B's end, since the pull parser reports an empty element as a start and an end. It
		// goes to 2 at C's start, to 1 at C's end, and to 0 at A's end, where the loop stops.
		int level = 1;
		while (level > 0) {
			// Text and other events leave the depth unchanged. The loop stops right after the
			// matching end tag is returned, so the parser is left on it.
			switch (_parser.next()) {
				case XmlPullParser.START_TAG:
					level++;
					break;
				case XmlPullParser.END_TAG:
					level--;
					break;
			}
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
	}

	/**
	 * Throws XmlPullParserException unless the parser is on a start tag with exactly this name,
	 * compared case-sensitively.
	 */
	private void requireStartTag(String start) throws IOException, XmlPullParserException {
		_parser.require(XmlPullParser.START_TAG, null, start);
	}

	/**
	 * Throws XmlPullParserException unless the parser is on an end tag with exactly this name.
	 */
	private void requireEndTag(String start) throws IOException, XmlPullParserException {
		_parser.require(XmlPullParser.END_TAG, null, start);
	}

	/**
	 * Like the other small readers below, it must be called with the parser on the value's start
	 * tag, and it leaves the parser on that element's end tag. Empty text throws
	 * NumberFormatException.
	 */
	private long readLong() throws NumberFormatException, IOException, XmlPullParserException {
		return Long.parseLong(safeNextText());
	}

	/**
	 * Text past the int range throws NumberFormatException, so ids that fit a long still fail
	 * here.
	 */
	private int readInt() throws NumberFormatException, IOException, XmlPullParserException {
		return Integer.parseInt(safeNextText());
	}

	private double readDouble() throws NumberFormatException, IOException, XmlPullParserException {
		return Double.parseDouble(safeNextText());
	}

	/**
	 * Boolean.parseBoolean never throws. The text true in any case gives true, and everything
	 * else, empty text included, gives false.
	 */
	private boolean readBoolean() throws IOException, XmlPullParserException {
		return Boolean.parseBoolean(safeNextText());
	}

	private String readString() throws IOException, XmlPullParserException {
		return safeNextText();
	}

	/**
	 * T is inferred from defaultValue, which is how EnumParser learns which enum to parse into.
	 * The default is handed over with the text.
	 */
	private <T extends Enum<T>> T readEnum(T defaultValue) throws IOException, XmlPullParserException {
		return EnumParser.readEnum(readString(), defaultValue);
	}

	/**
	 * Every data quality element in this reader uses Unknown as its enum default.
	 */
	private DataQuality readDataQuality() throws IOException, XmlPullParserException {
		return readEnum(DataQuality.Unknown);
	}

	/**
	 * UUID.fromString throws IllegalArgumentException for text that is not a well-formed UUID, and
	 * that aborts the read.
	 */
	private UUID readUuid() throws IOException, XmlPullParserException {
		return UUID.fromString(safeNextText());
	}

	/**
	 * Decodes the element's Base64 text with Android's default flags. Invalid input throws
	 * IllegalArgumentException.
	 */
	private byte[] readByteArray() throws IOException, XmlPullParserException {
		return Base64.decode(safeNextText(), Base64.DEFAULT);
	}

	/**
	 * Collects FileAttachment children in order. Each one may be saved to disk as it is read.
	 */
	private List<FileAttachment> readFileAttachmentList(String start) throws NumberFormatException, IOException, XmlPullParserException {
		List<FileAttachment> list = new ArrayList<FileAttachment>();
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("FileAttachment".equalsIgnoreCase(name))
				list.add(readFileAttachment(name));
			else
				ignoreTag(name);
		}
		requireEndTag(start);
		return list;
	}

	/**
	 * Reads an attachment's key, name, bytes, path and thumbnail, then saves the bytes once the
	 * element is closed, so every field is known before the file name is chosen.
	 */
	private FileAttachment readFileAttachment(String start) throws NumberFormatException, IOException, XmlPullParserException {
		FileAttachment fa = new FileAttachment();
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("ServerKey".equalsIgnoreCase(name))
				fa.setServerKey(readLongObject());
			else if ("FileName".equalsIgnoreCase(name))
				fa.setFileName(readString());
			else if ("File".equalsIgnoreCase(name))
				fa.setFile(readByteArray());
			else if ("FilePath".equalsIgnoreCase(name))
				fa.setFilePath(readString());
			else if ("ImageThumbnail".equalsIgnoreCase(name)) {
				byte[] bytes = readByteArray();
				if (bytes != null) {
					// BitmapFactory.decodeByteArray returns null for data it cannot decode, so the
					// thumbnail may end up null.
					fa.setImageThumbnail(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				}
			} else
				ignoreTag(name);
		}
		requireEndTag(start);
		// May rename the attachment, set its path and drop its bytes, so callers see the saved
		// state, not the raw parsed one.
		saveFileAttachment(fa);
		return fa;
	}

	/**
	 * Fills the caller's instance with code, description and region and returns that same
	 * instance. Callers choose the concrete type and cast the result back.
	 */
	private IReasonCode readReasonCode(String start, IReasonCode reasonCode) throws NumberFormatException, IOException, XmlPullParserException {
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Code".equalsIgnoreCase(name))
				reasonCode.setCode(readString());
			else if ("Description".equalsIgnoreCase(name))
				reasonCode.setDescription(readString());
			else if ("Region".equalsIgnoreCase(name))
				reasonCode.setRegion(readRegion(name));
			else
				ignoreTag(name);
		}
		requireEndTag(start);
		return reasonCode;
	}

	/**
	 * Writes an attachment's bytes into the attachments directory under a name that does not
	 * clash, then records the path. It runs only when bytes are present and the attachment reports
	 * no saved file.
	 */
	private static void saveFileAttachment(final FileAttachment fileAttachment) {
		if (fileAttachment != null && !fileAttachment.hasFileSaved() && fileAttachment.getFile() != null) {
			// Only the last name component is used, so the file always lands in the attachments directory
			String fileName = new File(fileAttachment.getFileName()).getName();
			// Empty, . and .. cannot name a file inside the directory, so these are refused with a
			// logged error and the bytes stay unsaved.
			if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
				_logger.error("Failed to save attachment file. Invalid file name: " + fileAttachment.getFileName());
				return;
			}
			// The shortened name replaces the one that was read, so the attachment never keeps
			// directory parts.
			fileAttachment.setFileName(fileName);
			File dstFile = new File(ZenverixApplication.getInstance().getAttachmentsDirectory(), fileAttachment.getFileName());
			// Numbering starts at 1 and grows with each clash.
			int attempt = 1;
			// Each clash builds the next name from the current one. If photo.jpg is taken the name
			// becomes photo(1).jpg, and if that is taken too, splitting photo(1).jpg gives
			// photo(1)(2).jpg.
			while (dstFile.exists()) {
				String[] split = fileAttachment.getFileName().split("\\.");
				// Names without an extension get only the counter appended
				String newName = split.length > 1
						? String.format(Locale.US, "%s(%d).%s", split[0], attempt, split[1])
						: String.format(Locale.US, "%s(%d)", split[0], attempt);
				fileAttachment.setFileName(newName);
				dstFile = new File(ZenverixApplication.getInstance().getAttachmentsDirectory(), newName);
				attempt++;
			}
			try {
				// FileUtil.writeBytes declares IOException, which is caught below so that one
				// failed attachment does not stop the read.
				FileUtil.writeBytes(dstFile, fileAttachment.getFile());
				// On success the absolute path is recorded and the bytes are dropped. On failure
				// the bytes stay, and only the name may have changed.
				fileAttachment.setFilePath(dstFile.getAbsolutePath());
				fileAttachment.setFile(null);
			} catch (IOException e) {
				_logger.error("Failed to save attachment file. " + "Caught an exception when trying to save file: " + e.getMessage(), e);
			}
		}
	}
}
