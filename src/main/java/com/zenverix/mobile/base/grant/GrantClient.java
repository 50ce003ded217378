/*
 * Wraps a Thrift GrantService client that talks to a Bluetooth device, opening the connection only
 * on the first remote call. Every public call first goes through getOrCreateClient, which reuses
 * one cached client and transport. Calls that need a token go through getAuthenticationToken,
 * which runs authenticate on demand and caches the result. Any Thrift failure goes to
 * cleanupClient, which drops the client, transport and token together, so the next call reconnects
 * and authenticates again. Every failure reaches the caller as GrantClientException or its
 * authentication subclass.
 */
package com.zenverix.mobile.base.grant;

import android.bluetooth.BluetoothAdapter;

import com.zenverix.mobile.base.grant.generated.AuthorizationException;
import com.zenverix.mobile.base.grant.generated.Document;
import com.zenverix.mobile.base.grant.generated.DocumentStatus;
import com.zenverix.mobile.base.grant.generated.GrantService;
import com.zenverix.mobile.base.grant.generated.ProxyWebRequest;
import com.zenverix.mobile.base.grant.generated.ProxyWebResponse;
import com.zenverix.mobile.base.grant.generated.ServiceException;
import com.zenverix.mobile.base.grant.generated.Task;
import com.zenverix.mobile.base.grant.generated.TripData;
import com.zenverix.mobile.base.grant.generated.VehicleInfo;
import com.zenverix.mobile.base.grant.transport.TBluetoothTransport;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.Closeable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransportException;

/**
 * Instances come only from create, and a closed instance can still be used, since the next call
 * simply opens a new connection.
 */
public class GrantClient implements Closeable
{
    /**
     * Sent by authenticate as the only entry in the firmware version list.
     */
    private static final String CURRENT_MCP_FIRMWARE_VERSION = "CA1101R";

    private final ILog _logger = LogManager.getLogger("GrantClient");
    /**
     * Initial transport timeout: 10000 ms is 10 seconds.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 10000;

    /**
     * Passed together with the device address to each transport that getOrCreateClient builds.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("3D49BB8D-FFBB-4EDF-80D2-18EBD58D6478");

    private final String _deviceAddress;
    private final String _clientId;
    private final String _clientSoftwareVersion;

    /**
     * Null until a connection succeeds and again after each cleanupClient; it is cleared together
     * with _transport.
     */
    private GrantService.Client _client;
    private TBluetoothTransport _transport;
    /**
     * Cached token; null means the next call that needs a token authenticates first.
     */
    private String _authenticationToken;

    /**
     * Stored here so that a timeout set before connecting is applied once the transport opens.
     */
    private long _timeout;

    public static GrantClient create(String clientId, String clientSoftwareVersion, String deviceAddress)
    {
        // Only the address format is checked here; no connection is attempted until the first
        // remote call.
        if(!BluetoothAdapter.checkBluetoothAddress(deviceAddress))
            throw new IllegalArgumentException("invalid device address: " + deviceAddress);

        return new GrantClient(clientId, clientSoftwareVersion, deviceAddress);
    }

