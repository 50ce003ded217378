/*
 * Returns one file attachment as an AttachmentResponse message.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.FileAttachment;

public class AttachmentResponseMessage extends Message {

    /**
     * Null until setAttachment is called.
     */
    private FileAttachment _attachment;

    public AttachmentResponseMessage() {
        super(MessageType.AttachmentResponse);
    }

    public FileAttachment getAttachment() {
        return _attachment;
    }

    public void setAttachment(FileAttachment attachment) {
        _attachment = attachment;
    }
}
