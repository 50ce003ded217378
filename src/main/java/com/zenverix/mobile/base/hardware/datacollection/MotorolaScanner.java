package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Implementation of the barcode scanner for a Motorola device.
 */
class MotorolaScanner extends IntentScanner
{
   /**
    * Broadcast action names understood by the DataWedge service; they must match its API exactly.
    */
   private final static String ACTION_RESETDEFAULTPROFILE = "com.motorolasolutions.emdk.datawedge.api.ACTION_RESETDEFAULTPROFILE";
   private final static String ACTION_SETDEFAULTPROFILE = "com.motorolasolutions.emdk.datawedge.api.ACTION_SETDEFAULTPROFILE";
   /**
    * DataWedge must be configured, in the profile named below, to emit scans with this action.
    */
   private final static String ACTION_SCAN = "com.zenverix.mobile.amx.ScanResult";

   private final static String EXTRA_DATA_STRING = "com.motorolasolutions.emdk.datawedge.data_string";
   private final static String EXTRA_PROFILENAME = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME";

   private static final String ZENVERIX_PROFILE_NAME = "Zenverix";

   /**
    * Initializes the scanner for a Motorola device.
    *
    * @param context The application's context.
    */
   MotorolaScanner(Context context)
   {
      super(context, new IntentFilter(ACTION_SCAN));
   }

   /**
    * Extending the onStartScanning method to use the profile desired for scanner settings.
    */
   @Override
   protected void onStartScanning()
   {
      // The receiver is registered before switching profiles so no scan from the new profile is
      // missed.
      super.onStartScanning();

      //Configure scanner to use our profile
      getContext().sendBroadcast(new Intent(ACTION_SETDEFAULTPROFILE).putExtra(EXTRA_PROFILENAME, ZENVERIX_PROFILE_NAME));
   }

   /**
    * Extending the onStopScanning method to reset to the default profile for scanner settings.
    */
   @Override
   protected void onStopScanning()
   {
      // Receiver is removed first, then the device falls back to its default profile for other
      // apps.
      super.onStopScanning();

      //Reset the scanner to default profile
      getContext().sendBroadcast(new Intent(ACTION_RESETDEFAULTPROFILE));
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

      // A missing or empty string is reported as a failed scan rather than an empty success.
      if (data != null && data.length() != 0)
         return new ScanResult(true, data);
      else
         return new ScanResult(false);
   }
}
