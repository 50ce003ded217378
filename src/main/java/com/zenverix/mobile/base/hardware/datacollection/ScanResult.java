package com.zenverix.mobile.base.hardware.datacollection;

/**
 * Represents the status and data of the scan that occurred.
 */
public class ScanResult
{
   private final String _data;
   private final boolean _successful;

   /**
    * Creates a scan result without data.
    * @param successful If true, the scan was successful. Otherwise, the scan failed.
    */
   public ScanResult(boolean successful)
   {
      // Failure results carry an empty string, never null, so getData can be used without a null
      // check.
      this(successful, "");
   }

   /**
    * Creates a scan result with the specified read result.
    * @param successful If true, the scan was successful. Otherwise, the scan failed.
    * @param data The data collected from the barcode.
    */
   public ScanResult(boolean successful, String data)
   {
      _successful = successful;
      _data = data;
   }

   /**
    * Returns the data collected from the barcode.
    * @return The data collected from the barcode.
    */
   public String getData()
   {
      return _data;
   }

   /**
    * Whether or not the scan was successful.
    *
    * @return True, if the scan was successful. Otherwise, false.
    */
   public boolean isSuccessful()
   {
      return _successful;
   }
}
