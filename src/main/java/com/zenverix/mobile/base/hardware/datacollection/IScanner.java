package com.zenverix.mobile.base.hardware.datacollection;

/**
 * Represents the device's barcode scanner.
 */
public interface IScanner
{
   /**
    * Starts listening for scan events.
    * <p>
    * A listener cannot be registered if another one is still registered. This method should only be used in the UI
    * thread.
    *
    * @param scanListener The listener object that will be notified when a scan occurs.
    */
   void startScanning(IScanListener scanListener);

   /**
    * Stops listening for scan events.
    * <p>
    * A listener cannot be registered if another one is still registered. This method should only be used in the UI
    * thread.
    */
   void stopScanning();
}
