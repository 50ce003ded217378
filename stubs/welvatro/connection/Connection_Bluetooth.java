// Stand-in for the welvatro label printer SDK: no such printer is reachable from this machine. Connections fail to open.
package welvatro.connection;

import java.io.IOException;

public class Connection_Bluetooth extends ConnectionBase
{
    private final String _macAddress;

    private Connection_Bluetooth(String macAddress)
    {
        _macAddress = macAddress;
    }

    public static Connection_Bluetooth createClient(String macAddress)
    {
        return new Connection_Bluetooth(macAddress);
    }

    @Override
    public void open() throws IOException
    {
        throw new IOException("Could not connect to printer " + _macAddress);
    }
}
