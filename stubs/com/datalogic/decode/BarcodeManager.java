// Stand-in for the Datalogic decode SDK: a device that is not on this machine. Has no decoder.
package com.datalogic.decode;

public class BarcodeManager
{
    public BarcodeManager()
    {
        throw new IllegalStateException("No barcode decoder on this device");
    }

    public void addReadListener(ReadListener listener)
    {
    }

    public void removeReadListener(ReadListener listener)
    {
    }
}
