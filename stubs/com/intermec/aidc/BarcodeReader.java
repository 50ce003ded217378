// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

public class BarcodeReader
{
    public BarcodeReader() throws BarcodeReaderException
    {
        throw new BarcodeReaderException("No barcode reader on this device");
    }

    public void addBarcodeReadListener(BarcodeReadListener listener) throws BarcodeReaderException
    {
    }

    public void removeBarcodeReadListener(BarcodeReadListener listener) throws BarcodeReaderException
    {
    }

    public boolean isScannerEnabled() throws BarcodeReaderException
    {
        return false;
    }

    public void setScannerEnable(boolean enable) throws BarcodeReaderException
    {
    }

    public void close()
    {
    }
}
