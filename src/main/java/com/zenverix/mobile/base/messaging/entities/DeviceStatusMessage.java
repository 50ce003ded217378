/*
 * Reports device status: a timestamp and the current battery.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Battery;

import java.util.Date;

public class DeviceStatusMessage extends Message {
    /**
     * Set to the construction time, so a message sent without setStatusTimestamp carries the time
     * it was created.
     */
    private Date _statusTimestamp = new Date();
    /**
     * A default Battery, never null unless the setter passes null.
     */
    private Battery _currentBattery = new Battery();

    public DeviceStatusMessage() {
        super(MessageType.DeviceStatus);
    }

    public Date getStatusTimestamp() {
        return _statusTimestamp;
    }

    public void setStatusTimestamp(Date statusTimestamp) {
        _statusTimestamp = statusTimestamp;
    }

    public Battery getCurrentBattery() {
        return _currentBattery;
    }

    public void setCurrentBattery(Battery currentBattery) {
        _currentBattery = currentBattery;
    }
}
