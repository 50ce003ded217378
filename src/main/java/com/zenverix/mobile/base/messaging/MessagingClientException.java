package com.zenverix.mobile.base.messaging;

/**
 * This exception is used to capture any errors that occur when interacting with the messaging server.
 *
 */
public class MessagingClientException extends Exception {

    /**
     * This value is fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 4986695202855750078L;

    public MessagingClientException() {
        super();
    }

    public MessagingClientException(final String message, final Throwable exception) {
        super(message, exception);
    }

    public MessagingClientException(final String message) {
        super(message);
    }

    public MessagingClientException(final Throwable exception) {
        super(exception);
    }
}
