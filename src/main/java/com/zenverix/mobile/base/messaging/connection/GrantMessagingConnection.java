/*
 * Sends message lists through a GrantClient as proxied HTTP POST requests to a fixed URI, then
 * parses the reply. connect creates the client, tests it with a ping and keeps it. writeMessages
 * serializes the messages into a byte body, executes the request and stores the response, and
 * readMessages parses that stored response body. The calls must therefore run in that order, and
 * each write replaces the response that the next read sees. Connection and network attempts and
 * successes are recorded per device address in a connection history database.
 */
package com.zenverix.mobile.base.messaging.connection;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.McpConnectionHistoryDatabase;
import com.zenverix.mobile.base.grant.GrantClient;
import com.zenverix.mobile.base.grant.GrantClientException;
import com.zenverix.mobile.base.grant.generated.ProxyWebRequest;
import com.zenverix.mobile.base.grant.generated.ProxyWebResponse;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessageReader;
import com.zenverix.mobile.base.messaging.MessageReaderOptions;
import com.zenverix.mobile.base.messaging.MessageWriter;
import com.zenverix.mobile.base.messaging.MessageWriterOptions;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.MessagingCompressionType;
import com.zenverix.mobile.base.messaging.MessagingTransportHeader;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

public class GrantMessagingConnection implements IMessagingConnection {

    /**
     * This is the timeout given to each proxied web request; the client's own timeout is kept 5000
     * above it, 105000 in all, so it outlasts the request it carries.
     */
    private final static long HTTP_READ_TIMEOUT = 100000;
    private final static long CONNECTION_READ_TIMEOUT = HTTP_READ_TIMEOUT + 5000;

    private final ILog _logger = LogManager.getLogger(GrantMessagingConnection.class.getSimpleName());

    private final String _deviceAddress;
    private final URI _uri;
    private final String _clientId;
    private final String _clientSoftwareVersion;
    private final McpConnectionHistoryDatabase _connectionHistoryDb;

    /**
     * Holds the last response from writeMessages for readMessages to parse; it is null until the
     * first successful write.
     */
    private ProxyWebResponse _response;
    /**
     * Assigned only after a successful ping, so a failed connect leaves any earlier client value
     * in place.
     */
    private GrantClient _client;

    public GrantMessagingConnection(Context context, URI targetUri) {
        // Identity values are read once from the configuration singleton here, so later
        // configuration changes do not reach this connection.
        _deviceAddress = ConfigurationManager.getInstance().getMcpDeviceAddress();
        _clientId = ConfigurationManager.getInstance().getInternalClientId();
        _clientSoftwareVersion = ConfigurationManager.getInstance().getSoftwareVersion();
        _uri = targetUri;
        _connectionHistoryDb = new McpConnectionHistoryDatabase(context);
    }

    @Override
    public void connect(MessagingTransportHeader headers) throws MessagingClientException {
        _logger.debug("connecting to grant service");
        // An empty client id fails before any client is created or any attempt is logged.
        if(_clientId.isEmpty()) {
            _logger.error("unable to retrieve client id");

            throw new MessagingClientException("Unable to retrieve Client ID");
        }

        final GrantClient client = GrantClient.create(_clientId, _clientSoftwareVersion, _deviceAddress);

        try {
            // Test the connection to make sure it's ready
            _logger.debug("testing connection");
            // The attempt is logged before the ping and the success only after it returns, so a
            // failed ping leaves an attempt with no matching success.
            _connectionHistoryDb.logConnectionAttempt(_deviceAddress);
            client.ping();
            _connectionHistoryDb.logConnectionSuccess(_deviceAddress);
            _logger.debug("connection ready");

            client.setTimeout(CONNECTION_READ_TIMEOUT);
            _client = client;
        }
        catch(GrantClientException e) {
            // The new client is closed here because it was never stored, and close() would not
            // reach it.
            client.close();

            throw new MessagingClientException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void writeMessages(MessagingTransportHeader headers, List<Message> messages) throws MessagingClientException {
        _logger.debugFormat("writeMessages writing %d messages using %s", messages.size(), headers.getCompressionType());
        final ByteArrayOutputStream httpBody = new ByteArrayOutputStream();
        try {
            final MessageWriterOptions options = new MessageWriterOptions();
            options.setCompressionTypeRequested(headers.getCompressionType());
            new MessageWriter(options).writeToStream(messages, httpBody);
            // The writer may use a different compression than the one requested, so the type
            // actually used is copied back before the header fields are taken into the request
            // below.
            headers.setCompressionType(options.getCompressionTypeUsed());

            final ProxyWebRequest request = new ProxyWebRequest();
            request.setUrl(_uri.toString());
            request.setHeaders(headers.getFields());
            request.setMethod("POST");
            request.setBody(httpBody.toByteArray());
            request.setTimeout(HTTP_READ_TIMEOUT);

            _logger.debug("executing request");
            // The same attempt/success pairing as in connect, here for the network request.
            _connectionHistoryDb.logNetworkAttempt(_deviceAddress);
            _response = _client.executeWebRequest(request);
            _connectionHistoryDb.logNetworkSuccess(_deviceAddress);
            _logger.debugFormat("writeMessages wrote %d messages using %s", messages.size(), options.getCompressionTypeUsed());
        }
        catch(Exception e) {
            _logger.error("error sending messages", e);

            throw new MessagingClientException(e.getLocalizedMessage(), e);
        }
        finally {
            try {
                // Closing a ByteArrayOutputStream has no effect in the Java library, so this only
                // keeps to the stream contract.
                httpBody.close();
            }
            catch(IOException e) {
                _logger.debug("writeMessages error closing output stream", e);
            }
        }
    }

    @Override
    public List<Message> readMessages() throws MessagingClientException {
        _logger.debug("reading response");
        // The stored response body is always parsed as Deflate, whatever compression the request
        // used.
        try (final InputStream responseStream = new ByteArrayInputStream(_response.getBody())) {
            final MessageReaderOptions readerOptions = new MessageReaderOptions();
            readerOptions.setCompressionType(MessagingCompressionType.Deflate);
            return new MessageReader(readerOptions).readFromStream(responseStream);
        } catch (Exception ex) {
            _logger.error("Caught an exception when trying to read messages: " + ex.getMessage(), ex);
            throw new MessagingClientException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Nulling the client makes repeated close calls do nothing; a later writeMessages then
        // fails and is wrapped as a MessagingClientException.
        if(_client != null) {
            _client.close();
            _client = null;
        }
    }
}
