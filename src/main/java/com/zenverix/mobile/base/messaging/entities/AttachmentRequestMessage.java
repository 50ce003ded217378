/*
 * Requests an attachment by its numeric key.
 */
package com.zenverix.mobile.base.messaging.entities;

public class AttachmentRequestMessage extends Message {

    /**
     * Stays 0 when the no-arg constructor is used and no key is set.
     */
    private long _attachmentKey;

    public AttachmentRequestMessage() {
        super(MessageType.AttachmentRequest);
    }

    public AttachmentRequestMessage(long attachmentKey) {
        // Delegates to the no-arg constructor first, so the message type is set before the key.
        this();
        _attachmentKey = attachmentKey;
    }

    public void setAttachmentKey(long attachmentKey) {
        _attachmentKey = attachmentKey;
    }

    public long getAttachmentKey() {
        return _attachmentKey;
    }
}
