/*
 * Drives an Intermec scanner through the AIDC service, whose connection completes asynchronously.
 * Starting only requests the connection; the onConnect callback then creates the barcode reader
 * and virtual wedge, turns the wedge off, registers this object for read events and enables the
 * scanner, noting whether it was already enabled. Stopping reverses these steps in the same order,
 * closes the reader and disconnects. Both paths hold _scannerSyncObject, so setup in onConnect and
 * teardown in onStopScanning never interleave on the shared reader and wedge fields. Read events
 * are posted to the main thread before they reach the listener.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReadEvent;
import com.intermec.aidc.BarcodeReadListener;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Implementation of the barcode scanner for an Intermec device.
 */
public class IntermecScanner extends BaseScanner implements BarcodeReadListener
{
   private static final ILog _logger = LogManager.getLogger("IntermecScanner");

   private BarcodeReader _barcodeReader;
   /**
    * Enabled state of the scanner as it was before onConnect switched it on, so onStopScanning can
    * put it back; it stays false when setup fails before it is read.
    */
   private boolean _initialScannerEnabledState = false;
   /**
    * Lock shared by the service's onConnect callback and onStopScanning, guarding _barcodeReader,
    * _virtualWedge and _initialScannerEnabledState.
    */
   private final Object _scannerSyncObject = new Object();
   private VirtualWedge _virtualWedge;
   /**
    * Bound to the main looper, so barcodeRead delivers results on the main thread whichever thread
    * the reader uses to call it.
    */
   private final Handler _mainThreadHandler = new Handler(Looper.getMainLooper());

   /**
    * Initializes the barcode scanner for an Intermec device.
    * @param context Context of the application. Can be an activity or the application itself.
    */
   protected IntermecScanner(Context context)
   {
      super(context);
   }

   /**
    * Connects to the scanner service and adds this object as a barcode event listener.
    */
   @Override
   protected void onStartScanning()
   {
      // No reader exists until onConnect runs, so scans made between this call and the connection
      // are not delivered.
      AidcManager.connectService(getContext(), new AidcManager.IServiceListener()
      {
         @Override
         public void onConnect()
         {
            synchronized (_scannerSyncObject)
            {
               _logger.debug("Connecting to the scanner service.");

               // Obtain the barcode reader
               try
               {
                  // If the BarcodeReader constructor throws, the field keeps its earlier value, so
                  // the handler below closes and clears any reader left from a previous session;
                  // if only the VirtualWedge constructor throws, the new reader is already
                  // assigned and is closed there instead.
                  _barcodeReader = new BarcodeReader();
                  _virtualWedge = new VirtualWedge();
               }
               catch (BarcodeReaderException ex)
               {
                  _logger.debug("Unable to obtain the barcode reader. " + ex.getErrorMessage(), ex);

                  if (_barcodeReader != null)
                  {
                     _barcodeReader.close();
                     _barcodeReader = null;
                  }

                  return;
               }
               catch (VirtualWedgeException ex)
               {
                  _logger.debug("Unable to obtain the virtual wedge. " + ex.getErrorMessage(), ex);

                  _virtualWedge = null;

                  if (_barcodeReader != null)
                  {
                     _barcodeReader.close();
                     _barcodeReader = null;
                  }

                  return;
               }

               // A failure to turn off the wedge is only logged; listener registration below still
               // goes ahead.
               try
               {
                  // Disable the virtual wedge and restore to original state at end of session 
                  if (_virtualWedge.isEnabled())
                  {
                     _logger.debug("Disabling the virtual wedge.");

                     _virtualWedge.setEnable(false);
                  }
               }
               catch (VirtualWedgeException ex)
               {
                  _logger.debug("Unable to disable the virtual wedge. " + ex.getErrorMessage(), ex);
               }

               try
               {
                  _logger.debug("Start listening for scans.");
                  _barcodeReader.addBarcodeReadListener(IntermecScanner.this);
                  // Read before enabling, so if the scanner was already on, true is kept and
                  // onStopScanning leaves it on; if it was off, false is kept and stopping
                  // switches it back off.
                  _initialScannerEnabledState = _barcodeReader.isScannerEnabled();

                  if (!_barcodeReader.isScannerEnabled())
                  {
                     _logger.debug("Enable scanner.");
                     _barcodeReader.setScannerEnable(true);
                  }
               }
               catch (BarcodeReaderException ex)
               {
                  _logger.debug("Unable to enable the scanner. " + ex.getErrorMessage(), ex);
               }
            }
         }

         @Override
         public void onDisconnect()
         {
            _logger.debug("Disconnecting from scanner service.");
         }
      });
   }

   /**
    * Disconnects from the scanner service, restoring the virtual wedge and removing this barcode event listener.
    */
   @Override
   protected void onStopScanning()
   {
      synchronized (_scannerSyncObject)
      {
         // The wedge's state at start is not recorded; any wedge still held is switched on here
         // whenever it is off.
         if (_virtualWedge != null)
         {
            try
            {
               // Restore original virtual wedge
               if (!_virtualWedge.isEnabled())
               {
                  _logger.debug("Enable the virtual wedge.");
                  _virtualWedge.setEnable(true);
               }
            }
            catch (VirtualWedgeException ex)
            {
               _logger.debug("Unable to enable the virtual wedge." + ex.getErrorMessage(), ex);
            }
            finally
            {
               // Cleared in finally, so the wedge handle is dropped even when re-enabling it
               // throws.
               _virtualWedge = null;
            }
         }

         if (_barcodeReader != null)
         {
            try
            {
               _logger.debug("Stop listening for scans.");

               // Remove this as a barcode read listener
               _barcodeReader.removeBarcodeReadListener(this);

               _logger.debug("Reset scanner to initial state. " + (_initialScannerEnabledState ? "ENABLED" : "DISABLED"));
               // Returns the scanner to the state captured in onConnect.
               _barcodeReader.setScannerEnable(_initialScannerEnabledState);
            }
            catch (BarcodeReaderException ex)
            {
               _logger.debug("Unable to disable the scanner. " + ex.getErrorMessage(), ex);
            }
            finally
            {
               // Release the barcode reader
               _barcodeReader.close();
               // Reached even when removing the listener or restoring the enabled state throws, so
               // the reader is always closed and cleared once teardown starts.
               _barcodeReader = null;
            }
         }

         // Called even when no reader or wedge was obtained.
         AidcManager.disconnectService();
      }
   }

   /**
    * Method called when a barcode is read successfully.
    * @param barcodeReadEvent Data from the barcode
    */
   @Override
   public void barcodeRead(final BarcodeReadEvent barcodeReadEvent)
   {
      // The listener is looked up when the runnable runs on the main thread, not when the event
      // arrives; if none is set then, the scan is dropped.
      _mainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            IScanListener listener = getListener();

            if (listener != null)
               listener.onScan(new ScanResult(true, barcodeReadEvent.getBarcodeData()));
         }
      });
   }
}
