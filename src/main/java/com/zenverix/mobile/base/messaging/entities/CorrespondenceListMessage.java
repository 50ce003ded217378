/*
 * Carries correspondences together with the time of their last update. The data can be passed in
 * the two-argument constructor or through the setters.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Correspondence;

import java.util.Date;
import java.util.List;

public class CorrespondenceListMessage extends Message {

    private List<Correspondence> _correspondences;
    /**
     * The update time that goes with this list of correspondences.
     */
    private Date _lastUpdateTime;

    public CorrespondenceListMessage() {
        super(MessageType.CorrespondenceList);
    }

    public CorrespondenceListMessage(List<Correspondence> correspondences, Date lastUpdateTime) {
        // Runs the no-arg constructor first so the message type is set, then stores both values as
        // given, nulls included.
        this();
        _correspondences = correspondences;
        _lastUpdateTime = lastUpdateTime;
    }

    public List<Correspondence> getCorrespondences() {
        return _correspondences;
    }

    public void setCorrespondences(List<Correspondence> correspondences) {
        _correspondences = correspondences;
    }

    public Date getLastUpdateTime() {
        return _lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        _lastUpdateTime = lastUpdateTime;
    }
}
