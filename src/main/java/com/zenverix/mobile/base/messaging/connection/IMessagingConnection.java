package com.zenverix.mobile.base.messaging.connection;

import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.MessagingTransportHeader;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.io.Closeable;
import java.util.List;

/**
 * Represents a connection to and from an endpoint through a transport
 */
public interface IMessagingConnection extends Closeable {

    /**
     * Establishes a connection to the endpoint
     * @param headers {@link MessagingTransportHeader} containing metadata about the request
     * @throws MessagingClientException
     */
    void connect(MessagingTransportHeader headers) throws MessagingClientException;

    /**
     * Writes the provided messages to the transport connection
     * @param headers {@link MessagingTransportHeader} containing metadata about the request
     * @param messages to write
     * @throws MessagingClientException
     */
    void writeMessages(MessagingTransportHeader headers, List<Message> messages) throws MessagingClientException;

    /**
     * Reads messages from the transport connection
     * @return read messages
     * @throws MessagingClientException
     */
    List<Message> readMessages() throws MessagingClientException;
}
