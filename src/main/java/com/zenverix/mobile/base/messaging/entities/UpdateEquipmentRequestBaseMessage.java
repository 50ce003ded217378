/*
 * Abstract base for equipment update requests: each subclass passes its own message type up, and
 * this class holds the list of existing survey identities. That list can be set directly or built
 * from primary keys.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.SurveyIdentity;

import java.util.ArrayList;
import java.util.List;

public abstract class UpdateEquipmentRequestBaseMessage extends Message {
    public UpdateEquipmentRequestBaseMessage(MessageType messageType) {
        super(messageType);
    }

    private List<SurveyIdentity> _existingSurveys;

    public List<SurveyIdentity> getExistingSurveys() {
        return _existingSurveys;
    }

    public void setExistingSurveys(List<SurveyIdentity> existingSurveys) {
        _existingSurveys = existingSurveys;
    }

    /**
     * Replaces any previous list with a new one that has one SurveyIdentity per key, in key order.
     * An empty key list gives an empty list; a null key list throws NullPointerException.
     */
    public void setExistingSurveyKeys(List<PrimaryKey> keys) {
        _existingSurveys = new ArrayList<SurveyIdentity>();
        for (PrimaryKey key : keys) {
            _existingSurveys.add(new SurveyIdentity(key));
        }
    }
}
