package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

/**
 * A message processor is constructed and injected into each {@link BluetoothMessagingServer} to aid in processing inbound messages.
 */

public interface IServerMessageProcessor {

    /**
     * Processes an inbound message.
     *
     * @param messageToProcess The message to process.
     * @return A response message to send back, or null if there is none.
     */
    Message process(Message messageToProcess);
}
