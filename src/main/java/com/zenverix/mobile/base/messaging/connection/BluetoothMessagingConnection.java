/*
 * Carries message lists over a Bluetooth RFCOMM socket. The socket is either opened here from a
 * MAC address and service UUID, or supplied already set up. connect opens a socket only when none
 * is held, so with a supplied socket it does nothing. writeMessages and readMessages each wrap the
 * socket's streams once, on first use, in Deflate-compressed message streams that later calls
 * reuse, so a socket must exist before either is first called. close tears things down in a fixed
 * order: reader, input stream, writer, output stream, then the socket itself.
 */
package com.zenverix.mobile.base.messaging.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.InboundMessageStream;
import com.zenverix.mobile.base.messaging.MessageReaderOptions;
import com.zenverix.mobile.base.messaging.MessageWriterOptions;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.MessagingCompressionType;
import com.zenverix.mobile.base.messaging.MessagingTransportHeader;
import com.zenverix.mobile.base.messaging.OutboundMessageStream;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A messaging connection that uses bluetooth to communicate.
 */
public class BluetoothMessagingConnection implements IMessagingConnection {

    /**
     * One logger is shared by every instance and tagged with the simple class name.
     */
    private static final ILog _logger = LogManager.getLogger(BluetoothMessagingConnection.class.getSimpleName());

    /**
     * Set only by the address constructor; both are null when a socket is supplied, and connect
     * then never reads them.
     */
    private final String _remoteAddress;
    private final UUID _uuid;

    /**
     * Null until connect opens a socket, unless one was supplied; a failed connect attempt sets it
     * back to null.
     */
    private BluetoothSocket _remoteSocket;

    /**
     * Each stream is created lazily from the socket on the first read or write and kept for the
     * life of the connection, so the compression options given at that moment stay in force.
     */
    private InboundMessageStream _reader;
    private OutboundMessageStream _writer;

    /**
     * Creates a messaging connection.  Remote device is identified by its mac address, connection is made
     * using the specified UUID.
     * @param remoteAddress Mac address of a bluetooth device
     * @param uuid UUID to use when establishing a connection.
     */
    public BluetoothMessagingConnection(String remoteAddress, UUID uuid) {
        _remoteAddress = remoteAddress;
        _uuid = uuid;
        _remoteSocket = null;
    }

    /**
     * Creates a messaging connection.  Remote device is given in the provided socket.
     * @param socket Already configured socket
     */
    public BluetoothMessagingConnection(BluetoothSocket socket) {
        _remoteSocket = socket;
        _remoteAddress = null;
        _uuid = null;
    }

    @Override
    public void connect(MessagingTransportHeader header) throws MessagingClientException {
        // A supplied or already connected socket skips all setup, so a second connect call does
        // not open a second link.
        if (_remoteSocket == null) {
            // Fails fast when the default adapter is off, before any device lookup or socket
            // creation.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new MessagingClientException("Bluetooth is not enabled.");
            }

            BluetoothDevice mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_remoteAddress);
            try {
                // If creation throws, _remoteSocket stays null, so connect can simply be called
                // again.
                _remoteSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(_uuid);
            } catch (IOException ex) {
                throw new MessagingClientException("Unable to create remote socket.", ex);
            }

            try {
                // This blocks until the RFCOMM link is up or fails; on failure the socket is closed
                // and cleared, so a later connect() call tries again.
                _remoteSocket.connect();
            } catch (IOException ex) {
                try {
                    _remoteSocket.close();
                } catch (IOException closeEx) {
                    // A close failure is only logged, so the caller still receives the original
                    // connect error.
                    _logger.error("Failed to close bluetooth connection socket.", closeEx);
                }
                _remoteSocket = null;
                throw new MessagingClientException("Unable to connect to remote device.", ex);
            }
        }
    }

    @Override
    public void writeMessages(MessagingTransportHeader header, List<Message> messages) throws MessagingClientException {

        // These options are built on every call but only matter when the writer is first created;
        // later calls reuse that writer unchanged.
        MessageWriterOptions writerOptions = new MessageWriterOptions();
        writerOptions.setCompressionTypeRequested(MessagingCompressionType.Deflate);
        try {
            if (_writer == null) {
                _writer = new OutboundMessageStream(writerOptions, _remoteSocket.getOutputStream());
            }

            // A null or empty list writes and flushes nothing, though the writer is still created
            // above.
            if (messages != null && messages.size() > 0) {
                _logger.debug("Writing " + messages.size() + " messages.");
                _writer.write(messages);
                // Flushing after each batch pushes the bytes onto the link instead of leaving them
                // in the stream's buffer.
                _writer.flush();
            }
        } catch (IOException ex) {
            throw new MessagingClientException("Failed to write messages.", ex);
        }
    }

    @Override
    public List<Message> readMessages() throws MessagingClientException {
        MessageReaderOptions readerOptions = new MessageReaderOptions();
        readerOptions.setCompressionType(MessagingCompressionType.Deflate);

        List<Message> messages;

        try {

            _logger.debug("Reading messages");

            if (_reader == null) {
                _reader = new InboundMessageStream(readerOptions, _remoteSocket.getInputStream());
            }

            // Parse failures are reported separately from I/O failures in the catch blocks below.
            messages = _reader.read();

            _logger.debug(messages.size() + " messages read");

        } catch (NumberFormatException | XmlPullParserException ex) {
            throw new MessagingClientException("Invalid XML in the incoming message.", ex);
        } catch (IOException ex) {
            throw new MessagingClientException("Failed to read messages.", ex);
        }

        return messages;
    }

    @Override
    public void close() throws IOException {

        _logger.debug("Closing bluetooth connection...");

        // Each of the three stages logs and rethrows, so a failure in one stage means the later
        // stages are not run.
        try {
            if(_reader != null) {
                _reader.close();
            }
            if (_remoteSocket != null) {
                _remoteSocket.getInputStream().close();
            }
        } catch (IOException ex) {
            _logger.error("Failed to close input stream when closing socket", ex);
            throw ex;
        }

        try {
            if(_writer != null) {
                _writer.close();
            }
            if (_remoteSocket != null) {
                _remoteSocket.getOutputStream().close();
            }
        } catch (IOException ex) {
            _logger.error("Failed to close output stream when closing socket", ex);
            throw ex;
        }

        try {
            if (_remoteSocket != null) {
                _remoteSocket.close();
            }
        } catch (IOException ex) {
            _logger.error("Failed to close bluetooth connection socket.");
            throw ex;
        }
    }
}
