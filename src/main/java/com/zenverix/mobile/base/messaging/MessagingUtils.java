package com.zenverix.mobile.base.messaging;

import com.zenverix.mobile.base.messaging.entities.Message;

import java.util.List;

/**
 * Utility class for common messaging operations.
 */
public class MessagingUtils {
    /**
     * Caps the summary length so large batches stay readable in logs.
     */
    private static final int MAX_MESSAGES_IN_STR = 10;

    /**
     * Create a string representation of a list of messages.
     *
     * @param messages The list of messages to summarize
     * @return First 10 messages in the list with "..." appended or a string representing no messages were in the list
     */
    public static String getAllMessagesTypeAsString(List<Message> messages) {
        StringBuilder logMessageTypeString = new StringBuilder("Messages { ");

        // A null list gives "Messages {  }", the same as an empty one.
        if (messages != null) {
            // With 12 messages, the first 10 type names are listed, each followed by ", ", and
            // then "..." is added.
            int minNumMessages = Math.min(messages.size(), MAX_MESSAGES_IN_STR);

            for (int i = 0; i < minNumMessages; ++i) {
                logMessageTypeString.append(messages.get(i).getType().name());
                // Compares against the full size, so a truncated list ends with ", " just before
                // the "...".
                if (i + 1 < messages.size()) {
                    logMessageTypeString.append(", ");
                }
            }
            if (minNumMessages < messages.size()) {
                logMessageTypeString.append("...");
            }
        }

        logMessageTypeString.append(" }");

        return logMessageTypeString.toString();
    }
}
