/*
 * Message of type RouteOptimizationSuggestion that pairs a RouteOptimization with a notification
 * id. Both are plain fields: the optimization starts null and the id starts at zero until set.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.RouteOptimization;

public class RouteOptimizationSuggestionMessage extends Message {
    private int _notificationId;
    private RouteOptimization _optimization;

    public RouteOptimizationSuggestionMessage() {
        super(MessageType.RouteOptimizationSuggestion);
    }

    public RouteOptimization getOptimization() {
        return _optimization;
    }

    public void setOptimization(RouteOptimization optimization) {
        _optimization = optimization;
    }

    public int getNotificationId() {
        return _notificationId;
    }

    public void setNotificationId( int notificationId ) {
        _notificationId = notificationId;
    }
}
