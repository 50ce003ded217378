/*
 * Records the end of tracking for a user, with its time and data quality.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class EndTrackingMessage extends Message {
    private Date _endTime;
    private String _userId;
    /**
     * Defaults to DataQuality.Unknown; the end time and user id stay null until set.
     */
    private DataQuality _dataQuality = DataQuality.Unknown;

    public EndTrackingMessage() {
        super(MessageType.EndTracking);
    }

    public Date getEndTime() {
        return _endTime;
    }

    public void setEndTime(Date endTime) {
        _endTime = endTime;
    }

    public DataQuality getDataQuality() {
        return _dataQuality;
    }

    public void setDataQuality(DataQuality dataQuality) {
        _dataQuality = dataQuality;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }
}
