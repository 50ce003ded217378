/*
 * Asks for correspondences, carrying the last update time the requester already has.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.Date;

public class CorrespondenceRequestMessage extends Message {

    /**
     * Null when the no-arg constructor is used and the setter is not called.
     */
    private Date _lastCorrespondenceUpdateTime;

    public CorrespondenceRequestMessage() {
        super(MessageType.CorrespondenceRequest);
    }

    public CorrespondenceRequestMessage(Date lastCorrespondenceUpdateTime) {
        this();
        _lastCorrespondenceUpdateTime = lastCorrespondenceUpdateTime;
    }

    public void setLastCorrespondenceUpdateTime(Date lastCorrespondenceUpdateTime) {
        _lastCorrespondenceUpdateTime = lastCorrespondenceUpdateTime;
    }

    public Date getLastCorrespondenceUpdateTime() {
        return _lastCorrespondenceUpdateTime;
    }
}
