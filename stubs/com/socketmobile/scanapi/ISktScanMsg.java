// Stand-in for the Socket Mobile ScanAPI SDK: no ScanAPI service and no scanner on this machine, so opening it fails.
package com.socketmobile.scanapi;

public interface ISktScanMsg
{
    int kMsgDeviceArrival = 1;
    int kMsgDeviceRemoval = 2;
    int kMsgTerminate = 3;
    int kMsgEvent = 6;

    int getID();

    long getResult();

    String getDeviceName();

    String getDeviceGuid();

    ISktScanEvent getEvent();
}
