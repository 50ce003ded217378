package com.zenverix.mobile.base.messaging.io;

import android.text.TextUtils;
import android.util.Xml;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.AssociateStationaryPointMessage;
import com.zenverix.mobile.base.messaging.entities.EndWaitMessage;
import com.zenverix.mobile.base.messaging.entities.MassSequenceMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RedeliverStopMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.StopGeocodeMessage;
import com.zenverix.mobile.base.messaging.entities.StopRemoveMessage;
import com.zenverix.mobile.base.messaging.entities.StopStartServiceMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateNonServiceableStopMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;
import com.zenverix.mobile.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessagingEntityReader
{
    private static final ILog _logger = LogManager.getLogger("MessagingEntityReader");

    private final XmlPullParser _parser = Xml.newPullParser();
    
    private Signature readSignature(String tagName) throws NumberFormatException, IOException, XmlPullParserException
    {
        Signature signature = new Signature();

        byte[] imageData = null;
        
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while(XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String elementName = _parser.getName();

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
                signature.getKey().setValue(Long.parseLong(safeNextText()));
            }
            else if(elementName.equalsIgnoreCase("DeliveryImagePath"))
            {
                signature.setDeliveryImagePath(safeNextText());
            }
            else if(elementName.equalsIgnoreCase("DeliveryImageData"))
            {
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

        if((imageData != null) && (signature.getDeliveryImagePath() != null))
        {
            File imageFile = new File(signature.getDeliveryImagePath());
            if(!imageFile.exists())
            {
                try
                {
                    FileUtil.writeBytes(imageFile, imageData);
                }
                catch(IOException e)
                {
                    _logger.error("Failed to save proof of delivery image", e);
                    signature.setDeliveryImagePath(null);
                }
            }
            else
            {
                _logger.warnFormat("Proof of delivery image at path %s already exists", signature.getDeliveryImagePath());
            }
        }

        return signature;
    }
    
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
                ignoreTag(_parser.getName());
            }

        }
        
        _parser.require(XmlPullParser.END_TAG, null, tagName);
        
        return regionOptions;
    }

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
                message.setActualDistance(Double.parseDouble(safeNextText()));
            }
            else if("EndWaitTime".equalsIgnoreCase(name))
            {
                message.setEndWaitTime(readDate(name));
            }
            else if("DistanceDataQuality".equalsIgnoreCase(name))
            {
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
                message.setStopAlerts(readUpdateAlerts(name));
            }
            else if("StopWithDetailsList".equalsIgnoreCase(name))
            {
                message.setStopsWithDetails(readStops(name));
            }
            else if("SurveyAssignments".equalsIgnoreCase(name))
            {
                message.setSurveyAssignments(readSurveyAssignments(name));
            }
            else if("SurveyList".equalsIgnoreCase(name))
            {
                message.setSurveyList(readSurveys(name));
            }
            else if("IsMobileGenerated".equalsIgnoreCase(name))
            {
                message.isMobileGenerated(Boolean.parseBoolean(safeNextText()));
            }
            else if("RoutePlannedArrivalTime".equalsIgnoreCase(name))
            {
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
            alert.setInternalStopId(message.getStopWithDetails().getStop().getInternalStopId());
        }

        return message;
    }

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
                message.setId(Integer.parseInt(safeNextText()));
            }
            else if("StopWithDetails".equalsIgnoreCase(name))
            {
                message.setStopWithDetails(readStopWithOrdersWithLineItems(name));
            }
            else if("RelatedStopInternalId".equalsIgnoreCase(name))
            {
                message.setRelatedStopInternalId(Long.valueOf(safeNextText()));
            }
            else if("PlacementMethod".equalsIgnoreCase(name))
            {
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
                HashSet<Long> internalStopIds = new HashSet<Long>();
                while(XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String stopIdNode = _parser.getName();
                    internalStopIds.add(Long.valueOf(safeNextText()));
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
				message.setId(Integer.parseInt(safeNextText()));
			}
			else if(name.equalsIgnoreCase("InternalStopIds"))
			{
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
}
