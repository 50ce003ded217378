/*
 * Carries equipment drop or hook info with a stop server key and a timestamp.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;

import java.util.Date;

public class EquipmentDropHookMessage extends Message {

    /**
     * Not set by either constructor; it stays 0 until setStopServerKey.
     */
    private long _stopServerKey;
    private EquipmentDropHookInfo _dropHookInfo;
    /**
     * Null until setTimestamp; neither constructor fills it.
     */
    private Date _timestamp;

    public EquipmentDropHookMessage() {
        super(MessageType.EquipmentDropHook);
    }

    public EquipmentDropHookMessage(EquipmentDropHookInfo dropHookInfo) {
        // Runs the no-arg constructor first so the message type is set.
        this();
        _dropHookInfo = dropHookInfo;
    }

    public EquipmentDropHookInfo getDropHookInfo() {
        return _dropHookInfo;
    }

    public void setDropHookInfo(EquipmentDropHookInfo dropHookInfo) {
        _dropHookInfo = dropHookInfo;
    }

    public long getStopServerKey() {
        return _stopServerKey;
    }

    public void setStopServerKey(long stopServerKey) {
        _stopServerKey = stopServerKey;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timeStamp) {
        _timestamp = timeStamp;
    }
}
