package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.io.MessagingEntityWriter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes messages to an output stream through a {@link MessagingEntityWriter}, optionally deflate-compressed.
 *
 */
public class OutboundMessageStream implements Closeable, Flushable {

    private static final ILog _logger = LogManager.getLogger("OutboundMessageStream");
    private final OutputStream _stream;
    private final DeflaterOutputStream _compressionWrapper;
    private final Deflater _deflater;
    private final MessagingEntityWriter _writer;

    public OutboundMessageStream(MessageWriterOptions options, OutputStream output) throws IOException {
        this._stream = output;

        // Records the compression actually used on options, so readers know what to decode.
        switch (options.getCompressionTypeRequested()) {
            case Deflate:
            case Hammer:
            case HammerDeflate:
                // NOTE: Hammer and HammerDeflate fall back to Deflate
                this._deflater = new Deflater();
                this._compressionWrapper = new DeflaterOutputStream(output, this._deflater);
                this._writer = new MessagingEntityWriter(this._compressionWrapper);
                // Deflate is the only codec here, so every compressed request is written and
                // reported as Deflate.
                options.setCompressionTypeUsed(MessagingCompressionType.Deflate);
                break;

            case None:
            case Invalid:
            default:
                // NOTE: Invalid is treated like None
                this._compressionWrapper = null;
                this._deflater = null;
                // Writes directly to the caller's stream, so _compressionWrapper stays null.
                this._writer = new MessagingEntityWriter(output);
                options.setCompressionTypeUsed(MessagingCompressionType.None);
        }
    }

    /**
     * Each call writes a complete document.
     */
    public void write(List<Message> messages) throws IOException {
        if (_deflater != null && _deflater.finished()) {
            _deflater.reset();
        }
        _writer.startDocument();
        _writer.writeMessages(messages, true);
        _writer.endDocument();
    }

    @Override
    public void close() throws IOException {
        try {
            _writer.close();
        } finally {
            // Ensure the stream always gets closed, releasing resources
            if (_deflater != null) {
                _deflater.end();
            }
            _stream.close();
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            // Flush the writer to ensure the stream has the complete message
            _logger.debug("Flushing entity writer");
            _writer.flush();

            // Then ensure the compression wrapper is complete
            // NOTE: Only a compression wrapper if using the compression output stream to wrap the core stream
            if (_compressionWrapper != null) {
                // finish writes the deflate trailer without closing the underlying stream; without
                // it the receiver gets a truncated stream.
                _compressionWrapper.finish();
            }
        } finally {
            // Have the stream flush, ensuring everything got sent
            _logger.debug("Flushing output stream.");
            _stream.flush();
        }
    }
}
