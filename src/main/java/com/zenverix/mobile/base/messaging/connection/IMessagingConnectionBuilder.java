package com.zenverix.mobile.base.messaging.connection;

import android.content.Context;

import java.net.URI;

/**
 * Builder for creating a {@link IMessagingConnection} object.
 */
public interface IMessagingConnectionBuilder {
    /**
     * Sets the uri to use when establishing a connection.
     *
     * @param uri target uri for the connection
     * @return This builder.
     */
    IMessagingConnectionBuilder setUri(URI uri);

    /**
     * Sets the context to use for things like DB access, prefs, context dependent items.
     *
     * @param applicationContext application context to use
     * @return This builder.
     */
    IMessagingConnectionBuilder setContext(Context applicationContext);

    /**
     * Creates a connection.
     * @return A connection
     */
    IMessagingConnection build();
}
