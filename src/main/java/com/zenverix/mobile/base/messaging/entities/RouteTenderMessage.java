/*
 * Message of type RouteTender that carries a notification id, a tender notification type and a
 * driver id. The id starts at zero and the other two start null until their setters run.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.RouteTenderNotificationType;

public class RouteTenderMessage extends Message {

	private int _notificationId;
	private RouteTenderNotificationType _notificationType;
	private String _driverId;

	public RouteTenderMessage() {
		super(MessageType.RouteTender);
	}

	public int getNotificationId() {
		return _notificationId;
	}

	public void setNotificationId(int notificationId) {
		_notificationId = notificationId;
	}

	public RouteTenderNotificationType getTenderNotificationType() {
		return _notificationType;
	}

	public void setTenderNotificationType(RouteTenderNotificationType notificationType) {
		_notificationType = notificationType;
	}

	public String getDriverId() {
		return _driverId;
	}

	public void setDriverId(String driverId) {
		_driverId = driverId;
	}
}
