/*
 * Reports whether a route tender update was applied; _isUpdated defaults to false until
 * setIsUpdated is called.
 */
package com.zenverix.mobile.base.messaging.entities;

public class UpdateRouteTenderResponseMessage extends Message {

	private boolean _isUpdated;

	public UpdateRouteTenderResponseMessage() {
		super(MessageType.UpdateRouteTenderResponse);
	}

	public boolean isUpdated() {
		return _isUpdated;
	}
	public void setIsUpdated(boolean updated) {
		this._isUpdated = updated;
	}

}
