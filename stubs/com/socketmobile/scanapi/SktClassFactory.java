// Stand-in for the Socket Mobile ScanAPI SDK: no ScanAPI service and no scanner on this machine, so opening it fails.
package com.socketmobile.scanapi;

public final class SktClassFactory
{
    private SktClassFactory()
    {
    }

    /**
     * Returns a ScanAPI whose Open reports it is not available.
     */
    public static ISktScanApi createScanApiInstance()
    {
        return new ISktScanApi()
        {
            @Override
            public long Open(String deviceGuid)
            {
                return SktScanErrors.ESKT_NOTAVAILABLE;
            }

            @Override
            public long Close()
            {
                return SktScanErrors.ESKT_NOERROR;
            }

            @Override
            public long WaitForScanObject(ISktScanObject[] scanObject, long timeout)
            {
                return SktScanErrors.ESKT_NOTAVAILABLE;
            }

            @Override
            public long ReleaseScanObject(ISktScanObject scanObject)
            {
                return SktScanErrors.ESKT_NOERROR;
            }
        };
    }

    /**
     * Returns a device whose Open reports it is not available.
     */
    public static ISktScanDevice createDeviceInstance(ISktScanApi scanApi)
    {
        return new ISktScanDevice()
        {
            @Override
            public long Open(String deviceGuid)
            {
                return SktScanErrors.ESKT_NOTAVAILABLE;
            }

            @Override
            public long Close()
            {
                return SktScanErrors.ESKT_NOERROR;
            }
        };
    }
}
