// Stand-in for the Honeywell AIDC scanner SDK: a device that is not on this machine. Reports no scanner.
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.Map;

public class BarcodeReader
{
    public interface BarcodeListener
    {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    BarcodeReader()
    {
    }

    public void addBarcodeListener(BarcodeListener listener)
    {
    }

    public void removeBarcodeListener(BarcodeListener listener)
    {
    }

    public void claim() throws ScannerUnavailableException
    {
        throw new ScannerUnavailableException("No scanner on this device");
    }

    public void release()
    {
    }

    public void close()
    {
    }

    public boolean loadProfile(String profileName)
    {
        return false;
    }

    public Map<String, Object> getAllProperties()
    {
        return new HashMap<>();
    }

    public void setProperties(Map<String, Object> properties)
    {
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException
    {
        throw new UnsupportedPropertyException(name);
    }

    public void setProperty(String name, boolean value) throws UnsupportedPropertyException
    {
        throw new UnsupportedPropertyException(name);
    }
}
