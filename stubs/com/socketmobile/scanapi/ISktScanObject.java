// Stand-in for the Socket Mobile ScanAPI SDK: no ScanAPI service and no scanner on this machine, so opening it fails.
package com.socketmobile.scanapi;

public interface ISktScanObject
{
    ISktScanMsg getMessage();
}
