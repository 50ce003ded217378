/*
 * Drives a Panasonic barcode reader through the Toughpad API. Starting initializes the API, whose
 * onApiConnected callback runs initializeScanner, or calls initializeScanner at once when the API
 * is already initialized; that method picks a reader, enables it within a timeout, registers this
 * object for reads and turns on the hardware trigger. Each read is wrapped in a Message and sent
 * to PanasonicScanHandler, which trims the text and passes it to the current listener. Stopping
 * removes the reader's listeners, disables the reader and destroys the API, each step guarded on
 * its own.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.api.barcode.BarcodeReaderManager;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Panasonic barcode scanner implementation
 */
public class PanasonicScanner extends BaseScanner implements ToughpadApiListener, BarcodeListener
{
   private static final ILog _logger = LogManager.getLogger("PanasonicScanner");
   private BarcodeReader _reader;
   /**
    * Created when the scanner is constructed, so it uses that thread's looper; onRead relies on
    * this to move listener calls off the reader's callback thread.
    */
   private final PanasonicScanHandler _scanHandler = new PanasonicScanHandler(this);
   /**
    * Milliseconds passed to BarcodeReader.enable; exceeding it raises the TimeoutException caught
    * in initializeScanner.
    */
   private static final int _enableReaderTimeout = 5000;

   /**
    * Initializes the Panasonic scanner
    * @param context Context of the application. Can be an activity or the application itself.
    */
   protected PanasonicScanner(Context context)
   {
      super(context);
   }

   @Override
   protected void onStartScanning()
   {
      _logger.debug("Initializing Panasonic Toughpad API");
      try
      {
         // When the API still has to be initialized, reader setup waits for onApiConnected;
         // otherwise it runs here directly.
         if(!ToughpadApi.isAlreadyInitialized())
         {
            ToughpadApi.initialize(getContext(), this);
         }
         else
         {
            _logger.debug("Toughpad API already initialized");
            initializeScanner();
         }
      }
      catch(Exception ex)
      {
         // Failures are only logged; without a reader, no scans are delivered.
         _logger.error("Error initializing Panasonic Toughpad API", ex);
      }
   }

   @Override
   protected void onStopScanning()
   {
      // Disable the reader
      try
      {
         _logger.debug("Stopping Panasonic scanner");
         // Null when initializeScanner never ran; if it found no readers, _reader keeps whatever a
         // previous session left.
         if(_reader != null)
         {
            _reader.clearBarcodeListener();
            _reader.disable();
         }
      }
      catch (Exception ex)
      {
         _logger.error("Failed to disable barcode reader", ex);
      }

      // Destroy the Toughpad API
      try
      {
         // In its own try block, so the API is destroyed even if disabling the reader threw.
         ToughpadApi.destroy();
      }
      catch (Exception ex)
      {
         _logger.error("Failed to destroy Toughpad API", ex);
      }
   }

   @Override
   public void onRead(BarcodeReader reader, BarcodeData data)
   {
      // We must do this work in the UI thread, so use a handler
      _logger.info("Barcode read: " + data.getTextData());
      Message msg = new Message();
      msg.obj = data;
      // Only SUCCESSFUL_SCAN is sent from this class.
      msg.what = PanasonicScanHandler.SUCCESSFUL_SCAN;
      _scanHandler.sendMessage(msg);
   }

   @Override
   public void onApiConnected(int errorCode )
   {
      initializeScanner();
   }

   @Override
   public void onApiDisconnected()
   {
   }

   private void initializeScanner()
   {
      _logger.debug("Initializing scanner");
      // Get and enable the barcode reader
      List<BarcodeReader> availableReaders = BarcodeReaderManager.getBarcodeReaders();
      // With no readers, setup stops here and nothing is registered for reads.
      if(availableReaders.isEmpty())
      {
         _logger.debug("No barcode readers available");
         return;
      }

      // Check if there is a reader that is available where we can set the hardware trigger.  Prefer the external
      // reader if there is one available
      _reader = availableReaders.get(0);
      // Starts from the first reader and switches to a later one only when that one has a hardware
      // trigger and either the current one has none, or both have one and only the later one is
      // external. For example, with [A internal no trigger, B internal trigger, C external
      // trigger], A gives way to B, then B to C. If no reader has a trigger, the first is kept.
      for (BarcodeReader availableReader : availableReaders)
      {
         if (availableReader.isHardwareTriggerAvailable())
         {
            if (!_reader.isHardwareTriggerAvailable())
            {
               _reader = availableReader;
            }
            else if (!_reader.isExternal() && availableReader.isExternal())
            {
               _reader = availableReader;
            }
         }
      }
      _logger.debug("Using barcode reader " + _reader.getDeviceName());
      try
      {
         if(!_reader.isEnabled())
         {
            _reader.enable(_enableReaderTimeout);
         }
         // Existing listeners are cleared before adding this one, so this object is registered
         // once even when setup runs again on a later start.
         _reader.clearBarcodeListener();
         _reader.addBarcodeListener(this);
         if (_reader.isHardwareTriggerAvailable() && !_reader.isHardwareTriggerEnabled())
            _reader.setHardwareTriggerEnabled(true);
      }
      catch(BarcodeException ex)
      {
         _logger.error("Exception while enabling barcode reader " + ex.getMessage());
      }
      catch(IllegalStateException ex)
      {
         _logger.error("Illegal state while enabling barcode reader " + ex.getMessage());
      }
      catch(TimeoutException ex)
      {
         _logger.error("Timeout while enabling barcode reader " + ex.getMessage());
      }
   }

   /**
    * Handles the messages posted to the UI thread
    */
   static class PanasonicScanHandler extends Handler
   {
      /**
       * Weak, so a pending message does not keep the scanner alive.
       */
      WeakReference<PanasonicScanner> _scanner;
      static final int SUCCESSFUL_SCAN = 0;
      static final int FAILED_SCAN = 1;

      /**
       * Constructor for the scan handler
       * @param scanner Instance of the Panasonic scanner
       */
      public PanasonicScanHandler(PanasonicScanner scanner)
      {
         _scanner = new WeakReference<PanasonicScanner>(scanner);
      }

      @Override
      public void handleMessage(Message msg)
      {
         PanasonicScanner scannerActivity = _scanner.get();
         // A message is dropped when the scanner has been collected or has no listener.
         IScanListener listener = scannerActivity == null ? null : scannerActivity.getListener();
         if(listener == null)
            return;
         switch(msg.what)
         {
         case SUCCESSFUL_SCAN:
            BarcodeData data = (BarcodeData)msg.obj;
            String resultText = data.getTextData().trim();
            _logger.debug("Scan Success: " + resultText);
            listener.onScan(new ScanResult(true, resultText));

            break;
         case FAILED_SCAN:
            _logger.debug("Scan Fail.");
            listener.onScan(new ScanResult(false));

            break;
         default:
            break;
         }
      }
   }
}
