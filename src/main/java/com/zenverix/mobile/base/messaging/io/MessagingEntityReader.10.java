package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.messaging.entities.DeliveryDetailMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsMessage;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.EndBreakMessage;
import com.zenverix.mobile.base.messaging.entities.EndTrackingMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.StartBreakMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.util.EnumParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns the XML of incoming messaging entities into entity objects with a pull parser. Every
 * reader works on the same parser field, so an instance can read only one document at a time and
 * must not be shared between threads.
 */
public class MessagingEntityReader {
    /**
     * Each read method relies on this parser's position. Callers must position it on the element
     * the method is named for before calling.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Reads a survey element into a Survey plus one flat list of form controls. If a scalar child
     * repeats, the setter runs again, so the last occurrence wins.
     */
    private SurveyWithQuestions readSurvey(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        Survey survey = new Survey();
        List<FormControl> formControls = new ArrayList<FormControl>();
        // Passing null as the namespace matches the element name in any namespace. A mismatch
        // throws XmlPullParserException instead of reading the wrong element.
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        // nextTag() skips whitespace and returns START_TAG for the next child or END_TAG when this
        // element closes. Any other non-whitespace content makes it throw. Every branch below must
        // therefore consume its child through the child's end tag, or the next nextTag() would
        // land inside that child.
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
                // Boolean.parseBoolean gives true only for "true" in any letter case. "1", "yes"
                // and null all read as false.
                survey.isRequired(Boolean.parseBoolean(safeNextText()));
            } else if ("Questions".equalsIgnoreCase(name)) {
                // Questions, conditional questions and other form controls are merged into one
                // list in document order. Nothing records which group an entry came from, and
                // duplicates are kept.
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
        // Confirms the loop stopped on this survey's own closing tag and not on some other
        // element's.
        _parser.require(XmlPullParser.END_TAG, null, xmlElementName);
        // The plain Survey and its form controls are wrapped together only after the whole element
        // is read.
        SurveyWithQuestions survey2 = new SurveyWithQuestions();
        survey2.setSurvey(survey);
        survey2.setFormControls(formControls);
        return survey2;
    }

    /**
     * Reads the Question children of a list element. Any other child goes through ignoreTag and
     * adds nothing to the result, so an empty list element yields an empty list.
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
     * Reads one question. The loop ends on the question's closing tag, which leaves the caller's
     * nextTag() ready to move to the next sibling.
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
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text. That
                // exception reaches the caller, and the question is not returned.
                question.setSequence(Integer.parseInt(safeNextText()));
            } else if ("Text".equalsIgnoreCase(name)) {
                question.setText(safeNextText());
            } else if ("ResponseType".equalsIgnoreCase(name)) {
                question.setResponseType(readEnum(Question.ResponseType.None));
            } else if ("ResponseList".equalsIgnoreCase(name)) {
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
     * Collects LineItem children in document order. Other children are handed to ignoreTag.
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
     * Reads one line item. A field whose tag is absent keeps whatever value a new LineItem starts
     * with.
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
                // Long.parseLong rejects empty text, so an empty InternalStopId fails the whole
                // read.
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
                // An empty flags element leaves the hazmat types as a new LineItem has them,
                // rather than parsing an empty set.
                if(!hazmatTypeFlags.isEmpty()) {
                    // The flags are enum names separated by single spaces, e.g. "X Y" becomes a
                    // set of the two constants with those names.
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
     * Reads an order update message. If the Id text is missing or not numeric,
     * NumberFormatException stops the read.
     */
    private Message readUpdateOrderMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Id".equalsIgnoreCase(name)) {
                updateOrderMessage.setId(Long.parseLong(safeNextText()));
            } else if ("OrderWithDetails".equalsIgnoreCase(name)) {
                // OrderWithDetails is read by readOrderWithLineItem, which must also stop on that
                // element's end tag.
                updateOrderMessage.setOrderWithDetails(readOrderWithLineItem(name));
            } else if ("StopModifiedValues".equalsIgnoreCase(name)) {
                // StopModifiedValues shares its quantity format with LineItem's Quantity element.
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
     * Reads a line item update message. Stop and order modified values are read in the same
     * quantity format.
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
     * Reads a delivery detail message for one stop. The DetailItems child holds the individual
     * items.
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
     * Collects DeliveryDetailItem children. The require calls at both ends tie the list to its own
     * wrapper element.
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
     * Reads one delivery detail item. Several XML names differ from the setters they feed, as
     * noted below.
     */
    private DeliveryDetailItem readDeliveryDetailItem(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        DeliveryDetailItem deliveryDetailItem = new DeliveryDetailItem();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("LineItemId".equalsIgnoreCase(name)) {
                deliveryDetailItem.setLineItemId(safeNextText());
            } else if ("OrderNumber".equalsIgnoreCase(name)) {
                // The OrderNumber element is stored as the order id.
                deliveryDetailItem.setOrderId(safeNextText());
            } else if ("OrderReferenceNumber".equalsIgnoreCase(name)) {
                // The OrderReferenceNumber element is stored as the order descriptor.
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
                // The cast holds only if readReasonCode returns an OrderCancelReasonCode. Any
                // other type throws ClassCastException here.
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
     * Reads the response to a tracking start request. The region options come from the Options
     * child.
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
     * Reads an end-of-tracking message: end time, data quality, user and id.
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
     * Reads a break start message. Children may appear in any order, and an unknown child is
     * passed to ignoreTag.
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
     * Reads a break end message.
     */
    private Message readEndBreakMessage(String xmlElementName) throws NumberFormatException, XmlPullParserException, IOException {
        EndBreakMessage endBreakMessage = new EndBreakMessage();
        _parser.require(XmlPullParser.START_TAG, null, xmlElementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("EndTime".equalsIgnoreCase(name)) {
                // The EndTime element is stored as the resume time.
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
     * Reads a driving directions request. Origin and destination use the same coordinate format as
     * the legs inside a directions reply.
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
     * Reads a driving directions reply. Each child under Directions becomes one DrivingDirection,
     * in document order.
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
     * Collects DrivingDirection children in the order they appear, which is the order the list
     * keeps.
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
     * Reads one leg of the directions: its end coordinates and the ordered instructions for
     * driving it.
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
     * Collects Instruction children in document order. Each one is read by
     * readDrivingDirectionInstruction.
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
}
