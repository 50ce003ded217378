/*
 * Message of type SaveLocationComments that carries a list of location comments. The list is null
 * until setComments stores the caller's reference, which getComments returns as is.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.LocationComment;

import java.util.List;

public class SaveLocationCommentsMessage extends Message {

	private List<LocationComment> _comments;
	
	public SaveLocationCommentsMessage() {
		super(MessageType.SaveLocationComments);
	}
	
	public List<LocationComment> getComments() {
		return _comments;
	}
	
	public void setComments( List<LocationComment> comments ) {
		_comments = comments;
	}
}
