package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

/**
 * A message processor is constructed and injected into each <Code>MessagingClient</Code> to aid in processing each inbound message.
 */
public interface IClientMessageProcessor {

    /**
     * Processes an inbound message.
     *
     * @param messageToProcess The message to process.
     * @return The ID of the message if it was processed and needs to be acknowledged.
     */
    int process(Message messageToProcess);
}
