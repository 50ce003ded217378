/*
 * Checked exception that GrantClient wraps every Thrift and connection failure in; its four
 * constructors match those of Exception and forward to them.
 */
package com.zenverix.mobile.base.grant;

public class GrantClientException extends Exception
{
    public GrantClientException()
    {
    }

    public GrantClientException(String detailMessage)
    {
        super(detailMessage);
    }

    public GrantClientException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public GrantClientException(Throwable throwable)
    {
        super(throwable);
    }
}
