/*
 * Reports the start of a user's break as a StartBreak message, holding the user ID, the start time
 * and the DataQuality of that time.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class StartBreakMessage extends Message
{
    private String _userId;

    private Date _startTime;

    /**
     * Starts as Unknown, so a message that never has a quality set still carries a non-null value.
     */
    private DataQuality _dataQuality = DataQuality.Unknown;

    public StartBreakMessage()
    {
        super(MessageType.StartBreak);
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

    public void setStartTime(Date startTime)
    {
        _startTime = startTime;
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
