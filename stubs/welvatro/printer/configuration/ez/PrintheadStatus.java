// Stand-in for the welvatro label printer SDK: no such printer is reachable from this machine. Connections fail to open.
package welvatro.printer.configuration.ez;

import welvatro.connection.ConnectionBase;

public class PrintheadStatus
{
    public PrintheadStatus()
    {
    }

    /**
     * No printer answers, so the status stays invalid.
     */
    public void queryPrinter(ConnectionBase connection, int timeout)
    {
    }

    public boolean getValid()
    {
        return false;
    }

    public long getPrintheadWidth()
    {
        return 0;
    }

    public long getPageWidth()
    {
        return 0;
    }

    public boolean getPrintheadWidth_IsPresent()
    {
        return false;
    }

    public boolean getPageWidth_IsPresent()
    {
        return false;
    }
}
