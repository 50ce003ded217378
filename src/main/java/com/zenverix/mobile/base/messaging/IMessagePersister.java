package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

import java.util.List;

/**
 * All instances of messages that are considered queued are manipulated by the {@link MessageQueue}.
 */
public interface IMessagePersister {

    int getMessageCount();

    /**
     * Returns the messages that are queued and still unsent.
     */
    List<Message> getMessages();

    void addMessage(Message message);

    /**
     * Takes a long ID; MessageQueue passes an int, which widens to it.
     */
    void removeMessage(long messageId);
}
