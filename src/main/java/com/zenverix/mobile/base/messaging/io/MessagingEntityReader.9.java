package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.BreakReasonCodeList;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.CannedTextMessageList;
import com.zenverix.mobile.base.entities.DelayReasonCodeList;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.OrderCancelReasonCodeList;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityReasonCodeList;
import com.zenverix.mobile.base.entities.ReasonCodeList;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCodeList;
import com.zenverix.mobile.base.entities.RouteTenderReasonCodeList;
import com.zenverix.mobile.base.entities.StopCancelCodeList;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.UndeliverableStopCodeList;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.util.EnumParser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads messaging entities from XML through one shared pull parser. Most readers expect the parser
 * on their element's start tag, loop over child elements until nextTag returns the matching end
 * tag, and return with the parser on that end tag so the caller's loop can advance.
 */
public class MessagingEntityReader
{
    /**
     * Every reader moves this one parser, so an instance can read only one document at a time, and
     * reader calls must nest in document order.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    private UserDefined readUserDefined(String name) throws XmlPullParserException, IOException
    {
        final UserDefined userDefined = new UserDefined();

        _parser.require(XmlPullParser.START_TAG, null, name);

        // Each branch must leave the parser on its child's end tag. If it does not, nextTag would
        // not reach the next sibling, and the loop would stop early or throw.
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
                // Unknown children are handed to ignoreTag so that newer elements do not break the
                // read. ignoreTag must consume each one through its end tag.
                ignoreTag(tagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, name);

        return userDefined;
    }

    /**
     * Builds a map from internal stop id to alert numbers. For example,
     * <item><key><long>42</long></key><value><ArrayOfInt><int>3</int><int>7</int></ArrayOfInt></value></item>
     * gives 42 -> [3, 7].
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
                // -1 marks "no key seen yet", so an item whose real key is -1 cannot be stored.
                long stopId = -1;
                final List<Integer> pendingAlerts = new ArrayList<Integer>();
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String tagName = _parser.getName();
                    if ("key".equalsIgnoreCase(tagName))
                    {
                        // Steps into the single child of key, which carries the id type as its
                        // element name.
                        _parser.nextTag();
                        stopId = readStopAlertInternalStopId(_parser.getName());
                        // After the id is read the parser sits on the child's end tag, and this
                        // step moves it to key's end tag.
                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else if ("value".equalsIgnoreCase(tagName))
                    {
                        _parser.nextTag();
                        // The value element must wrap exactly one ArrayOfInt; any other element
                        // here throws.
                        _parser.require(XmlPullParser.START_TAG, null, "ArrayOfInt");
                        while (XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            _parser.require(XmlPullParser.START_TAG, null, "int");
                            // Text that is not an integer throws NumberFormatException and aborts
                            // the whole read.
                            pendingAlerts.add(Integer.valueOf(safeNextText()));
                        }

                        // The inner loop stops on ArrayOfInt's end tag, so one more step is needed
                        // to reach value's end tag.
                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else
                    {
                        ignoreTag(tagName);
                    }
                }

                // Items with no key or an empty alert list are dropped rather than stored with an
                // empty list.
                if (stopId != -1 && pendingAlerts.size() > 0)
                {
                    // A repeated stop id replaces the earlier item's list; lists are not merged.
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
     * Same item/key/value layout as readStopAlerts, but each value entry is a
     * StopAlertTriggerProximity element read as an enum.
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
                        // The value element must wrap exactly one
                        // ArrayOfStopAlertTriggerProximity; any other element here throws.
                        _parser.require(XmlPullParser.START_TAG, null, "ArrayOfStopAlertTriggerProximity");
                        while (XmlPullParser.START_TAG == _parser.nextTag())
                        {
                            _parser.require(XmlPullParser.START_TAG, null, "StopAlertTriggerProximity");
                            pendingAlerts.add(readEnum(Alert.TriggerProximity.None));
                        }

                        // One extra step moves from the inner array's end tag to value's end tag.
                        _parser.nextTag();
                        _parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                    else
                    {
                        ignoreTag(tagName);
                    }
                }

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
     * Expects the parser on the key's child element and returns with it on that child's end tag.
     */
    private long readStopAlertInternalStopId(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        long stopId = -1;

        _parser.require(XmlPullParser.START_TAG, null, name);

        // This check is case-sensitive, unlike most tag checks in this class. Any name other than
        // int or long leaves the parser on the start tag, so the END_TAG check below throws.
        if (_parser.getName().equals("int") || _parser.getName().equals("long"))
        {
            stopId = Long.parseLong(safeNextText());
        }

        _parser.require(XmlPullParser.END_TAG, null, name);

        return stopId;
    }

