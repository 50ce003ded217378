/*
 * Lists message ids answered by a MessageBundleResponse message.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;
import java.util.List;

public class BundleResponseMessage extends Message {

    public static final String START_TAG = "MessageBundleResponseMessage";

    /**
     * Starts empty and has no setter, so ids are added through the live list that getMessageIds
     * returns.
     */
    private List<Long> _messageIds = new ArrayList<Long>();

    public BundleResponseMessage() {
        super(MessageType.MessageBundleResponse);
    }

    @Override
    public String toString() {
        // Appends the ids to the base class's text.
        return super.toString()
               + " BundleResponseMessage [_messageIds="
               + _messageIds
               + "]";
    }

    public List<Long> getMessageIds() {
        return _messageIds;
    }

}
