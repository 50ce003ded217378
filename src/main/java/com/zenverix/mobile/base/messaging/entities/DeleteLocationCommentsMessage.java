/*
 * Carries the primary keys of location comments to delete.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.List;

public class DeleteLocationCommentsMessage extends Message {
    /**
     * Null until set; the list instance passed in is stored as is.
     */
    private List<PrimaryKey> _commentKeys;

    public DeleteLocationCommentsMessage() {
        super(MessageType.DeleteLocationComments);
    }

    public List<PrimaryKey> getCommentKeys() {
        return _commentKeys;
    }

    public void setCommentKeys(List<PrimaryKey> commentKeys) {
        _commentKeys = commentKeys;
    }

}