    /**
     * Connects if needed and replaces any cached token with a new one. An AuthorizationException
     * becomes GrantClientAuthenticationException, so callers can tell a rejected login from a
     * transport failure; in both cases the session is torn down first.
     */
    public void authenticate() throws GrantClientException {
        try
        {
            final GrantService.Client client = getOrCreateClient();
            final List<String> mcpFirmwareVersions = Collections.singletonList(CURRENT_MCP_FIRMWARE_VERSION);
            final String authenticationToken = client.authenticate(_clientId, _clientSoftwareVersion, mcpFirmwareVersions);
            setAuthenticationToken(authenticationToken);
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientAuthenticationException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public void ping() throws GrantClientException {
        _logger.debug("pinging server");

        try
        {
            final GrantService.Client client = getOrCreateClient();
            client.ping();
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public String getDriverId() throws GrantClientException {
        _logger.debug("retrieving driver id");

        try
        {
            final GrantService.Client client = getOrCreateClient();
            // Passes the token field directly instead of going through getAuthenticationToken, so
            // this call never starts authentication.
            return client.getDriverId(_authenticationToken);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public ProxyWebResponse executeWebRequest(ProxyWebRequest webRequest) throws GrantClientException {
        _logger.debug("executing web request");

        try
        {
            final GrantService.Client client = getOrCreateClient();
            return client.executeWebRequest("", webRequest);
        }
        catch (ServiceException e)
        {
            // ServiceException is caught before the general TException, so the message reported by
            // the server becomes the exception text instead of the local one.
            cleanupClient();
            throw new GrantClientException(e.getServerMessage(), e);
        }
        catch(TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public int getProtocolVersion() throws GrantClientException {
        try
        {
            final GrantService.Client client = getOrCreateClient();
            final int protocolVersion = client.getProtocolVersion();
            _logger.debugFormat("current protocol version is %d", protocolVersion);
            return protocolVersion;
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public String getServerVersion() throws GrantClientException {
        try
        {
            final GrantService.Client client = getOrCreateClient();
            final String version = client.getServerVersion();
            _logger.debugFormat("current server version is %s", version);
            return version;
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public VehicleInfo getVehicleInfo() throws GrantClientException {
        _logger.debug("getting vehicle info");

        try
        {
            final GrantService.Client client = getOrCreateClient();
            return client.getVehicleInfo(getAuthenticationToken());
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Here, as in authenticate and getDocumentStatus, an authorization failure surfaces as
     * GrantClientAuthenticationException; getTrip, updateTask and getConfiguration wrap it as a
     * plain GrantClientException.
     */
    public void uploadDocument(Document document) throws GrantClientException
    {
        // document must not be null, because its id and type are logged before the try block.
        _logger.debugFormat("uploading document %s of type %s", document.getDocumentId(), document.getType());

        try
        {
            final GrantService.Client client = getOrCreateClient();
            client.uploadDocument(getAuthenticationToken(), document);
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientAuthenticationException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public Map<String,DocumentStatus> getDocumentStatus(List<String> documentIds) throws GrantClientException
    {
        // documentIds must not be null, because its size is read before the try block.
        _logger.debugFormat("get document status for %d documents", documentIds.size());

        try
        {
            final GrantService.Client client = getOrCreateClient();
            return client.getDocumentStatus(getAuthenticationToken(), documentIds);
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientAuthenticationException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public TripData getTrip(String planId) throws GrantClientException
    {
        _logger.debugFormat("get trip for plan %s", planId);

        try
        {
            final GrantService.Client client = getOrCreateClient();
            return client.getTrip(getAuthenticationToken(), planId);
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public void updateTask(String planId, String destinationId, Task task) throws GrantClientException
    {
        // task must not be null, because its type is logged before the remote call.
        _logger.debugFormat("updating task %s for destination %s on plan %s", task.getType(), destinationId, planId);

        try
        {
            final GrantService.Client client = getOrCreateClient();
            client.updateTask(getAuthenticationToken(), planId, destinationId, task);
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    public Map<String,String> getConfiguration() throws GrantClientException
    {
        _logger.debug("get configuration");

        try
        {
            final GrantService.Client client = getOrCreateClient();
            return client.getConfiguration(getAuthenticationToken());
        }
        catch(AuthorizationException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
        catch (TException e)
        {
            cleanupClient();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Takes effect at once on an open transport; otherwise the value is only stored, and
     * getOrCreateClient applies it right after the next open.
     */
    public void setTimeout(long millis)
    {
        _timeout = millis;

        if(_transport != null)
            _transport.setTimeout(_timeout);
    }

    public long getTimeout()
    {
        return _timeout;
    }

    @Override
    public void close()
    {
        // Calling close twice, or after a failure has already cleaned up, only logs and clears
        // fields that are already null.
        cleanupClient();
    }

    /**
     * Private so that every instance passes the address check in create.
     */
    private GrantClient(String clientId, String clientSoftwareVersion, String deviceAddress)
    {
        _clientId = clientId;
        _clientSoftwareVersion = clientSoftwareVersion;
        _deviceAddress = deviceAddress;
        _timeout = DEFAULT_TIMEOUT_MILLIS;
    }

    /**
     * Returns the cached client when there is one. Otherwise it opens a new transport and applies
     * the stored timeout, and only then records the transport in _transport. If the open fails,
     * the local transport is closed and both fields stay null, so a later call can simply try
     * again.
     */
    private GrantService.Client getOrCreateClient() throws GrantClientException, AuthorizationException
    {
        if(_client != null)
            return _client;

        final TBluetoothTransport transport = new TBluetoothTransport(_deviceAddress, SERVICE_UUID);
        try
        {
            _logger.debug("connecting to grant service");
            transport.open();
            transport.setTimeout(_timeout);
            _transport = transport;
            _logger.debug("connected to grant service");
        }
        catch (TTransportException e)
        {
            _logger.debug("error connecting to grant service");
            transport.close();
            throw new GrantClientException(e.getLocalizedMessage(), e);
        }

        // The protocol wraps the transport just stored, so _client and _transport refer to the
        // same connection until cleanupClient clears both.
        return (_client = new GrantService.Client(new TBinaryProtocol(_transport)));
    }

    /**
     * Clears the token along with the connection, so a token obtained on a closed connection is
     * never sent on a new one. The null check lets this run even when no transport was ever
     * opened.
     */
    private void cleanupClient()
    {
        _logger.debug("cleaning up client");
        _client = null;

        if(_transport != null)
        {
            _logger.debug("closing connection to grant service");
            _transport.close();
            _transport = null;
        }

        _logger.debug("clearing the authentication token");
        _authenticationToken = null;
    }

    /**
     * Authenticates lazily: the first call that needs a token after construction or after any
     * cleanup runs authenticate over the client that is already open. If that fails, authenticate
     * has already cleaned up, and its GrantClientException is not a TException, so it passes
     * straight through the caller's catch blocks.
     */
    private String getAuthenticationToken() throws GrantClientException {
        if(_authenticationToken != null)
            return _authenticationToken;

        authenticate();
        return _authenticationToken;
    }

    private void setAuthenticationToken(String authenticationToken)
    {
        _authenticationToken = authenticationToken;
    }

    private static String formatAsISO8601String(Date date)
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
