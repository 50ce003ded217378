/*
 * Carries a WorkerStatusUpdate message that reports a user id, an on-duty flag and a timestamp;
 * the constructor only sets the message type.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.Date;

/**
 * Contain message to update worker status 
 */
public class WorkerStatusUpdateMessage extends Message
{

    private String _userId;
    private boolean _isOnDuty;
    private Date _timestamp;


    /**
     * The fields start as null, false and null until set, and the boolean overload of isOnDuty is
     * the setter for the flag.
     */
    public WorkerStatusUpdateMessage() {
        super(MessageType.WorkerStatusUpdate);

        
    }


    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId)  {
        _userId = userId;
    }
    
    public boolean isOnDuty() {
        return _isOnDuty;
    }

    public void isOnDuty(boolean status) {
        _isOnDuty = status;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

}
