/*
 * GrantClientException subclass that GrantClient throws for some authorization rejections, so
 * callers can catch those separately; each constructor only forwards to its parent.
 */
package com.zenverix.mobile.base.grant;

public class GrantClientAuthenticationException extends GrantClientException
{
    public GrantClientAuthenticationException()
    {
    }

    public GrantClientAuthenticationException(String detailMessage)
    {
        super(detailMessage);
    }

    public GrantClientAuthenticationException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public GrantClientAuthenticationException(Throwable throwable)
    {
        super(throwable);
    }
}
