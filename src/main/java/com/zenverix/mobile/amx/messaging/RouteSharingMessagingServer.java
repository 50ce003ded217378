/*
 * Supplies the single route-sharing Bluetooth server, registered under a fixed service name and
 * UUID. It hands incoming messages to a RouteSharingServerMessageProcessor.
 */
package com.zenverix.mobile.amx.messaging;

import com.zenverix.mobile.base.messaging.BluetoothMessagingServer;

import java.util.UUID;

public class RouteSharingMessagingServer extends BluetoothMessagingServer
{
    private static final String ROUTE_SHARING_SERVICE_NAME = "com.zenverix.RouteSharing";

    /**
     * Also used by RouteSharingConnectionBuilder, so clients connect on the same UUID this server
     * listens on.
     */
    public static final UUID ROUTE_SHARING_UUID = UUID.fromString("95c0604e-9a6b-4b1e-990d-24e47d2c84d0");

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates exactly one instance even across threads.
     */
    private static final class Singleton
    {
        static final RouteSharingMessagingServer instance = new RouteSharingMessagingServer();
    }

    public static RouteSharingMessagingServer getInstance()
    {
        return Singleton.instance;
    }

    private RouteSharingMessagingServer()
    {
        super
                (
                        ROUTE_SHARING_SERVICE_NAME,
                        ROUTE_SHARING_UUID,
                        new RouteSharingServerMessageProcessor()
                );
    }
}
