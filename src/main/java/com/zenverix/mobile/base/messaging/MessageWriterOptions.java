/*
 * Carries the requested compression type into MessageWriter and the type it actually used back
 * out.
 */
package com.zenverix.mobile.base.messaging;

public class MessageWriterOptions {
    private MessagingCompressionType _compressionTypeRequested;
    /**
     * Filled in by MessageWriter.writeToStream, so it is only meaningful after a write.
     */
    private MessagingCompressionType _compressionTypeUsed;

    public MessagingCompressionType getCompressionTypeRequested() {
        return _compressionTypeRequested;
    }

    public void setCompressionTypeRequested(MessagingCompressionType type) {
        _compressionTypeRequested = type;
    }

    public MessagingCompressionType getCompressionTypeUsed() {
        return _compressionTypeUsed;
    }

    public void setCompressionTypeUsed(MessagingCompressionType type) {
        _compressionTypeUsed = type;
    }
}
