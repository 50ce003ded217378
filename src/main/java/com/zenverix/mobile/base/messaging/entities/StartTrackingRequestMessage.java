/*
 * Asks to start tracking, as a StartTrackingRequest message carrying the user ID, the start time
 * and the DataQuality of that time.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class StartTrackingRequestMessage extends Message
{
    private Date _startTime;

    private String _userId;

    /**
     * Defaults to Unknown until setDataQuality is called.
     */
    private DataQuality _dataQuality = DataQuality.Unknown;

    public StartTrackingRequestMessage()
    {
        super(MessageType.StartTrackingRequest);
    }

    public String getUserId()
    {
        return _userId;
    }

    public void setUserId(String userId)
    {
        _userId = userId;
    }

    public Date getStartTime()
    {
        return _startTime;
    }

    public void setStartTime(Date time)
    {
        _startTime = time;
    }

    public DataQuality getDataQuality()
    {
        return _dataQuality;
    }

    public void setDataQuality(DataQuality quality)
    {
        _dataQuality = quality;
    }
}
