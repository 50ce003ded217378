/*
 * Picks the messaging connection for a device address. A connection-builder class registered for
 * the address's URI scheme is created by reflection, given the context and URI, and built. If no
 * builder is registered for the scheme, an HTTP connection is made instead. When a MCP device
 * address is configured, that HTTP connection must bind to a Wi-Fi network, or a
 * GrantMessagingConnection is returned in its place. Register a scheme before calling
 * createConnection, or it falls through to HTTP.
 */
package com.zenverix.mobile.base.messaging.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("HardCodedStringLiteral")
public class MessagingConnectionFactory {
    private static final ILog _logger = LogManager.getLogger("MessagingConnectionFactory");
    /**
     * Maps a lower-cased scheme to a builder class; classes are stored rather than instances, so
     * each connection gets a fresh builder.
     */
    private static final HashMap<String, Class<? extends IMessagingConnectionBuilder>> _connectionBuilders = new HashMap<String, Class<? extends IMessagingConnectionBuilder>>();

    private MessagingConnectionFactory() {
    }

    public static IMessagingConnection createConnection(Context context, URI deviceAddress) {
        try {
            if (_connectionBuilders.containsKey(deviceAddress.getScheme().toLowerCase(Locale.US))) {
                IMessagingConnectionBuilder connectionBuilder = _connectionBuilders.get(deviceAddress.getScheme().toLowerCase(Locale.US)).newInstance();
                if (connectionBuilder != null) {
                    return connectionBuilder.setContext(context)
                            .setUri(deviceAddress)
                            .build();
                }
            }
        } catch (InstantiationException e) {
            // A builder that can't be instantiated makes the call return null instead of falling
            // back to the HTTP connection below.
            _logger.error("Failed to instantiate a connection builder for " + deviceAddress, e);
            return null;
        } catch (IllegalAccessException e) {
            _logger.error("Failed to instantiate a connection builder for " + deviceAddress, e);
            return null;
        }

        // Reached when no builder is registered for the scheme, or when the created builder is
        // null.
        final IMessagingConnection connection = new HttpMessagingConnection(context, deviceAddress);
        if (ConfigurationManager.getInstance().getMcpDeviceAddress() != null) {
            // The Wi-Fi check binds this very connection to a network; if no Wi-Fi network binds,
            // this HTTP connection is discarded.
            if (!isWifiConnectionEnsured(context, (HttpMessagingConnection) connection)) {
                return new GrantMessagingConnection(context, deviceAddress);
            }
        }

        return connection;
    }

    /**
     * A later registration for the same scheme, in any letter case, replaces the earlier class.
     */
    public static synchronized void registerConnectionBuilder(String scheme, Class<? extends IMessagingConnectionBuilder> builderClass) {
        _connectionBuilders.put(scheme.toLowerCase(Locale.US), builderClass);
    }

    private static boolean isWifiConnectionEnsured(Context context, HttpMessagingConnection connection) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return isWifiConnectionEnsuredLollipop(connectivityManager, connection);
    }

    /**
     * Returns true at the first Wi-Fi network the connection binds to; other network types are
     * skipped, and an empty network list yields false.
     */
    private static boolean isWifiConnectionEnsuredLollipop(ConnectivityManager connectivityManager, HttpMessagingConnection connection) {
        Network[] allNetworks = connectivityManager.getAllNetworks();

        for (Network network : allNetworks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Boolean wifiNetworkReady = connection.bindToNetwork(network);

                if (wifiNetworkReady) {
                    return true;
                }
            }
        }
        return false;
    }

}
