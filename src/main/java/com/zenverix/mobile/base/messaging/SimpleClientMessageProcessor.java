package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

/**
 * A basic client message processor that performs no processing.
 *
 */
public class SimpleClientMessageProcessor implements IClientMessageProcessor {

    /**
     * Process the input message.
     *
     * @param message The message to be processed
     * @return Always 0
     */
    @Override
    public int process(Message message) {
        // Returns 0 without inspecting the message.
        return 0;
    }

}
