/*
 * Builds Bluetooth messaging connections for route sharing, addressed by URIs with the "rsharing"
 * scheme and a fixed authority. createUri packs the caller's arguments into the URI, and build
 * reads them back from the query. build then pairs them with the UUID from
 * RouteSharingMessagingServer so that both sides agree on the service. setUri must be called
 * before build for the arguments to reach the connection.
 */
package com.zenverix.mobile.amx.messaging;

import android.content.Context;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.connection.BluetoothMessagingConnection;
import com.zenverix.mobile.base.messaging.connection.IMessagingConnection;
import com.zenverix.mobile.base.messaging.connection.IMessagingConnectionBuilder;

import java.net.URI;
import java.net.URISyntaxException;

public class RouteSharingConnectionBuilder implements IMessagingConnectionBuilder
{
    public static final String ROUTE_SHARING_SCHEME = "rsharing";

    private static final ILog _logger = LogManager.getLogger("RouteSharingConnectionBuilder");
    private static final String ROUTE_SHARING_HOST_PLACEHOLDER = "route.sharing";

    private URI _uri;


    /**
     * The five-argument URI constructor takes scheme, authority, path, query and fragment, so
     * pathArgs lands in the query, the part build reads back. On a syntax error it logs and
     * returns null.
     */
    public static URI createUri(String pathArgs)
    {
        URI uri = null;
        try
        {
            uri = new URI(
                    ROUTE_SHARING_SCHEME,
                    ROUTE_SHARING_HOST_PLACEHOLDER,
                    null,
                    pathArgs,
                    ""
            );
        }
        catch (URISyntaxException e)
        {
            _logger.error("Failed to build URI for " + pathArgs, e);
        }

        return uri;
    }

    @Override
    public IMessagingConnectionBuilder setUri(URI uri)
    {
        _uri = uri;
        return this;
    }

    /**
     * Nothing is stored, because the Bluetooth connection is built without a Context.
     */
    @Override
    public IMessagingConnectionBuilder setContext(Context context)
    {
        return this;
    }

    @Override
    public IMessagingConnection build()
    {
        // With no URI set, the connection gets an empty string; otherwise getQuery returns the
        // decoded query, which is the pathArgs given to createUri.
        String query = "";
        if (_uri != null)
        {
             query = _uri.getQuery();
        }

        return new BluetoothMessagingConnection(query, RouteSharingMessagingServer.ROUTE_SHARING_UUID);
    }
}
