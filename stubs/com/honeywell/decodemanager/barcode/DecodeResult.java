// Stand-in for the Honeywell decode manager SDK: a device that is not on this machine.
package com.honeywell.decodemanager.barcode;

public class DecodeResult
{
    public String barcodeData;
}
