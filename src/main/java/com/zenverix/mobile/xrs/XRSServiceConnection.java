/*
 * Holds a bound service's communicator together with the binding that produced it, so close can
 * release the binding. It starts connected and close unbinds at most once; afterwards isConnected
 * reports false while getService still returns the same communicator.
 */
package com.zenverix.mobile.xrs;

import android.content.Context;
import android.content.ServiceConnection;

import com.xata.ignition.communicator.IIPCCommunicator;

import java.io.Closeable;

/**
 * Helper that wraps the service connection so we can get a hold of the IIPCCommunicator and close/unbind.
 */
public class XRSServiceConnection implements Closeable {

    private final Context _context;
    private final ServiceConnection _serviceConnection;

    private final IIPCCommunicator _service;
    private boolean _isConnected;

    public XRSServiceConnection(final Context context,
                                final ServiceConnection serviceConnection,
                                final IIPCCommunicator ipcCommunicator) {

        _context = context;
        _serviceConnection = serviceConnection;
        _service = ipcCommunicator;

        _isConnected = true;
    }

    public IIPCCommunicator getService() {
        return _service;
    }

    public Context getContext() {
        return _context;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    @Override
    public void close() {
        if (_isConnected) {
            // Guarded by the flag because unbinding a connection that is no longer bound throws
            // IllegalArgumentException.
            _context.unbindService(_serviceConnection);

            _isConnected = false;
        }
    }
}
