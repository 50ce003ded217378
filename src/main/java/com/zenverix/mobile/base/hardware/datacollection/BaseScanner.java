/*
 * Holds the state every scanner shares: a weakly held context, set once at construction, and a
 * weakly held result listener, set by startScanning and cleared by stopScanning before each
 * subclass hook runs. Subclasses look the listener up through getListener each time they deliver,
 * so a result that arrives after a stop, or after the listener was collected, is dropped.
 * BackgroundScanHandler turns SCAN_SUCCESS and SCAN_ERROR messages into ScanResult calls on that
 * listener, on its looper's thread.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.lang.ref.WeakReference;

abstract class BaseScanner implements IScanner
{
    protected static final int SCAN_ERROR = 1;
    protected static final int SCAN_SUCCESS = 0;

    private static final ILog _logger = LogManager.getLogger("BaseScanner");

    private final WeakReference<Context> _context;
    /**
     * Held weakly, so the caller must keep its own strong reference to the listener or scans stop
     * being delivered.
     */
    private WeakReference<IScanListener> _listener;

    /**
     * Begin scanning with the specified listener
     *
     * @param listener Listener to direct scan results to.
     */
    @Override
    public final void startScanning(IScanListener listener)
    {
        // Stored before the hook runs, so a result produced while the subclass is still starting
        // can already find the listener.
        _listener = new WeakReference<>(listener);
        onStartScanning();
    }

    protected abstract void onStartScanning();

    protected abstract void onStopScanning();

    /**
     * Stop scanning.
     */
    @Override
    public final void stopScanning()
    {
        // Cleared first, so any result delivered during or after the subclass teardown finds no
        // listener and is dropped.
        _listener = null;
        onStopScanning();
    }

    protected final IScanListener getListener()
    {
        if (_listener != null)
        {
            return _listener.get();
        }

        return null;
    }

    protected final Context getContext()
    {
        if (_context != null)
        {
            return _context.get();
        }

        return null;
    }

    protected BaseScanner(Context context)
    {
        _context = new WeakReference<>(context);
    }

    static class BackgroundScanHandler extends Handler
    {
        private final Object scannerLock = new Object();
        WeakReference<BaseScanner> _scanner;

        public BackgroundScanHandler(BaseScanner scanner)
        {
            _scanner = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            synchronized (scannerLock)
            {
                BaseScanner scanner = _scanner.get();

                if (scanner == null)
                {
                    return;
                }

                IScanListener listener = scanner.getListener();

                if (listener == null)
                {
                    return;
                }

                switch (msg.what)
                {
                    case SCAN_SUCCESS:
                        // A success message must carry a String; surrounding whitespace is
                        // trimmed, so "  0123\n" reaches the listener as "0123". Messages with any
                        // other what value are ignored.
                        String barCode = ((String) msg.obj).trim();
                        _logger.debug("Scan Success: " + barCode);
                        listener.onScan(new ScanResult(true, barCode));
                        break;
                    case SCAN_ERROR:
                        _logger.debug("Scan Fail.");
                        listener.onScan(new ScanResult(false));
                        break;
                }
            }
        }
    }
}
