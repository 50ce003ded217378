/*
 * Stores outgoing messages in the local database and reads them back in blocks, creating a fresh
 * MessageDataAccess on each call. The methods that take a DatabaseConnection run on a connection
 * the caller supplies, so several of them can share one transaction. The IMessagePersister methods
 * wrap them: reads take a plain pooled connection, while writes take a pooled transaction, mark it
 * successful once the work returns, and hand it back in a finally block.
 */
package com.zenverix.mobile.amx.messaging;

import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.messaging.IMessagePersister;
import com.zenverix.mobile.base.messaging.entities.Message;

import java.util.ArrayList;
import java.util.List;

public class MessagePersister
        implements IMessagePersister
{
    /**
     * Size limit passed to retrieveBlock along with the block count; 4194304 is 4 × 1024 × 1024
     * bytes.
     */
    private static final long BINARY_DATA_THRESHOLD = 4194304; // 4MB
    private static final int MESSAGE_BLOCK_COUNT = 100;

    /**
     * Returns at most MESSAGE_BLOCK_COUNT messages, or whatever retrieveBlock gives back; the
     * no-argument getMessages turns a null result into an empty list.
     */
    public List<Message> getMessages(DatabaseConnection connection)
    {
        // choose a few messages that have relatively small binary data to ACK
        return new MessageDataAccess(connection).retrieveBlock(MESSAGE_BLOCK_COUNT, BINARY_DATA_THRESHOLD);
    }

    public int getMessageCount(DatabaseConnection connection)
    {
        // queryNumEntries yields a long, and this cast narrows it to int, so a count above
        // Integer.MAX_VALUE would wrap.
        return (int)new MessageDataAccess(connection).queryNumEntries();
    }

    public void addMessage(DatabaseConnection connection, Message message)
    {
        new MessageDataAccess(connection).insert(message);
    }

    public void removeMessage(DatabaseConnection connection, long messageId)
    {
        new MessageDataAccess(connection).delete(new PrimaryKey(messageId));
    }

    public void removeAllMessages(DatabaseConnection connection)
    {
        new MessageDataAccess(connection).deleteAll();
    }

    //
    // IMessagePersister
    //

    @Override
    public List<Message> getMessages()
    {
        // Reads use getConnection rather than a transaction; a null block becomes an empty list so
        // callers can iterate without a null check.
        List<Message> messages = MessagePersister.this.getMessages(DatabaseConnectionPool.getConnection());
        if(messages == null)
        {
            messages = new ArrayList<Message>();
        }
        return messages;
    }

    @Override
    public int getMessageCount()
    {
        return MessagePersister.this.getMessageCount(DatabaseConnectionPool.getConnection());
    }

    @Override
    public void addMessage(Message message)
    {
        // Starts as null so the finally block can still run if getTransaction throws before
        // assigning it.
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            MessagePersister.this.addMessage(connection, message);
            // Reached only if the insert returned normally; on an exception the transaction goes
            // back to the pool without being marked successful.
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Override
    public void removeMessage(long messageId)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            MessagePersister.this.removeMessage(connection, messageId);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Deletes every stored message in one transaction, following the same pattern as addMessage.
     */
    public void removeAllMessages()
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            MessagePersister.this.removeAllMessages(connection);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }
}
