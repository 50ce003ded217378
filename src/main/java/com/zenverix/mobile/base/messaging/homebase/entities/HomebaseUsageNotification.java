package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Usage notification. Its wire order differs from the field declarations: details comes before the
 * admin flag, and the phone number sits between the usage time and the route start time.
 */
public class HomebaseUsageNotification extends HomebaseMessage
{
    /**
     * These fields start out null and are not defaulted. Whether a null value can be written
     * depends on the stream's writeString and writeDate.
     */
    private String _routeId;
    private Date _routeDate;
    private boolean _adminRoute;
    private String _details;
    private int _usageType;
    private Date _usageTime;
    private Date _routeStartTime;
    private Date _routeCompleteTime;
    private String _phoneNumber;

    public HomebaseUsageNotification()
    {
        super(HomebaseMessageType.Usage);
    }
    
    @Override
    public String toString()
    {
        return "HomebaseUsageNotification [_routeId=" + _routeId + //$NON-NLS-1$
                ", _routeDate=" + _routeDate + //$NON-NLS-1$
                ", _adminRoute=" + _adminRoute +  //$NON-NLS-1$
                ", _details=" + _details +  //$NON-NLS-1$
                ", _usageType=" + _usageType +  //$NON-NLS-1$
                ", _usageTime=" + _usageTime + //$NON-NLS-1$               
                ", _routeStartTime=" + _routeStartTime +  //$NON-NLS-1$
                ", _routeCompleteTime=" + _routeCompleteTime + ", _phoneNumber=" + _phoneNumber + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }    


    /**
     * Gets the identifier of the usage message for auditing purposes
     * @return A string containing an identifier
     */
    public String getRouteId()
    {
        return _routeId;
    }

    /**
     * Sets the identifier of the usage message for auditing purposes
     * @param routeId A string containing an identifier
     */
    public void setRouteId(String routeId)
    {
        this._routeId = routeId;
    }

    /**
     * Gets the date for the route in question
     * @return A java.util.Date object containing the date
     */
    public Date getRouteDate()
    {
        return _routeDate;
    }

    /**
     * Sets the date for the route in question
     * @param routeDate A java.util.Date object containing the date
     */
    public void setRouteDate(Date routeDate)
    {
        _routeDate = routeDate;
    }

    /**
     * Gets the status of the route
     * @return true if administrative
     */
    public boolean isAdminRoute()
    {
        return _adminRoute;
    }

    /**
     * Sets the status of the route
     * @param isAdminRoute true if administrative
     */
    public void setAdminRoute(boolean isAdminRoute)
    {
        _adminRoute = isAdminRoute;
    }

    /**
     * Gets the details text for the message
     * @return The details text containing information about the usage purpose
     */
    public String getDetails()
    {
        return _details;
    }

    /**
     * Sets the details text for the message
     * @param details The details text containing information about the usage purpose
     */
    public void setDetails(String details)
    {
        _details = details;
    }

    /**
     * Gets the type of usage this message relates to
     * @return An integer usage type
     */
    public int getUsageType()
    {
        return _usageType;
    }

    /**
     * Sets the type of usage this message relates to
     * @param usageType An integer usage type
     */
    public void setUsageType(int usageType)
    {
        _usageType = usageType;
    }

    /**
     * Gets the time of the transaction
     * @return A Date object containing the time
     */
    public Date getUsageTime()
    {
        return _usageTime;
    }

    /**
     * Sets the transaction time
     * @param usageTime A Date object containing the time
     */
    public void setUsageTime(Date usageTime)
    {
        _usageTime = usageTime;
    }

    /**
     * Gets the route start time of the transaction
     * @return A Date object containing the time
     */
    public Date getRouteStartTime()
    {
        return _routeStartTime;
    }

    /**
     * Sets the route start time of the transaction
     * @param routeStartTime A Date object containing the time
     */
    public void setRouteStartTime(Date routeStartTime)
    {
        _routeStartTime = routeStartTime;
    }

    /**
     * Gets the route complete time of the transaction
     * @return A Date object containing the time
     */
    public Date getRouteCompleteTime()
    {
        return _routeCompleteTime;
    }

    /**
     * Sets the route complete time of the transaction
     * @param routeCompleteTime A Date object containing the time
     */
    public void setRouteCompleteTime(Date routeCompleteTime)
    {
        _routeCompleteTime = routeCompleteTime;
    }

    /**
     * Gets the phone number for the route in question
     * @return A string containing the phone number
     */
    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    /**
     * Sets the phone number for the route in question
     * @param phoneNumber A string containing the phone number
     */
    public void setPhoneNumber(String phoneNumber)
    {
        _phoneNumber = phoneNumber;
    }
    
    /**
     * Writes the message content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the message to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        // The order here must exactly mirror parse, because the fields carry no tags. Moving one
        // write without moving its read shifts every later field.
        super.stream(stream);
        stream.writeString(_routeId);
        stream.writeDate(_routeDate);
        stream.writeString(_details);
        stream.writeBoolean(_adminRoute);
        stream.writeInt(_usageType);
        stream.writeDate(_usageTime);
        stream.writeString(_phoneNumber);
        stream.writeDate(_routeStartTime);
        stream.writeDate(_routeCompleteTime);
    }

    /**
     * Parses the usage notification from the stream
     * @param stream An open stream to parse the message from
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        _routeId = stream.readString();
        _routeDate = stream.readDate();
        _details = stream.readString();
        _adminRoute = stream.readBoolean();
        _usageType = stream.readInt();
        _usageTime = stream.readDate();
        _phoneNumber = stream.readString();
        _routeStartTime = stream.readDate();
        _routeCompleteTime = stream.readDate();
    }
    
}
