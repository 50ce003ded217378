/*
 * Parses messages from a stream, inflating it first when the options ask for Deflate, and always
 * closes the stream when parsing ends or fails.
 */
package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.io.MessagingEntityReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class MessageReader {

    private MessageReaderOptions _options;

    public MessageReader(final MessageReaderOptions options) {
        _options = options;
    }

    public List<Message> readFromStream(InputStream stream) throws NumberFormatException, XmlPullParserException, IOException {

        switch (_options.getCompressionType()) {
            case Deflate:
                // Inflater(true) reads raw deflate data with no zlib header, the same format
                // MessageWriter's Deflater produces.
                stream = new InflaterInputStream(stream, new Inflater(true));
                break;
            case None:
                break;

            default:
                throw new IOException("Unsupported compression type.");
        }

        // Closing in finally also closes the caller's stream when it has been wrapped, since
        // closing the inflating wrapper closes what it wraps.
        try {
            return new MessagingEntityReader(stream).readMessages();
        }
        finally {
            stream.close();
        }
    }
}
