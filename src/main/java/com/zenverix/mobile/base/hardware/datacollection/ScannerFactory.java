package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;

import com.zenverix.mobile.base.hardware.Platform;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class for creating appropriate scanner instances for the current device.
 */
public class ScannerFactory
{
   /**
    * Creates the appropriate scanners for the current device.
    *
    * @param context       Context of the application. Can be an activity or the application itself.
    *
    * @param captureImageScanAllowed Feature flag indicating whether or not scanning using the device's camera is
    *                      allowed.
    * @return The scanner instances that are best suited for the current device; empty if none apply.
    */
   public static Collection<IScanner> create(Context context, boolean captureImageScanAllowed)
   {
      Collection<IScanner> scanners = new ArrayList<IScanner>();

      // Only the first matching vendor branch adds a scanner, so order sets priority; combined
      // Honeywell and Intermec AIDC devices must be tested before the plain Honeywell and Intermec
      // checks.
      if (Platform.isAHoneywellOrIntermecAIDCDevice())
      {
         scanners.add(new HoneywellAIDCScanner(context));
      }
      else if (Platform.isAHoneywellDevice())
      {
         scanners.add(new HoneywellScanner(context));
      }
      else if (Platform.isAMotorolaDevice() || Platform.isAZebraDevice())
      {
         scanners.add(new MotorolaScanner(context));
      }
      else if (Platform.isAPanasonicDevice())
      {
         scanners.add(new PanasonicScanner(context));
      }
      else if (Platform.isASonimDevice())
      {
         scanners.add(new SonimScanner(context));
      }
      else if (Platform.isAnIntermecDevice())
      {
         scanners.add(new IntermecScanner(context));
      }
      else if (SocketScanner.isSocketDeviceConnected())
      {
         scanners.add(new SocketScanner(context));
      }
      else if(Platform.isADatalogicDevice())
      {
         scanners.add(new DatalogicScanner(context));
      }

      // The camera scanner is added alongside any hardware scanner, so up to two scanners can be
      // returned.
      if (Platform.hasBackCamera(context) && captureImageScanAllowed)
         scanners.add(new PictureScanner(context));

      return scanners;
   }
}
