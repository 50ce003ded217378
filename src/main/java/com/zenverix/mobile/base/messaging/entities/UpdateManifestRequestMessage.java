/*
 * Asks for manifest updates: it sends hashes for each stop the client holds, along with the id of
 * the last text message it has seen, so the reply can be limited to what has changed.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;

public class UpdateManifestRequestMessage extends Message
{
	/**
	 * Declared as an ArrayList, so callers must pass that type; the list stays null until set.
	 */
	private ArrayList<StopWithOrdersWithLineItemsHash> _stopWithOrdersHashes;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private long _lastTextMessageId;

	public UpdateManifestRequestMessage()
	{
		super(MessageType.UpdateManifestRequest);
	}

	public ArrayList<StopWithOrdersWithLineItemsHash> getStopWithOrdersHashes()
	{
		return _stopWithOrdersHashes;
	}

	public void setStopWithOrdersHashes(ArrayList<StopWithOrdersWithLineItemsHash> value)
	{
		_stopWithOrdersHashes = value;
	}

	public long getLastTextMessageId()
	{
		return _lastTextMessageId;
	}

	public void setLastTextMessageId(long value){
		_lastTextMessageId = value;
	}
}
