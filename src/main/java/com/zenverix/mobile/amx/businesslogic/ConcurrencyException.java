/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.zenverix.mobile.amx.businesslogic;

public class ConcurrencyException extends Exception
{
    private static final long serialVersionUID = 6068292331125686648L;

    public ConcurrencyException()
    {
        super();
    }

    public ConcurrencyException(String detailMessage)
    {
        super(detailMessage);
    }
}
