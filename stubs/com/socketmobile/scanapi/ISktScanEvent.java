// Stand-in for the Socket Mobile ScanAPI SDK: no ScanAPI service and no scanner on this machine, so opening it fails.
package com.socketmobile.scanapi;

public interface ISktScanEvent
{
    int kEventError = 1;
    int kEventDecodedData = 2;

    int getID();

    ISktScanDecodedData getDataDecodedData();
}
