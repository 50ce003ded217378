// Stand-in for the Zebra Link-OS printer SDK: no Zebra printer is reachable from this machine. Every connection fails to open.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }
}
