/*
 * Carries a contactless signature update for a stop: the internal stop id, consignee and
 * notification id.
 */
package com.zenverix.mobile.base.messaging.entities;

public class ContactlessSignatureUpdateMessage extends Message {

    /**
     * Defaults to 0 until set.
     */
    private long _internalStopId;
    private String _consignee;
    /**
     * An int, unlike the long stop id; it defaults to 0.
     */
    private int _notificationId;

    public ContactlessSignatureUpdateMessage() {
        super(MessageType.ContactlessSignatureUpdate);
    }

    public String getConsignee() {
        return _consignee;
    }

    public void setConsignee(String consignee) {
        _consignee = consignee;
    }

    public long getInternalStopId() {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId) {
        _internalStopId = internalStopId;
    }

    public int getNotificationId() {
        return _notificationId;
    }

    public void setNotificationId(int notificationId) {
        _notificationId = notificationId;
    }
}
