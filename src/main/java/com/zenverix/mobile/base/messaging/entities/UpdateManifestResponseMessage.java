/*
 * Reply to a manifest update request: the updated manifest with details, any new text messages,
 * and the internal ids of canceled stops. Every field stays null until set.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.ManifestWithDetails;

import java.util.List;

public class UpdateManifestResponseMessage extends Message
{
	private ManifestWithDetails _updatedManifest;
	/**
	 * Each entry is a full TextMessage, so a route reset can arrive here and be detected with
	 * isRouteReset.
	 */
	private List<TextMessage> _newTextMessages;
	private List<Long> _canceledStopIds;

	public UpdateManifestResponseMessage()
	{
		super(MessageType.UpdateManifestResponse);
	}

	public ManifestWithDetails getUpdatedManifest()
	{
		return _updatedManifest;
	}

	public void setUpdatedManifest(ManifestWithDetails value)
	{
		_updatedManifest = value;
	}

	public List<TextMessage> getNewTextMessages() {
		return _newTextMessages;
	}

	public void setNewTextMessages(List<TextMessage> _newTextMessages) {
		this._newTextMessages = _newTextMessages;
	}

	public List<Long> getCanceledStopIds() {
		return _canceledStopIds;
	}

	public void setCanceledStopIds(List<Long> canceledStopIds) {
		_canceledStopIds = canceledStopIds;
	}
}
