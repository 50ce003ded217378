package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.messaging.entities.GroupStopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.GroupStopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteArriveMessage;
import com.zenverix.mobile.base.messaging.entities.RouteCompleteMessage;
import com.zenverix.mobile.base.messaging.entities.RouteDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.StopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopProjection;
import com.zenverix.mobile.base.messaging.entities.SurveyResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateProjectionsMessage;
import com.zenverix.mobile.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/// <summary>Reads messaging entities from an xml input.</summary>
public class MessagingEntityReader
{

    /// <summary>When set, question response attachments are written to temporary files; otherwise a placeholder path is stored.</summary>
    private boolean _readExtraData;

    /// <summary>The xml reader.</summary>
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Reads the children of one route-depart element in any order. Unknown children are skipped,
     * and a repeated child overwrites the earlier value.
     */
    private Message readRouteDepartMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        RouteDepartMessage message = new RouteDepartMessage();
        // The caller must leave the parser on this element's start tag. require compares the name
        // exactly, while the children below are matched ignoring case.
        _parser.require(XmlPullParser.START_TAG, null, endTagName);
        // nextTag skips whitespace and returns only START_TAG or END_TAG, throwing on text between
        // elements. The loop ends at this element's end tag. Every branch must leave the parser on
        // the end tag of the child it read, or the next nextTag call lands inside that child.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            // Long.parseLong throws NumberFormatException on empty or non-numeric Id text, and
            // that exception propagates out of the reader.
            if (tagName.equalsIgnoreCase("Depart"))
                message.setDepart(readDate(tagName));
            else if (tagName.equalsIgnoreCase("Id"))
                message.setId(Long.parseLong(safeNextText()));
            else if (tagName.equalsIgnoreCase("TimeQuality"))
                message.setDepartTimeDataQuality(readDataQuality());
            else
                ignoreTag(tagName);
           
        }
        // Confirms the loop stopped on this element's own closing tag.
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Same structure as the depart reader, for the route-arrive element.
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
     * Reads a route-complete element. ActualLegDistance must parse as a double, so empty or
     * non-numeric text throws NumberFormatException.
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
     * Reads a stop-arrive element. The flags use Boolean.parseBoolean, so any text other than
     * "true" in any case reads as false rather than failing.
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
     * Reads a stop-depart element. Numeric children throw NumberFormatException on empty or
     * non-numeric text, while Undeliverable and IsSuspended fall back to false.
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
     * Reads a group-stop-arrive element. DeviceGroupStopId and Id must parse as longs.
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
     * Same structure as the group-stop-arrive reader, with DepartureTime in place of ArrivalTime.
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
     * Reads a locations-update-request element. Text children are stored as read, without parsing.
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
                ArrayList<ServiceLocationIdentity> identities = new ArrayList<ServiceLocationIdentity>();
                // Consumes the KnownLocationIdentities children up to that element's end tag, so
                // the outer loop resumes after it. With no LocationIdentity children, an empty
                // list is still set.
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
     * Reads added, updated and deleted locations into the message's own lists. A section that
     * appears more than once appends to the list rather than replacing it.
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
                // An Id inside Added is also taken as the message id. If a top-level Id appears as
                // well, whichever is read last wins.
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
                // Only Location children count here. Anything else, including Id, is skipped.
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
                // Only LocationIdentity children count here. Anything else, including Id, is
                // skipped.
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
    
    private Message readSurveyResponseMessage(String endTagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        SurveyResponseMessage message = new SurveyResponseMessage();
        SurveyResponse response = new SurveyResponse();
        
        // The assignment fields are held in locals because the SurveyAssignment constructor takes
        // them together, so the children may arrive in any order. Absent elements leave these
        // defaults: PerformedAt.None, stop id -1, and null equipment, order and line item.
        PerformedAt performedAt = PerformedAt.None;
        long internalStopId = -1;
        EquipmentIdentity equipmentIdentity = null;
        String orderId = null;
        String lineItemId = null;
        
        // Unlike most readers here, this one does not check the start tag before looping. The
        // caller must already have the parser on the message's start tag. The end tag is still
        // checked below.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();
            
            if ("Responses".equalsIgnoreCase(tagName))
            {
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
        surveyAssignment.setEquipmentIdentity(equipmentIdentity);
        // Copied after parsing, so the SurveyAssignmentId element may come anywhere among the
        // children.
        surveyAssignment.setSurveyAssignmentId(response.getSurveyAssignmentId());
        
        response.setSurveyAssignment(surveyAssignment);
        message.setResponse(response);
        
        _parser.require(XmlPullParser.END_TAG, null, endTagName);
        return message;
    }
    
    /**
     * Tag names here are matched with exact case, unlike the other message readers. Neither the
     * start nor the end tag is checked. The loop still leaves the parser on this element's end
     * tag.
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
     * Returns an empty list when there are no StopProjection children. Names are matched with
     * exact case.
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
     * Reads one projection. Missing children leave the StopProjection's fields as the constructor
     * set them.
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
     * Reads a stationary point using exact-case names. Start and end times are set independently,
     * and no order between them is enforced here.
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
     * Same loop as the other readers, written with an explicit break. nextTag can return only
     * START_TAG or END_TAG, so the break happens on the Responses end tag.
     */
    private List<FormControlInstance> readListOfQuestionResponse(String endTag) throws NumberFormatException, XmlPullParserException, IOException
    {
        ArrayList<FormControlInstance> questionResponses = new ArrayList<FormControlInstance>();
        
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

        // The parser must now be on the end tag named by the caller.
        _parser.require(XmlPullParser.END_TAG, null, endTag);
        return questionResponses;
    }
    
    /**
     * Builds one form control instance whose form control is always a Question.
     */
    private FormControlInstance readQuestionResponse(String endTag) throws NumberFormatException, XmlPullParserException, IOException
    {
        FormControlInstance instance = new FormControlInstance();
        // The ResponseType branch casts the form control back to Question, which relies on the
        // instance set here.
        instance.setFormControl(new Question());
        QuestionResponse questionResponse = new QuestionResponse();
        
        // raw attachment content, stored after parsing as a temp file or a placeholder path
        byte[] attachment = null;

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String tagName = _parser.getName();  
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
                attachment = readAttachment(tagName);
            }
            else if (tagName.equalsIgnoreCase("ExtraData"))
            {
                //set ExtraData on QuestionResponse
                questionResponse.setExtraData(safeNextText());
            }
            else if (tagName.equalsIgnoreCase("RepetitionNumber"))
            {
                // Integer.parseInt throws on empty text or on values outside the int range.
                instance.setRepetitionNumber(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(tagName);
            }
            
        }
        // Runs after the loop, so an Attachment element always overrides any AttachmentPath text,
        // whichever comes first. With _readExtraData set, the bytes go to a new file in the temp
        // directory. Otherwise only the placeholder path marks that an attachment existed. Without
        // an Attachment element, the AttachmentPath text, if any, stays.
        if (attachment != null &&  _readExtraData){
            // A random UUID name keeps attachments from several responses in one message from
            // overwriting each other's files.
            File file = new File(ZenverixApplication.getInstance().getTempDirectory(), UUID.randomUUID().toString());
            FileUtil.writeBytes(file, attachment);
            questionResponse.setAttachmentPath(file.getAbsolutePath());
        } else if (attachment != null) {
            questionResponse.setAttachmentPath("PLACEHOLDER");
        }
        
        instance.setQuestionResponse(questionResponse);
        // Checked after the attachment is stored, so a mismatched end tag fails only after a temp
        // file may already have been written.
        _parser.require(XmlPullParser.END_TAG, null, endTag);
        return instance;
    }

}
