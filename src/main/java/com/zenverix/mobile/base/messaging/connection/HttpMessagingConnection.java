package com.zenverix.mobile.base.messaging.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessageReader;
import com.zenverix.mobile.base.messaging.MessageReaderOptions;
import com.zenverix.mobile.base.messaging.MessageWriter;
import com.zenverix.mobile.base.messaging.MessageWriterOptions;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.MessagingTransportHeader;
import com.zenverix.mobile.base.messaging.MessagingUtils;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Supports connecting to an HTTP server using a URI and the {@link HttpURLConnection}
 */
public class HttpMessagingConnection implements IMessagingConnection {
    /**
     * Value indicating network id is not set
     */
    public static final int UNBOUND_NETWORK_TYPE = -1;

    /**
     * Timeouts are in milliseconds: 60 seconds to connect and 100 seconds for each read.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 60000;
    private static final int CONNECTION_READ_TIMEOUT = 100000;
    private static final int MAX_NUMBER_OF_CONNECT_ATTEMPTS = 5;

    private final Context _context;
    private final ConnectivityManager _connectivityManager;
    private final URI _uri;

    private Network _network;
    /**
     * Only one of _network and _networkType is set at a time; each bind method clears the other.
     */
    private int _networkType = UNBOUND_NETWORK_TYPE;

    // These are objects initialized per request
    // No cleanup of these is needed as the HttpURLConnection contract "Each HttpURLConnection instance
    // is used to make a single request but the underlying network connection to the HTTP
    // server may be transparently shared by other instances"
    private HttpURLConnection _connection;
    /**
     * Keeps the message types of the last request so the log lines for its response can name them.
     */
    private String _messagesInRequest;

    private final ILog _logger = LogManager.getLogger(HttpMessagingConnection.class.getSimpleName());

    /**
     * Creates a {@link IMessagingConnection} that uses a URI and the {@link HttpURLConnection} for communication
     * @param context Application context for access to resources
     * @param targetUri uri for specifying the http or https connection to.
     */
    public HttpMessagingConnection(Context context, URI targetUri) {
        _context = context.getApplicationContext();
        _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _uri = targetUri;
    }


    /**
     * The annotation sits on the public overload, while the chunked streaming call is made in the
     * private retry overload.
     */
    @SuppressWarnings("deprecation")  // setChunkedStreamingMode with 0 requests transfer-encoding chunked
    @Override
    public void connect(MessagingTransportHeader headers) throws MessagingClientException {
        // Starts the retry count at 0; the private overload tries at most
        // MAX_NUMBER_OF_CONNECT_ATTEMPTS times.
        connect(headers, 0);
    }

