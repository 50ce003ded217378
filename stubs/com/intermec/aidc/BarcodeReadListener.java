// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

public interface BarcodeReadListener
{
    void barcodeRead(BarcodeReadEvent event);
}
