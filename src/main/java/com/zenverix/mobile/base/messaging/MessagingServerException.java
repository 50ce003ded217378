package com.zenverix.mobile.base.messaging;

/**
 * Exception raised when the messaging server returns an error or unusual response.
 *
 */
public class MessagingServerException extends Exception {
    /**
     * Thrown for error or unusual responses from the messaging server; the constructors mirror
     * those of Exception.
     */
    public MessagingServerException() {
    }

    public MessagingServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessagingServerException(String message) {
        super(message);
    }

    public MessagingServerException(Throwable cause) {
        super(cause);
    }
}
