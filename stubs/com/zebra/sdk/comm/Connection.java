// Stand-in for the Zebra Link-OS printer SDK: no Zebra printer is reachable from this machine. Every connection fails to open.
package com.zebra.sdk.comm;

public interface Connection
{
    void open() throws ConnectionException;

    void close() throws ConnectionException;
}