    @Override
    public void writeMessages(MessagingTransportHeader headers, List<Message> messages) throws MessagingClientException {
        OutputStream outputStream = null;

        try {
            // Getting the output stream sends the request headers, so every property must be set
            // in connect() before this.
            outputStream = new BufferedOutputStream(_connection.getOutputStream());

            final MessageWriterOptions writerOptions = new MessageWriterOptions();
            writerOptions.setCompressionTypeRequested(headers.getCompressionType());

            _messagesInRequest = MessagingUtils.getAllMessagesTypeAsString(messages);
            _logger.debugFormat("writeMessages. Write %d messages. %s using %s", messages.size(), _messagesInRequest, headers.getCompressionType());
            new MessageWriter(writerOptions).writeToStream(messages, outputStream);
            // Stores the compression actually used back into the caller's header.
            headers.setCompressionType(writerOptions.getCompressionTypeUsed());
        } catch (IOException e) {
            throw new MessagingClientException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    _logger.error("Caught an exception when trying to close outputStream with message: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public List<Message> readMessages() throws MessagingClientException {
        InputStream inputStream = null;

        try {
            final int responseCode = _connection.getResponseCode();

            _logger.infoFormat("readMessages. Received response code: %d for %s", responseCode, _messagesInRequest);
            // Any 4xx or 5xx code is a failure, and the error body is left unread in that case.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new MessagingClientException(_context.getString(R.string.messaging_client_error_response_code_received, responseCode));
            }
        } catch (IOException ex) {
            // The error stream is read to the end and closed so the underlying connection can be
            // reused.
            cleanupStream(_connection.getErrorStream(), true);
            throw new MessagingClientException(ex);
        }


        try {
            inputStream = _connection.getInputStream();
        } catch (IOException ex) {
            cleanupStream(_connection.getErrorStream(), true);
            throw new MessagingClientException(ex);
        }

        final List<Message> messages;
        try {
            // Any parse failure below drains the rest of the body before closing.
            inputStream = new BufferedInputStream(inputStream);

            // The compression type of the response is read from its headers
            final MessagingTransportHeader headers = MessagingTransportHeader.readFrom(_connection);
            final MessageReaderOptions readerOptions = new MessageReaderOptions();
            readerOptions.setCompressionType(headers.getCompressionType());
            messages = new MessageReader(readerOptions).readFromStream(inputStream);

            _logger.debugFormat("readMessages. Read response messages. %s using %s", _messagesInRequest, headers.getCompressionType());
        } catch (Exception ex) {
            cleanupStream(inputStream, true);
            throw new MessagingClientException(ex);
        }

        // On success the stream is closed without draining, because the reader has consumed it.
        cleanupStream(inputStream, false);
        return messages;
    }

    @Override
    public void close() throws IOException {
        if(_connection != null) {
            _connection.disconnect();
        }
    }

    /**
     * Binds the underlying HttpURLConnection to a {@link android.net.Network}
     * Only {@link android.net.Network} objects provided by {@link ConnectivityManager} can be bound
     * Specifying null will unbind the connection from any network
     * Any errors will be logged with the values DEBUG priority
     * @param network {@link android.net.Network} the {@link HttpURLConnection} will be bound to
     * @return - true if the network could be bound to the connection
     */
    public boolean bindToNetwork(Network network) {
        // If no network identifier was provided the connection can be unbound from any networks
        if(network == null) {
            unbind();

            return true;
        }

        // Looked up when binding; connect() checks this network again before opening the
        // connection.
        final NetworkInfo requestedNetworkInfo = _connectivityManager.getNetworkInfo(network);
        // Only a network the connectivity manager currently reports as connected can be bound
        if (!isNetworkConnected(requestedNetworkInfo)) {
            _logger.debugFormat("failed to bind to %s because it was not connected", requestedNetworkInfo);

            return false;
        }

        // If this network id is known and active on this device, then bind the URL connection to the network
        _logger.debugFormat("successfully bound to %s", requestedNetworkInfo.getTypeName());
        _network = network;
        // Binding a Network object clears any earlier binding by type.
        _networkType = HttpMessagingConnection.UNBOUND_NETWORK_TYPE;

        return true;
    }

    /**
     * Binds the underlying HttpURLConnection to a particular network type of {@link android.net.ConnectivityManager}
     * The host of the target uri must resolve to an IPv4 address
     * Specifying UNBOUND_NETWORK_TYPE will unbind the connection from any network
     * Any errors will be logged with the values DEBUG priority
     * @param networkType existing network type of the host preferred to use with the {@link HttpURLConnection}
     * @return - true if the received host name resolves to a valid IP address and the network can be bound
     */
    public boolean bindToNetworkType(int networkType) {
        // If the network is unbound then there is nothing else to check
        if(networkType == HttpMessagingConnection.UNBOUND_NETWORK_TYPE) {
            unbind();

            return true;
        }

        // Uses the legacy lookup by type number; -1 is handled above as "unbind".
        final NetworkInfo requestedNetworkInfo = _connectivityManager.getNetworkInfo(networkType);

        // Only a network the connectivity manager currently reports as connected can be bound
        if (!isNetworkConnected(requestedNetworkInfo)) {
            final String networkName = (requestedNetworkInfo == null) ? "unknown" : requestedNetworkInfo.getTypeName();

            _logger.debugFormat("failed to bind to a network %s (networkType: %d) because it was not connected", networkName, networkType);

            return false;
        }

        // Resolve an IP address from the host of the requested connection, this will determine if the connection
        // can be made when utilizing the newly requested network
        final InetAddress targetHostInetAddress;
        try {
            // This can block on DNS. It checks only that the host resolves, and does not open a
            // route through the network.
            targetHostInetAddress = InetAddress.getByName(_uri.getHost());
        } catch (UnknownHostException e) {
            _logger.debugFormat("failed to bind to %s because the host (%s) was unknown", requestedNetworkInfo.getTypeName(), _uri.getHost());

            return false;
        }

        // Only IPv4 (4 byte) addresses are supported
        final ByteBuffer byteBuffer = ByteBuffer.wrap(targetHostInetAddress.getAddress()).order(ByteOrder.LITTLE_ENDIAN);
        if(byteBuffer.capacity() != 4) {
            _logger.debugFormat("failed to bind to %s because the host address (%s) was an unsupported size", requestedNetworkInfo.getTypeName(), targetHostInetAddress.getHostAddress());

            return false;
        }

        // If the network is active on this device and the host name resolves to an IP address type that is compatible with
        // this network then bind the URL connection to the network
        _logger.debugFormat("successfully bound to %s", requestedNetworkInfo.getTypeName());
        // Clears any Network binding. Connections are opened through a connected network of this
        // type when one is found, and connect() checks it through getBoundNetworkInfoLegacy.
        _network = null;
        _networkType = networkType;

        return true;
    }

    private void connect(MessagingTransportHeader headers, int retryCounter) throws MessagingClientException {
        // With no bound Network this falls back to the active network, so an unbound connection
        // needs some connected network.
        final NetworkInfo bindNetworkInfo = getBoundNetworkInfo();
        if (!isNetworkConnected(bindNetworkInfo)) {
            throw new MessagingClientException(_context.getString(R.string.no_networks_available));
        }

        try {
            HttpURLConnection localConnection = (HttpURLConnection)getURLConnection(_uri.toURL());
            localConnection.setDoOutput(true);
            // Tell the system to transmit without caching
            localConnection.setChunkedStreamingMode(0);
            localConnection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
            localConnection.setReadTimeout(CONNECTION_READ_TIMEOUT);

            // Optionally ask for the socket to be closed after the request instead of kept alive
            if (ConfigurationManager.getInstance().getValue("SETHTTPCONNECTIONCLOSE", false)) {
                localConnection.setRequestProperty("Connection", "close");
            }

            // The transport headers must be written before connect(), since request properties
            // cannot be set after the connection is made.
            headers.writeTo(localConnection);

            try {
                // All connection properties are set before connecting so they aren't ignored
                localConnection.connect();
                // The field is set only on success, so a failed attempt keeps any earlier
                // connection.
                _connection = localConnection;
            } catch (SocketException ex) {
                // Each failed attempt is closed before the retry opens a fresh connection.
                localConnection.disconnect();
                _logger.warnFormat("socket exception (%s) while connecting to the server (%d of %d attempts)...", ex.getMessage(), retryCounter + 1, MAX_NUMBER_OF_CONNECT_ATTEMPTS);

                // If we encountered an execption but are under the max for number of connect attempts,
                // Recursively call this method.
                if (retryCounter < MAX_NUMBER_OF_CONNECT_ATTEMPTS - 1) {
                    // A retry happens with no delay between attempts.
                    connect(headers, retryCounter + 1);
                } else {
                    // The final SocketException is caught by the outer handler and wrapped with
                    // its own message, unlike the IOException case, which gets a generic network
                    // error.
                    throw ex;
                }

            } catch (IOException ex) {
                localConnection.disconnect();
                _logger.warnFormat("IOException (%s) while connecting to the server (%d of %d attempts)...", ex.getMessage(), retryCounter + 1, MAX_NUMBER_OF_CONNECT_ATTEMPTS);

                // If we encountered an execption but are under the max for number of connect attempts,
                // Recursively call this method.
                if (retryCounter < MAX_NUMBER_OF_CONNECT_ATTEMPTS - 1) {
                    connect(headers, retryCounter + 1);
                } else {
                    throw new MessagingClientException(_context.getString(R.string.network_io_error));
                }
            }
        } catch (Exception ex) {
            throw new MessagingClientException(ex.getLocalizedMessage(), ex);
        }
    }

    private void unbind() {
        _network = null;
        _networkType = UNBOUND_NETWORK_TYPE;
    }

    private void cleanupStream(InputStream stream, boolean discard) {
        if(stream != null) {
            if(discard) {
                try {
                    long read;
                    final long split = 1024;
                    // skip() reads in steps of 1024 bytes until it returns 0, so a stream that
                    // stalls stops the drain early.
                    do {
                        read = stream.skip(split);
                        if (read > 0) {
                            _logger.debugFormat("cleanupStream read %d bytes", read);
                        }
                    } while (read > 0);
                } catch (IOException e) {
                    _logger.debug("cleanupStream error consuming stream", e);
                }
            }

            try
            {
                stream.close();
            } catch (IOException e) {
                _logger.debug("cleanupStream error closing stream", e);
            }
        }
    }

    private boolean isNetworkConnected(NetworkInfo networkInfo) {
        return ((networkInfo != null) && (networkInfo.isConnected()));
    }

    private URLConnection getURLConnection(URL url) throws IOException {
        return getURLConnectionLollipop(url);
    }

    private URLConnection getURLConnectionLollipop(URL url) throws IOException {
        // Without a bound Network or a network of the bound type the system default route is used.
        final Network network = (_network != null) ? _network : getNetworkForType();
        return (network == null) ? url.openConnection() : network.openConnection(url);
    }

    private Network getNetworkForType() {
        if (_networkType != HttpMessagingConnection.UNBOUND_NETWORK_TYPE) {
            for (Network network : _connectivityManager.getAllNetworks()) {
                final NetworkInfo info = _connectivityManager.getNetworkInfo(network);
                if (info != null && info.getType() == _networkType && info.isConnected()) {
                    return network;
                }
            }
        }
        return null;
    }

    private NetworkInfo getBoundNetworkInfo() {
        final NetworkInfo boundNetworkInfo = (_network == null) ? getBoundNetworkInfoLegacy() : getBoundNetworkInfoLollipop();
        // A bound network that has disappeared (null info) falls back to the active network and
        // does not fail.
        return (boundNetworkInfo == null) ? _connectivityManager.getActiveNetworkInfo() : boundNetworkInfo;
    }

    private NetworkInfo getBoundNetworkInfoLollipop() {
        return (_network == null) ? null : _connectivityManager.getNetworkInfo(_network);
    }

    private NetworkInfo getBoundNetworkInfoLegacy() {
        return (_networkType == HttpMessagingConnection.UNBOUND_NETWORK_TYPE) ? null : _connectivityManager.getNetworkInfo(_networkType);
    }
}
