// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

public class BarcodeReadEvent
{
    private final String _barcodeData;

    BarcodeReadEvent(String barcodeData)
    {
        _barcodeData = barcodeData;
    }

    public String getBarcodeData()
    {
        return _barcodeData;
    }
}
