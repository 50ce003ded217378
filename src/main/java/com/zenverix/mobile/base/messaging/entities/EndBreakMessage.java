/*
 * Records the end of a break for a user, with its time and data quality.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class EndBreakMessage extends Message {
    private String _userId;
    private Date _endTime;
    /**
     * Defaults to DataQuality.Unknown.
     */
    private DataQuality _dataQuality = DataQuality.Unknown;

    public EndBreakMessage() {
        super(MessageType.EndBreak);
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public Date getEndTime() {
        return _endTime;
    }

    /**
     * The setter is named for a resume time but writes _endTime, the field getEndTime reads.
     */
    public void setResumeTime(Date resumeTime) {
        _endTime = resumeTime;
    }

    public DataQuality getDataQuality() {
        return _dataQuality;
    }

    public void setDataQuality(DataQuality dataQuality) {
        _dataQuality = dataQuality;
    }
}
