/*
 * Turns messaging entities into the service's XML format, using an Android XmlSerializer bound to
 * the caller's output stream. A caller opens the document with startDocument, writes messages
 * through writeMessages or writeMessage, and then calls endDocument followed by flush or close.
 * writeMessage emits a WmxMessageHeader element and then passes the message to
 * writeMessageDetails, which switches on the message type to a per-type writer. Those writers
 * build nested elements from shared helpers for stops, orders, quantities, locations, surveys and
 * maintenance lists, which end in writeSimpleEntity overloads that skip null strings, dates and
 * boxed numbers. The _writeExtraData flag, set by writeMessages, decides whether file contents are
 * embedded, and binary content is base64-encoded straight onto the raw stream after the serializer
 * is flushed.
 */
package com.zenverix.mobile.base.messaging.io;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Xml;

import androidx.core.util.Pair;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Battery;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.CannedTextMessageList;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.PrintTemplateList;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityReasonCodeList;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.ReasonCodeList;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.SharedStopUpdate;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.SkuList;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopAlertAssignment;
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
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.EndBreakMessage;
import com.zenverix.mobile.base.messaging.entities.EndDayMessage;
import com.zenverix.mobile.base.messaging.entities.EndTrackingMessage;
import com.zenverix.mobile.base.messaging.entities.EndWaitMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentDropHookMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentIdentityListResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.GpsMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.KillRouteMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryRequestMessage;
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
import com.zenverix.mobile.base.messaging.entities.RouteArriveMessage;
import com.zenverix.mobile.base.messaging.entities.RouteCompleteMessage;
import com.zenverix.mobile.base.messaging.entities.RouteDepartMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteStartMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendRequestMessage;
import com.zenverix.mobile.base.messaging.entities.SaveLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.SignatureCaptureMessage;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;
import com.zenverix.mobile.base.messaging.entities.StartBreakMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.StopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopGeocodeMessage;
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
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes objects to XML using the Service's XML format.
 */
public class MessagingEntityWriter {
    
    /**
     * One logger shared by every instance. It records missing picture or file paths and failed
     * attachment reads; these cases are logged instead of thrown, so the rest of the document is
     * still written when one file cannot be read.
     */
    private static final ILog _logger = LogManager.getLogger(MessagingEntityWriter.class.getSimpleName());
    
    /**
     * Character writer over the caller's stream, and the only path the serializer writes through.
     * flush and close act on it, and closing an OutputStreamWriter also closes the stream it
     * wraps.
     */
    private final OutputStreamWriter _writer;
    /**
     * Tracks the open-element nesting for the whole document. Every startTag sent through it must
     * be matched by an endTag with the same namespace and name in reverse order, or the serializer
     * throws when the end tag does not match.
     */
    protected final XmlSerializer _serializer = Xml.newSerializer();
    /**
     * Direct handle on the same bytes the writer produces. writeFile and writeByteArray send
     * base64 bytes here, bypassing the character writer, so they flush the serializer first to
     * keep the byte output in document order.
     */
    protected final OutputStream _stream;
    /**
     * Set by writeMessages and never reset, so a later direct call to writeMessage reuses the last
     * value, which is false until writeMessages is first called. When true, pictures, signature
     * images, archive contents and survey attachments are read from disk and embedded; when false,
     * only their paths and metadata are written.
     */
    protected boolean _writeExtraData;
    /**
     * Captured once at construction. isMultipleStopsPerUpdateSupported picks the UpdateStop
     * layout, and isLongIdSupported picks the element name used for each id in writeList.
     */
    protected final IProductFamilyConfiguration _productFamilyConfig;

    /**
     * Initializes the writer with the given stream.
     * @param stream the stream to write.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public MessagingEntityWriter(OutputStream stream) throws IllegalArgumentException, IllegalStateException, IOException {
        // Serializer output flows through this writer, while _stream keeps a handle on the same
        // underlying bytes for raw base64 content.
        this._writer = new OutputStreamWriter(stream);
        this._stream = stream;
        this._serializer.setOutput(_writer);
        // The configuration object is fetched once from the ConfigurationManager singleton. The
        // writer keeps using this object even if the manager later returns a different one.
        _productFamilyConfig = ConfigurationManager.getInstance().getProductFamily().getConfiguration();
    }

    /**
     * Starts the XML document.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void startDocument() throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes the XML declaration with UTF-8 encoding and standalone set to true. It must be
        // the first call on a new writer, before any message or tag.
        _serializer.startDocument("UTF-8", true);
    }

    /**
     * Ends the XML document.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void endDocument() throws IllegalArgumentException, IllegalStateException, IOException {
        // Following the XmlSerializer contract, this closes any start tags still open and flushes
        // the output. A writer stopped by an exception partway through a message is still closed
        // out structurally here.
        _serializer.endDocument();
    }

    /**
     * Closes the stream being used for writing.
     * @throws IOException
     */
    public void close() throws IOException {
        // Closing the writer also closes the caller's stream, so neither can be used afterwards.
        // Call endDocument first, or the document may be left with unclosed elements.
        _writer.close();
    }

    /**
     * Flushes the stream being used for writing.
     * @throws IOException
     */
    public void flush() throws IOException {
        // Pushes buffered characters through to the underlying stream without ending the document
        // or closing anything.
        _writer.flush();
    }

    /**
     * Writes a collection of messages to the XML document.  These messages
     * shall be written inside <Messages></Messages> XML tags.
     * @param messages the collection of messages to write
     * @param writeExtraData whether or not to write extraData with the messages
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writeMessages(List<Message> messages, boolean writeExtraData) throws IllegalArgumentException, IllegalStateException, IOException {
        // Kept in a field instead of being passed down because the helpers that embed files
        // (writeSignature, writeTextMessage, writeArchiveFileMessage, writeQuestionResponse) read
        // it deep in the call chain.
        _writeExtraData = writeExtraData;
        // With two messages the result is <Messages> holding four children in order: header, first
        // body, header, second body. There is no wrapper element per message.
        _serializer.startTag("", "Messages");
        // An empty list yields an empty Messages element. A null list throws NullPointerException
        // from the loop before any child is written.
        for (Message message : messages) {
            writeMessage(message);
        }
        _serializer.endTag("", "Messages");
    }

    /**
     * Writes a collection of messages to the XML document.  These messages
     * shall be written inside <Messages></Messages> XML tags.  Messages are
     * written without extraData.
     * @param messages the collection of messages to write
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writeMessages(List<Message> messages) throws IllegalArgumentException, IllegalStateException, IOException {
        // Passing false also resets the shared flag, so any later direct writeMessage call runs
        // without extra data as well.
        writeMessages(messages, false);
    }

    /**
     * Writes a message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writeMessage(Message message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The header is closed before the body is written, so header and body are sibling
        // elements, not nested. Each body belongs with the header just before it.
        _serializer.startTag("", "WmxMessageHeader");
        // The type goes through the Enum overload and is written as its toString text. A null type
        // throws there, before the time and id are written.
        writeSimpleEntity("", "MessageType", message.getType());
        writeSimpleEntity("", "MessageTime", message.getTime());
        writeSimpleEntity("", "MessageId", message.getId());
        _serializer.endTag("", "WmxMessageHeader");
        // If the type has no case in the switch, the exception comes after the header is already
        // written, leaving a header with no body in the output.
        writeMessageDetails(message);
    }

    /**
     * Writes the details of a message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writeMessageDetails(Message message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Each case casts to the class matching its type, so a message whose getType disagrees
        // with its actual class fails with ClassCastException. A null type throws
        // NullPointerException at the switch.
        switch(message.getType()) {
        case RouteLoadRequest:
            writeRouteLoadRequestMessage((RouteLoadRequestMessage)message);
            break;
        case RouteLoad:
            writeRouteLoadMessage((RouteLoadMessage)message);
            break;
        case ErrorMessage:
            writeErrorMessage((ErrorMessage)message);
            break;
        case LogonResponse:
            writeLogonResponseMessage((LogonResponseMessage)message);
            break;
        case MessageBundleResponse:
            writeMessageBundleResponseMessage((BundleResponseMessage)message);
            break;
        case Gps:
            writeGpsMessage((GpsMessage)message);
            break;
        case Logon:
            writeLogonMessage((LogonMessage)message);
            break;
        case SoftwareVersionError:
            writeSoftwareVersionErrorMessage((SoftwareVersionErrorMessage)message);
            break;
        case RouteStart:
            writeRouteStartMessage((RouteStartMessage)message);
            break;
        case RouteDepart:
            writeRouteDepartMessage((RouteDepartMessage)message);
            break;
        case RouteArrive:
            writeRouteArriveMessage((RouteArriveMessage)message);
            break;
        case RouteComplete:
            writeRouteCompleteMessage((RouteCompleteMessage)message);
            break;
        case StopArrive:
            writeStopArriveMessage((StopArriveMessage)message);
            break;
        case StopDepart:
            writeStopDepartMessage((StopDepartMessage)message);
            break;
        case StartDayRequest:
            writeStartDayRequestMessage((StartDayRequestMessage)message);
            break;
        case StartDay:
            writeStartDayMessage((StartDayMessage)message);
            break;
        case StopCancel:
            writeStopCancelMessage((StopCancelMessage)message);
            break;
        case MassSequence:
            writeMassSequenceMessage((MassSequenceMessage)message);
            break;
        case Text:
            writeTextMessage((TextMessage)message);
            break;
        case StopStartService:
            writeStopStartServiceMessage((StopStartServiceMessage)message);
            break;
        case StopGeocode:
            writeStopGeocodeMessage((StopGeocodeMessage)message);
            break;
        case UpdateStop:
            writeUpdateStopMessage((UpdateStopMessage)message);
            break;
        case RedeliverStop:
            writeRedeliverStopMessage((RedeliverStopMessage)message);
            break;
        case EndWait:
            writeEndWaitMessage((EndWaitMessage)message);
            break;
        case StopSignature:
            writeStopSignatureMessage((StopSignatureMessage)message);
            break;
        case SignatureCapture:
            writeSignatureCaptureMessage((SignatureCaptureMessage) message);
            break;
        case ArchiveFile:
            writeArchiveFileMessage((ArchiveFileMessage)message);
            break;
        case LocationsUpdateRequest:
            writeLocationsUpdateRequestMessage((LocationsUpdateRequestMessage)message);
            break;
        case LocationsUpdate:
            writeLocationsUpdateMessage((LocationsUpdateMessage)message);
            break;
        case SurveyResponse:
            writeSurveyResponseMessage((SurveyResponseMessage)message);
            break;
        case EndDay:
            writeEndDayMessage((EndDayMessage)message);
            break;
        case UpdateOrder:
            writeUpdateOrderMessage((UpdateOrderMessage)message);
            break;
        case UpdateLineItem:
            writeUpdateLineItemMessage((UpdateLineItemMessage)message);
            break;
        case DeliveryDetail:
            writeDeliveryDetailMessage((DeliveryDetailMessage)message);
            break;
        case KillRoute:
            writeKillRouteMessage((KillRouteMessage)message);
            break;
        case DrivingDirectionsRequest:
            writeDrivingDirectionsRequestMessage((DrivingDirectionsRequestMessage)message);
            break;
        case DrivingDirections:
            writeDrivingDirectionsMessage((DrivingDirectionsMessage)message);
            break;
        case LocationServiceHistoryRequest:
            writeLocationServiceHistoryRequestMessage((LocationServiceHistoryRequestMessage)message);
            break;
        case LocationCommentsRequest:
            writeLocationCommentsRequestMessage((LocationCommentsRequestMessage)message);
            break;
        case SaveLocationComments:
            writeSaveLocationCommentsMessage((SaveLocationCommentsMessage)message);
            break;
        case DeleteLocationComments:
            writeDeleteLocationCommentsMessage((DeleteLocationCommentsMessage)message);
            break;
        case UpdateProjections:
            writeUpdateProjectionsMessage((UpdateProjectionsMessage)message);
            break;
        case StartTrackingRequest:
            writeStartTrackingRequestMessage((StartTrackingRequestMessage)message);
            break;
        case EndTracking:
            writeEndTrackingMessage((EndTrackingMessage)message);
            break;
        case StartBreak:
            writeStartBreakMessage((StartBreakMessage)message);
            break;
        case EndBreak:
            writeEndBreakMessage((EndBreakMessage)message);
            break;
        case DeviceStatus:
            writeDeviceStatusMessage((DeviceStatusMessage)message);
            break;
        case UpdateManifestRequest:
            writeUpdateManifestRequestMessage((UpdateManifestRequestMessage)message);
            break;
        case UpdateManifestResponse:
            writeUpdateManifestResponseMessage((UpdateManifestResponseMessage)message);
            break;
        case UpdateEquipmentAssignmentsRequest:
            writeUpdateEquipmentAssignmentRequestMessage((UpdateEquipmentAssignmentsRequestMessage)message);
            break;
        case AssignedRoutesRequest:
            writeAssignedRoutesRequestMessage((AssignedRoutesRequestMessage)message);
            break;
        case AssignedRoutes:
            writeAssignedRoutesMessage((AssignedRoutesMessage)message);
            break;
        case RetrieveRoutesRequest:
            writeRetrieveRoutesRequestMessage((RetrieveRoutesRequestMessage)message);
            break;
        case RouteSuspendRequest:
            writeRouteSuspendRequestMessage((RouteSuspendRequestMessage)message);
            break;
        case UpdateNonServiceableStop:
            writeUpdateNonServiceableStopMessage((UpdateNonServiceableStopMessage)message);
            break;
        case AssociateStationaryPoint:
            writeAssociateStationaryPointMessage((AssociateStationaryPointMessage)message);
            break;
        case RouteSharingRequest:
            writeRouteSharingRequestMessage((RouteSharingRequestMessage)message);
            break;
        case RouteSharingResponse:
            writeRouteSharingResponseMessage((RouteSharingResponseMessage)message);
            break;
        case WorkerStatusUpdate:
            writeWorkerStatusUpdateMessage((WorkerStatusUpdateMessage)message);
            break;
        case StopTransferRequest:
            writeStopTransferRequestMessage((StopTransferRequestMessage)message);
            break;
        case StopTransferResponse:
            writeStopTransferResponseMessage((StopTransferResponseMessage)message);
            break;
        case GroupStopArrive:
            writeGroupStopArriveMessage((GroupStopArriveMessage)message);
            break;
        case GroupStopDepart:
            writeGroupStopDepartMessage((GroupStopDepartMessage)message);
            break;
        case VerificationDetail:
            writeVerificationDetailMessage((VerificationDetailMessage)message);
            break;
        case RouteSharingStopUpdateRequest:
            writeRouteSharingStopUpdateRequestMessage((RouteSharingStopUpdateRequestMessage)message);
            break;
        case CorrespondenceRequest:
            writeCorrespondenceRequestMessage((CorrespondenceRequestMessage)message);
            break;
        case CorrespondenceList:
            writeCorrespondenceListMessage((CorrespondenceListMessage)message);
            break;
        case UpdateCorrespondence:
            writeUpdateCorrespondenceMessage((UpdateCorrespondenceMessage)message);
            break;
        case CreateCorrespondence:
            writeCreateCorrespondenceMessage((CreateCorrespondenceMessage)message);
            break;
        case AttachmentRequest:
            writeAttachmentRequestMessage((AttachmentRequestMessage)message);
            break;
        case AttachmentResponse:
            writeAttachmentResponseMessage((AttachmentResponseMessage)message);
            break;
        case LogOff:
            writeLogOffMessage((LogOffMessage)message);
            break;
        case MatchingEquipmentRequest:
            writeMatchingEquipmentRequestMessage((MatchingEquipmentRequestMessage)message);
            break;
        case EquipmentIdentityListResponse:
            writeEquipmentIdentityListResponseMessage((EquipmentIdentityListResponseMessage)message);
            break;
        case EquipmentDropHook:
            writeEquipmentDropHookMessage((EquipmentDropHookMessage)message);
            break;
        case UpdateRouteTenderRequest:
            writeUpdateRouteTenderRequestMessage((UpdateRouteTenderRequestMessage)message);
            break;
        case UpdateRouteTenderResponse:
            writeUpdateRouteTenderResponseMessage((UpdateRouteTenderResponseMessage)message);
            break;
        case UpdateEquipmentAssignmentsResponse:
            writeUpdateEquipmentAssignmentsResponseMessage((UpdateEquipmentAssignmentsResponseMessage)message);
            break;
        case DriverResetRouteRequest:
            writeDriverResetRouteRequestMessage((DriverResetRouteRequestMessage)message);
            break;
        case RouteOptimizationResponse:
            writeRouteOptimizationResponseMessage((RouteOptimizationResponseMessage)message);
            break;
        case StopRemove:
            writeStopRemoveMessage((StopRemoveMessage)message);
            break;
        case ContactlessSignatureUpdate:
            writeContactlessSignatureUpdateMessage((ContactlessSignatureUpdateMessage)message);
            break;
        default:
            // An unhandled type ends the whole write: the exception propagates out of
            // writeMessages and leaves the Messages element open in the serializer.
            throw new UnsupportedOperationException("Message type " + message.getType().toString() + " cannot be written.");

        }
    }

    /**
     * Writes four flat fields through the tag-only overloads, so every element uses the empty
     * namespace. A null string value leaves its element out.
     */
    private void writeContactlessSignatureUpdateMessage(ContactlessSignatureUpdateMessage message) throws IOException {
        writeStartTag("ContactlessSignatureUpdateMessage");
        writeSimpleEntity("Id", message.getId());
        writeSimpleEntity("NotificationId", message.getNotificationId());
        writeSimpleEntity("Consignee", message.getConsignee());
        writeSimpleEntity("InternalStopId", message.getInternalStopId());
        writeEndTag("ContactlessSignatureUpdateMessage");
    }

    /**
     * Each of the three list helpers drops its whole element, wrapper included, when its list is
     * null. A message carrying only shared stop updates therefore has no empty
     * GroupSurveyResponses or Signatures element.
     */
    private void writeRouteSharingStopUpdateRequestMessage(RouteSharingStopUpdateRequestMessage message) throws IOException {
        writeStartTag("RouteSharingStopUpdateRequestMessage");
            writeSimpleEntity("Id", message.getId());
            writeSurveyResponseList("GroupSurveyResponses", message.getGroupSurveyResponses());
            writeSharedStopUpdateList("SharedStopUpdates", message.getSharedStopUpdates());
            writeSignatureList("Signatures", message.getSignatures());
        writeEndTag("RouteSharingStopUpdateRequestMessage");

    }

    /**
     * A null list writes nothing, not even the wrapper; an empty list writes an empty wrapper.
     * Each entry becomes a SurveyResponse element.
     */
    private void writeSurveyResponseList(String tagName, List<SurveyResponse> responses) throws IOException {
        if (responses == null) {
            return;
        }

        writeStartTag(tagName);
        for (SurveyResponse response : responses) {
            writeSurveyResponse("SurveyResponse", response);
        }
        writeEndTag(tagName);
    }

    /**
     * Order is answered controls, then the assignment, then the assignment id.
     * getFormControlInstances must not be null because writeListOfQuestionResponse loops over it.
     * A null assignment is skipped by writeSurveyAssignment.
     */
    private void writeSurveyResponse(String tagName, SurveyResponse response) throws IOException {
        writeStartTag(tagName);
        writeListOfQuestionResponse("Responses", response.getFormControlInstances());
        writeSurveyAssignment("SurveyAssignment", response.getSurveyAssignment());
        writeSimpleEntity("SurveyAssignmentId", response.getSurveyAssignmentId());
        writeEndTag(tagName);
    }

    /**
     * A null list skips the element entirely, the same rule the other guarded list helpers follow.
     */
    private void writeSharedStopUpdateList(String tagName, List<SharedStopUpdate> sharedStopUpdates) throws IOException {
        if (sharedStopUpdates == null) {
            return;
        }

        writeStartTag(tagName);
        for (SharedStopUpdate update : sharedStopUpdates) {
            writeSharedStopUpdate("SharedStopUpdate", update);
        }
        writeEndTag(tagName);
    }

