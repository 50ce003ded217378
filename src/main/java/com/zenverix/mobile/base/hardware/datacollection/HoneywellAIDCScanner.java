/*
 * Drives a Honeywell AIDC barcode reader. onStartScanning requests an AidcManager asynchronously
 * and, in its callback, creates, claims and configures a reader with this object as its barcode
 * listener; onStopScanning undoes all of it. Both run under _scannerSyncObject and share a
 * generation counter, so a callback that arrives after a stop, or after a newer start, closes its
 * manager instead of installing it. Read events are posted as SCAN_SUCCESS messages to a
 * BackgroundScanHandler, which calls the listener on that handler's looper thread; failure events
 * are only logged.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.os.Message;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

public class HoneywellAIDCScanner extends BaseScanner implements BarcodeReader.BarcodeListener
{
    private static final ILog _logger = LogManager.getLogger("HoneywellAIDCScanner");

    private final Object _scannerSyncObject = new Object();
    /**
     * Created in a field initializer through Handler's no-argument constructor, so messages are
     * handled on the looper of the thread that constructs the scanner, and that thread must have a
     * looper.
     */
    private final BackgroundScanHandler _scanHandler = new BackgroundScanHandler(this);
    private AidcManager _manager;
    private BarcodeReader _barcodeReader;
    /**
     * Incremented by every start and every stop; a creation callback proceeds only if the value it
     * captured is still the current one.
     */
    private int _startGeneration;

    protected HoneywellAIDCScanner(Context context)
    {
        super(context);
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent)
    {
        _logger.info("Barcode read: " + barcodeReadEvent.getBarcodeData());

        Message msg = new Message();
        // The raw data is posted rather than handed to the listener directly, so the listener runs
        // on the handler's thread instead of the one raising the event; trimming happens in the
        // handler.
        msg.obj = barcodeReadEvent.getBarcodeData();
        msg.what = SCAN_SUCCESS;
        _scanHandler.sendMessage(msg);
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent)
    {
        // No SCAN_ERROR message is sent from this class, so its listeners only ever receive
        // successful ScanResults.
        _logger.info("Barcode read failure with error " + barcodeFailureEvent.toString());
    }

    @Override
    protected void onStartScanning()
    {
        Context context = getContext();
        // The context is held weakly; if it has been collected nothing is requested and the
        // generation counter is left unchanged.
        if (context == null)
        {
            _logger.warn(" Unable to start scanner for null context.");
            return;
        }

        _logger.debug("Initialization started.");

        final int generation;
        synchronized (_scannerSyncObject)
        {
            // Example: a start sets the counter to 1 and a stop before the callback makes it 2, so
            // the callback holding 1 closes its manager. Two quick starts give 1 and 2, and only
            // the second callback installs a reader.
            generation = ++_startGeneration;
        }

        AidcManager.create(context, new AidcManager.CreatedCallback()
        {
            @Override
            public void onCreated(AidcManager manager)
            {
                _logger.debug("Received callback.");

                synchronized (_scannerSyncObject)
                {
                    if (generation != _startGeneration)
                    {
                        _logger.debug("Scanning stopped before manager was created.");
                        manager.close();
                        return;
                    }

                    try
                    {
                        _logger.debug("Manager created.");
                        // Stored before the reader is created, so that if reader creation throws,
                        // a later stop still closes this manager.
                        _manager = manager;

                        _barcodeReader = _manager.createBarcodeReader();
                        _logger.debug("Barcode reader created.");
                        _barcodeReader.addBarcodeListener(HoneywellAIDCScanner.this);

                        try
                        {
                            _logger.debug("Claiming barcode reader...");
                            // A claim failure is logged and configuration goes on with the
                            // unclaimed reader.
                            _barcodeReader.claim();
                            _logger.debug("Barcode reader claimed.");
                        }
                        catch (ScannerUnavailableException claimException)
                        {
                            _logger.error("Failed to claim barcode reader", claimException);
                        }

                        try
                        {
                            _barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
                        }
                        catch (UnsupportedPropertyException triggerException)
                        {
                            _logger.error("Failed to set trigger control mode to auto", triggerException);
                        }

                        /* Load the application profile, falling back to the default profile.
                         * If neither yields any properties, or loading fails, the defaults below are applied.
                         */
                        boolean profileLoaded = false;
                        try
                        {
                            // The default profile is tried only when the application profile does
                            // not load; a profile counts as loaded only if one loads and then
                            // reports a non-empty property map.
                            if (_barcodeReader.loadProfile("com.zenverix.mobile.amx") ||
                                    _barcodeReader.loadProfile("DEFAULT"))
                            {

                                Map<String, Object> barcodeReaderProperties = _barcodeReader.getAllProperties();
                                if (barcodeReaderProperties != null && barcodeReaderProperties.size() > 0)
                                {

                                    // Disable the keyboard wedge while the app is scanning.
                                    try
                                    {
                                        // The wedge is turned off only on this profile path;
                                        // onStopScanning turns it back on.
                                        _barcodeReader.setProperty("DPR_WEDGE", false);
                                    }
                                    catch (UnsupportedPropertyException e)
                                    {
                                        _logger.debug("Unsupported Property Exception thrown with message : " + e.getMessage());
                                    }
                                    _logger.debug("barcodeReaderProperties load success. Properties count : " + barcodeReaderProperties.size());
                                    profileLoaded = true;
                                }
                                else
                                {
                                    _logger.debug("barcodeReaderProperties load problem. Use defaults");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any exception from loading profiles or reading properties lands here
                            // and leaves profileLoaded false, so the defaults below are applied.
                            _logger.error("Unable to load barcode reader profiles. " +
                                    "This is likely because the Honeywell Common ES version needs to be upgraded. " +
                                    "Min version: 4.01.00.3690", e);
                        }

                        // The defaults go out in one setProperties call outside any try, so an
                        // exception there propagates out of the callback, with the finally block
                        // still logging completion.
                        if (!profileLoaded)
                        {
                            _logger.debug("Using defaults.");

                            // set some defaults
                            Map<String, Object> properties = new HashMap<>();
                            // Set Symbologies On/Off
                            properties.put("DEC_CODE128_ENABLED", true);
                            properties.put("DEC_GS1_128_ENABLED", true);
                            properties.put("DEC_QR_ENABLED", true);
                            properties.put("DEC_CODE39_ENABLED", true);
                            properties.put("DEC_DATAMATRIX_ENABLED", true);
                            properties.put("DEC_UPCA_ENABLE", true);

                            properties.put("NTF_BAD_READ_ENABLED", false);

                            // Set Window Scanning Mode
                            properties.put("DEC_WINDOW_MODE", true);
                            // Apply the settings
                            _barcodeReader.setProperties(properties);
                        }

                        _logger.debug("Barcode reader ready.");
                    }
                    finally
                    {
                        _logger.debug("Initialization complete.");
                    }
                }
            }
        });
    }

    @Override
    protected void onStopScanning()
    {
        _logger.debug("Stopping scanning...");
        synchronized (_scannerSyncObject)
        {
            // Bumping the counter first means a creation callback waiting on this lock will see a
            // stale generation once it gets in, and close its own manager.
            _startGeneration++;
            try
            {
                UnsupportedPropertyException wedgeException = null;
                // Null when no reader was created, or after an earlier stop, in which case reader
                // teardown is skipped.
                if (_barcodeReader != null)
                {
                    // Re-enable the keyboard wedge before releasing the reader.
                    try
                    {
                        _barcodeReader.setProperty("DPR_WEDGE", true);
                    }
                    catch (UnsupportedPropertyException e)
                    {
                        // The wedge failure is held back so that release, listener removal and
                        // close still run; it is rethrown after the manager is closed, and the
                        // catch below only logs it.
                        wedgeException = e;
                    }

                    _logger.debug("Releasing barcode reader...");
                    _barcodeReader.release();
                    _logger.debug("Barcode reader released.");

                    _logger.debug("Remove barcode listener...");
                    _barcodeReader.removeBarcodeListener(this);
                    _logger.debug("Barcode listener removed.");

                    _logger.debug("Closing barcode reader...");
                    _barcodeReader.close();
                    _logger.debug("Barcode reader closed.");

                    // Nulled so that a repeated stop skips reader teardown.
                    _barcodeReader = null;
                }

                if (_manager != null)
                {
                    _logger.debug("Closing manager...");
                    _manager.close();
                    _logger.debug("Manager closed.");
                    _manager = null;
                }

                if (wedgeException != null)
                {
                    throw wedgeException;
                }
            }
            catch (UnsupportedPropertyException e)
            {
                _logger.debug("Unsupported Property Exception thrown with message : " + e.getMessage());
            }
            finally
            {
                _logger.debug("Scanning stopped.");
            }
        }
    }
}
