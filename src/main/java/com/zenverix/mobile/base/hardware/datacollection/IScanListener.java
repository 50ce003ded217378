package com.zenverix.mobile.base.hardware.datacollection;

/**
 * Receives each scan result; scanners may call it from a handler or from a scanner callback
 * thread.
 */
public interface IScanListener
{
    /**
     * Handle scanner results
     * @param result The <code>ScanResult</code> detailing the resulting scan
     */
    void onScan(ScanResult result);
}
