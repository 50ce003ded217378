/*
 * Adapts the Datalogic BarcodeManager to the scanner contract: starting creates one decoder and
 * registers a read listener that forwards each decoded text as a successful ScanResult, and
 * stopping unregisters that listener and drops the decoder so the next start builds a fresh one.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class DatalogicScanner extends BaseScanner
{
    private static final ILog _logger = LogManager.getLogger("DatalogicScanner");

    private BarcodeManager _decoder = null;
    /**
     * Kept so that onStopScanning can remove the same listener instance it registered.
     */
    private ReadListener _listener = null;

    public DatalogicScanner(Context context)
    {
        super(context);
    }

    @Override
    public void onStartScanning()
    {
        try
        {
            // A repeated start without a stop does nothing, so each decoder gets a single read
            // listener.
            if (_decoder == null)
            {
                _decoder = new BarcodeManager();
                _listener = new ReadListener()
                {
                    @Override
                    public void onRead(DecodeResult decodeResult)
                    {
                        // A read arriving after stopScanning or after the listener is collected
                        // is dropped.
                        IScanListener listener = getListener();
                        if (listener != null)
                        {
                            // The text is passed on as decoded, without the trimming done on the
                            // BaseScanner handler path.
                            listener.onScan(new ScanResult(true, decodeResult.getText()));
                        }
                    }
                };

                _decoder.addReadListener(_listener);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged; if the BarcodeManager constructor threw, _decoder is still
            // null and the next start tries again.
            _logger.debug("onStartScanning: " + e.getMessage());
        }
    }

    @Override
    public void onStopScanning()
    {
        if (_decoder != null)
        {
            _decoder.removeReadListener(_listener);
            _decoder = null;
        }
    }
}
