package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Implementation that receives barcodes examined using the device's camera.
 */
public class PictureScanner extends IntentScanner
{
   /**
    * Public so the camera screen can broadcast results with the same action and extra this
    * receiver reads.
    */
   public final static String ACTION_SCAN = "com.zenverix.mobile.base.hardware.datacollection.PictureScanner.ACTION_SCAN";
   public final static String EXTRA_DATA_STRING = "com.zenverix.mobile.base.hardware.datacollection.PictureScanner.EXTRA_DATA_STRING";

   /**
    * Initializes the barcode scanner that uses the device's camera.
    *
    * @param context Context of the application. Can be an activity or the application itself.
    */
   PictureScanner(Context context)
   {
      super(context, new IntentFilter(ACTION_SCAN));
   }

   /**
    * Extracts the string data from the scan intent.
    *
    * @param intent The scan intent.
    * @return A scan result containing the extracted data.
    */
   @Override
   protected ScanResult readScanResult(Intent intent)
   {
      String data = intent.getStringExtra(EXTRA_DATA_STRING);

      // A missing or empty string is reported as a failed scan.
      if (data != null && data.length() != 0)
         return new ScanResult(true, data);
      else
         return new ScanResult(false);
   }
}
