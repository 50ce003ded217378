package com.zenverix.mobile.base.messaging.io;

import android.util.Xml;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.StopAlertAssignment;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.EndDayMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.GpsMessage;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteStartMessage;
import com.zenverix.mobile.base.messaging.entities.SoftwareVersionErrorMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayRequestMessage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads messaging entities from XML elements, driven by a shared pull parser.
 */
public class MessagingEntityReader
{
    /**
     * One stateful pull parser is shared by every read method, so calls on one instance must not
     * overlap. Each reader moves the same cursor that its caller's loop depends on.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Elements may come in any order. If an element repeats, each setter is called again and the
     * last occurrence wins.
     */
    private Message readRouteLoadRequestMessage(String messageName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteLoadRequestMessage routeLoadRequest = new RouteLoadRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, messageName);
        // Loop rule used by every reader here: each child handler must leave the parser on that
        // child's END_TAG. The next nextTag() then returns either the next sibling's START_TAG or
        // this element's END_TAG, which ends the loop. nextTag() throws on non-whitespace text
        // between tags.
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
                // Boolean.parseBoolean returns true only for "true" in any letter case. Anything
                // else, including "1" or null, gives false.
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
                // Long.parseLong throws NumberFormatException on empty or non-numeric text. That
                // failure ends the whole message read.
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
                routeLoadRequest.setCoDriverIds(readArrayOfString(name));
            }
            else if (name.equalsIgnoreCase("CurrentPosition"))
            {
                routeLoadRequest.setCurrentPosition(readCoordinate(name));
            }
            else
            {
                // Unrecognised elements are skipped whole, so new server fields do not break
                // parsing. ignoreTag must consume the full subtree and end on that element's
                // END_TAG.
                ignoreTag(name);
            }
        }

        // Confirms the loop stopped on this message's own closing tag. If a child handler stopped
        // one event early or late, this throws instead of returning a half-read message.
        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return routeLoadRequest;
    }

    /**
     * Reads a RouteIdentity element and its children. The parser starts on its START_TAG and ends
     * on its END_TAG.
     */
    private RouteIdentity readRouteIdentity(String elementName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteIdentity routeIdentity = new RouteIdentity();

        _parser.require(XmlPullParser.START_TAG, null, elementName);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String name = _parser.getName();

            // Region is matched ignoring case, but Date, Id and ServerRouteKey below must match
            // case exactly. A differently cased tag falls through to ignoreTag and the field stays
            // unset.
            if (name.equalsIgnoreCase("Region"))
            {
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

        // Fails if a child handler left the parser anywhere other than this element's closing tag.
        _parser.require(XmlPullParser.END_TAG, null, elementName);

        return routeIdentity;
    }

    /**
     * Builds a SoftwareVersionErrorMessage. The version strings are written into the object
     * returned by getCurrentSoftwareVersion(), not set through a setter.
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
                // Reads the children of CurrentSoftwareVersion inline. The loop exits on
                // </CurrentSoftwareVersion>, leaving the parser where the outer loop's next
                // nextTag() expects it.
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
     * Builds a StartDayMessage. The manifest is read from an element named Manifest, whereas the
     * route load message uses ManifestWithDetails.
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
                // Id is parsed as an int here. Text outside int range, or empty text, throws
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
     * Builds a StartDayRequestMessage. Location and Position are read by their own sub-readers,
     * which must each end on their element's END_TAG.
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
                // Any text other than "true", in any case, leaves stop generation from GPS off.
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
     * Builds an EndDayMessage. TimeQuality goes through readDataQuality, which is called without
     * the element name, so it reads from the current START_TAG position.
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
     * Builds a RouteLoadMessage. Manifest, maintenance items and driving directions are each read
     * by a sub-reader that must end on its element's END_TAG.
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
                // Id is parsed as an int here, unlike the long ids in the other messages. A value
                // above 2147483647 throws NumberFormatException.
                message.setId(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("MaintenanceItems"))
            {
                message.setMaintenanceItems(readMaintenanceItems(name));
            }
            else if (name.equalsIgnoreCase("DrivingDirections"))
            {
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
     * Returns an empty list when GroupStops has no GroupStop children. Repeated GroupStop elements
     * are all kept, in document order.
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
     * Builds a ManifestWithDetails. Child elements are matched ignoring case and may appear in any
     * order.
     */
    private ManifestWithDetails readManifestWithDetails(String elementName) throws NumberFormatException, IOException, XmlPullParserException
    {
        ManifestWithDetails manifestWithDetails = new ManifestWithDetails();
        // Both maps start empty rather than null. A manifest without StopAlerts or
        // StopAlertTriggers still passes two maps to convertToAssignmentMap.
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
                // Stop alerts and their triggers are kept aside and only merged after the closing
                // tag. The two elements can arrive in either order, and the merge needs both.
                stopAlerts = readStopAlerts(name);
            }
            else if (name.equalsIgnoreCase("StopAlertTriggers"))
            {
                stopAlertTriggers = readStopAlertTriggers(name);
            }
            else if (name.equalsIgnoreCase("Options"))
            {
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
        // The merge runs after the END_TAG check, so a malformed manifest throws before any
        // stop-alert assignments are built.
        manifestWithDetails.setStopAlerts(StopAlertAssignment.convertToAssignmentMap(stopAlerts, stopAlertTriggers));

        return manifestWithDetails;
    }

    /**
     * Each field of a GroupStop keeps only its last occurrence. Fields that are absent keep
     * whatever value a new GroupStop starts with.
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
     * Builds a GpsMessage. Speed is parsed as an int, so decimal text such as "12.5" throws
     * NumberFormatException.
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
     * Builds a BundleResponseMessage. Ids are appended to the list from getMessageIds(), so
     * several MessageIds elements add up rather than replace each other.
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
                // Every child of MessageIds is taken as one id whatever its element name. Empty or
                // non-numeric text throws NumberFormatException and aborts the whole message.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerName = _parser.getName();
                    message.getMessageIds().add(Long.valueOf(safeNextText()));
                    // Checks that reading the id text left the parser on that child's closing tag.
                    // This keeps the loop's nextTag() from skipping a sibling.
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
     * Builds an ErrorMessage. The Code text is turned into an ErrorCode by readEnum, with
     * ErrorCode.Invalid passed in.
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
     * Builds a LogonMessage. IsCoDriver is read through readBoolean rather than
     * Boolean.parseBoolean as in the other messages.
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
     * Builds a LogonResponseMessage. Options is read inline as item/key/value entries, each key
     * and value wrapped in a string element.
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
                // This nested loop has no require() of its own. It ends when nextTag() returns the
                // END_TAG of Options, which is the position the outer loop expects.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerName = _parser.getName();

                    if ("item".equalsIgnoreCase(innerName))
                    {
                        String key = null;
                        String value = null;

                        // The key and value children may come in either order. If one is missing,
                        // its variable stays null and is passed to put() as null.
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
                                // The key's text must sit inside a child element named string. Any
                                // other first child makes require() throw.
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
                                // Like the key, the value's text must sit inside a child element
                                // named string.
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

                        // One entry is added per item after all its children are read. A later
                        // item with the same key replaces the earlier value in the options map.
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
     * Builds a RouteStartMessage. It accepts Start, Id and TimeQuality, and skips every other
     * child.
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
        // Confirms the parser ended on this message's own closing tag before the message is
        // returned.
        _parser.require(XmlPullParser.END_TAG, null, messageName);

        return message;
    }

}
