// Stand-in for the Socket Mobile ScanAPI SDK: no ScanAPI service and no scanner on this machine, so opening it fails.
package com.socketmobile.scanapi;

public final class SktScanErrors
{
    public static final long ESKT_NOERROR = 0;
    public static final long ESKT_WAITTIMEOUT = 1;
    public static final long ESKT_NOTAVAILABLE = -47;

    private SktScanErrors()
    {
    }

    /**
     * Zero and positive codes are successes; ESKT_WAITTIMEOUT is a success with nothing to read.
     */
    public static boolean SKTSUCCESS(long result)
    {
        return result >= 0;
    }
}
