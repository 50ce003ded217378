/*
 * Wraps an input stream so that messages can be parsed from it, inflating the data first when the
 * options ask for Deflate. close() closes the wrapped stream.
 */
package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.io.MessagingEntityReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class InboundMessageStream implements Closeable {

    private final InputStream _stream;

    public InboundMessageStream(MessageReaderOptions options, InputStream stream) throws IOException {
        // Deflate uses the default Inflater, which expects zlib-wrapped data. None reads the
        // stream as it is, and any other type fails at construction.
        switch (options.getCompressionType()) {
            case Deflate:
                _stream = new InflaterInputStream(stream);
                break;
            case None:
                _stream = stream;
                break;

            default:
                throw new IOException("Unsupported compression type.");
        }
    }

    /**
     * Each call creates a new entity reader over the same stream.
     */
    public List<Message> read() throws NumberFormatException, XmlPullParserException, IOException {
        return new MessagingEntityReader(_stream).readMessages(true);
    }

    @Override
    public void close() throws IOException {
        _stream.close();
    }
}
