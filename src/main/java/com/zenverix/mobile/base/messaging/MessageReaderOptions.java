/*
 * Holds the compression type that readers use to decide whether to inflate incoming data.
 */
package com.zenverix.mobile.base.messaging;

public class MessageReaderOptions {
    private MessagingCompressionType _compressionType;

    public MessagingCompressionType getCompressionType() {
        return _compressionType;
    }

    public void setCompressionType(MessagingCompressionType type) {
        _compressionType = type;
    }
}
