/*
 * Reports an update of one kind, Receive, Read or Trash, for a list of correspondence GUIDs at a
 * timestamp; the full constructor first runs the no-argument one to set the message type.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class UpdateCorrespondenceMessage extends Message
{
	/**
	 * Starts out empty rather than null so that the full constructor can add to it; the setter
	 * swaps in the caller's list instead of copying it.
	 */
	private List<UUID> _correspondenceGuids = new ArrayList<>();
	private Date _timestamp;
	private Type _updateType;

	public UpdateCorrespondenceMessage()
	{
		super(MessageType.UpdateCorrespondence);
	}

	public UpdateCorrespondenceMessage(List<UUID> correspondenceGuids, Date timestamp, Type updateType)
	{
		this();
		_timestamp = timestamp;
		_updateType = updateType;
		// Copies the caller's GUIDs into this message's own list; a null list throws
		// NullPointerException.
		_correspondenceGuids.addAll(correspondenceGuids);
	}

	public List<UUID> getCorrespondenceGuids()
	{
		return _correspondenceGuids;
	}

	public void setCorrespondenceGuids(List<UUID> correspondenceGuids)
	{
		this._correspondenceGuids = correspondenceGuids;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this._timestamp = timestamp;
	}

	public Type getUpdateType()
	{
		return _updateType;
	}

	public void setUpdateType(Type updateType)
	{
		this._updateType = updateType;
	}

	public enum Type
	{
		Receive,
		Read,
		Trash
	}
}