    /**
     * Alerts are read as a plain string array; readArrayOfString sets the expected element layout.
     */
    private List<String> readAlerts(String name) throws XmlPullParserException, IOException
    {
        return readArrayOfString(name);
    }


    private MaintenanceItems readMaintenanceItems(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final MaintenanceItems maintenanceItems = new MaintenanceItems();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            // Child names are matched case-sensitively here, while the nested readers mostly
            // ignore case.
            if ("StopCancelCodes".equals(tagName))
            {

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
     * Unlike most readers, this one does not check for a start tag. The caller must have the
     * parser on the list element's start tag, and the loop ends on that element's end tag.
     */
    private ReasonCodeList readSimpleReasonCodeList(ReasonCodeList reasonCodeList, String reasonCodeEntityName) throws NumberFormatException,
                                                                                                                    XmlPullParserException,
                                                                                                                    IOException
    {
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            // Tag names here are case-sensitive, while readQuantityReasonCodeList matches the same
            // names case-insensitively.
            if ("IsUpdated".equals(tagName))
            {
                // Boolean.parseBoolean gives false for anything other than "true" in any case,
                // including empty text.
                reasonCodeList.setUpdate(Boolean.parseBoolean(safeNextText()));
            }
            else if ("List".equals(tagName))
            {
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    String reasonCodeTagName = _parser.getName();
                    // Only children named reasonCodeEntityName become entries; other children
                    // inside List are skipped.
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

    private QuantityReasonCodeList readQuantityReasonCodeList(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final QuantityReasonCodeList quantityReasonCodeList = new QuantityReasonCodeList();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("List".equalsIgnoreCase(tagName))
            {
                // Every child of List is read as a quantity reason code, whatever its element
                // name.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    String reasonCodeTagName = _parser.getName();
                    quantityReasonCodeList.getList().add(readQuantityReasonCode(reasonCodeTagName));
                }

                // The inner loop ends on List's end tag, so this check confirms that the whole
                // list was consumed.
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
                // Type holds several code types separated by spaces, and they are parsed into one
                // set.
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
     * No start-tag check is made and name is not verified. The parser must already be on the
     * CannedTextMessages start tag, and it is left on that element's end tag.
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
     * Like readCannedTextMessages, this relies on the caller's position: the parser must be on the
     * message's start tag and ends on its end tag.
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
                // Empty or non-numeric Id text throws NumberFormatException.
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

    private SurveyAssignment readSurveyAssignment(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        SurveyAssignment surveyAssignment = new SurveyAssignment();
        _parser.require(XmlPullParser.START_TAG, null, name);

        // Children may come in any order. A repeated child overwrites the value set by the earlier
        // one.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("PerformedAt".equalsIgnoreCase(tagName))
            {
                surveyAssignment.setPerformedAt(readEnum(PerformedAt.None));
            }
            else if ("InternalStopId".equalsIgnoreCase(tagName))
            {
                // Empty or non-numeric text throws NumberFormatException and aborts the whole
                // read.
                surveyAssignment.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if ("SurveyIdentity".equalsIgnoreCase(tagName))
            {
                // The parsed value is copied into the assignment's existing key object, and that
                // key object is kept.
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

    private SurveyAssignmentRule readSurveyAssignmentRule(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final SurveyAssignmentRule surveyAssignmentRule = new SurveyAssignmentRule();
        _parser.require(XmlPullParser.START_TAG, null, name);

        // Children may come in any order, and a later duplicate overwrites the earlier one.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("PerformedAt".equalsIgnoreCase(tagName))
            {
                surveyAssignmentRule.setPerformedAt(readEnum(PerformedAt.None));
            }
            else if ("SurveyIdentity".equalsIgnoreCase(tagName))
            {
                // As in readSurveyAssignment, only the key value is copied into the rule's
                // existing key object.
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

    private EquipmentIdentity readEquipmentIdentity(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final EquipmentIdentity equipmentIdentity = new EquipmentIdentity();
        _parser.require(XmlPullParser.START_TAG, null, name);

        // Children may come in any order, and a later duplicate overwrites the earlier one.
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
                // ServerKey must be numeric; a parse failure aborts the whole read.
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
     * Unwraps SurveyIdentity/SurveyKey. If there is no SurveyKey child, a new default PrimaryKey
     * is returned. If there are several, the last one wins.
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

    private SurveyList readSurveys(String name) throws NumberFormatException, XmlPullParserException, IOException
    {
        final SurveyList retSurveys = new SurveyList();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tagName = _parser.getName();
            if ("List".equalsIgnoreCase(tagName))
            {
                // A second List element replaces the first rather than adding to it.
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
}
