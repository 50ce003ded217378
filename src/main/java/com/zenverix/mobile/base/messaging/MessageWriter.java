/*
 * Serializes a list of messages as one document into a stream, compressing it with raw deflate
 * when the requested type calls for it. It records the compression actually applied in the options
 * and closes the stream afterwards.
 */
package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.io.MessagingEntityWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MessageWriter {

    private final MessageWriterOptions _options;

    public MessageWriter(final MessageWriterOptions options) {
        _options = options;
    }

    public void writeToStream(final List<Message> messages, OutputStream stream) throws IOException {
        Deflater deflater = null;
        // HammerDeflate, Hammer and Deflate all produce the same raw deflate output, and Deflate
        // is recorded as used. Every other requested type writes uncompressed data and records
        // None.
        switch (_options.getCompressionTypeRequested()) {
            case HammerDeflate:
            case Hammer:
            case Deflate:
                deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                stream = new DeflaterOutputStream(stream, deflater);
                _options.setCompressionTypeUsed(MessagingCompressionType.Deflate);
                break;

            default:
                _options.setCompressionTypeUsed(MessagingCompressionType.None);
        }

        // The inner finally closes the entity writer even if serialization fails. The outer
        // finally then frees the Deflater explicitly, since a DeflaterOutputStream given its own
        // Deflater does not end it on close, and closes the stream.
        try {
            MessagingEntityWriter writer = null;
            try {
                writer = new MessagingEntityWriter(stream);

                writer.startDocument();
                writer.writeMessages(messages, true);
                writer.endDocument();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } finally {
            if (deflater != null) {
                deflater.end();
            }

            stream.close();

        }
    }
}
