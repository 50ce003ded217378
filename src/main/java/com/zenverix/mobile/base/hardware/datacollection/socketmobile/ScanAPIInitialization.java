/*
 * Opens a ScanAPI instance on its own thread and hands the Open result code to a callback, so the
 * caller does not block while Open runs.
 */
package com.zenverix.mobile.base.hardware.datacollection.socketmobile;

import com.socketmobile.scanapi.ISktScanApi;

class ScanAPIInitialization extends Thread {

    interface ICallback {
        void completed( long result);
    }

    private ICallback _callback;
    private ISktScanApi _scanAPI;

    ScanAPIInitialization( ISktScanApi scanAPI, ICallback callback ) {
        _scanAPI = scanAPI;
        _callback = callback;
    }

    @Override
    public void run() {
        // The callback runs on this worker thread, not on the caller's thread, once Open returns.
        long result = _scanAPI.Open( null );
        _callback.completed(result);
    }

}
