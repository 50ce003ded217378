/*
 * Replies whether a driver route reset took place.
 */
package com.zenverix.mobile.base.messaging.entities;

public class DriverResetRouteResponseMessage extends Message {

    /**
     * Defaults to false until setIsReset is called.
     */
    private boolean _isReset;

    public DriverResetRouteResponseMessage() {
        super(MessageType.DriverResetRouteResponse);
    }

    public void setIsReset(boolean isReset) {
        _isReset = isReset;
    }

    public boolean isReset() {
        return _isReset;
    }
}
