// Stand-in for the Toughpad SDK (barcode part): no Toughpad service on this machine. Connects with an error and lists no barcode readers.
package com.zennolor.toughpad.android.api.barcode;

import java.util.concurrent.TimeoutException;

public interface BarcodeReader
{
    void enable(long timeout) throws BarcodeException, TimeoutException;

    void disable() throws BarcodeException;

    boolean isEnabled();

    void setHardwareTriggerEnabled(boolean enabled) throws BarcodeException;

    boolean isHardwareTriggerEnabled();

    void addBarcodeListener(BarcodeListener listener);

    void clearBarcodeListener();

    String getDeviceName();

    boolean isExternal();

    boolean isHardwareTriggerAvailable();
}
