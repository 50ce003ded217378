// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

public class VirtualWedgeException extends Exception
{
    public VirtualWedgeException(String message)
    {
        super(message);
    }

    public String getErrorMessage()
    {
        return getMessage();
    }
}