    /**
     * The survey response and order lists may be null. The added and modified line item lists, the
     * delivery detail items and the stop signature key have no guard on this path, so they must be
     * non-null; writePrimaryKey also always writes its wrapper.
     */
    private void writeSharedStopUpdate(String tagName, SharedStopUpdate update) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("Consignee", update.getConsignee());
        writeSurveyResponseList("SurveyResponses", update.getSurveyResponses());
        writeLineItemList("", "AddedLineItems", update.getAddedLineItems());
        writeDeliveryDetailItems("DeliveryDetailsItems", update.getDeliveryDetailItems());
        writeSimpleEntity("InternalStopId", update.getInternalStopId());
        writeLineItemList("", "ModifiedLineItems", update.getModifiedLineItems());
        writeOrderList("ModifiedOrders", update.getModifiedOrders());
        writeOrderList("AddedOrders", update.getAddedOrders());
        writePrimaryKey("StopSignatureKey", update.getStopSignatureKey());
        writeEndTag(tagName);
    }

    /**
     * Each order goes through the full writeOrder layout, including the pickup and delivery
     * quantities it derives, so every order here must carry a non-null quantity.
     */
    private void writeOrderList(String tagName, List<Order> orders) throws IOException {
        if (orders == null) {
            return;
        }

        writeStartTag(tagName);
        for (Order order : orders) {
            writeOrder("", "Order", order);
        }
        writeEndTag(tagName);
    }

    /**
     * Entries go through writeSignature, so when extra data is on, each signature that has a
     * delivery image path also carries the image bytes.
     */
    private void writeSignatureList(String tagName, List<Signature> signatures) throws IOException {
        if (signatures == null) {
            return;
        }

        writeStartTag(tagName);
        for (Signature signature : signatures) {
            writeSignature("", "Signature", signature);
        }
        writeEndTag(tagName);
    }

    /**
     * New surveys may be null, which leaves out their element. writeSurveyAssignmentList has no
     * null guard, so the assignment list must be non-null.
     */
    private void writeUpdateEquipmentAssignmentsResponseMessage(UpdateEquipmentAssignmentsResponseMessage message) throws IOException {
        writeStartTag("UpdateEquipmentAssignmentsResponseMessage");
            writeSimpleEntity("Id", message.getId());
            writeSurveyWithQuestionsList("Surveys", message.getNewSurveys());
            writeSurveyAssignmentList("SurveyAssignments", message.getSurveyAssignments());
        writeEndTag("UpdateEquipmentAssignmentsResponseMessage");

    }

    /**
     * The rejection reason code is left out when null. When present, it needs a region, because
     * writeReasonCode writes one without checking.
     */
    private void writeRouteOptimizationResponseMessage(RouteOptimizationResponseMessage message) throws IOException {
        writeStartTag("RouteOptimizationResponseMessage");
        writeSimpleEntity("Id", message.getId());
        writeSimpleEntity("ResponseStatus", message.getResponseStatus());
        writeSimpleEntity("ServerOptimizationKey", message.getServerOptimizationKey());
        writeReasonCode("RejectionReasonCode", message.getRejectionReasonCode());
        writeSimpleEntity("ResponseTime", message.getResponseTime());
        writeEndTag("RouteOptimizationResponseMessage");
    }

    /**
     * Writes both the single stop id and the list of ids. writeList needs a non-null collection
     * and names each child long or int according to configuration.
     */
    private void writeStopRemoveMessage(StopRemoveMessage message) throws IOException {
        _serializer.startTag("", "StopRemoveMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "InternalStopId", message.getInternalStopId());
        writeList("", "InternalStopIds", message.getInternalStopIds());
        _serializer.endTag("", "StopRemoveMessage");

    }

    /**
     * Each survey uses the writeSurvey layout under a SurveyWithQuestions element, the same fields
     * writeSurveyList writes under Survey.
     */
    private void writeSurveyWithQuestionsList(String tagName, List<SurveyWithQuestions> surveys) throws IOException {
        if (surveys == null) {
            return;
        }

        writeStartTag(tagName);
        for (SurveyWithQuestions survey : surveys) {
            writeSurvey("", "SurveyWithQuestions", survey);
        }
        writeEndTag(tagName);
    }

    /**
     * The Equipment element is left out entirely when the list is null.
     */
    private void writeEquipmentIdentityListResponseMessage(EquipmentIdentityListResponseMessage message) throws IOException {
        writeStartTag("EquipmentIdentityListResponseMessage");
            writeSimpleEntity("Id", message.getId());
            writeEquipmentIdentityList("Equipment", message.getEquipment());
        writeEndTag("EquipmentIdentityListResponseMessage");
    }

    /**
     * Each identity is written as Id, EquipmentTypeId and ServerKey. A null entry in the list
     * throws in writeEquipmentIdentity.
     */
    private void writeEquipmentIdentityList(String tagName, List<EquipmentIdentity> equipment) throws IOException {
        if (equipment == null) {
            return;
        }
        writeStartTag(tagName);
        for (EquipmentIdentity id : equipment) {
            writeEquipmentIdentity("EquipmentIdentity", id);
        }
        writeEndTag(tagName);
    }

    /**
     * DropHookInfo is required: writeEquipmentDropHookInfo reads from it without a null check.
     */
    private void writeEquipmentDropHookMessage(EquipmentDropHookMessage message) throws IOException {
        writeStartTag("EquipmentDropHookMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("Timestamp", message.getTimestamp());
            writeSimpleEntity("StopServerKey", message.getStopServerKey());
            writeEquipmentDropHookInfo("DropHookInfo", message.getDropHookInfo());
        writeEndTag("EquipmentDropHookMessage");
    }

    /**
     * Writes the two flags, then the identity. Both the info and its identity must be non-null.
     */
    private void writeEquipmentDropHookInfo(String tagName, EquipmentDropHookInfo info) throws IOException {
        writeStartTag(tagName);
            writeSimpleEntity("IsEmpty", info.isEmpty());
            writeSimpleEntity("IsHook", info.isHook());
            writeEquipmentIdentity("EquipmentIdentity", info.getEquipmentIdentity());
        writeEndTag(tagName);

    }

    /**
     * A null reason code leaves out ReasonCode, while AcceptRoute is still written. This lets an
     * acceptance go out without a reason.
     */
    private void writeUpdateRouteTenderRequestMessage(UpdateRouteTenderRequestMessage message) throws IOException {
        writeStartTag("UpdateRouteTenderRequestMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("ServerRouteKey", message.getServerRouteKey());
            writeSimpleEntity("AcceptRoute", message.isAcceptRoute());
            writeReasonCode("ReasonCode", message.getReasonCode());
            writeSimpleEntity("DriverId", message.getDriverId());
        writeEndTag("UpdateRouteTenderRequestMessage");
    }

    /**
     * Child order is Region, Description, Code. The region goes through writeRegion(String,
     * Region), which dereferences it, so any non-null reason code must have a region. The same
     * helper serves tender, rejection, order-cancel and every maintenance reason code list.
     */
    private void writeReasonCode(String tagName, IReasonCode reasonCode) throws IOException {
        if (reasonCode == null) {
            return;
        }

        writeStartTag(tagName);
        writeRegion("Region", reasonCode.getRegion());
        writeSimpleEntity("Description", reasonCode.getDescription());
        writeSimpleEntity("Code", reasonCode.getCode());
        writeEndTag(tagName);
    }

    /**
     * Two-field response; the flag comes from isUpdated.
     */
    private void writeUpdateRouteTenderResponseMessage(UpdateRouteTenderResponseMessage message) throws IOException {
        writeStartTag("UpdateRouteTenderResponseMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("IsUpdated", message.isUpdated());
        writeEndTag("UpdateRouteTenderResponseMessage");
    }

    /**
     * Carries the substring and the power-unit flag used to match equipment.
     */
    private void writeMatchingEquipmentRequestMessage(MatchingEquipmentRequestMessage message) throws IOException {
        writeStartTag("MatchingEquipmentRequestMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("Substring", message.getSubstring());
            writeSimpleEntity("IncludePowerUnits", message.isIncludePowerUnits());
        writeEndTag("MatchingEquipmentRequestMessage");
    }

    /**
     * Writes the driver id and the event time after the message id.
     */
    private void writeLogOffMessage(LogOffMessage message) throws IOException {
        writeStartTag("LogOffMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("DriverId", message.getDriverId());
            writeSimpleEntity("EventTime", message.getEventTime());
        writeEndTag("LogOffMessage");
    }

    /**
     * The request identifies the attachment by its key alone.
     */
    private void writeAttachmentRequestMessage(AttachmentRequestMessage message) throws IOException {
        writeStartTag("AttachmentRequestMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("AttachmentKey", message.getAttachmentKey());
        writeEndTag("AttachmentRequestMessage");
    }

    /**
     * The attachment goes through writeFileAttachment, which loads and embeds file bytes. This
     * response carries content whatever _writeExtraData is set to.
     */
    private void writeAttachmentResponseMessage(AttachmentResponseMessage message) throws IOException {
        writeStartTag("AttachmentResponseMessage");
            writeSimpleEntity("Id", message.getId());
            writeFileAttachment("Attachment", message.getAttachment());
        writeEndTag("AttachmentResponseMessage");
    }

    /**
     * Embeds one correspondence, including base64 bytes for each of its attachments.
     */
    private void writeCreateCorrespondenceMessage(CreateCorrespondenceMessage message) throws IOException {
        writeStartTag("CreateCorrespondenceMessage");
            writeSimpleEntity("Id", message.getId());
            writeCorrespondence("Correspondence", message.getCorrespondence());
        writeEndTag("CreateCorrespondenceMessage");
    }

    /**
     * The GUID list is left out when null. Timestamp and update type follow it.
     */
    private void writeUpdateCorrespondenceMessage(UpdateCorrespondenceMessage message) throws IOException {
        writeStartTag("UpdateCorrespondenceMessage");
            writeSimpleEntity("Id", message.getId());
            writeUuidList("CorrespondenceGuids", message.getCorrespondenceGuids());
            writeSimpleEntity("Timestamp", message.getTimestamp());
            writeSimpleEntity("UpdateType", message.getUpdateType());
        writeEndTag("UpdateCorrespondenceMessage");
    }

    /**
     * Each GUID is written in its canonical toString form inside a guid element. A null entry
     * throws in writeUuid.
     */
    private void writeUuidList(String tagName, List<UUID> guids) throws IOException {
        if (guids == null) {
            return;
        }
        writeStartTag(tagName);
        for (UUID guid : guids) {
            writeUuid("guid", guid);
        }
        writeEndTag(tagName);
    }

    /**
     * The Correspondences wrapper is left out when the list is null. LastUpdateTime comes after
     * the list either way.
     */
    private void writeCorrespondenceListMessage(CorrespondenceListMessage message) throws IOException {
        writeStartTag("CorrespondenceListMessage");
            writeSimpleEntity("Id", message.getId());
            writeCorrespondenceList("Correspondences", message.getCorrespondences());
            writeSimpleEntity("LastUpdateTime", message.getLastUpdateTime());
        writeEndTag("CorrespondenceListMessage");
    }

    /**
     * Entries are written through writeCorrespondence, one element per correspondence.
     */
    private void writeCorrespondenceList(String tagName, List<Correspondence> correspondences) throws IOException {
        if (correspondences == null) {
            return;
        }

        writeStartTag(tagName);
        for (Correspondence correspondence : correspondences) {
            writeCorrespondence("Correspondence", correspondence);
        }
        writeEndTag(tagName);
    }

    /**
     * Always writes a Correspondence element, with text, attachments, GUID, priority, new/read
     * flags, sender, sent time, server key and trash flag in that order. The GUID must be non-null
     * because writeUuid calls toString on it.
     */
    private void writeCorrespondence(String tagName, Correspondence correspondence) throws IOException {
        writeStartTag("Correspondence");
            writeSimpleEntity("Text", correspondence.getText());
            writeFileAttachmentList("Attachments", correspondence.getAttachments());
            writeUuid("Guid", correspondence.getGuid());
            writeSimpleEntity("Priority", correspondence.getPriority());
            writeSimpleEntity("IsNew", correspondence.isNew());
            writeSimpleEntity("IsRead", correspondence.isRead());
            writeSimpleEntity("SenderName", correspondence.getSenderName());
            writeSimpleEntity("SentTime", correspondence.getSentTime());
            writeSimpleEntity("ServerKey", correspondence.getServerKey());
            writeSimpleEntity("IsTrash", correspondence.isTrash());
        writeEndTag("Correspondence");
    }

    /**
     * Each entry becomes a FileAttachment element, and each one reads its file from disk as it is
     * written.
     */
    private void writeFileAttachmentList(String tagName, List<FileAttachment> attachments) throws IOException {
        if (attachments == null) {
            return;
        }

        writeStartTag(tagName);
        for (FileAttachment attachment : attachments) {
            writeFileAttachment("FileAttachment", attachment);
        }
        writeEndTag(tagName);
    }

    /**
     * Output order is ServerKey, then the base64 File bytes, then FileName and FilePath as plain
     * text.
     */
    private void writeFileAttachment(String tagName, FileAttachment fileAttachment) throws IOException {
        writeStartTag(tagName);
            // Runs before the File element, so the embedded bytes come from the file at FilePath
            // now. If the path is null or empty, or the read fails, whatever bytes the attachment
            // already held are written instead, and writeByteArray needs them to be non-null.
            prepareToWriteFile(fileAttachment);
            writeSimpleEntity("ServerKey", fileAttachment.getServerKey());
            // Written as base64 directly onto the raw stream between this element's start and end
            // tags.
            writeByteArray("File", fileAttachment.getFile());
            writeSimpleEntity("FileName", fileAttachment.getFileName());
            writeSimpleEntity("FilePath", fileAttachment.getFilePath());
        writeEndTag(tagName);

    }

    /**
     * The element named LastUpdateTime is filled from getLastCorrespondenceUpdateTime.
     */
    private void writeCorrespondenceRequestMessage(CorrespondenceRequestMessage message) throws IOException {
        writeStartTag("CorrespondenceRequestMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("LastUpdateTime", message.getLastCorrespondenceUpdateTime());
        writeEndTag("CorrespondenceRequestMessage");
    }

    /**
     * Detail items are left out when null. The location and verification types come after them.
     */
    private void writeVerificationDetailMessage(VerificationDetailMessage message) throws IOException {
        writeStartTag("VerificationDetailMessage");
            writeSimpleEntity("Id", message.getId());
            writeSimpleEntity("InternalStopId", message.getInternalStopId());
            writeVerificationDetailItemList("DetailItems", message.getDetailItems());
            writeSimpleEntity("VerificationLocationType", message.getVerificationLocationType());
            writeSimpleEntity("VerificationType", message.getVerificationType());
        writeEndTag("VerificationDetailMessage");
    }

    /**
     * Each entry becomes a VerificationDetailItem element.
     */
    private void writeVerificationDetailItemList(String tagName, List<VerificationDetailItem> items) throws IOException {
        if (items == null) {
            return;
        }

        writeStartTag(tagName);
        for (VerificationDetailItem item : items) {
            writeVerificationDetailItem("VerificationDetailItem", item);
        }
        writeEndTag(tagName);
    }

    /**
     * Quantity here is a single QuantityPart, not a full Quantity, so only sizes, count, reason
     * code and input quality and timestamp appear. It must be non-null.
     */
    private void writeVerificationDetailItem(String tagName, VerificationDetailItem item) throws IOException {
        writeStartTag(tagName);
            writeSimpleEntity("OrderId", item.getOrderId());
            writeSimpleEntity("LineItemId", item.getLineItemId());
            writeQuantityPart("", "Quantity", item.getQuantity());
        writeEndTag(tagName);
    }

    /**
     * Writes Description and Id, then ServerKey only when the key is set and not equal to -1L. A
     * region whose key is -1 comes out with Description and Id only.
     */
    private void writeRegion(String tagName, Region region) throws IOException {
        writeStartTag(tagName);
            writeSimpleEntity("Description", region.getDescription());
            writeSimpleEntity("Id", region.getId());

            if (region.getServerKey() != null && !region.getServerKey().equals(-1L)) {
                // getValue unwraps the key, so ServerKey holds the bare number as text, unlike
                // writePrimaryKey, which nests it in a Value element.
                writeSimpleEntity("ServerKey", region.getServerKey().getValue());
            }
        writeEndTag(tagName);
    }

    /**
     * Four flat fields, written with the namespace-explicit overloads.
     */
    private void writeWorkerStatusUpdateMessage(WorkerStatusUpdateMessage message) throws IOException {
        _serializer.startTag("", "WorkerStatusUpdateMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "UserId", message.getUserId());
        writeSimpleEntity("", "IsOnDuty", message.isOnDuty());
        writeSimpleEntity("", "Timestamp", message.getTimestamp());
        _serializer.endTag("", "WorkerStatusUpdateMessage");
    }

    /**
     * Reuses the same manifest layout as RouteLoad, then the full maintenance item lists. Both the
     * manifest and the maintenance items must be non-null.
     */
    private void writeRouteSharingResponseMessage(RouteSharingResponseMessage message) throws IOException {
        _serializer.startTag("", "RouteSharingResponseMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeManifestWithDetails("ManifestWithDetails", message.getManifest());
        writeMaintenanceItems("", "MaintenanceItems", message.getMaintenanceItems());
        _serializer.endTag("", "RouteSharingResponseMessage");
    }

    /**
     * The hash object must be non-null because writeMaintenanceItemsHash reads all fourteen of its
     * getters.
     */
    private void writeRouteSharingRequestMessage(RouteSharingRequestMessage message) throws IOException {
        _serializer.startTag("", "RouteSharingRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "UserId", message.getUserId());
        writeSimpleEntity("", "CustomerServerKey", message.getCustomerServerKey());
        writeMaintenanceItemsHash("", "MaintenanceItemsHash", message.getMaintenanceItemsHash());
        _serializer.endTag("", "RouteSharingRequestMessage");
    }

    /**
     * Unlike most lists in this class, StopWithOrdersHashes is always written, and it is empty
     * when the list is null.
     */
    private void writeUpdateManifestRequestMessage(UpdateManifestRequestMessage message) throws IOException {
        _serializer.startTag("", "UpdateManifestRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeArrayOfStopWithOrdersWithLineItemsHash("StopWithOrdersHashes", message.getStopWithOrdersHashes());
        writeSimpleEntity("", "LastTextMessageId", message.getLastTextMessageId());
        _serializer.endTag("", "UpdateManifestRequestMessage");
    }

    /**
     * A null list still produces an empty wrapper element, where the other guarded list helpers
     * write nothing.
     */
    private void writeArrayOfStopWithOrdersWithLineItemsHash(String tagName, List<StopWithOrdersWithLineItemsHash> values) throws IOException {
        _serializer.startTag("", tagName);
        if (values != null) {
            for (StopWithOrdersWithLineItemsHash value:values) {
                writeStopWithOrdersWithLineItemsHash("StopWithOrdersWithLineItemsHash", value);
            }
        }
        _serializer.endTag("", tagName);
    }

    /**
     * Each stop contributes three values: its internal id, its stop hash and its
     * orders-with-line-items hash.
     */
    private void writeStopWithOrdersWithLineItemsHash(String tagName, StopWithOrdersWithLineItemsHash value) throws IOException {
        _serializer.startTag("", tagName);
        writeSimpleEntity("", "InternalStopId", value.getInternalStopId());
        writeSimpleEntity("", "StopHash", value.getStopHash());
        writeSimpleEntity("", "OrdersWithLineItemsHash", value.getOrdersWithLineItemsHash());
        _serializer.endTag("", tagName);
    }

    /**
     * The updated manifest must be non-null; it is written under UpdatedManifest with the full
     * manifest layout.
     */
    private void writeUpdateManifestResponseMessage(UpdateManifestResponseMessage message) throws IOException {
        _serializer.startTag("", "UpdateManifestResponseMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeManifestWithDetails("UpdatedManifest", message.getUpdatedManifest());
        _serializer.endTag("", "UpdateManifestResponseMessage");
    }

    /**
     * Writes a LocationServiceHistory request message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocationServiceHistoryRequestMessage(LocationServiceHistoryRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The location identity must be non-null, because writeLocationIdentity dereferences it
        // and its region.
        _serializer.startTag("", "LocationServiceHistoryRequestMessage");
        writeLocationIdentity("", "LocationIdentity", message.getLocationIdentity());
        writeSimpleEntity("", "MaximumServiceDate", message.getMaximumServiceDate());
        writeSimpleEntity("", "Limit", message.getLimit());
        _serializer.endTag("", "LocationServiceHistoryRequestMessage");
    }

    /**
     * Writes a LocationCommentsRequest message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocationCommentsRequestMessage(LocationCommentsRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "LocationCommentsRequestMessage");
        writeLocationIdentity("", "LocationIdentity", message.getLocationIdentity());
        // The limit is boxed: null leaves the element out, and otherwise intValue unboxes it.
        if (message.getLimit() != null) {
            writeSimpleEntity("", "Limit", message.getLimit().intValue());
        }
        // Both key bounds are required. writePrimaryKey reads getValue without a null check and
        // always writes its wrapper.
        writePrimaryKey("", "MinimumCommentKey", message.getMinimumPrimaryKey());
        writePrimaryKey("", "MaximumCommentKey", message.getMaximumPrimaryKey());
        _serializer.endTag("", "LocationCommentsRequestMessage");
    }

    /**
     * Writes a SaveLocationComments message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSaveLocationCommentsMessage(SaveLocationCommentsMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Comments go through writeComments, which needs a non-null list.
        _serializer.startTag("", "SaveLocationCommentsMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeComments("", "Comments", message.getComments());
        _serializer.endTag("", "SaveLocationCommentsMessage");
    }

    /**
     * The outer tag always uses the empty namespace, while each child comment uses the namespace
     * given. A null list throws from the loop.
     */
    private void writeComments(String namespace, String tag, List<LocationComment> comments) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tag);
        for (LocationComment comment : comments) {
            writeComment(namespace, "LocationComment", comment);
        }
        _serializer.endTag("", tag);
    }

    /**
     * The content is written under the element Comment and the server key under Identity. Both the
     * key and the location identity must be non-null.
     */
    private void writeComment(String namespace, String tag, LocationComment comment) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tag);
        writeSimpleEntity(namespace, "Comment", comment.getContent());
        writeSimpleEntity(namespace, "SenderName", comment.getSenderName());
        writeSimpleEntity(namespace, "Timestamp", comment.getTimestamp());
        writePrimaryKey(namespace, "Identity", comment.getServerKey());
        writeLocationIdentity(namespace, "LocationIdentity", comment.getLocationIdentity());
        _serializer.endTag("", tag);
    }

    /**
     * Writes a DeleteLocationComments message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDeleteLocationCommentsMessage(DeleteLocationCommentsMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Each key becomes a PrimaryKey element with a Value child. The list must be non-null.
        _serializer.startTag("", "DeleteLocationCommentsMessage");
        writeSimpleEntity("", "Id", message.getId());
        writePrimaryKeys("", "CommentKeys", message.getCommentKeys());
        _serializer.endTag("", "DeleteLocationCommentsMessage");
    }

    /**
     * Writes a KillRoute message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeKillRouteMessage(KillRouteMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Two flat fields: the id and the reason.
        _serializer.startTag("", "KillRouteMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "Reason", message.getReason());
        _serializer.endTag("", "KillRouteMessage");
    }

    /**
     * Writes an ArchiveFile message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeArchiveFileMessage(ArchiveFileMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The archive file name also serves as the path read for Contents. With extra data off,
        // only the name is sent; if the file is missing, writeFile logs it and leaves Contents
        // out.
        _serializer.startTag("", "ArchiveFileMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "ArchiveFilename", message.getArchiveFileName());
        if(_writeExtraData) {
            writeFile("", "Contents", message.getArchiveFileName());
        }
        _serializer.endTag("", "ArchiveFileMessage");
    }

    /**
     * Writes a StopSignature message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopSignatureMessage(StopSignatureMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Only the signature's stroke data is written here, as its toString text. Both the
        // signature and its stroke data must be non-null.
        _serializer.startTag("", "StopSignatureMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "InternalStopId", message.getInternalStopId());
        _serializer.startTag("", "Signature");
        writeSimpleEntity("", "SignatureStrokeData", message.getSignature().getSignatureStrokeData().toString());
        _serializer.endTag("", "Signature");
        writeSimpleEntity("", "SkipSignature", message.getSkipSignature());
        _serializer.endTag("", "StopSignatureMessage");
    }


    /**
     * Writes a signature capture message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSignatureCaptureMessage(SignatureCaptureMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Both collections are optional: a null map or a null list leaves out its element.
        _serializer.startTag("", "SignatureCaptureMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSignatureMap("", "Signatures", message.getSignatures());
        writeArrayOfSignatureReferences("", "SignatureReferences", message.getSignatureReferences());
        _serializer.endTag("", "SignatureCaptureMessage");
    }

    /**
     * Writes array of signature references to the XML document.
     * @param tag the top level tag
     * @param signatureReferences the containers
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeArrayOfSignatureReferences(String namespace, String tag, List<SignatureCaptureMessage.SignatureReferenceContainer> signatureReferences) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null list writes nothing. An empty list writes an empty SignatureReferences element.
        if(signatureReferences == null) {
            return;
        }

        _serializer.startTag(namespace, tag);
        for(SignatureCaptureMessage.SignatureReferenceContainer container : signatureReferences) {
            writeSignatureReferenceContainer(namespace, "SignatureReferenceContainer", container);
        }
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes signature reference to the XML document.
     * @param tag the top level tag
     * @param signatureReference the signature reference
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSignatureReferenceContainer(String namespace, String tag, SignatureCaptureMessage.SignatureReferenceContainer signatureReference) throws IllegalArgumentException, IllegalStateException, IOException {
        // Stop id, order id, skip flag and consignee come first. SignatureKey is boxed and left
        // out when null, otherwise unboxed to a long.
        _serializer.startTag(namespace, tag);
        writeSimpleEntity(namespace, "InternalStopId", signatureReference.getInternalStopId());
        writeSimpleEntity(namespace, "OrderId", signatureReference.getOrderId());
        writeSimpleEntity(namespace, "SkipSignature", signatureReference.isSkipSignature());
        writeSimpleEntity(namespace, "Consignee", signatureReference.getConsignee());
        if(signatureReference.getSignatureKey() != null) {
            writeSimpleEntity(namespace, "SignatureKey", signatureReference.getSignatureKey().longValue());
        }
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes a Map<String, long> to the XML document.
     * @param dictionary the dictionary
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStringToLongMap(String namespace, String tag, Map<String, Long> dictionary) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag(namespace, tag);
        for(Map.Entry<String, Long> item : dictionary.entrySet()) {
            _serializer.startTag(namespace, "item");
                _serializer.startTag(namespace, "key");
                writeSimpleEntity(namespace, "string", item.getKey());
                _serializer.endTag(namespace, "key");
                _serializer.startTag(namespace, "value");
                writeSimpleEntity(namespace, "long", item.getValue().longValue());
                _serializer.endTag(namespace, "value");
            _serializer.endTag(namespace, "item");
        }
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes a Map<long, Signature> to the XML document.
     * @param dictionary the dictionary
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSignatureMap(String namespace, String name, Map<Long, Signature>  dictionary) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null map writes nothing. For example, a map of 42 to one signature gives Signatures >
        // item > key > long 42, then value > Signature. Entry order follows the map's own
        // iteration order.
        if (dictionary == null) {
            return;
        }
        _serializer.startTag(namespace, name);
        for(Map.Entry<Long, Signature> item : dictionary.entrySet()) {
            _serializer.startTag(namespace, "item");
                _serializer.startTag(namespace, "key");
                writeSimpleEntity(namespace, "long", item.getKey().longValue());
                _serializer.endTag(namespace, "key");
                _serializer.startTag(namespace, "value");
                    writeSignature(namespace, "Signature", item.getValue());
                _serializer.endTag(namespace, "value");
            _serializer.endTag(namespace, "item");
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a signature to the XML document inside the given XML tag.
     * @param signature the signature
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSignature(String namespace, String name, Signature signature) throws IllegalArgumentException, IllegalStateException, IOException {
        // Children always use the empty namespace, whatever namespace the wrapper uses. The
        // signature's key and stroke data must be non-null.
        _serializer.startTag(namespace, name);
        writeSimpleEntity("", "PrimaryKey", signature.getKey().getValue());
        writeSimpleEntity("", "SignatureStrokeData", signature.getSignatureStrokeData().toString());
        writeSimpleEntity("", "HelperCaptured", signature.getHelperCaptured());
        String deliveryImagePath = signature.getDeliveryImagePath();
        // Delivery description and image data appear only when there is an image path. With extra
        // data, the image bytes are embedded; a missing image file is logged and left out by
        // writeFile.
        if (deliveryImagePath != null) {
            writeSimpleEntity("", "DeliveryImagePath", signature.getDeliveryImagePath());
            writeSimpleEntity("", "DeliveryDescription", signature.getDeliveryDescription());
            if(_writeExtraData) {
                writeFile("", "DeliveryImageData", deliveryImagePath);
            }
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes an EndWait message to the XML document. 
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeEndWaitMessage(EndWaitMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Five flat fields about the end of a wait at a stop.
        _serializer.startTag("", "EndWaitMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "WaitInternalStopId", message.getWaitInternalStopId());
        writeSimpleEntity("", "EndWaitTime", message.getEndWaitTime());
        writeSimpleEntity("", "ActualDistance", message.getActualDistance());
        writeSimpleEntity("", "DistanceDataQuality", message.getDistanceDataQuality());
        _serializer.endTag("", "EndWaitMessage");
    }

    /**
     * Writes a RedeliverStopMessage to the XML document. 
     * @param message the message
     */
    private void writeRedeliverStopMessage(RedeliverStopMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Links the redelivered stop to the original stop, with the notification id and sequence.
        _serializer.startTag("", "RedeliverStopMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "RedeliveredStopId", message.getRedeliveredStopId());
        writeSimpleEntity("", "OriginalStopId", message.getOriginalStopId());
        writeSimpleEntity("", "NotificationId", message.getNotificationId());
        writeSimpleEntity("", "StopSequence", message.getStopSequence());
        _serializer.endTag("", "RedeliverStopMessage");
    }

    /**
     * Writes an UpdateStop message to the XML document.  The stop details are written
     * inside a <StopWithDetailsList></StopWithDetailsList> or <StopWithDetails></StopWithDetails> XML tag,
     * depending on the product family configuration.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUpdateStopMessage(UpdateStopMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "UpdateStopMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "NotificationId", message.getNotificationId());
        // When multiple stops per update are supported, the list getter is read and written as
        // StopWithDetailsList; otherwise the single getter is written as StopWithDetails. Only the
        // chosen getter is read, so only that one must be non-null.
        if(_productFamilyConfig.isMultipleStopsPerUpdateSupported()) {
            writeStopsWithOrdersWithLineItems("", "StopWithDetailsList", message.getStopsWithDetails());
        }
        else {
            writeStopWithOrdersWithLineItems("", "StopWithDetails", message.getStopWithDetails());
        }
        // The survey assignment list and the survey list are both required, since neither helper
        // guards against null.
        writeSurveyAssignmentList("SurveyAssignments", message.getSurveyAssignments());
        writeSurveyList("", "SurveyList", message.getSurveyList());
        writeSimpleEntity("", "IsMobileGenerated", message.isMobileGenerated());
        // The three updated route-level planned times come after the stop data.
        writeSimpleEntity("", "RoutePlannedArrivalTime", message.getUpdatedRoutePlannedArrivalTime());
        writeSimpleEntity("", "RoutePlannedDepartureTime", message.getUpdatedRoutePlannedDepartureTime());
        writeSimpleEntity("", "RoutePlannedCompleteTime", message.getUpdatedRoutePlannedCompletionTime());
        _serializer.endTag("", "UpdateStopMessage");
    }

    /**
     * Writes an UpdateNonServiceableStop message to the XML document.  The NonServiceableStopWithDetails object is written
     * inside a <StopWithDetails></StopWithDetails> XML tag.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUpdateNonServiceableStopMessage(UpdateNonServiceableStopMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "UpdateNonServiceableStopMessage");
        writeSimpleEntity("", "Id", message.getId());
        // The stop with details must be non-null: writeStopWithOrdersWithLineItems reads its stop
        // without a check.
        writeStopWithOrdersWithLineItems("", "StopWithDetails", message.getStopWithDetails());
        // The related stop id is boxed; null leaves its element out, and any other value is
        // unboxed.
        if (message.getRelatedStopInternalId() != null) {
            writeSimpleEntity("", "RelatedStopInternalId", message.getRelatedStopInternalId().longValue());
        }
        writeSimpleEntity("", "PlacementMethod", message.getPlacementMethod());
        _serializer.endTag("", "UpdateNonServiceableStopMessage");
    }

    /**
     * Writes an AssociateStationaryPoint message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeAssociateStationaryPointMessage(AssociateStationaryPointMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null event coordinate is left out by writeCoordinate. The stop identifier list is
        // required by writeList.
        _serializer.startTag("", "AssociateStationaryPointMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "Geocode", message.isGeocodeStops());
        writeSimpleEntity("", "EventStartTimestamp", message.getEventStartTimeStamp());
        writeSimpleEntity("", "EventEndTimestamp", message.getEventEndTimeStamp());
        writeSimpleEntity("", "InProgress", message.isInProgress());
        writeCoordinate("", "EventCoordinate", message.getEventCoordinate());
        writeList("", "StopIdentifiers", message.getStopIdentifiers());
        _serializer.endTag("", "AssociateStationaryPointMessage");
    }

    /**
     * There is no null guard, unlike the other list helpers here, so a null list throws. Null
     * entries inside the list are skipped by writeSurveyAssignment.
     */
    private void writeSurveyAssignmentList(String tagName, List<SurveyAssignment> assignments) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tagName);
        for(SurveyAssignment assignment : assignments){
            writeSurveyAssignment("SurveyAssignment",assignment);
        }
        _serializer.endTag("", tagName);
    }

    /**
     * A null assignment writes nothing. Fields go in the order PerformedAt, InternalStopId,
     * SurveyIdentity, OrderId, LineItemId, and the survey key must be non-null.
     */
    private void writeSurveyAssignment(String tagName, SurveyAssignment assignment) throws IllegalArgumentException, IllegalStateException, IOException {
        if (assignment == null) {
            return;
        }

        _serializer.startTag("", tagName);
        writeSimpleEntity("PerformedAt", assignment.getPerformedAt());
        writeSimpleEntity("InternalStopId", assignment.getInternalStopId());
        writeSurveyKey("", "SurveyIdentity", assignment.getSurveyKey());
        writeSimpleEntity("OrderId", assignment.getOrderId());
        writeSimpleEntity("LineItemId", assignment.getLineItemId());
        _serializer.endTag("", tagName);
    }

    /**
     * Produces three levels. A key of 17 named SurveyIdentity becomes SurveyIdentity > SurveyKey >
     * Value 17.
     */
    private void writeSurveyKey(String namespace, String name, PrimaryKey surveyKey) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag(namespace, name);
        writePrimaryKey(namespace, "SurveyKey", surveyKey);
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes StopWithOrdersWithLineItems object to the XML document.  
     * @param items the StopWithOrdersWithLineItems object.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopWithOrdersWithLineItems(String namespace, String name, StopWithOrdersWithLineItems items) throws IllegalArgumentException, IllegalStateException, IOException {
        // The stop is required. Orders are left out when null, so a stop with no orders still
        // gives a complete element.
        _serializer.startTag(namespace, name);
            writeStop(namespace, "Stop", items.getStop());
            if(items.getOrdersWithLineItems() != null) {
                writeOrdersWithLineItems(namespace, "OrdersWithLineItems", items.getOrdersWithLineItems());
            }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes OrdersWithLineItems object to the XML document.
     * @param items the list of orders with details
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeOrdersWithLineItems(String namespace, String name, List<OrderWithLineItems> items) throws IllegalArgumentException, IllegalStateException, IOException {
        // The list must be non-null; the callers shown check that before calling.
        _serializer.startTag(namespace, name);
        for (OrderWithLineItems item : items) {
            writeOrderWithLineItems(namespace, "OrderWithLineItems", item);
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes OrderWithLineItems object to the XML document.
     * @param item the order with line items
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeOrderWithLineItems(String namespace, String name, OrderWithLineItems item) throws IllegalArgumentException, IllegalStateException, IOException {
        // The order is required. Line items are left out when null.
        _serializer.startTag(namespace, name);
            writeOrder(namespace, "Order", item.getOrder());
            if (item.getLineItems() != null) {
                writeLineItemList(namespace, "LineItems", item.getLineItems());
            }
        _serializer.endTag(namespace, name);
    }
    /**
     * Writes an Order object to the XML document.
     * @param order the order
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeOrder(String namespace, String name, Order order) throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes descriptor, instructions, ids, user-defined fields, consignee and signature key,
        // then flags and line item preference. The user-defined fields and signature key must be
        // non-null.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Descriptor", order.getDescriptor());
        writeSimpleEntity(namespace, "Instructions", order.getInstructions());
        writeSimpleEntity(namespace, "InternalStopId", order.getInternalStopId());
        writeSimpleEntity(namespace, "OrderId", order.getOrderId());
        writeUserDefined(namespace, "UserDefinedFields", order.getUserDefined());
        writeSimpleEntity(namespace, "Consignee", order.getConsignee());
        writePrimaryKey(namespace, "SignatureKey", order.getSignatureKey());
        writeSimpleEntity(namespace, "IsCancelled", order.isCancelled());
        writeSimpleEntity(namespace, "IsConsigneeHelperCaptured", order.isConsigneeHelperCaptured());
        writeSimpleEntity(namespace, "LineItemPreference", order.getLineItemPreference());
        // Hazmat flags appear only when the set is non-null, as one space-separated text value.
        if (order.getHazmatTypes() != null) {
            writeEnumSet(namespace, "HazmatTypeFlags", order.getHazmatTypes());
        }
        // The order holds one quantity of a single type, but both PickupQuantity and
        // DeliveryQuantity are always written. If the type is Pickup, Quantity and PickupQuantity
        // both hold the order's values and DeliveryQuantity is a new Quantity(Delivery). A type
        // that is neither gets new quantities for both. The order's quantity must be non-null
        // because getType is called on it.
        Quantity orderQty = order.getQuantity();
        writeQuantity(namespace, "Quantity", order.getQuantity());
        Quantity pickupQty = orderQty.getType() == QuantityType.Pickup ? orderQty : new Quantity(QuantityType.Pickup);
        writeQuantity(namespace, "PickupQuantity", pickupQty);
        Quantity deliveryQty = orderQty.getType() == QuantityType.Delivery ? orderQty : new Quantity(QuantityType.Delivery);
        writeQuantity(namespace, "DeliveryQuantity", deliveryQty);
        _serializer.endTag(namespace, name);
    }


    /**
     * Writes a StopGeocode message to the XML document.  Stop geocodes are written 
     * inside a <StopGeocodeMessage></StopGeocodeMessage> XML tag.
     * @param message the stop geocode message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopGeocodeMessage(StopGeocodeMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "StopGeocodeMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "LocationType", message.getLocationType());
        writeSimpleEntity("", "LocationId", message.getLocationId());
        // A stop id of -1 leaves InternalStopId out; any other value, including 0, is written.
        if(message.getInternalStopId() != -1L) {
            writeSimpleEntity("", "InternalStopId", message.getInternalStopId());
        }
        // A null position leaves the Position element out.
        writeCoordinate("", "Position", message.getPosition());
        _serializer.endTag("", "StopGeocodeMessage");
    }

    /**
     * Writes a StopStartService message to the XML document.
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopStartServiceMessage(StopStartServiceMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "StopStartServiceMessage");
        writeSimpleEntity("", "Id", message.getId());
        // Ids are converted with String.valueOf before writing. WaitInternalStopId is written only
        // when hasWaitInternalStopId reports one.
        writeSimpleEntity("", "InternalStopId", String.valueOf(message.getInternalStopId()));
        if(message.hasWaitInternalStopId()) {
            writeSimpleEntity("", "WaitInternalStopId", String.valueOf(message.getWaitInternalStopId()));
        }
        writeSimpleEntity("", "ActualStartServiceTime", message.getActualStartServiceTime());
        writeSimpleEntity("", "TimeQuality", message.getTimeQuality());
        _serializer.endTag("", "StopStartServiceMessage");
    }

    /**
     * Writes a text message to the XML document.  Text messages are written inside a 
     * <TextMessage></TextMessage> XML tag.
     * @param textMessage the text message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeTextMessage(TextMessage textMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "TextMessage");
        writeSimpleEntity("", "Id", textMessage.getId());
        writeSimpleEntity("", "NotificationId", textMessage.getNotificationId());
        writeSimpleEntity("", "MessageText", textMessage.getText());
        writeSimpleEntity("", "SenderName", textMessage.getSenderName());
        writeSimpleEntity("", "EnteredTime", textMessage.getEnteredTime());
        writeSimpleEntity("", "InternalStopId", String.valueOf(textMessage.getInternalStopId()));
        writeSimpleEntity("", "OrderNumber", textMessage.getOrderNumber());
        writeSimpleEntity("", "LineItemId", textMessage.getLineItemId());
        // The picture block needs a non-null path that exists on disk. Then the path, the file's
        // time and, with extra data, its bytes are written; otherwise none of the three appear.
        String picturePath = textMessage.getPicturePath();
        if (picturePath != null) {
            File picture = new File(picturePath);
            if(picture.exists()) {
                writeSimpleEntity("", "PicturePath", textMessage.getPicturePath());
                // PictureTime is the file's last-modified time on disk, not a time stored on the
                // message.
                writeSimpleEntity("", "PictureTime", new Date(picture.lastModified()));
                if (_writeExtraData) {
                    writeFile("", "PictureData", picturePath);
                }
            } else {
                // A missing picture is logged and the message is still written without it, so one
                // deleted file does not block the whole batch.
                _logger.errorFormat("Picture for note with path %s does not exist.", picturePath);
            }
        }
        _serializer.endTag("", "TextMessage");
    }

    /**
     * Writes a mass sequence message to the XML document. 
     * @param massSequenceMessage the mass sequence message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeMassSequenceMessage(MassSequenceMessage massSequenceMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        // The sequence list is required. Each id becomes a long or int element according to
        // configuration.
        _serializer.startTag("", "MassSequenceMessage");
        writeSimpleEntity("", "Id", massSequenceMessage.getId());
        writeSimpleEntity("", "NotificationId", massSequenceMessage.getNotificationId());
        writeList("", "SequenceList", massSequenceMessage.getSequenceList());
        _serializer.endTag("", "MassSequenceMessage");
    }

    /**
     * Writes a StopCancel message to the XML document.
     * @param cancelMessage the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopCancelMessage(StopCancelMessage cancelMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes the single stop id, the id list, the code, the cancel time and the three updated
        // route planned times. The list must be non-null.
        _serializer.startTag("", "StopCancelMessage");
        writeSimpleEntity("", "Id", cancelMessage.getId());
        writeSimpleEntity("", "InternalStopId", cancelMessage.getInternalStopId());
        writeList("", "InternalStopIds", cancelMessage.getInternalStopIds());
        writeSimpleEntity("", "NotificationId", cancelMessage.getNotificationId());
        writeSimpleEntity("", "Code", cancelMessage.getCode());
        writeSimpleEntity("", "CancelTime", cancelMessage.getCancelTime());
        writeSimpleEntity("", "RoutePlannedArrivalTime", cancelMessage.getUpdatedRoutePlannedArrivalTime());
        writeSimpleEntity("", "RoutePlannedDepartureTime", cancelMessage.getUpdatedRoutePlannedDepartureTime());
        writeSimpleEntity("", "RoutePlannedCompleteTime", cancelMessage.getUpdatedRoutePlannedCompletionTime());
        _serializer.endTag("", "StopCancelMessage");
    }

    /**
     * Writes a collection of longs to the XML document.
     * @param values the collection of longs
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeList(String namespace, String listTagName, Collection<Long> values) throws IllegalArgumentException, IllegalStateException, IOException {
        // With ids [12, 30] and long ids supported, the output is <long>12</long><long>30</long>;
        // otherwise it is <int>12</int><int>30</int>. The text is the full long value either way,
        // and only the element name changes.
        _serializer.startTag(namespace, listTagName);
        String tagName = _productFamilyConfig.isLongIdSupported() ? "long" : "int";
        for (Long id : values) {
            writeSimpleEntity(namespace, tagName, id.longValue());
        }
        _serializer.endTag(namespace, listTagName);
    }

    /**
     * Writes a RouteStartMessage to the XML document. 
     * @param routeStartMessage the route start message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteStartMessage(RouteStartMessage routeStartMessage) throws IllegalArgumentException, IllegalStateException, IOException  {
        // Start time and its quality, after the id.
        _serializer.startTag("", "RouteStartMessage");
        writeSimpleEntity("", "Id", routeStartMessage.getId());
        writeSimpleEntity("", "Start", routeStartMessage.getStart());
        writeSimpleEntity("", "TimeQuality", routeStartMessage.getStartTimeDataQuality());
        _serializer.endTag("", "RouteStartMessage");
    }

    /**
     * Writes a RouteDepartMessage to the XML document. 
     * @param routeDepartMessage the route depart message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteDepartMessage(RouteDepartMessage routeDepartMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        // Departure time and its quality, after the id.
        _serializer.startTag("", "RouteDepartMessage");
        writeSimpleEntity("", "Id", routeDepartMessage.getId());
        writeSimpleEntity("", "Depart", routeDepartMessage.getDepart());
        writeSimpleEntity("", "TimeQuality", routeDepartMessage.getDepartTimeDataQuality());
        _serializer.endTag("", "RouteDepartMessage");
    }

    /**
     * Writes a RouteArriveMessage to the XML document. 
     * @param routeArriveMessage the route arrive message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteArriveMessage(RouteArriveMessage routeArriveMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        // Arrival time and its quality, after the id.
        _serializer.startTag("", "RouteArriveMessage");
        writeSimpleEntity("", "Id", routeArriveMessage.getId());
        writeSimpleEntity("", "Arrive", routeArriveMessage.getArrive());
        writeSimpleEntity("", "TimeQuality", routeArriveMessage.getArriveTimeDataQuality());
        _serializer.endTag("", "RouteArriveMessage");
    }

    /**
     * Writes a RouteCompleteMessage to the XML document.
     * @param routeCompleteMessage the route complete message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteCompleteMessage(RouteCompleteMessage routeCompleteMessage) throws IllegalArgumentException, IllegalStateException, IOException{
        _serializer.startTag("", "RouteCompleteMessage");
        writeSimpleEntity("", "Id", routeCompleteMessage.getId());
        writeSimpleEntity("", "Complete", routeCompleteMessage.getComplete());
        writeSimpleEntity("", "TimeQuality", routeCompleteMessage.getCompleteTimeDataQuality());
        // The distance is turned into text with String.valueOf before writing, under the element
        // ActualLegDistance.
        writeSimpleEntity("", "ActualLegDistance", String.valueOf(routeCompleteMessage.getDistance()));
        writeSimpleEntity("", "DistanceQuality", routeCompleteMessage.getDistanceDataQuality());
        _serializer.endTag("", "RouteCompleteMessage");
    }

    /**
     * Writes a StopArriveMessage to the XML document. 
     * @param stopArriveMessage the stop arrive message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopArriveMessage(StopArriveMessage stopArriveMessage) throws IllegalArgumentException, IllegalStateException, IOException  {
        // Arrival time, stop id, time quality, then the wait stop id and the three wait flags, in
        // that order.
        _serializer.startTag("", "StopArriveMessage");
        writeSimpleEntity("", "Id", stopArriveMessage.getId());
        writeSimpleEntity("", "ActualArrivalTime", stopArriveMessage.getArrive());
        writeSimpleEntity("", "InternalStopId", stopArriveMessage.getInternalStopId());
        writeSimpleEntity("", "TimeQuality", stopArriveMessage.getArriveTimeDataQuality());
        writeSimpleEntity("", "WaitInternalStopId", stopArriveMessage.getWaitInternalStopId());
        writeSimpleEntity("", "IsWaiting", stopArriveMessage.getIsWaiting());
        writeSimpleEntity("", "IsWaitPlanned", stopArriveMessage.getIsWaitPlanned());
        writeSimpleEntity("", "IsWaitPaid", stopArriveMessage.getIsWaitPaid());
        _serializer.endTag("", "StopArriveMessage");
    }

    /**
     * Writes a StopDepartMessage to the XML document.
     * @param stopDepartMessage the stop depart message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopDepartMessage(StopDepartMessage stopDepartMessage) throws IllegalArgumentException, IllegalStateException, IOException  {
        // The distance is turned into text with String.valueOf. Undeliverable data, redelivery id,
        // consignee, group stop id and suspension flag follow the time quality.
        _serializer.startTag("", "StopDepartMessage");
        writeSimpleEntity("", "Id", stopDepartMessage.getId());
        writeSimpleEntity("", "ActualDepartTime", stopDepartMessage.getDepart());
        writeSimpleEntity("", "InternalStopId", stopDepartMessage.getInternalStopId());
        writeSimpleEntity("", "ActualDistance", String.valueOf(stopDepartMessage.getDistance()));
        writeSimpleEntity("", "DistanceQuality", stopDepartMessage.getDistanceDataQuality());
        writeSimpleEntity("", "TimeQuality", stopDepartMessage.getDepartTimeDataQuality());
        writeSimpleEntity("", "Undeliverable", stopDepartMessage.getUndeliverable());
        writeSimpleEntity("", "UndeliverableCode", stopDepartMessage.getUndeliverableCode());
        writeSimpleEntity("", "RedeliveryId", stopDepartMessage.getRedeliveryId());
        writeSimpleEntity("", "Consignee", stopDepartMessage.getConsignee());
        writeSimpleEntity("", "GroupStopId", stopDepartMessage.getGroupStopId());
        writeSimpleEntity("", "IsSuspended", stopDepartMessage.isSuspended());
        _serializer.endTag("", "StopDepartMessage");
    }

    /**
     * Write GroupStopArriveMessage to the XML document
     * @param groupStopArriveMessage the group stop arrive message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeGroupStopArriveMessage(GroupStopArriveMessage groupStopArriveMessage) throws IllegalArgumentException, IllegalStateException, IOException  {
        // Arrival time at a group stop, tied to it by DeviceGroupStopId.
        _serializer.startTag("", "GroupStopArriveMessage");
        writeSimpleEntity("", "Id", groupStopArriveMessage.getId());
        writeSimpleEntity("", "ArrivalTime", groupStopArriveMessage.getArrive());
        writeSimpleEntity("", "DeviceGroupStopId", groupStopArriveMessage.getDeviceGroupStopId());
        writeSimpleEntity("", "TimeQuality", groupStopArriveMessage.getTimeQuality());
        _serializer.endTag("", "GroupStopArriveMessage");
    }

    /**
     * Write a GroupStopDepartMessage to the XML document
     * @param groupStopDepartMessage the group stop depart message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeGroupStopDepartMessage(GroupStopDepartMessage groupStopDepartMessage) throws IllegalArgumentException, IllegalStateException, IOException  {
        // Departure time from a group stop, tied to it by DeviceGroupStopId.
        _serializer.startTag("", "GroupStopDepartMessage");
        writeSimpleEntity("", "Id", groupStopDepartMessage.getId());
        writeSimpleEntity("", "DepartureTime", groupStopDepartMessage.getDepart());
        writeSimpleEntity("", "DeviceGroupStopId", groupStopDepartMessage.getDeviceGroupStopId());
        writeSimpleEntity("", "TimeQuality", groupStopDepartMessage.getTimeQuality());
        _serializer.endTag("", "GroupStopDepartMessage");
    }

    /**
     * Write a SoftwareVersionError to the XML document 
     * @param softwareVersionErrorMessage software version error message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSoftwareVersionErrorMessage(SoftwareVersionErrorMessage softwareVersionErrorMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "SoftwareVersionErrorMessage");
        writeSimpleEntity("", "Id", softwareVersionErrorMessage.getId());
        // Both versions are nested inside CurrentSoftwareVersion. getCurrentSoftwareVersion must
        // be non-null because it is read twice.
        _serializer.startTag("", "CurrentSoftwareVersion");
        writeSimpleEntity("", "CurrentMobileVersion", softwareVersionErrorMessage.getCurrentSoftwareVersion().getCurrentMobileVersion());
        writeSimpleEntity("", "CurrentServerVersion", softwareVersionErrorMessage.getCurrentSoftwareVersion().getCurrentServerVersion());
        _serializer.endTag("", "CurrentSoftwareVersion");
        _serializer.endTag("", "SoftwareVersionErrorMessage");
    }

    /**
     * Writes a user Logon message to the XML document.  Logon messages are written inside a 
     * <LogonMessage></LogonMessage> XML tag.
     * @param logonMessage the logon message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLogonMessage(LogonMessage logonMessage) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "LogonMessage");
        writeSimpleEntity("", "Id", logonMessage.getId());
        writeSimpleEntity("", "RegionId", logonMessage.getRegionId());
        writeSimpleEntity("", "UserId", logonMessage.getUserId());
        writeSimpleEntity("", "HashedUser", logonMessage.getHashedUser());
        // IsCoDriver uses the tag-only boolean overload, which passes the empty namespace like the
        // calls above it.
        writeSimpleEntity("IsCoDriver", logonMessage.isCoDriver());
        _serializer.endTag("", "LogonMessage");
    }

    /**
     * Writes a GPS message to the XML document.  GPS messages are written inside a 
     * <GpsMessage></GpsMessage> XML tag.
     * @param message the GPS message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeGpsMessage(GpsMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "GpsMessage");
        writeSimpleEntity("", "Id", message.getId());
        // A null position leaves Position out. Date, speed and information follow it.
        writeCoordinate("", "Position", message.getPosition()); 
        writeSimpleEntity("", "PositionDate", message.getPositionDate());
        writeSimpleEntity("", "Speed", message.getSpeed());
        writeSimpleEntity("", "Information", message.getInformation());
        _serializer.endTag("", "GpsMessage");
    }

    /**
     * Writes a BundleResponse message to the XML document.  Message bundle response messages are written 
     * inside a <MessageBundleResponseMessage></MessageBundleResponseMessage> XML tag.
     * @param message the bundle message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeMessageBundleResponseMessage(BundleResponseMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Message ids go through writeList, so the list must be non-null and each child is named
        // by configuration.
        _serializer.startTag("", "MessageBundleResponseMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeList("", "MessageIds", message.getMessageIds());
        _serializer.endTag("", "MessageBundleResponseMessage");
    }

    /**
     * Writes a LogonResponse message to the XML document.
     * @param message the logon response message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLogonResponseMessage(LogonResponseMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Identity and name fields come first, then surveys, options, regions, equipment types and
        // assignments. The survey list, options map, equipment type list and routeless assignments
        // must be non-null; a null region list is left out.
        _serializer.startTag("", "LogonResponseMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "UserId", message.getUserId());
            writeSimpleEntity("", "WorkerId", message.getWorkerId());
            writeSimpleEntity("", "FirstName", message.getFirstName());
            writeSimpleEntity("", "LastName", message.getLastName());
            writeSimpleEntity("", "IsDriver", message.isDriver());
            writeSurveyList("", "RoutelessSurveys", message.getRoutelessSurveys());
            writeMap("Options", message.getOptions());
            writeRegionList("AssignedRegions", message.getAssignedRegions());
            writeEquipmentTypeList("EquipmentTypes", message.getEquipmentTypes());
            writeSurveyAssignmentList("RoutelessSurveyAssignments", message.getRoutelessSurveyAssignments());
        _serializer.endTag("", "LogonResponseMessage");
    }

    /**
     * The wrapper and IsUpdated are always written. The inner List element is left out when the
     * list is null.
     */
    private void writeEquipmentTypeList(String tag, EquipmentTypeList list) throws IOException {
        writeStartTag(tag);
        writeSimpleEntity("IsUpdated", list.isUpdated());
        writeEquipmentTypeList("List", list.getList());
        writeEndTag(tag);
    }

    /**
     * This overload is chosen by the argument type. A null list writes nothing; otherwise each
     * entry becomes EquipmentType.
     */
    private void writeEquipmentTypeList(String tag, List<EquipmentType> list) throws IOException {
        if (list == null) {
            return;
        }
        writeStartTag(tag);
        for(EquipmentType type : list) {
            writeEquipmentType("EquipmentType", type);
        }
        writeEndTag(tag);
    }

    /**
     * Dimensions, server key and the two flags come first. CopilotPathSettings is written only
     * when the type has those settings.
     */
    private void writeEquipmentType(String tag, EquipmentType type) throws IOException {
        writeStartTag(tag);
        writeSimpleEntity("Description", type.getDescription());
        writeSimpleEntity("Height", type.getHeight());
        writeSimpleEntity("Id", type.getId());
        writeSimpleEntity("Length", type.getLength());
        writeSimpleEntity("Weight", type.getWeight());
        writeSimpleEntity("Width", type.getWidth());
        writeSimpleEntity("ServerKey", type.getServerKey());
        writeSimpleEntity("HasCommercialRestrictions", type.hasCommercialRestrictions());
        writeSimpleEntity("IsPowerUnit", type.isPowerUnit());
        CopilotEquipmentType copilotEquipmentType = type.getCopilotEquipmentType();
        if (copilotEquipmentType != null) {
            writeCopilotEquipmentType("CopilotPathSettings", copilotEquipmentType);
        }
        writeEndTag(tag);
    }

    /**
     * Ten routing settings in fixed order, with the elevation and governor values under shorter
     * element names.
     */
    private void writeCopilotEquipmentType(String tag, CopilotEquipmentType copilotEquipmentType) throws IOException {
        writeStartTag(tag);
        writeSimpleEntity("VehicleType", copilotEquipmentType.getVehicleType());
        writeSimpleEntity("RoutingType", copilotEquipmentType.getRoutingType());
        writeSimpleEntity("InternationalBorders", copilotEquipmentType.isAllowInternationalBorders());
        writeSimpleEntity("TollRoadUsage", copilotEquipmentType.getTollRoadUsage());
        writeSimpleEntity("AvoidFerries", copilotEquipmentType.isAvoidFerries());
        writeSimpleEntity("ElevationDiscouragedAbove", copilotEquipmentType.getElevationDiscouragedAboveInFeet());
        writeSimpleEntity("GovernorSpeedLimit", copilotEquipmentType.getGovernorSpeedLimitInMph());
        writeSimpleEntity("HazmatType", copilotEquipmentType.getHazmatType());
        writeSimpleEntity("DisplayRoadRestrictionOnMap", copilotEquipmentType.getDisplayRoadRestrictionOnMap());
        writeSimpleEntity("FavorStateAndNationalNetwork", copilotEquipmentType.isFavorStateAndNationalNetwork());
        writeEndTag(tag);
    }

    /**
     * A null list writes nothing. Each region goes through writeRegion, which leaves out ServerKey
     * when it is -1.
     */
    private void writeRegionList(String tag, List<Region> list) throws IOException {
        if (list == null) {
            return;
        }
        writeStartTag(tag);
        for(Region region : list) {
            writeRegion("Region", region);
        }
        writeEndTag(tag);
    }

    /**
     * Code and text after the id.
     */
    private void writeErrorMessage(ErrorMessage message) throws IllegalArgumentException, IllegalStateException, IOException  {
        _serializer.startTag("", "ErrorMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "Code", message.getCode());
        writeSimpleEntity("", "Message", message.getMessage());
        _serializer.endTag("", "ErrorMessage");
    }

    /**
     * Writes a route load message to the XML document.  Route load messages are written inside a
     * <RouteLoadMessage></RouteLoadMessage> XML tag.
     * @param message the route load message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteLoadMessage(RouteLoadMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The manifest and the driving directions are both required; writeDrivingDirectionList
        // loops over the directions without a check.
        _serializer.startTag("", "RouteLoadMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeManifestWithDetails("ManifestWithDetails", message.getManifest());
        writeDrivingDirectionList(message.getDrivingDirections());
        _serializer.endTag("", "RouteLoadMessage");
    }

    /**
     * Child order is fixed. Route, stops, region options, survey assignments and the stop-alert
     * map must be non-null. UDF settings, assignment rules, equipment, responses, group stops,
     * signatures and alerts are each left out when null.
     */
    private void writeManifestWithDetails(String tag, ManifestWithDetails manifest) throws IOException {
        _serializer.startTag("", tag);
            writeRoute("", "Route", manifest.getRoute());
            writeStopsWithOrdersWithLineItems("", "StopsWithOrdersWithLineItems", manifest.getStops());
            writeRegionOptions("", "Options", manifest.getRegionOptions());
            writeSurveyAssignmentList("SurveyAssignments", manifest.getSurveyAssignments());
            writeStringList("Alerts", manifest.getAlertStrings());
            // StopAlerts and StopAlertTriggers both read the same getStopAlerts map: one writes
            // each assignment's alert index, the other its trigger proximity. Each key therefore
            // appears once in each section, with one value per assignment.
            writeStopAlerts("", "StopAlerts", manifest.getStopAlerts());
            writeStopAlertTriggers("", "StopAlertTriggers", manifest.getStopAlerts());
            writeUdfMetadataSettings("", "UserDefinedFieldsMetadataSettings", manifest.getUdfMetadata());
            writeSurveyAssignmentRuleList("SurveyAssignmentRules", manifest.getSurveyAssignmentRules());
            writeEquipmentIdentityList("EquipmentAssignments", manifest.getEquipmentAssignments());
            writeSurveyResponseList("SurveyResponses", manifest.getSurveyResponses());
            writeGroupStopList("GroupStops", manifest.getGroupStops());
            writeSignatureList("Signatures", manifest.getSignatures());
        _serializer.endTag("", tag);
    }

    /**
     * A null list writes nothing. Each rule becomes SurveyAssignmentRule.
     */
    private void writeSurveyAssignmentRuleList(String tag, List<SurveyAssignmentRule> list) throws IOException {
        if (list == null) {
            return;
        }
        writeStartTag(tag);
        for(SurveyAssignmentRule rule : list) {
            writeSurveyAssignmentRule("SurveyAssignmentRule", rule);
        }
        writeEndTag(tag);
    }

    /**
     * Query, PerformedAt, then the survey key nested as SurveyIdentity > SurveyKey > Value. The
     * key must be non-null.
     */
    private void writeSurveyAssignmentRule(String tag, SurveyAssignmentRule rule) throws IOException {
        writeStartTag(tag);
        writeSimpleEntity("AssignmentQuery", rule.getAssignmentQuery());
        writeSimpleEntity("PerformedAt", rule.getPerformedAt());
        writeSurveyKey("", "SurveyIdentity", rule.getSurveyKey());
        writeEndTag(tag);
    }

    /**
     * A null list writes nothing. Each stop becomes GroupStop.
     */
    private void writeGroupStopList(String tag, List<GroupStop> list) throws IOException {
        if (list == null) {
            return;
        }
        writeStartTag(tag);
        for (GroupStop stop : list) {
            writeGroupStop("GroupStop", stop);
        }
        writeEndTag(tag);
    }

    /**
     * Actual times, their qualities, then the group stop id.
     */
    private void writeGroupStop(String tag, GroupStop stop) throws IOException {
        writeStartTag(tag);
        writeSimpleEntity("ActualArrive", stop.getActualArrive());
        writeSimpleEntity("ActualDepart", stop.getActualDepart());
        writeSimpleEntity("ArrivalQuality", stop.getArrivalQuality());
        writeSimpleEntity("DepartureQuality", stop.getDepartureQuality());
        writeSimpleEntity("GroupStopId", stop.getGroupStopId());
        writeEndTag(tag);
    }

    /**
     * A null settings object writes nothing. Otherwise all five metadata groups are written and
     * each must be non-null.
     */
    private void writeUdfMetadataSettings(String namespace, String tag, UserDefinedFieldsMetadataSettings settings) throws IOException {
        if (settings == null) {
            return;
        }

        _serializer.startTag(namespace, tag);
            writeUserDefinedFieldsMetadata(namespace, "LineItemUdfMetadata", settings.getLineItemUdfMetadata());
            writeUserDefinedFieldsMetadata(namespace, "OrderUdfMetadata", settings.getOrderUdfMetadata());
            writeUserDefinedFieldsMetadata(namespace, "StopUdfMetadata", settings.getStopUdfMetadata());
            writeUserDefinedFieldsMetadata(namespace, "LocationUdfMetadata", settings.getLocationUdfMetadata());
            writeUserDefinedFieldsMetadata(namespace, "RouteUdfMetadata", settings.getRouteUdfMetadata());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes the six field slots in order. Each slot is left out when null, so the wrapper may be
     * empty.
     */
    private void writeUserDefinedFieldsMetadata(String namespace, String tag, UserDefinedFieldsMetadata metadata) throws IOException {
        _serializer.startTag(namespace, tag);
            writeUserDefinedFieldMetadata(namespace,"Field1Metadata", metadata.getField1Metadata());
            writeUserDefinedFieldMetadata(namespace,"Field2Metadata", metadata.getField2Metadata());
            writeUserDefinedFieldMetadata(namespace,"Field3Metadata", metadata.getField3Metadata());
            writeUserDefinedFieldMetadata(namespace,"Field4Metadata", metadata.getField4Metadata());
            writeUserDefinedFieldMetadata(namespace,"Field5Metadata", metadata.getField5Metadata());
            writeUserDefinedFieldMetadata(namespace,"Field6Metadata", metadata.getField6Metadata());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Min and max go through toPlainString and are left out when null, so a value such as 1E+3 is
     * sent as 1000, not in exponent form. MaxLength is written under the element Length.
     */
    private void writeUserDefinedFieldMetadata(String namespace, String tag, UserDefinedFieldMetadata field) throws IOException {
        if(field == null) {
            return;
        }
        _serializer.startTag(namespace, tag);
            writeSimpleEntity(namespace, "Alias", field.getAlias());
            writeSimpleEntity(namespace, "Datatype", field.getDataType());
            writeSimpleEntity(namespace, "Field", field.getField());
            writeSimpleEntity(namespace, "RegularExpression", field.getRegularExpression());
            if(field.getMinValue() != null) 
            {
                writeSimpleEntity(namespace, "MinValue", field.getMinValue().toPlainString());
            }
            if (field.getMaxValue() != null) 
            {
                writeSimpleEntity(namespace, "MaxValue", field.getMaxValue().toPlainString());
            }
            writeSimpleEntity(namespace, "Length", field.getMaxLength());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Each key maps to an ArrayOfInt of alert indexes. A key of 5 with two assignments gives item
     * > key > long 5, then value > ArrayOfInt with two int children. The outer tag uses the empty
     * namespace whatever namespace is given.
     */
    private void writeStopAlerts(String namespace, String tag, HashMap<Long, List<StopAlertAssignment>> assignmentKeys) throws IOException {
        _serializer.startTag("", tag);
        for (Map.Entry<Long, List<StopAlertAssignment>> entry : assignmentKeys.entrySet()) {
            _serializer.startTag(namespace, "item");
                _serializer.startTag(namespace, "key");
                    writeSimpleEntity(namespace, "long", entry.getKey().longValue());
                _serializer.endTag(namespace, "key");
                _serializer.startTag(namespace, "value");
                    _serializer.startTag(namespace, "ArrayOfInt");
                    for (StopAlertAssignment assignment : entry.getValue()) {
                        writeSimpleEntity(namespace, "int", assignment.getAlertIndex());
                    }
                    _serializer.endTag(namespace, "ArrayOfInt");
                _serializer.endTag(namespace, "value");
            _serializer.endTag(namespace, "item");
        }
        _serializer.endTag("", tag);
    }

    /**
     * Same shape as StopAlerts, but each value holds StopAlertTriggerProximity elements built from
     * the trigger proximity. The map and each list in it must be non-null.
     */
    private void writeStopAlertTriggers(String namespace, String tag, HashMap<Long, List<StopAlertAssignment>> assignmentKeys) throws IOException {
        _serializer.startTag("", tag);
        for (Map.Entry<Long, List<StopAlertAssignment>> entry : assignmentKeys.entrySet()) {
            _serializer.startTag(namespace, "item");
                _serializer.startTag(namespace, "key");
                    writeSimpleEntity(namespace, "long", entry.getKey().longValue());
                _serializer.endTag(namespace, "key");
                _serializer.startTag(namespace, "value");
                    _serializer.startTag(namespace, "ArrayOfStopAlertTriggerProximity");
                    for (StopAlertAssignment assignment : entry.getValue()) {
                        writeSimpleEntity(namespace, "StopAlertTriggerProximity", assignment.getTriggerProximity());
                    }
                    _serializer.endTag(namespace, "ArrayOfStopAlertTriggerProximity");
                _serializer.endTag(namespace, "value");
            _serializer.endTag(namespace, "item");
        }
        _serializer.endTag("", tag);
    }

    /**
     * Options are required. Their settings map is written under Settings in the item, key, value
     * dictionary form.
     */
    private void writeRegionOptions(String namespace, String tag, RegionOptions options) throws IOException {
        _serializer.startTag(namespace, tag);
        writeMap("Settings", options.getSettings());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes a Map of strings to the XML document.
     * @param tag the tag for element
     * @param values the collection of string items
     * @throws IOException
     */
    private void writeMap(String tag, Map<String, String> values) throws IOException {
        // An entry of mode to fast gives item > key > string mode, then value > string fast. A
        // null value leaves an empty value element, because the inner string element is skipped. A
        // null map throws.
        writeStartTag(tag);
            for (Map.Entry<String, String> item : values.entrySet()) {
                writeStartTag("item");
                    writeStartTag("key");
                        writeSimpleEntity("string", item.getKey());
                    writeEndTag("key");
                    writeStartTag("value");
                        writeSimpleEntity("string", item.getValue());
                    writeEndTag("value");
                writeEndTag("item");
            }
        writeEndTag(tag);
    }

    /**
     * Writes a RouteLoadRequest message to the XML document.  RouteLoadRequest messages are written 
     * inside a <RouteLoadRequestMessage></RouteLoadRequestMessage> XML tag.
     * @param message the route load request message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRouteLoadRequestMessage(RouteLoadRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Identity and preview flags come first. The maintenance hash must be non-null; route
        // identity, co-driver ids and position are each left out when null.
        _serializer.startTag("", "RouteLoadRequestMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "RegionId", message.getRegionId());
            writeSimpleEntity("", "UserId", message.getUserId());
            writeSimpleEntity("", "HashedUser", message.getHashedUser());
            writeSimpleEntity("", "ForPreview", message.isForPreview());
            writeSimpleEntity("", "ForAcceptDecline", message.isForAcceptDecline());
            writeMaintenanceItemsHash("", "MaintenanceItemsHash", message.getMaintenanceItemsHash());
            writeRouteIdentity("", message.getRouteIdentity());
            writeStringList("CoDriverIds", message.getCoDriverIds());
            writeCoordinate("CurrentPosition", message.getCurrentPosition());
            // The Equipment element is always written and its list must be non-null; an empty list
            // gives an empty element.
            _serializer.startTag("", "Equipment");
                for (EquipmentIdentity id : message.getEquipment()) {
                    writeEquipmentIdentity("EquipmentIdentity", id);
                }
            _serializer.endTag("", "Equipment");
        _serializer.endTag("", "RouteLoadRequestMessage");
    }

    /**
     * Writes a StartDayRequest message to the XML document.  StartDayRequest messages are written 
     * inside a <StartDayRequestMessage></StartDayRequestMessage> XML tag.
     */
    private void writeStartDayRequestMessage(StartDayRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Flags and the maintenance hash come first. The hash must be non-null, and a null
        // position is left out.
        _serializer.startTag("", "StartDayRequestMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "RegionId", message.getRegionId());
            writeSimpleEntity("", "UserId", message.getUserId());
            writeSimpleEntity("", "HashedUser", message.getHashedUser());
            writeSimpleEntity("", "CanGenerateStopsFromGps", message.canGenerateStopsFromGps());
            writeMaintenanceItemsHash("", "MaintenanceItemsHash", message.getMaintenanceItemsHash());
            writeCoordinate("", "Position", message.getPosition());
            // The location is written only when set, under the name Location.
            if (message.getLocation() != null) {
                writeLocationIdentity("", "Location", message.getLocation());
            }
        _serializer.endTag("", "StartDayRequestMessage");
    }

    /**
     * Writes a StartDay message to the XML document.  StartDay messages are written 
     * inside a <StartDayMessage></StartDayMessage> XML tag.
     * @param message the start day message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStartDayMessage(StartDayMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The manifest must be non-null; it is written under Manifest instead of
        // ManifestWithDetails.
        _serializer.startTag("", "StartDayMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeManifestWithDetails("Manifest", message.getManifest());
        _serializer.endTag("", "StartDayMessage");
    }

    /**
     * Writes an EndDay message to the XML document.  EndDay messages are written
     * inside a <EndDayMessage></EndDayMessage> XML tag.
     * @param message the end day message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeEndDayMessage(EndDayMessage message) throws IllegalArgumentException, IllegalStateException, IOException  {
        // The destination is optional and left out when null. Arrival time and quality are always
        // attempted.
        _serializer.startTag("", "EndDayMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "Arrive", message.getArrivalTime());
            writeSimpleEntity("", "TimeQuality", message.getDataQuality());
            if (message.getDestinationIdentity() != null) {
                writeLocationIdentity("", "Destination", message.getDestinationIdentity());
            }
        _serializer.endTag("", "EndDayMessage");
    }

    /**
     * Writes a LocationsUpdateRequest message to the XML document.  LocationsUpdateRequest messages are written
     * inside a <LocationsUpdateRequestMessage></LocationsUpdateRequestMessage> XML tag.
     * @param message the locations update request message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocationsUpdateRequestMessage(LocationsUpdateRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "LocationsUpdateRequestMessage");
        writeSimpleEntity("", "RegionId", message.getRegionId());
        writeSimpleEntity("", "EmployeeId", message.getEmployeeId());
        // The update type is written via toString, so it must be non-null.
        writeSimpleEntity("", "LocationUpdateType", message.getLocationUpdateType().toString());

        // Known identities are wrapped in KnownLocationIdentities only when the list is non-null.
        // Each identity needs a region.
        if (message.getKnownLocationIdentities() != null) {
            _serializer.startTag("", "KnownLocationIdentities");
            for (ServiceLocationIdentity identity : message.getKnownLocationIdentities()) {
                writeLocationIdentity("", "LocationIdentity", identity);
            }
            _serializer.endTag("", "KnownLocationIdentities");
        }
        if(message.getLastUpdate() != null) {
            writeSimpleEntity("", "LastUpdate", message.getLastUpdate());
        }

        if (message.getCurrentPosition() != null) {
            writeCoordinate("", "CurrentPosition", message.getCurrentPosition());
        }

        // Substring is left out when null or empty. A string of only spaces is not empty, so it is
        // still sent.
        if (message.getSubstring() != null && !message.getSubstring().isEmpty()) {
            writeSimpleEntity("", "Substring", message.getSubstring());
        }

        _serializer.endTag("", "LocationsUpdateRequestMessage");
    }

    /**
     * Writes the specified LocationsUpdate message to the XML document
     * @param message the locations update message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocationsUpdateMessage(LocationsUpdateMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The Added, Updated and Deleted sections are always written, empty when their lists are
        // empty. All three lists must be non-null.
        _serializer.startTag("", "LocationsUpdateMessage");
        writeSimpleEntity("", "Id", message.getId());

        _serializer.startTag("", "Added");
        for (ServiceLocation location : message.getAdded()) {
            writeLocation("", "Location", location);
        }
        _serializer.endTag("", "Added");

        _serializer.startTag("", "Updated");
        for (ServiceLocation location : message.getUpdated()) {
            writeLocation("", "Location", location);
        }
        _serializer.endTag("", "Updated");

        _serializer.startTag("", "Deleted");
        // Deleted entries carry identities only, but use the same Location element name as the
        // added and updated entries.
        for (ServiceLocationIdentity deletedIdentity : message.getDeleted()) {
            writeLocationIdentity("", "Location", deletedIdentity);
        }
        _serializer.endTag("", "Deleted");

        _serializer.endTag("", "LocationsUpdateMessage");
    }

    /**
     * Writes a SurveyResponse message to the XML document.  SurveyResponse messages are written
     * inside a <SurveyResponseMessage></SurveyResponseMessage> XML tag.
     * @param message the SurveyResponse message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSurveyResponseMessage(SurveyResponseMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "SurveyResponseMessage");
        // The response and its assignment are both required. The assignment's fields are flattened
        // into the message instead of nested under SurveyAssignment.
        SurveyAssignment assignment = message.getResponse().getSurveyAssignment();
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "PerformedAt", assignment.getPerformedAt());
        writeSimpleEntity("", "InternalStopId", assignment.getInternalStopId());
        writeSimpleEntity("", "OrderId", assignment.getOrderId());
        writeSimpleEntity("", "LineItemId", assignment.getLineItemId());
        // Equipment is written only when the assignment has an equipment identity.
        if (message.getResponse().getSurveyAssignment().getEquipmentIdentity() != null) {
            writeEquipmentIdentity("Equipment", assignment.getEquipmentIdentity());
        }
        // Controls with no question response are dropped by writeListOfQuestionResponse, so
        // unanswered questions are not sent.
        writeListOfQuestionResponse("Responses", message.getResponse().getFormControlInstances());
        _serializer.endTag("", "SurveyResponseMessage");
    }

    /**
     * Writes an UpdateProjections message to the XML document.
     * @param message the update projections message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUpdateProjectionsMessage(UpdateProjectionsMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Id and the route-complete value.
        _serializer.startTag("", "UpdateProjectionsMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "RouteComplete", message.getRouteComplete());
        _serializer.endTag("", "UpdateProjectionsMessage");
    }

    /**
     * Skips every instance whose question response is null, so the Responses element lists only
     * answered controls. The list itself must be non-null.
     */
    protected void writeListOfQuestionResponse(String tag, List<FormControlInstance> instances) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tag);
            for (FormControlInstance instance : instances) {
                if (instance.getQuestionResponse() != null) {
                    writeQuestionResponse("QuestionResponse", instance);
                }
            }
        _serializer.endTag("", tag);
    }

    /**
     * Id, type id and server key, always in the empty namespace.
     */
    private void writeEquipmentIdentity(String tag, EquipmentIdentity identity) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tag);
            writeSimpleEntity("", "Id", identity.getId());
            writeSimpleEntity("", "EquipmentTypeId", identity.getEquipmentTypeId());
            writeSimpleEntity("", "ServerKey", identity.getServerKey());
        _serializer.endTag("", tag);
    }

    /**
     * Common control fields come first. The Question-only fields follow only for Question
     * instances, including min, max and validation expression, which writeFormControl does not
     * write.
     */
    protected void writeQuestion(String tagName, FormControl question) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tagName);
            writeSimpleEntity("", "SurveyCode", question.getSurveyCode());
            writeSimpleEntity("", "Descriptor", question.getDescriptor());
            writeSimpleEntity("", "Sequence", question.getSequence());
            writeSimpleEntity("", "ParentSequence", question.getParentSequence());
            writeSimpleEntity("", "Condition", question.getCondition());
            writeSimpleEntity("", "Type", question.getType());
            if (question instanceof Question) {
                Question q = (Question)question;
                writeSimpleEntity("", "ResponseType", q.getResponseType());
                writeSimpleEntity("", "Text", q.getText());
                writeSimpleEntity("", "ResponseList", q.getValidResponses());
                writeSimpleEntity("", "AttachmentRequired", q.isAttachmentRequired());
                writeSimpleEntity("", "Required", q.isResponseRequired());
                writeSimpleEntity("", "PropertyIndex", q.getPropertyIndex());
                writeSimpleEntity("", "SourceEntity", q.getSourceEntity());
                // Min and max are written with toPlainString and left out when null.
                if(q.getMinValue() != null)
                {
                    writeSimpleEntity("", "MinValue", q.getMinValue().toPlainString());
                }
                if(q.getMaxValue() != null)
                {
                    writeSimpleEntity("", "MaxValue", q.getMaxValue().toPlainString());
                }
                writeSimpleEntity("", "ValidationRegularExpression", q.getValidationRegularExpression());
            }
        _serializer.endTag("", tagName);
    }

    /**
     * Writes question response.
     * @param tagName the tag name for the question response
     * @param questionResponse the question response
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeQuestionResponse(String tagName, FormControlInstance questionResponse) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", tagName);
            // Survey code and descriptor come from the control itself; the answer fields come from
            // its question response.
            writeSimpleEntity("", "SurveyCode", questionResponse.getFormControl().getSurveyCode());
            writeSimpleEntity("", "Descriptor", questionResponse.getFormControl().getDescriptor());
            writeSimpleEntity("", "Value", questionResponse.getQuestionResponse().getValue());
            writeSimpleEntity("", "ResponseType", questionResponse.getResponseType());
            writeSimpleEntity("", "RepetitionNumber", questionResponse.getRepetitionNumber());
            if (questionResponse.getQuestionResponse() != null) {
                writeSimpleEntity("", "IsPositive", questionResponse.getQuestionResponse().isPositive());
                writeSimpleEntity("", "AnsweredTime", questionResponse.getQuestionResponse().getAnswerTime());
                writeSimpleEntity("", "AttachmentPath", questionResponse.getQuestionResponse().getAttachmentPath());
                writeSimpleEntity("", "ExtraData", questionResponse.getQuestionResponse().getExtraData());
                // The attachment bytes are embedded only when extra data is on and the response
                // reports an attachment. Otherwise only AttachmentPath tells the receiver a file
                // exists.
                if (_writeExtraData && questionResponse.getQuestionResponse().hasAttachment()) {
                    writeAttachment("Attachment", questionResponse.getQuestionResponse().getAttachmentPath());
                }
            }
        _serializer.endTag("", "QuestionResponse");
    }

    /**
     * Writes an attachment to the XML document.  
     * @param tagName the tag name for the attachment
     * @param filePath the path to the attachment
     * @throws IOException
     */
    protected void writeAttachment(String tagName, String filePath) throws IOException {
        _serializer.startTag("", tagName);
        String extension;
        // The extension is the text after the last dot, but only when that dot comes after the
        // last slash and is not the first character. "a/b.txt" gives "txt"; "/data.dir/file" gives
        // "" (dot at 5, slash at 9); ".hidden" gives "" (dot at 0).
        int lastDotPosition = filePath.lastIndexOf('.');
        int lastSlashPosition = filePath.lastIndexOf('/');
        if (lastDotPosition > 0 && lastDotPosition > lastSlashPosition) {
            extension = filePath.substring(lastDotPosition + 1);
        } else {
            extension = "";
        }
        // An empty extension is still written as an empty DataType element, since only null values
        // are skipped.
        writeSimpleEntity("", "DataType", extension);

        // If the file is missing, writeFile logs it and leaves out Data, so the attachment element
        // then holds only DataType.
        writeFile("", "Data", filePath);

        _serializer.endTag("", "Attachment");
    }

    /**
     * Writes an UpdateLineItem message to the XML document.
     * @param message the update line item message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUpdateLineItemMessage(UpdateLineItemMessage message) throws IllegalArgumentException, IllegalStateException, IOException  {
        // The line item is required. The stop-level and order-level modified quantities are each
        // left out when null.
        _serializer.startTag("", "UpdateLineItemMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "NotificationId", message.getNotificationId());
            writeLineItem("", "LineItem", message.getLineItem());
            if (message.getStopModifiedValues() != null) {
                writeQuantity("", "StopModifiedValues", message.getStopModifiedValues());
            }
            if (message.getOrderModifiedValues() != null) {
                writeQuantity("", "OrderModifiedValues", message.getOrderModifiedValues());
            }
        _serializer.endTag("", "UpdateLineItemMessage");
    }

    /**
     * Writes an UpdateOrder message to the XML document.
     * @param message the update order message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUpdateOrderMessage(UpdateOrderMessage message) throws IllegalArgumentException, IllegalStateException, IOException  {
        // The order with details is required. The stop-level modified quantity is left out when
        // null.
        _serializer.startTag("", "UpdateOrderMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeSimpleEntity("", "NotificationId", message.getNotificationId());
            writeSimpleEntity("", "IsAdd", message.isAdd());
            writeSimpleEntity("", "OrderType", message.getOrderType());
            writeOrderWithLineItems("", "OrderWithDetails", message.getOrderWithDetails());
            if (message.getStopModifiedValues() != null) {
                writeQuantity("", "StopModifiedValues", message.getStopModifiedValues());
            }
        _serializer.endTag("", "UpdateOrderMessage");
    }

    /**
     * Writes a device status message to the XML document.
     * @param message the device status message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDeviceStatusMessage(DeviceStatusMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // The battery must be non-null because writeBattery reads four values from it.
        _serializer.startTag("", "DeviceStatusMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "StatusTimestamp", message.getStatusTimestamp());
        writeBattery("", "CurrentBattery", message.getCurrentBattery());
        _serializer.endTag("", "DeviceStatusMessage");
    }

    /**
     * Writes an AssignedRoutesRequest message to the XML document.
     * @param message the assigned routes request
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeAssignedRoutesRequestMessage(AssignedRoutesRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Four identity fields used to ask for the user's assigned routes.
        _serializer.startTag("", "AssignedRoutesRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "RegionId", message.getRegionId());
        writeSimpleEntity("", "UserId", message.getUserId());
        writeSimpleEntity("", "HashedUser", message.getHashedUser());
        _serializer.endTag ("", "AssignedRoutesRequestMessage");
    }

    private void writeRetrieveRoutesRequestMessage(RetrieveRoutesRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "RetrieveRoutesRequest");
        writeSimpleEntity("", "Id", message.getId());
        // The retrieve type is written via toString and also drives the switch below, so it must
        // be non-null.
        writeSimpleEntity("", "RetrieveType", message.getRetrieveType().toString());
        writeCoordinate("CurrentPosition", message.getCurrentPosition());
        writeStringList("CoDriverLoginList", message.getCoDriverLoginList());
        // ChildRoutes adds only ParentRouteId; LoadableRoutes and TenderedRoutes add the user id
        // and the equipment list; any other type adds nothing beyond the common fields.
        switch (message.getRetrieveType()) {
            case ChildRoutes:
                writeSimpleEntity("", "ParentRouteId", message.getParentRouteId());
                break;
            case LoadableRoutes:
            case TenderedRoutes:
                writeSimpleEntity("", "UserId", message.getUserId());
                writeEquipmentIdentityList("EquipmentIds", message.getEquipmentIds());
                break;
            default:
                break;
        }
        _serializer.endTag("", "RetrieveRoutesRequest");
    }

    /**
     * The routes list must be non-null.
     */
    private void writeAssignedRoutesMessage(AssignedRoutesMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "AssignedRoutesMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeArrayOfRoute("", "Routes", message.getRoutes());
        _serializer.endTag("", "AssignedRoutesMessage");
    }

    /**
     * Carries only its id.
     */
    private void writeRouteSuspendRequestMessage(RouteSuspendRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "RouteSuspendRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        _serializer.endTag("", "RouteSuspendRequestMessage");
    }

    /**
     * Writes an array of Routes to the XML document. 
     * @param routes the array of routes
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeArrayOfRoute(String namespace, String tag, List<Route> routes) throws IllegalArgumentException, IllegalStateException, IOException {
        // Every route is written in full with writeRoute. The list must be non-null, and the
        // wrapper uses the empty namespace.
        _serializer.startTag("", tag);
        for (Route route : routes) {
            writeRoute(namespace, "Route", route);
        }
        _serializer.endTag("", tag);
    }

    /**
     * Writes Battery object to the XML document.
     * @param battery the Battery object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeBattery(String namespace, String tag, Battery battery) throws IllegalArgumentException, IllegalStateException, IOException {
        // Four battery readings in fixed order.
        _serializer.startTag(namespace, tag);
        writeSimpleEntity(namespace, "Charge", battery.getCharge());
        writeSimpleEntity(namespace, "ChargeSource", battery.getChargeSource());
        writeSimpleEntity(namespace, "ChargeStatus", battery.getChargeStatus());
        writeSimpleEntity(namespace, "CurrentHealth", battery.getCurrentHealth());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes the location identity to the XML document. 
     * @param locationIdentity the location identity
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocationIdentity(String namespace, String tag, ServiceLocationIdentity locationIdentity) throws IllegalArgumentException, IllegalStateException, IOException {
        // The region, server key, type and id are written in that order. The identity, its region
        // and its server key must be non-null.
        _serializer.startTag(namespace, tag);
        writeRegion(namespace, "Region", locationIdentity.getRegion());
        writePrimaryKey(namespace, "ServerKey", locationIdentity.getServerKey());
        writeSimpleEntity(namespace, "Type", locationIdentity.getType());
        writeSimpleEntity(namespace, "Id", locationIdentity.getId());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes a simple name-value XML entity to the XML document.
     * @param namespace the entity namespace
     * @param name the entity name
     * @param value the entity value
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSimpleEntity(String namespace, String name, boolean value) throws IllegalArgumentException, IllegalStateException, IOException {
        // Booleans become "true" or "false" text.
        writeSimpleEntity(namespace, name, String.valueOf(value));
    }

    /**
     * Writes a simple name-value XML entity to the XML document.  Nothing is written if the value is null.
     * @param namespace the entity namespace
     * @param name the entity name
     * @param value the entity value
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeSimpleEntity(String namespace, String name, String value) throws IllegalArgumentException, IllegalStateException, IOException {
        // Central rule for every value: null writes no element at all, while an empty string
        // writes an empty element. Most of the optional-field behaviour in this class comes from
        // this check.
        if(value != null) {  
            _serializer.startTag(namespace, name);
            _serializer.text(value);
            _serializer.endTag(namespace, name);
        }
    }

    private void writeSimpleEntity(String namespace, String name, Enum<?> value) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null enum throws here, because toString is called before the null check in the String
        // overload.
        writeSimpleEntity(namespace, name, value.toString());
    }

    private void writeSimpleEntity(String namespace, String name, Date value) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null date is passed on as null and so leaves no element. Non-null dates use
        // DateUtil.formatDate.
        writeSimpleEntity(namespace, name, value != null ? DateUtil.formatDate(value) : null);
    }

    /**
     * Ints become decimal text; zero and negative values are written like any other.
     */
    private void writeSimpleEntity(String namespace, String name, int value) throws IllegalArgumentException, IllegalStateException, IOException {
        writeSimpleEntity(namespace, name, String.valueOf(value));
    } 

    /**
     * Longs become decimal text; all values are written, including -1.
     */
    private void writeSimpleEntity(String namespace, String name, long value) throws IllegalArgumentException, IllegalStateException, IOException {
        writeSimpleEntity(namespace, name, String.valueOf(value));
    }

    private void writeSimpleEntity(String namespace, String name, double value) throws IllegalArgumentException, IllegalStateException, IOException {
        // Uses Double.toString formatting: 45.5 becomes "45.5", 2.0 becomes "2.0", and 1e10
        // becomes "1.0E10".
        writeSimpleEntity(namespace, name, String.valueOf(value));
    }

    /**
     * Writes a coordinate entity to the XML document.
     * @param coordinate the coordinate
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeCoordinate(String namespace, String name, Coordinate coordinate) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null coordinate writes nothing, which is why many callers pass optional positions
        // without checking them first.
        if (coordinate == null) {
            return;
        }
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Latitude", coordinate.getLatitude());
        writeSimpleEntity(namespace, "Longitude", coordinate.getLongitude());
        _serializer.endTag(namespace, name);
    }
    
    /**
     * Writes an entity that contains MaintenanceItemsHash to the XMl document.
     * @param namespace the namespace for the XmlTag
     * @param tag the tag
     * @param hash the hash
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeMaintenanceItemsHash(String namespace, String tag, MaintenanceItemsHash hash) throws IllegalArgumentException, IllegalStateException, IOException {
        // Fourteen hashes in fixed order. Each hash element is written even when its value is
        // null, in which case it is empty.
        _serializer.startTag(namespace, tag);
        writePlatformIndependentHash(namespace, "StopCancelCodesHash", hash.getStopCancelCodesHash());
        writePlatformIndependentHash(namespace, "QuantityReasonCodesHash", hash.getQuantityReasonCodesHash());
        writePlatformIndependentHash(namespace, "UndeliverableStopCodesHash", hash.getUndeliverableStopCodesHash());
        writePlatformIndependentHash(namespace, "DelayReasonCodesHash", hash.getDelayReasonCodesHash());
        writePlatformIndependentHash(namespace, "BreakReasonCodesHash", hash.getBreakReasonCodesHash());
        writePlatformIndependentHash(namespace, "SurveysHash", hash.getSurveysHash());
        writePlatformIndependentHash(namespace, "CannedTextMessagesHash", hash.getCannedTextMessagesHash());
        writePlatformIndependentHash(namespace, "PrintTemplatesHash", hash.getPrintTemplatesHash());
        writePlatformIndependentHash(namespace, "EquipmentTypesHash", hash.getEquipmentTypesHash());
        writePlatformIndependentHash(namespace, "SkuListHash", hash.getSkuListHash());
        writePlatformIndependentHash(namespace, "ScreenComponentsHash", hash.getScreenComponentsHash());
        writePlatformIndependentHash(namespace, "TextAliasesHash", hash.getTextAliasesHash());
        writePlatformIndependentHash(namespace, "RouteTenderReasonCodesHash", hash.getRouteTenderReasonCodesHash());
        writePlatformIndependentHash(namespace, "OrderCancelReasonCodesHash", hash.getOrderCancelReasonCodesHash());
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes every maintenance list in fixed order; each wrapper dereferences its list object, so
     * none may be null. Equipment types, print templates and canned texts use their own wrapper
     * helpers, and six reason code lists share writeSimpleReasonCodeList.
     */
    private void writeMaintenanceItems(String namespace, String tagName, MaintenanceItems maintenanceItems) throws IOException {
        _serializer.startTag(namespace, tagName);
        writeQuantityReasonCodeList(namespace, "QuantityReasonCodes", maintenanceItems.getQuantityReasonCodes());
        writeSurveyList(namespace, "Surveys", maintenanceItems.getSurveys());
        writeScreenComponentList(namespace, "ScreenComponents", maintenanceItems.getScreenComponentList());
        writeSkuList(namespace, "SkuList", maintenanceItems.getSkuList());
        writeEquipmentTypeList("EquipmentTypes", maintenanceItems.getEquipmentTypeList());
        writePrintTemplateList("PrintTemplates", maintenanceItems.getPrintTemplateList());
        writeTextAliasList(namespace, "TextAliases", maintenanceItems.getTextAliasList());
        writeCannedTextMessageList("CannedTextMessages", maintenanceItems.getCannedTextMessages());
        writeSimpleReasonCodeList("UndeliverableStopCodes", "UndeliverableStopCode", maintenanceItems.getUndeliverableStopCodes());
        writeSimpleReasonCodeList("BreakReasonCodes", "BreakReasonCode", maintenanceItems.getBreakReasonCodes());
        writeSimpleReasonCodeList("DelayReasonCodes", "DelayReasonCode", maintenanceItems.getDelayReasonCodes());
        writeSimpleReasonCodeList("StopCancelCodes", "StopCancelCode", maintenanceItems.getStopCancelCodes());
        writeSimpleReasonCodeList("RouteTenderReasonCodes", "RouteTenderReasonCode", maintenanceItems.getRouteTenderReasonCodes());
        writeSimpleReasonCodeList("OrderCancelReasonCodes", "OrderCancelReasonCode", maintenanceItems.getOrderCancelReasonCodes());
        _serializer.endTag(namespace, tagName);
    }

    /**
     * IsUpdated is always written. The inner List is left out when the list inside is null.
     */
    private void writeCannedTextMessageList(String tagName, CannedTextMessageList messageList) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("IsUpdated", messageList.getIsUpdated());
        writeCannedTextMessageList("List", messageList.getList());
        writeEndTag(tagName);
    }

    /**
     * A null list writes nothing. Each entry becomes CannedTextMessage.
     */
    private void writeCannedTextMessageList(String tagName, List<CannedTextMessage> messageList) throws IOException {
        if (messageList == null) {
            return;
        }
        writeStartTag(tagName);
        for (CannedTextMessage message : messageList) {
            writeCannedTextMessage("CannedTextMessage", message);
        }
        writeEndTag(tagName);
    }

    /**
     * Id, text and region id.
     */
    private void writeCannedTextMessage(String tagName, CannedTextMessage message) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("Id", message.getId());
        writeSimpleEntity("Text", message.getText());
        writeSimpleEntity("RegionId", message.getRegionId());
        writeEndTag(tagName);
    }

    /**
     * IsUpdated is always written, and List only when the inner list is non-null. The unchecked
     * cast lets the for loop treat each entry as an IReasonCode for writeReasonCode.
     */
    private void writeSimpleReasonCodeList(String tagName, String child, ReasonCodeList maintenanceItems) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("IsUpdated", maintenanceItems.isUpdate());
        if (maintenanceItems.getList() != null) {
            writeStartTag("List");
            for(IReasonCode code : (List<IReasonCode>) maintenanceItems.getList()) {
                writeReasonCode(child, code);
            }
            writeEndTag("List");
        }
        writeEndTag(tagName);
    }

    /**
     * IsUpdated is always written. The inner List is left out when null.
     */
    private void writePrintTemplateList(String tagName, PrintTemplateList printTemplateList) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("IsUpdated", printTemplateList.isUpdated());
        writePrintTemplateList("List", printTemplateList.getList());
        writeEndTag(tagName);
    }

    /**
     * A null list writes nothing. Each entry becomes PrintTemplate.
     */
    private void writePrintTemplateList(String tagName, List<PrintTemplate> list) throws IOException {
        if (list == null) {
            return;
        }
        writeStartTag(tagName);
        for(PrintTemplate template : list) {
            writePrintTemplate("PrintTemplate", template);
        }
        writeEndTag(tagName);
    }

    /**
     * The Hash element is always written, empty if the hash is null. Key goes through
     * writePrimaryKey and must be non-null.
     */
    private void writePrintTemplate(String tagName, PrintTemplate template) throws IOException {
        writeStartTag(tagName);
        writeSimpleEntity("Contents", template.getContents());
        writePlatformIndependentHash("", "Hash", template.getHash());
        writeSimpleEntity("Name", template.getName());
        writePrimaryKey("Key", template.getServerKey());
        writeEndTag(tagName);
    }

    /**
     * Both the wrapper object and its list must be non-null, since the List element has no guard
     * here.
     */
    private void writeScreenComponentList(String namespace, String name, ScreenComponentList maintenanceItems) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "IsUpdated", maintenanceItems.isUpdated());
        _serializer.startTag(namespace, "List");
        for(ScreenComponent component : maintenanceItems.getList()) {
            writeScreenComponent(namespace, "ScreenComponent", component);
        }
        _serializer.endTag(namespace, "List");
        _serializer.endTag(namespace, name);
    }

    /**
     * The related server key is unboxed with longValue, so it must be non-null.
     */
    private void writeScreenComponent(String namespace, String name, ScreenComponent screenComponent) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Alias", screenComponent.getAlias());
        writeSimpleEntity(namespace, "Display", screenComponent.getDisplay());
        writeSimpleEntity(namespace, "Priority", screenComponent.getPriority());
        writeSimpleEntity(namespace, "Type", screenComponent.getType());
        writeSimpleEntity(namespace, "ConfigurationType", screenComponent.getConfigurationType());
        writeSimpleEntity(namespace, "RelatedEntityKey", screenComponent.getRelatedServerEntityKey().longValue());
        _serializer.endTag(namespace, name);
    }

    /**
     * Both the wrapper and its list must be non-null. Each survey is written under the name
     * Survey.
     */
    private void writeSurveyList(String namespace, String name, SurveyList maintenanceItems) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "IsUpdated", maintenanceItems.isUpdated());
        _serializer.startTag(namespace, "List");
        for(SurveyWithQuestions survey : maintenanceItems.getList()) {
            writeSurvey(namespace, "Survey", survey);
        }
        _serializer.endTag(namespace, "List");
        _serializer.endTag(namespace, name);
    }

    /**
     * Survey fields come from the nested survey, and the questions from the outer object. Both the
     * survey and its key must be non-null.
     */
    private void writeSurvey(String namespace, String name, SurveyWithQuestions surveyWithQuestions) throws IOException {
        _serializer.startTag(namespace, name);
        Survey survey = surveyWithQuestions.getSurvey();
        writeSimpleEntity(namespace, "Code", survey.getCode());
        writeSimpleEntity(namespace, "Description", survey.getDescription());
        writeSimpleEntity(namespace, "DefaultFor", survey.getDefaultFor());
        writeSimpleEntity(namespace, "IsRequired", survey.isRequired());
        writePrimaryKey(namespace, "SurveyKey", survey.getSurveyKey());
        writeFormControlList(namespace, "Questions", surveyWithQuestions.getFormControls());
        _serializer.endTag(namespace, name);

    }

    /**
     * Each control is written under the name Question, whatever its concrete type. The list must
     * be non-null.
     */
    private void writeFormControlList(String namespace, String name, List<FormControl> controls) throws IOException {
        _serializer.startTag(namespace, name);
        for (FormControl formControl:controls) {
            writeFormControl(namespace, "Question", formControl);
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes fewer Question fields than writeQuestion, and in a different order: no min, max or
     * validation expression.
     */
    private void writeFormControl(String namespace, String name, FormControl control) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "SurveyCode", control.getSurveyCode());
        writeSimpleEntity(namespace, "Condition", control.getCondition());
        writeSimpleEntity(namespace, "Descriptor", control.getDescriptor());
        writeSimpleEntity(namespace, "Sequence", control.getSequence());
        writeSimpleEntity(namespace, "ParentSequence", control.getParentSequence());
        writeSimpleEntity(namespace, "Type", control.getType());
        if (control instanceof Question) {
            Question question = (Question)control;
            writeSimpleEntity(namespace, "Required", question.isResponseRequired());
            writeSimpleEntity(namespace, "Text", question.getText());
            writeSimpleEntity(namespace, "AttachmentRequired", question.isAttachmentRequired());
            writeSimpleEntity(namespace, "ResponseType", question.getResponseType());
            writeSimpleEntity(namespace, "ResponseList", question.getValidResponses());
            writeSimpleEntity(namespace, "SourceEntity", question.getSourceEntity());
            writeSimpleEntity(namespace, "PropertyIndex", question.getPropertyIndex());
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Each reason code goes through writeQuantityReasonCode, which skips codes that are null or
     * empty. The list must be non-null.
     */
    private void writeQuantityReasonCodeList(String namespace, String name, QuantityReasonCodeList maintenanceItems) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "IsUpdated", maintenanceItems.isUpdate());
        _serializer.startTag(namespace, "List");
        for(QuantityReasonCode quantityReasonCode : maintenanceItems.getList()) {
            writeQuantityReasonCode(namespace, "QuantityReasonCode", quantityReasonCode);
        }
        _serializer.endTag(namespace, "List");
        _serializer.endTag(namespace, name);

    }

    /**
     * IsUpdated, then each Sku under List. The wrapper and its list must be non-null.
     */
    private void writeSkuList(String namespace, String name, SkuList maintenanceItems) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "IsUpdated", maintenanceItems.isUpdated());
        _serializer.startTag(namespace, "List");
        for(Sku sku : maintenanceItems.getList()) {
            writeSku(namespace, "Sku", sku);
        }
        _serializer.endTag(namespace, "List");
        _serializer.endTag(namespace, name);
    }

    /**
     * Id, description, server key and package type fields.
     */
    private void writeSku(String namespace, String name, Sku sku) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Id", sku.getId());
        writeSimpleEntity(namespace, "Description", sku.getDescription());
        writeSimpleEntity(namespace, "ServerKey", sku.getServerKey());
        writeSimpleEntity(namespace, "PackageTypeId", sku.getPackageTypeId());
        writeSimpleEntity(namespace, "PackageTypeDescription", sku.getPackageTypeDescription());
        _serializer.endTag(namespace, name);
    }

    /**
     * IsUpdated, then each TextAlias under List. The wrapper and its list must be non-null.
     */
    private void writeTextAliasList(String namespace, String name, TextAliasList maintenanceItems) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "IsUpdated", maintenanceItems.isUpdated());
        _serializer.startTag(namespace, "List");
        for(TextAlias textAlias : maintenanceItems.getList()) {
            writeTextAlias(namespace, "TextAlias", textAlias);
        }
        _serializer.endTag(namespace, "List");
        _serializer.endTag(namespace, name);
    }

    /**
     * Key and value of one alias.
     */
    private void writeTextAlias(String namespace, String name, TextAlias textAlias) throws IOException {
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "AliasKey", textAlias.getAliasKey());
        writeSimpleEntity(namespace, "AliasValue", textAlias.getAliasValue());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes PlatformIndependentHash to the XML document.
     * @param namespace the namespace for the XmlTag
     * @param tag the tag
     * @param hash the hash
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writePlatformIndependentHash(String namespace, String tag, PlatformIndependentHash hash) throws IllegalArgumentException, IllegalStateException, IOException {
        // The wrapper is always written. A null hash gives an empty element; otherwise it holds
        // one Value child with the hash's string form.
        _serializer.startTag(namespace, tag);
        if(hash != null) {
            writeSimpleEntity(namespace, "Value", hash.getValueAsString());
        }
        _serializer.endTag(namespace, tag);
    }

    /**
     * Writes a Route object to the XML document.
     * @param route the Route object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRoute(String namespace, String name, Route route) throws IllegalArgumentException, IllegalStateException, IOException {
        // Region, the four date sets, server route key and user-defined fields must be non-null.
        // Origin and destination are left out when null.
        _serializer.startTag(namespace, name);
        writeRegion(namespace, "Region", route.getRegion());
        writeSimpleEntity(namespace, "Id", route.getId());
        writeSimpleEntity(namespace, "LastMessageId", route.getLastMessageId());
        writeSimpleEntity(namespace, "Date", route.getDate());
        writeSimpleEntity(namespace, "Description", route.getDescription());
        writeDateTimeSet(namespace, "Start", route.getStart());
        writeDateTimeSet(namespace, "Depart", route.getDepart());
        writeDateTimeSet(namespace, "Arrive", route.getArrive());
        writeDateTimeSet(namespace, "Complete", route.getComplete());
        writeLocation(namespace, "Origin", route.getOrigin());
        writeLocation(namespace, "Destination", route.getDestination());
        writePrimaryKey(namespace, "ServerRouteKey", route.getServerRouteKey());
        writeUserDefined(namespace, "UserDefinedFields", route.getUserDefined());
        writeSimpleEntity(namespace, "PlannedDistance", route.getPlannedDistance());
        writeSimpleEntity(namespace, "LastStopIsDestination", route.getLastStopIsDestination());
        writeSimpleEntity(namespace, "IsLoaded", route.isLoaded());
        // DeadHeadMiles uses a tag-only overload, so it always gets the empty namespace, unlike
        // the namespaced fields above it.
        writeSimpleEntity("DeadHeadMiles", route.getDeadHeadMiles());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes Location object to the XML document.  The Location is written
     * inside an <xxxName></xxxName> XML tag.
     * @param namespace the namespace surrounding the region
     * @param name the name of the entity surrounding the ServerLocation
     * @param location the ServerLocation object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLocation(String namespace, String name, ServiceLocation location) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null location writes nothing. Otherwise the region, server key, phone number objects,
        // address and consignee history must be non-null.
        if (location !=null) {
            _serializer.startTag(namespace, name);
            writeRegion(namespace, "Region", location.getRegion());
            writePrimaryKey(namespace, "ServerKey", location.getServerKey());
            writeSimpleEntity(namespace, "Id", location.getId());
            writeSimpleEntity(namespace, "Type", location.getType());
            writeSimpleEntity(namespace, "Name", location.getName());
            writeSimpleEntity(namespace, "Url", location.getUrl());
            // A phone number appears only when hasValue is true, and its number is nested under
            // ForCall.
            if(location.getPhoneNumber().hasValue()) {
                _serializer.startTag(namespace, "PhoneNumber");
                writeSimpleEntity(namespace, "ForCall", location.getPhoneNumber().getPhoneNumber());
                _serializer.endTag(namespace, "PhoneNumber");
            }
            if(location.getAlternatePhoneNumber().hasValue()) {
                _serializer.startTag(namespace, "AlternatePhoneNumber");
                writeSimpleEntity(namespace, "ForCall", location.getAlternatePhoneNumber().getPhoneNumber());
                _serializer.endTag(namespace, "AlternatePhoneNumber");
            }
            writeSimpleEntity(namespace, "ContactName", location.getContactName());
            writeSimpleEntity(namespace, "AlternateContactName", location.getAlternateContactName());
            writeAddress(namespace, "Address", location.getAddress());
            writeCoordinate(namespace, "Coordinate", location.getCoordinate());
            writeSimpleEntity(namespace, "DeliveryRadius", location.getDeliveryRadius());
            writeUserDefined(namespace, "UserDefinedFields", location.getUserDefined());
            writeSimpleEntity(namespace, "LastOrderDate", location.getLastOrderDate());
            // The service area polygon is written only when present.
            if(location.getServiceArea() != null)
            {
                writePolygon("ServiceArea", location.getServiceArea());
            }
            // The consignee history list must be non-null, because writeConsigneeHistory loops
            // over it.
            writeConsigneeHistory("ConsigneeHistory", location.getConsigneeHistory());
            // A null entry point is left out by writeCoordinate.
            writeCoordinate("EntryPoint", location.getEntryPoint());
            _serializer.endTag(namespace, name);
        }
    }

    /**
     * The polygon's points go under Points, which is left out when the point list is null.
     */
    private void writePolygon(String tag, Polygon serviceArea) throws IOException {
        writeStartTag(tag);
        writeCoordinateList("Points", serviceArea.getPoints());
        writeEndTag(tag);
    }

    /**
     * A null list writes nothing. Each point becomes Coordinate, and null points are skipped.
     */
    private void writeCoordinateList(String tag, List<Coordinate> values) throws IOException {
        if (values == null) {
            return;
        }
        writeStartTag(tag);
        for (Coordinate value:values) {
            writeCoordinate("Coordinate", value);
        }
        writeEndTag(tag);
    }

    /**
     * Shorthand for the empty namespace.
     */
    private void writeCoordinate(String tag, Coordinate value) throws IOException {
        writeCoordinate("", tag, value);
    }

    /**
     * Only the consignee names are kept. Two entries named A and B give ConsigneeHistory >
     * Consignees > string A, string B; a null name drops its string element, and a null list
     * throws.
     */
    private void writeConsigneeHistory(String tag, List<ConsigneeHistory> values) throws IOException {
        writeStartTag(tag);
        List<String> list = new ArrayList<String>();
        for(ConsigneeHistory item : values) {
            list.add(item.getConsignee());
        }
        writeStringList("Consignees", list);
        writeEndTag(tag);
    }

    /**
     * Writes an Address object to the XML document. 
     * @param namespace the namespace to which this address is written
     * @param name the name of the entity tag surrounding the address
     * @param address the address
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeAddress(String namespace, String name, Address address) throws IllegalArgumentException, IllegalStateException, IOException {
        // Seven address lines in fixed order; null lines are left out.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Line1", address.getLine1());
        writeSimpleEntity(namespace, "Line2", address.getLine2());
        writeSimpleEntity(namespace, "Region1", address.getRegion1());
        writeSimpleEntity(namespace, "Region2", address.getRegion2());
        writeSimpleEntity(namespace, "Region3", address.getRegion3());
        writeSimpleEntity(namespace, "PostalCode", address.getPostalCode());
        writeSimpleEntity(namespace, "Country", address.getCountry());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a Region id to the XML document.
     * @param namespace the namespace surrounding the region
     * @param name the name of entities surrounding the region
     * @param region the region id
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeRegion(String namespace, String name, String region) throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes only the region id. This overload is chosen when a caller passes a String instead
        // of a Region.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Id", region);
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a DateTimeSet object to the XML document.
     * @param namespace the namespace surrounding the DateTimeSet
     * @param name the name of entities surrounding the DateTimeSet
     * @param dateTimeSet the DateTimeSet entity
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDateTimeSet(String namespace, String name, DateTimeSet dateTimeSet) throws IllegalArgumentException, IllegalStateException, IOException {
        // The wrapper is always written. Null planned or actual times leave their children out, so
        // the element can be empty.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Planned", dateTimeSet.getPlanned());
        writeSimpleEntity(namespace, "Actual", dateTimeSet.getActual());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a Stop object to the XML document.
     * @param namespace the namespace for the stop entity
     * @param name the name of the element
     * @param stop the stop object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStop(String namespace, String name, Stop stop) throws IllegalArgumentException, IllegalStateException, IOException {
        // The server route key, all three date sets, all three time windows, the user-defined
        // fields and the signature key must be non-null. Location and quantity are left out when
        // null.
        _serializer.startTag(namespace, name);
        writePrimaryKey(namespace, "ServerRouteKey", stop.getServerRouteKey());
        writeSimpleEntity(namespace, "InternalStopId", stop.getInternalStopId());
        writeSimpleEntity(namespace, "WaitInternalStopId", stop.getWaitInternalStopId());
        writeSimpleEntity(namespace, "Type", stop.getType());
        writeSimpleEntity(namespace, "PlannnedSequence", stop.getPlannedSequence());
        writeSimpleEntity(namespace, "ActualSequence", stop.getActualSequence());
        writeSimpleEntity(namespace, "IsCanceled", stop.isCanceled());
        writeLocation(namespace, "Location", stop.getLocation());
        writeDateTimeSet(namespace, "Arrive", stop.getArrive());
        writeDateTimeSet(namespace, "Depart", stop.getDepart());
        writeDateTimeSet(namespace, "ServiceStart", stop.getServiceStart());
        writeTimeWindow(namespace, "Window1", stop.getWindow1());
        writeTimeWindow(namespace, "Window2", stop.getWindow2());
        writeTimeWindow(namespace, "Hours", stop.getHours());
        writeSimpleEntity(namespace, "Instructions", stop.getInstructions());
        writeQuantity(namespace, "Quantity", stop.getQuantity());
        writeUserDefined(namespace, "UserDefinedFields", stop.getUserDefined());
        writeSimpleEntity(namespace, "PlannedDistance", stop.getPlannedDistance());
        writeSimpleEntity(namespace, "IsSignatureRequired", stop.isSignatureRequired());
        writeSimpleEntity(namespace, "IsConsigneeRequired", stop.isConsigneeRequired());
        writePrimaryKey(namespace, "SignatureKey", stop.getSignatureKey());
        writeSimpleEntity(namespace, "Consignee", stop.getConsignee());
        writeSimpleEntity(namespace, "StopReasonCode", stop.getStopReasonCode());
        writeSimpleEntity(namespace, "IsSuspended", stop.isSuspended());
        writeSimpleEntity(namespace, "HideSignatureTask", stop.shouldHideSignatureTask());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a Quanity entity to the XML document.
     * @param namespace the namespace surrounding the Quantity entity
     * @param name the name of the element surrounding the Quantity entity
     * @param quantity the quantity
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeQuantity(String namespace, String name, Quantity quantity) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null quantity writes nothing. ScanQuality and ScanTimestamp are both read from the
        // Actual part, so that part must be non-null.
        if(quantity == null) {
            return;
        }
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Type", quantity.getType());
        writeSimpleEntity(namespace, "ScanQuality", quantity.get(Quantity.ComponentPart.Actual).getInputQuality());
        writeSimpleEntity(namespace, "ScanTimestamp", quantity.get(Quantity.ComponentPart.Actual).getInputTimestamp());
        // Seven parts are written in fixed order, and each must be non-null because
        // writeQuantityPart reads it directly.
        writeQuantityPart(namespace, "Planned", quantity.get(Quantity.ComponentPart.Planned));
        writeQuantityPart(namespace, "Actual", quantity.get(Quantity.ComponentPart.Actual));
        writeQuantityPart(namespace, "Over", quantity.get(Quantity.ComponentPart.Over));
        writeQuantityPart(namespace, "Short", quantity.get(Quantity.ComponentPart.Short));
        writeQuantityPart(namespace, "Damaged", quantity.get(Quantity.ComponentPart.Damaged));
        writeQuantityPart(namespace, "Loaded", quantity.get(Quantity.ComponentPart.Loaded));
        writeQuantityPart(namespace, "UnloadedForDelivery", quantity.get(Quantity.ComponentPart.UnloadedForDelivery));
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a QuantityPart object to the XML document.
     * @param namespace the namespace surrounding the QuantityPart object
     * @param name the name of the element
     * @param quantityPart the quantity part object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeQuantityPart(String namespace, String name, QuantityPart quantityPart) throws IllegalArgumentException, IllegalStateException, IOException {
        // Three sizes and a count, then the reason code if there is one, then the input quality
        // and timestamp.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Size1", quantityPart.get(QuantityPart.Size.One));
        writeSimpleEntity(namespace, "Size2", quantityPart.get(QuantityPart.Size.Two));
        writeSimpleEntity(namespace, "Size3", quantityPart.get(QuantityPart.Size.Three));
        writeSimpleEntity(namespace, "Count", quantityPart.get(QuantityPart.Size.Count));
        writeQuantityReasonCode(namespace, "ReasonCode", quantityPart.getReasonCode());
        // Input quality is written via toString, so it must be non-null.
        writeSimpleEntity(namespace, "InputQuality", quantityPart.getInputQuality().toString());
        writeSimpleEntity(namespace, "InputTimestamp", quantityPart.getInputTimestamp());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a QuantityReasonCode object to the XML document.
     * @param namespace the namespace to which the QuantityReasonCode is written
     * @param name the name of the element
     * @param quantityReasonCode the quantity reason code
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeQuantityReasonCode(String namespace, String name, QuantityReasonCode quantityReasonCode) throws IllegalArgumentException, IllegalStateException, IOException {
        // Codes that are null or empty are skipped entirely. A reason code whose code is "" writes
        // no ReasonCode element at all.
        if(quantityReasonCode != null && !TextUtils.isEmpty(quantityReasonCode.getCode())) {
            _serializer.startTag(namespace, name);
            writeSimpleEntity(namespace, "Code", quantityReasonCode.getCode());
            writeSimpleEntity(namespace, "Description", quantityReasonCode.getDescription());
            if (quantityReasonCode.getRegion() != null) {
                // Only the region id is written here, through the String overload, not the full
                // region layout.
                writeRegion(namespace, "Region", quantityReasonCode.getRegion().getId());
            }
            if (quantityReasonCode.getType() != null) {
                writeEnumSet(namespace, "Type", quantityReasonCode.getType());
            }
            writeSimpleEntity(namespace, "IsFreeform", quantityReasonCode.getIsFreeform());
            _serializer.endTag(namespace, name);
        }
    }

    /**
     * Writes an enum set to the XML document.
     * @param namespace the namespace to which the enum set is written
     * @param name the name tag for the enum set
     * @param values the set of values
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private <T extends Enum<T>> void writeEnumSet(String namespace, String name, EnumSet<T> values) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag(namespace, name);
        // Values are joined with single spaces by toString, in EnumSet order. A set of A and C
        // gives "A C"; an empty set gives an empty element.
        _serializer.text(TextUtils.join(" ", values.toArray()));
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a TimeWindow entity to the XML document.
     * @param namespace the namespace of the TimeWindow entity
     * @param name the name of the element surrounding the time window
     * @param timeWindow the time window
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeTimeWindow(String namespace, String name, TimeWindow timeWindow) throws IllegalArgumentException, IllegalStateException, IOException {
        // Open and close times; either is left out when null.
        _serializer.startTag(namespace, name);
        writeSimpleEntity(namespace, "Open", timeWindow.getOpen());
        writeSimpleEntity(namespace, "Close", timeWindow.getClose());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a list of StopWithOrdersWithLineItems entities to the XML document. 
     * @param namespace the namespace for the list of stops
     * @param stops the list of stops
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStopsWithOrdersWithLineItems(String namespace, String name, List<StopWithOrdersWithLineItems> stops) throws IllegalArgumentException, IllegalStateException, IOException {
        // Every entry goes under StopWithOrdersWithLineItems. The list must be non-null.
        _serializer.startTag(namespace, name);
        for (StopWithOrdersWithLineItems stop : stops) {
            writeStopWithOrdersWithLineItems(namespace, "StopWithOrdersWithLineItems", stop);
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a PrimaryKey entity to the XML document. 
     * @param namespace the namespace surrounding the primary key
     * @param name the name of the element surrouding the primary key
     * @param primaryKey the primary key object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writePrimaryKey(String namespace, String name, PrimaryKey primaryKey) throws IllegalArgumentException, IllegalStateException, IOException  {
        // The wrapper is always written and the key must be non-null.
        _serializer.startTag(namespace, name);
            writeSimpleEntity(namespace, "Value", primaryKey.getValue());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes an array of primary key entities to the XML document.
     * @param namespace the namespace for the entity
     * @param name the name of the entity
     * @param keys the collection of primary keys
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writePrimaryKeys(String namespace, String name, List<PrimaryKey> keys) throws IllegalArgumentException, IllegalStateException, IOException  {
        // Each key becomes PrimaryKey > Value. The list must be non-null.
        _serializer.startTag(namespace, name);
            for (PrimaryKey key : keys) {
                writePrimaryKey(namespace, "PrimaryKey", key);
            }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a UserDefined object to the XML document.
     * @param namespace the namespace surrounding the UserDefined object
     * @param name the name of the tag surrounding the UserDefined object
     * @param userDefined the user defined object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeUserDefined(String namespace, String name, UserDefined userDefined) throws IllegalArgumentException, IllegalStateException, IOException {
        // The wrapper is always written with six slots, and a null slot leaves its UserField
        // element out. The object itself must be non-null.
        _serializer.startTag(namespace, name);
            writeSimpleEntity(namespace, "UserField1", userDefined.getField1());
            writeSimpleEntity(namespace, "UserField2", userDefined.getField2());
            writeSimpleEntity(namespace, "UserField3", userDefined.getField3());
            writeSimpleEntity(namespace, "UserField4", userDefined.getField4());
            writeSimpleEntity(namespace, "UserField5", userDefined.getField5());
            writeSimpleEntity(namespace, "UserField6", userDefined.getField6());
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a file entity to the stream.  The file contents are written
     * as a base64 string within the given XML tag.  Nothing is written if the file does not exist.
     * @param namespace the XML namespace surrounding the file entity
     * @param name the name of the tag surrounding the file entity
     * @param filePath the path of the file to write
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeFile(String namespace, String name, String filePath) throws IllegalArgumentException, IllegalStateException, IOException {
        File file = new File(filePath);
        // A missing file is logged and no element is written, not even an empty one.
        if (!file.exists()) {
            _logger.errorFormat("File with path %s does not exist.", filePath);
            return;
        }
        _serializer.startTag(namespace, name);
        // Pushes any pending serializer output, including the just-opened start tag, through the
        // writer. The raw base64 bytes then land after it on the stream instead of ahead of it.
        _serializer.flush();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // NO_CLOSE keeps the underlying stream open when the base64 stream is closed
        Base64OutputStream out = new Base64OutputStream(_stream, Base64.NO_CLOSE | Base64.NO_WRAP);
        int len;
        byte[] buf = new byte[1024];
        // Copies in 1024-byte chunks. A 2500-byte file takes reads of 1024, 1024 and 452 bytes and
        // produces 3336 base64 characters (834 groups of four).
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        // Closing the base64 stream writes the last partial group and its padding. Without this,
        // the tail of the data would be missing before the end tag.
        out.close();
        // The end tag goes back through the serializer and writer, after all base64 bytes are
        // already on the stream.
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a collection of line items to the XML document.  The collection of line items
     * is written inside the "name" tag, and each line item is written
     * inside a <LineItem></LineItem> XML tag nested within it.
     * @param namespace the namespace for the collection of line items
     * @param name the name for the collection of line items
     * @param lineItems the collection of line items
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLineItemList(String namespace, String name, List<LineItem> lineItems) throws IllegalArgumentException, IllegalStateException, IOException {
        // The list must be non-null; each entry becomes LineItem.
        _serializer.startTag(namespace, name);
        for(LineItem lineItem : lineItems) {
            writeLineItem(namespace, "LineItem", lineItem);
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a LineItem object to the XML document.  The LineItem is written
     * inside an <xxxName></xxxName> XML tag.
     * @param namespace the namespace surrounding the line item
     * @param name the name of the element surrounding the line item
     * @param lineItem the LineItem object
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeLineItem(String namespace, String name, LineItem lineItem) throws IllegalArgumentException, IllegalStateException, IOException {
        // The server route key and user-defined fields must be non-null. The quantity is left out
        // when null, and the hazmat flags only appear when set.
        _serializer.startTag(namespace, name);
        writePrimaryKey(namespace, "ServerRouteKey", lineItem.getServerRouteKey());
        writeQuantity(namespace, "Quantity", lineItem.getQuantity());
        writeUserDefined(namespace, "UserDefinedFields", lineItem.getUserDefined());
        writeSimpleEntity(namespace, "Descriptor", lineItem.getDescriptor());
        writeSimpleEntity(namespace, "InternalStopId", lineItem.getInternalStopId());
        writeSimpleEntity(namespace, "LineItemId", lineItem.getLineItemId());
        writeSimpleEntity(namespace, "OrderId", lineItem.getOrderId());
        writeSimpleEntity(namespace, "SkuId", lineItem.getSkuId());
        writeSimpleEntity(namespace, "SkuDescription", lineItem.getSkuDescription());
        if (lineItem.getHazmatTypes() != null) {
            writeEnumSet(namespace, "HazmatTypeFlags", lineItem.getHazmatTypes());
        }
        _serializer.endTag(namespace, name);
    }

    /**
     * Writes a DeliveryDetail message to the XML document.  Delivery detail messages are written
     * inside a DeliveryDetailMessage XML tag.
     * @param message the delivery detail message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDeliveryDetailMessage(DeliveryDetailMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "DeliveryDetailMessage");
        writeSimpleEntity("", "Id", message.getId());
        // PerformedAt is written via toString, so it must be non-null.
        writeSimpleEntity("", "PerformedAt", message.getPerformedAt().toString());
        writeSimpleEntity("", "InternalStopId", message.getInternalStopId());
        writeSimpleEntity("", "DetailLevel", message.getDetailLevel());
        // Detail items are required: writeDeliveryDetailItems has no null guard.
        writeDeliveryDetailItems("DetailItems", message.getDetailItems());
        _serializer.endTag("", "DeliveryDetailMessage");
    }

    /**
     * Each item writes its ids, status, quantity and user-defined fields, then the cancel flag and
     * cancel reason code. The user-defined fields must be non-null, while a null quantity or
     * reason code is left out.
     */
    private void writeDeliveryDetailItems(String tag, List<DeliveryDetailItem> items) throws IOException {
        _serializer.startTag("", tag);
        for (DeliveryDetailItem item : items) {
            _serializer.startTag("", "DeliveryDetailItem");
            writeSimpleEntity("LineItemId", item.getLineItemId());
            // The order id is written under the element OrderNumber, and the order descriptor on
            // the next line under OrderReferenceNumber.
            writeSimpleEntity("OrderNumber", item.getOrderId());
            writeSimpleEntity("OrderReferenceNumber", item.getOrderDescriptor());
            writeSimpleEntity("OrderStatusCode", item.getOrderStatusCode());
            writeQuantity("", "Quantity", item.getQuantity());
            writeUserDefined("", "UserDefinedFields", item.getUserDefinedFields());
            writeSimpleEntity("IsCancelled", item.getIsCancelled());
            writeReasonCode("OrderCancelReasonCode", item.getOrderCancelReasonCode());
            _serializer.endTag("", "DeliveryDetailItem");
        }
        _serializer.endTag("", tag);
    }

    /**
     * Writes a StartTracking request message to the XML document.
     * @param message the start tracking request message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStartTrackingRequestMessage(StartTrackingRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // User id, start time and data quality after the id.
        _serializer.startTag("", "StartTrackingRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "UserId", message.getUserId());
        writeSimpleEntity("", "StartTime", message.getStartTime());
        writeSimpleEntity("", "DataQuality", message.getDataQuality());
        _serializer.endTag("", "StartTrackingRequestMessage");
    }

    /**
     * Writes an end tracking message to the XML document.
     * @param message the end tracking message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeEndTrackingMessage(EndTrackingMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // End time, data quality and user id after the id.
        _serializer.startTag("", "EndTrackingMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "EndTime", message.getEndTime());
        writeSimpleEntity("", "DataQuality", message.getDataQuality());
        writeSimpleEntity("", "UserId", message.getUserId());
        _serializer.endTag("", "EndTrackingMessage");
    }

    /**
     * Writes a start break message to the XML document.
     * @param message the start break message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeStartBreakMessage(StartBreakMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // Start time, data quality and user id after the id.
        _serializer.startTag("", "StartBreakMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "StartTime", message.getStartTime());
        writeSimpleEntity("", "DataQuality", message.getDataQuality());
        writeSimpleEntity("", "UserId", message.getUserId());
        _serializer.endTag("", "StartBreakMessage");
    }

    /**
     * Writes an end break message to the XML document.
     * @param message the end break message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeEndBreakMessage(EndBreakMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        // End time, data quality and user id after the id.
        _serializer.startTag("", "EndBreakMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeSimpleEntity("", "EndTime", message.getEndTime());
        writeSimpleEntity("", "DataQuality", message.getDataQuality());
        writeSimpleEntity("", "UserId", message.getUserId());
        _serializer.endTag("", "EndBreakMessage");
    }

    /**
     * Writes a DrivingDirectionsRequestMessage to the XML document
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDrivingDirectionsRequestMessage(DrivingDirectionsRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException{
        _serializer.startTag("", "DrivingDirectionsRequestMessage");
        writeSimpleEntity("", "Id", message.getId());
        // Origin and destination are left out when null; language follows.
        writeCoordinate("", "Origin", message.getOrigin());
        writeCoordinate("", "Destination", message.getDestination());
        writeSimpleEntity("", "Language", message.getLanguage());
        _serializer.endTag("", "DrivingDirectionsRequestMessage");
    }

    /**
     * Writes a DrivingDirectionsMessage to the XML document
     * @param message the message
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeDrivingDirectionsMessage(DrivingDirectionsMessage message) throws IllegalArgumentException, IllegalStateException, IOException{
        _serializer.startTag("", "DrivingDirectionsMessage");
        writeSimpleEntity("", "Id", message.getId());
        // The directions list must be non-null; it is written under the fixed Directions element.
        writeDrivingDirectionList(message.getDirections());
        _serializer.endTag("", "DrivingDirectionsMessage");
    }
    
    /**
     * Nesting is Directions > DrivingDirection > Instructions > Instruction > Path > Coordinate.
     * Each instruction list and path list must be non-null, while null coordinates inside are
     * skipped.
     */
    private void writeDrivingDirectionList(List<DrivingDirection> directions) throws IllegalArgumentException, IllegalStateException, IOException {
        _serializer.startTag("", "Directions");
        for(DrivingDirection routeDirections : directions) {
            _serializer.startTag("", "DrivingDirection");
            writeCoordinate("", "Origin", routeDirections.getOrigin());
            writeCoordinate("", "Destination", routeDirections.getDestination());
            _serializer.startTag("", "Instructions");
            for(DrivingDirection.Instruction instruction : routeDirections.getInstructions()) {
                _serializer.startTag("", "Instruction");
                writeSimpleEntity("", "Description", instruction.getDescription());
                writeSimpleEntity("", "IsForARamp", instruction.getIsForARamp());
                writeSimpleEntity("", "StreetName", instruction.getStreetName());
                _serializer.startTag("", "Path");
                for(Coordinate location : instruction.getPath()) {
                    writeCoordinate("", "Coordinate", location);
                }
                _serializer.endTag("", "Path");
                _serializer.endTag("", "Instruction");
            }
            _serializer.endTag("", "Instructions");
            _serializer.endTag("", "DrivingDirection");
        }
        _serializer.endTag("", "Directions");
    }

    /**
     * A null identity writes nothing. The outer tag always uses the empty namespace, while its
     * children use the namespace given.
     */
    private void writeRouteIdentity(String namespace, RouteIdentity routeIdentity) throws IllegalArgumentException, IllegalStateException, IOException {
        if(routeIdentity == null) {
            return;
        }
        _serializer.startTag("", "RouteIdentity");
            writeRegion(namespace, "Region", routeIdentity.getRegion());
            writeSimpleEntity(namespace, "Date", routeIdentity.getDate());
            writeSimpleEntity(namespace, "Id", routeIdentity.getId());
            writePrimaryKey("ServerRouteKey", routeIdentity.getServerRouteKey());
        _serializer.endTag("", "RouteIdentity");
    }

    /**
     * Existing surveys are each written as SurveyIdentity > SurveyKey > Value, followed by the
     * assigned equipment. Both lists must be non-null.
     */
    private void writeUpdateEquipmentAssignmentRequestMessage(UpdateEquipmentAssignmentsRequestMessage message) throws IOException {
        _serializer.startTag("", "UpdateEquipmentAssignmentsRequestMessage");
            writeSimpleEntity("", "Id", message.getId());
            _serializer.startTag("", "ExistingSurveys");
                for (SurveyIdentity identity : message.getExistingSurveys()) {
                    writeSurveyKey("", "SurveyIdentity", identity.getSurveyKey());
                }
            _serializer.endTag("", "ExistingSurveys");
            _serializer.startTag("", "Equipment");
                for(EquipmentIdentity id : message.getAssignedEquipment()) {
                    writeEquipmentIdentity("EquipmentIdentity", id);
                }
            _serializer.endTag("", "Equipment");
        _serializer.endTag("", "UpdateEquipmentAssignmentsRequestMessage");
    }

    /**
     * Writes a StopTransferRequestMessage
     *
     * @param message the message
     * @throws IOException
     */
    private void writeStopTransferRequestMessage(StopTransferRequestMessage message) throws IOException {
        // Stop ids go through writeList, so they are named by configuration. The source and
        // destination route keys and the destination id follow.
        _serializer.startTag("", "StopTransferRequestMessage");
            writeSimpleEntity("", "Id", message.getId());
            writeList("", "StopIds", message.getStopIds());
            writeSimpleEntity("", "SourceRouteKey", message.getSourceRouteKey());
            writeSimpleEntity("", "DestinationRouteKey", message.getDestinationRouteKey());
            writeSimpleEntity("", "DestinationRouteId", message.getDestinationRouteId());
        _serializer.endTag("", "StopTransferRequestMessage");
    }


    /**
     * Writes a StopTransferResponseMessage
     *
     * @param message the message
     * @throws IOException
     */
    private void writeStopTransferResponseMessage(StopTransferResponseMessage message) throws IOException {
        // The untransferred list is required; the destination route id and the updated route
        // planned times come after it.
        _serializer.startTag("", "StopTransferResponseMessage");
        writeSimpleEntity("", "Id", message.getId());
        writeUntransferredStopInfoList(message.getUntransferredStopInfo());
        writeSimpleEntity("", "DestinationRouteId", message.getDestinationRouteId());
        writeSimpleEntity("", "RoutePlannedArrivalTime", message.getUpdatedRoutePlannedArrivalTime());
        writeSimpleEntity("", "RoutePlannedDepartureTime", message.getUpdatedRoutePlannedDepartureTime());
        writeSimpleEntity("", "RoutePlannedCompleteTime", message.getUpdatedRoutePlannedCompletionTime());
        _serializer.endTag("", "StopTransferResponseMessage");
    }

    /**
     * Each pair becomes Pair > First and Second. First is unboxed and must be non-null, while a
     * null Second leaves its element out.
     */
    private void writeUntransferredStopInfoList(List<Pair<Long, String>> stopInfo) throws IllegalArgumentException, IllegalStateException, IOException {

        _serializer.startTag("", "UntransferredStopInfo");
        for (Pair<Long, String> pair : stopInfo) {
            _serializer.startTag("", "Pair");
            writeSimpleEntity("", "First", pair.first.longValue());
            writeSimpleEntity("", "Second", pair.second);
            _serializer.endTag("", "Pair");
        }
        _serializer.endTag("", "UntransferredStopInfo");
    }

    /**
     * Carries only its id.
     */
    private void writeDriverResetRouteRequestMessage(DriverResetRouteRequestMessage message) throws IllegalArgumentException, IllegalStateException, IOException {
        writeStartTag("DriverResetRouteRequestMessage");
            writeSimpleEntity("Id", message.getId());
        writeEndTag("DriverResetRouteRequestMessage");
    }

    /**
     * Shorthand for the empty namespace. The matching writeEndTag must use the same name.
     */
    private void writeStartTag(String tag) throws IOException {
        _serializer.startTag("", tag);
    }

    /**
     * Must close the tag most recently opened with the same name, or the serializer throws.
     */
    private void writeEndTag(String tag) throws IOException {
        _serializer.endTag("", tag);
    }

    /**
     * Shorthand for the empty namespace.
     */
    private void writePrimaryKey(String name, PrimaryKey primaryKey) throws IOException {
        writePrimaryKey("", name, primaryKey);
    }

    /**
     * The GUID must be non-null because toString is called on it before the null check.
     */
    private void writeUuid(String tag, UUID guid) throws IOException {
        writeSimpleEntity("", tag, guid.toString());
    }

    /**
     * Primitive long, so it is always written.
     */
    private void writeSimpleEntity(String tag, long value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * Primitive int, so it is always written.
     */
    private void writeSimpleEntity(String tag, int value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * Null strings are skipped by the three-argument overload.
     */
    private void writeSimpleEntity(String tag, String value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * A null enum throws in the three-argument overload.
     */
    private void writeSimpleEntity(String tag, Enum<?> value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * A null boxed Double is skipped here. Otherwise it is unboxed and written with
     * Double.toString formatting.
     */
    private void writeSimpleEntity(String tag, Double value) throws IOException {
        if (value == null) {
            return;
        }
        writeSimpleEntity(tag, (double)value);
    }

    /**
     * A null boxed Long is skipped here. Otherwise it is unboxed and written as decimal text.
     */
    private void writeSimpleEntity(String tag, Long value) throws IOException {
        if (value == null) {
            return;
        }
        writeSimpleEntity(tag, (long)value);
    }

    /**
     * Booleans become "true" or "false" in the empty namespace.
     */
    private void writeSimpleEntity(String tag, boolean value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * Primitive double, so it is always written.
     */
    private void writeSimpleEntity(String tag, double value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    /**
     * A null date is skipped by the three-argument overload.
     */
    private void writeSimpleEntity(String tag, Date value) throws IOException{
        writeSimpleEntity("", tag, value);
    }

    private void writeByteArray(String tag, byte[] bytes) throws IOException {
        _serializer.startTag("", tag);
        // Flushes the open start tag and earlier output through the writer before raw bytes reach
        // the same stream.
        _serializer.flush();
        // NO_CLOSE keeps the underlying stream open when the base64 stream is closed
        Base64OutputStream out = new Base64OutputStream(_stream, Base64.NO_CLOSE | Base64.NO_WRAP);
        // The whole array is encoded in one write; a null array throws here. Five bytes come out
        // as eight base64 characters, including padding.
        out.write(bytes);
        // Closing writes the final group and its padding.
        out.close();
        _serializer.endTag("", tag);
    }

    /**
     * A null list writes nothing; null items inside it are skipped. Each item becomes a string
     * element.
     */
    private void writeStringList(String tag, List<String>values) throws IOException {
        if (values == null) {
            return;
        }
        writeStartTag(tag);
        for (String item:values) {
            writeSimpleEntity("string", item);
        }
        writeEndTag(tag);
    }

    private void prepareToWriteFile(FileAttachment fileAttachment) throws IOException {
        // With no path, the attachment keeps whatever bytes it already holds.
        if (fileAttachment.getFilePath() == null || fileAttachment.getFilePath().isEmpty()) {
            return;
        }
        File file = new File(fileAttachment.getFilePath());

        try {
            // The array is sized from file.length. A missing file reports length 0, and the
            // FileInputStream constructor then throws, which the catch below handles.
            byte fileArray[] = new byte[(int)file.length()];
            InputStream in = new FileInputStream (file);
            in.read (fileArray);
            in.close();
            // Stores the bytes on the attachment, where writeFileAttachment reads them back
            // through getFile.
            fileAttachment.setFile(fileArray);
        } catch (Exception ex) {
            // A failed read is logged and the attachment keeps any bytes it already held.
            _logger.warn("Unable to get attachment file. Caught an exception when trying to prepare write file with message: " + ex.getMessage(), ex);
        }
    }
}
