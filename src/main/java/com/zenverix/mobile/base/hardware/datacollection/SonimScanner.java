package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Implementation for Sonim devices, which specifically use intent-based scanning
 *
 */
public class SonimScanner extends IntentScanner
{
   private final static String ACTION_SCAN = "com.sonim.barcode_read";
   /**
    * The intent extra that carries the barcode text on these devices.
    */
   private final static String EXTRA_DATA_STRING = "data";

   /**
    * Initializes the barcode scanner for a Sonim device.
    *
    * @param context The application's context.
    */
   SonimScanner(Context context)
   {
      super(context, new IntentFilter(ACTION_SCAN));
   }

   @Override
   protected ScanResult readScanResult(Intent intent)
   {
      String data = intent.getStringExtra(EXTRA_DATA_STRING);

      // A missing or empty string is reported as a failed scan rather than an empty success.
      if (data != null && data.length() != 0)
         return new ScanResult(true, data);
      else
         return new ScanResult(false);
   }
}
