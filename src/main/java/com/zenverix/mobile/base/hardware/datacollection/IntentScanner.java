package com.zenverix.mobile.base.hardware.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base class for a scanner that receives broadcasts intents from the scanner hardware.
 */
abstract class IntentScanner extends BaseScanner
{
   private final IntentFilter _filter;

   /**
    * Creates a new instance of the scanner.
    *
    * @param context The application's context.
    * @param filter  The filter used to detect scan events.
    */
   protected IntentScanner(Context context, IntentFilter filter)
   {
      super(context);
      _filter = filter;
   }

   /**
    * Registers the broadcast receiver as a listener for incoming scan intents.
    */
   @Override
   protected void onStartScanning()
   {
      // Camera scans are broadcast from within the application; hardware scans come from the device's scanner service.
      boolean exported = !(this instanceof PictureScanner);

      // On Android 14 and later every runtime receiver must declare an export flag or registration
      // throws; the hardware scanner service broadcasts from outside the app, so it needs
      // RECEIVER_EXPORTED.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
         getContext().registerReceiver(_receiver, _filter,
               exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
      }
      else if (!exported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
         getContext().registerReceiver(_receiver, _filter, Context.RECEIVER_NOT_EXPORTED);
      }
      else
      {
         getContext().registerReceiver(_receiver, _filter);
      }
   }

   /**
    * Unregisters the broadcast receiver as a listener for incoming scan intents.
    */
   @Override
   protected void onStopScanning()
   {
      // Throws if the receiver is not registered, so every stop must follow a matching start.
      getContext().unregisterReceiver(_receiver);
   }

   /**
    * Extracts the scan result from the scan intent. This method is called when a new scan intent is received.
    *
    * @param intent The incoming scan intent.
    * @return A scan result object contains a flag for whether or not the scan was successful. If it was successful,
    *         it also contains the scanned data.
    */
   protected abstract ScanResult readScanResult(Intent intent);

   /**
    * Receives the broadcasted scan intents and notifies the registered listener.
    */
   private final BroadcastReceiver _receiver = new BroadcastReceiver()
   {
      public void onReceive(Context context, Intent intent)
      {
         try
         {
            // Guards against broadcasts that reach the receiver without the filter's action.
            if (_filter.matchAction(intent.getAction()))
            {
               IScanListener listener = getListener();

               if (listener != null)
                  listener.onScan(readScanResult(intent));
            }
         }
         catch (Exception e)
         {
            // Any failure while reading the result or notifying the listener is swallowed so the
            // receiver never crashes the app.
            e.printStackTrace();
         }
      }
   };
}
