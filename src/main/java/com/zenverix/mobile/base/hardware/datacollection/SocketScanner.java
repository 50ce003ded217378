/*
 * Connects to a Socket Mobile scanner through ScanApiHelper, which reports events to the
 * notification object below. Starting registers that object and opens the helper; stopping closes
 * it. Only decoded data reaches the listener: the barcode is converted to a String on the callback
 * thread and posted to the main thread. The arrival, removal, error, initialize and terminate
 * callbacks only log. isSocketDeviceConnected is a static check that ScannerFactory uses to decide
 * whether to create this scanner.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenverix.mobile.base.hardware.datacollection.socketmobile.DeviceInfo;
import com.zenverix.mobile.base.hardware.datacollection.socketmobile.ScanApiHelper;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.socketmobile.scanapi.ISktScanDecodedData;
import com.socketmobile.scanapi.SktScanErrors;

import java.util.Set;

/**
 * Implementation of the barcode scanner for a Socket Mobile scanner.
 */
public class SocketScanner extends BaseScanner
{
   private static final ILog _logger = LogManager.getLogger("SocketScanner");

   /**
    * Main-looper handler used by onDecodedData to call the listener on the main thread.
    */
   private final Handler _mainThreadHandler;
   private final ScanApiHelper _scanApiHelper;
   private final ScanApiHelper.ScanApiHelperNotification _scanApiHelperNotification = new ScanApiHelper.ScanApiHelperNotification()
   {
      @Override
      public void onDeviceArrival(long r, DeviceInfo deviceInfo)
      {
         // SKTSUCCESS interprets the result code; either way the arrival is only logged.
         if (SktScanErrors.SKTSUCCESS(r))
         {
            _logger.debug("onDeviceArrival: Device is connected");
         }
         else
         {
            _logger.debug("onDeviceArrival: " + r);
         }
      }

      @Override
      public void onDeviceRemoval(DeviceInfo deviceInfo)
      {
         _logger.debug("onDeviceRemoval: Device is disconnected");
      }

      @Override
      public void onError(long r)
      {
         _logger.debug("onError: " + r);
      }

      @Override
      public void onDecodedData(final DeviceInfo deviceInfo, ISktScanDecodedData iSktScanDecodedData)
      {
         // Converted before posting, so the runnable captures only the final String and not the
         // decoded-data object.
         final String barcode = new String(iSktScanDecodedData.getData());
         _mainThreadHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Looked up when the runnable runs; if no listener is set then, the scan is dropped
               // and not logged.
               IScanListener listener = getListener();
               if (listener != null)
               {
                  listener.onScan(new ScanResult(true, barcode));
                  _logger.debug("onDecodedData: " + barcode);
               }
            }
         });
      }

      @Override
      public void onScanApiInitializeComplete(long r)
      {
         if (SktScanErrors.SKTSUCCESS(r))
         {
            _logger.debug("onScanApiInitializeComplete: Successful");
         }
         else
         {
            _logger.debug("onScanApiInitializeComplete: Failed");
         }
      }

      @Override
      public void onScanApiTerminated()
      {
         _logger.debug("onScanApiTerminated");
      }

      @Override
      public void onErrorRetrievingScanObject(long errorCode)
      {
         _logger.debug("onErrorRetrievingScanObject: " + errorCode);
      }
   };

   /**
    * Initializes the barcode scanner for a Socket scanner device.
    *
    * @param context The application's context.
    */
   protected SocketScanner(Context context)
   {
      super(context);

      _mainThreadHandler = new Handler(Looper.getMainLooper());
      _scanApiHelper = new ScanApiHelper();

   }

   @Override
   public void onStartScanning()
   {
      // Registered before open, so callbacks raised once the helper opens have a receiver.
      _scanApiHelper.setNotification(_scanApiHelperNotification);
      _scanApiHelper.open();
      _scanApiHelper.setNoDeviceText("No scanner is connected to your phone");

      _logger.debug("onStartScanning: Opening ScanApiHelper");
   }

   @Override
   public void onStopScanning()
   {
      _scanApiHelper.close();

      _logger.debug("onStopScanning: Closing ScanApiHelper");
   }

   /**
    * Looks only at bonded (paired) Bluetooth devices and returns true for the first whose name
    * contains "Socket", matched case-sensitively. Returns false when the device has no Bluetooth
    * adapter.
    */
   public static boolean isSocketDeviceConnected()
   {
      try
      {
         BluetoothAdapter _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
         if (_bluetoothAdapter == null)
         {
            return false;
         }
         else
         {
            Set<BluetoothDevice> pairedDevices = _bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0)
            {
               for (BluetoothDevice device : pairedDevices)
               {
                  String deviceName = device.getName();
                  if (deviceName.contains("Socket"))
                  {
                     return true;
                  }
               }
            }
            return false;
         }
      }
      catch (Exception e)
      {
         // Any exception, such as a SecurityException when Bluetooth permission is missing, is
         // logged and treated as no device found.
         _logger.debug("isSocketDeviceConnected: " + e.getMessage());
         return false;
      }
   }
}
