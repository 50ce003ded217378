/*
 * Adapts an MX reader device to the BaseScanner start/stop contract and reports every read to the
 * listener as a ScanResult. The constructor fetches the device and sets the listener and barcode
 * types before any scanning. Starting turns on availability listening once and connects; an
 * availability change to available reconnects, and stopping undoes both. Each read is reduced to a
 * single result and passed on as success with its text or as failure. A static check reports
 * whether the reader's companion package is installed on a new enough platform.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Scanner backed by a Solvilio MX reader device, reporting each read to the listener as a
 * ScanResult.
 */
public class SolvilioScanner
        extends BaseScanner
        implements ReaderDevice.OnConnectionCompletedListener,
                   ReaderDevice.ReaderDeviceListener
{
    private static final ILog _logger = LogManager.getLogger("SolvilioScanner");
    /**
     * Package whose presence isSolvilioScannerSupported checks for.
     */
    private static final String SOLVILIO_PACKAGE_NAME = "com.solvilio.mxconnect";

    private final ReaderDevice _readerDevice;
    /**
     * True between a start and the next stop, so availability listening is started and stopped
     * once per cycle even if start is called repeatedly.
     */
    private boolean _isListening;

    protected SolvilioScanner(Context context)
    {
        super(context);

        // Fetched once per scanner and reused across every start/stop cycle.
        _readerDevice = ReaderDevice.getMXDevice(context);

        configureReaderDevice();
    }

    @Override
    protected void onStartScanning()
    {
        if (!_isListening)
        {
            _readerDevice.startAvailabilityListening();
            _isListening = true;
        }
        // Connects on every start, even when already listening; the outcome arrives later in
        // onConnectionCompleted.
        _readerDevice.connect(this);
    }

    @Override
    protected void onStopScanning()
    {
        if (_isListening)
        {
            _readerDevice.stopAvailabilityListening();
            _isListening = false;
        }

        // Runs even when start never ran, since only the listening step is guarded.
        _readerDevice.stopScanning();
        _readerDevice.disconnect();
    }

    /* ReaderDevice.OnConnectionCompletedListener */

    @Override
    public void onConnectionCompleted(ReaderDevice device, Throwable throwable)
    {
        // A failed connection is only logged; reconnecting happens on the next start or
        // availability change.
        if (throwable != null)
        {
            _logger.error("connection failed", throwable);
        }
        else
        {
            _logger.debug("connection completed");
        }
    }

    /* ReaderDevice.ReaderDeviceListener */

    @Override
    public void onConnectionStateChanged(ReaderDevice device)
    {
        _logger.debugFormat("connection state changed to: %s", device.getConnectionState().toString());
    }

    @Override
    public void onReadResultReceived(ReaderDevice device, ReadResults readResults)
    {
        // With no listener the read is dropped and nothing is logged.
        if (getListener() == null)
            return;

        ReadResult result = null;

        // Sub-results win over top-level results and only the first is reported; for example 2
        // sub-results and a count of 1 report sub-result 0.
        if (readResults.getSubResults() != null && readResults.getSubResults().size() > 0)
        {
            result = readResults.getSubResults().get(0);
        }
        else if (readResults.getCount() > 0)
        {
            result = readResults.getResultAt(0);
        }

        // Both a missing result and one not flagged as a good read produce a failed ScanResult, so
        // the listener gets one callback per read.
        if (result != null && result.isGoodRead())
        {
            _logger.debugFormat("scan success: %s", result.getReadString());
            getListener().onScan(new ScanResult(true, result.getReadString()));
        }
        else
        {
            _logger.debug("scan failed");
            getListener().onScan(new ScanResult(false));
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice device)
    {
        // Only delivered while listening started in onStartScanning; becoming available triggers a
        // connect.
        if (_readerDevice.getAvailability() == ReaderDevice.Availability.AVAILABLE)
        {
            _readerDevice.connect(this);
        }
        else
        {
            _logger.warn("scanner not available");
        }
    }

    /* Static */

    public static boolean isSolvilioScannerSupported(Context context)
    {
        // Stays false unless the package lookup succeeds and the platform is at least API 19.
        boolean solvilioDeviceSupported = false;

        try
        {
            // Throws NameNotFoundException when the Solvilio app is missing; in that case the method
            // returns false.
            context.getPackageManager().getPackageInfo(SOLVILIO_PACKAGE_NAME, PackageManager.GET_META_DATA);

            // With the package present on an older platform the method still returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                solvilioDeviceSupported = true;
            }
        }
        catch (PackageManager.NameNotFoundException ignored) { }

        return solvilioDeviceSupported;
    }

    /* Local */

    private void configureReaderDevice()
    {
        _readerDevice.setReaderDeviceListener(this);
        // Image output is turned off because only the decoded string is passed on.
        _readerDevice.enableImage(false);
        _readerDevice.enableImageGraphics(false);

        enableSymbology(ReaderDevice.Symbology.UPC_EAN, true);
        enableSymbology(ReaderDevice.Symbology.QR, true);
        enableSymbology(ReaderDevice.Symbology.C39, true);
        enableSymbology(ReaderDevice.Symbology.EAN_UCC, true);
        enableSymbology(ReaderDevice.Symbology.C93, true);
        enableSymbology(ReaderDevice.Symbology.C128, true);
        enableSymbology(ReaderDevice.Symbology.I2O5, true);
        enableSymbology(ReaderDevice.Symbology.PDF417, true);
        enableSymbology(ReaderDevice.Symbology.AZTECCODE, true);
    }

    private void enableSymbology(ReaderDevice.Symbology symbology, boolean enable)
    {
        // The change completes asynchronously and the callback only logs a failure, so
        // construction neither waits nor learns that a barcode type was not set.
        _readerDevice.setSymbologyEnabled(symbology, enable, (device, symbology1, enabled, throwable) -> {
            if (throwable != null)
            {
                _logger.error(String.format("Failed to %s %s", enable ? "enable" : "disable", symbology));
            }
        });
    }
}
