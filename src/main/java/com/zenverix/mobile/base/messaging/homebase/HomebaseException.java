/*
 * Checked exception raised when a homebase request cannot be sent or its reply cannot be read; the
 * HTTP client wraps the underlying cause in it.
 */
package com.zenverix.mobile.base.messaging.homebase;

public class HomebaseException extends Exception
{
    private static final long serialVersionUID = -3736065212487091456L;

    public HomebaseException()
    {
    }

    public HomebaseException(String message)
    {
        super(message);
    }

    public HomebaseException(Throwable throwable)
    {
        super(throwable);
    }

    public HomebaseException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
