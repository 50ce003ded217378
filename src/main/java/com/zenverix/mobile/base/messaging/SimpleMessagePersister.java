/*
 * Keeps messages in an in-memory list and makes every read and change while holding one private
 * lock, so concurrent callers see consistent contents.
 */
package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A very basic implementation of a message persister that provides thread safe access to the memory-backed storage
 * for messages.
 *
 */
public class SimpleMessagePersister implements IMessagePersister {

    private final Object _syncObject = new Object();

    private List<Message> _messageStore = new ArrayList<>();

    @Override
    public List<Message> getMessages() {
        synchronized (_syncObject) {
            // Returns a copy, so callers can iterate it without holding the lock and without
            // seeing later changes.
            return new ArrayList<>(_messageStore);
        }
    }

    @Override
    public int getMessageCount() {
        synchronized (_syncObject) {
            return _messageStore.size();
        }
    }

    @Override
    public void addMessage(Message message) {
        synchronized (_syncObject) {
            _messageStore.add(message);
        }
    }

    @Override
    public void removeMessage(long messageId) {
        synchronized (_syncObject) {
            // Removes only the first message with a matching id; any duplicates stay, and an
            // unknown id changes nothing.
            for (int i = 0; i < _messageStore.size(); ++i) {
                if (_messageStore.get(i).getId() == messageId) {
                    _messageStore.remove(i);
                    break;
                }
            }
        }
    }
}
