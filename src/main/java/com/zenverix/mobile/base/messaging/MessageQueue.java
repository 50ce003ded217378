/*
 * Passes every queue operation straight to the injected IMessagePersister. MessagingClient reads
 * the count before and after sending to tell whether messages left the queue.
 */
package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

import java.util.List;

/**
 * A class to manage queued {@link Message}s on <i>behalf of</i> the {@link MessagingClient}
 */
class MessageQueue {

    private final IMessagePersister _messagePersister;

    public MessageQueue(final IMessagePersister messagePersister) {
        _messagePersister = messagePersister;
    }

    protected List<Message> getMessages() {
        return _messagePersister.getMessages();
    }

    protected int getMessageCount() {
        return _messagePersister.getMessageCount();
    }

    protected void addMessage(final Message newMessage) {
        _messagePersister.addMessage(newMessage);
    }

    /**
     * The int ID is widened to the long the persister takes.
     */
    protected void removeMessage(final int messageId) {
        _messagePersister.removeMessage(messageId);
    }
}
