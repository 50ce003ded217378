// Stand-in for the Zebra Link-OS printer SDK: no Zebra printer is reachable from this machine. Every connection fails to open.
package com.zebra.sdk.comm;

public class BluetoothConnectionInsecure implements Connection
{
    private final String _macAddress;

    public BluetoothConnectionInsecure(String macAddress)
    {
        _macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException
    {
        throw new ConnectionException("Could not connect to printer " + _macAddress);
    }

    @Override
    public void close() throws ConnectionException
    {
    }
}
