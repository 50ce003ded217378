// Stand-in for the Zebra Link-OS printer SDK: no Zebra printer is reachable from this machine. Every connection fails to open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public final class ZebraPrinterFactory
{
    private ZebraPrinterFactory()
    {
    }

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException
    {
        throw new ConnectionException("No printer on this connection");
    }

    public static ZebraPrinterLinkOs createLinkOsPrinter(ZebraPrinter printer)
    {
        return null;
    }
}
