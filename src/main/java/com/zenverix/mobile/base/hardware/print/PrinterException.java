/*
 * Checked exception all backends use to report print failures, with or without the underlying
 * cause.
 */
package com.zenverix.mobile.base.hardware.print;

public class PrinterException extends Exception
{
    public PrinterException(String message)
    {
        super(message);
    }
    public PrinterException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
