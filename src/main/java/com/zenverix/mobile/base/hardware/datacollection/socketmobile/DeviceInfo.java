/*
 * Pairs a scanner's name and GUID with its opened ScanAPI device handle, so ScanApiHelper can
 * match later messages by GUID, report the scanner and close it; only the name is visible outside
 * the package.
 */
package com.zenverix.mobile.base.hardware.datacollection.socketmobile;

import com.socketmobile.scanapi.ISktScanDevice;

/**
 * A scanner that has arrived through ScanAPI and been opened.
 */
public class DeviceInfo {
    private final String _name;
    private final String _guid;
    private final ISktScanDevice _device;

    DeviceInfo( String name, String guid, ISktScanDevice device ) {
        _name = name;
        _guid = guid;
        _device = device;
    }

    public String getName() {
        return _name;
    }

    String getGuid() {
        return _guid;
    }

    ISktScanDevice getDevice() {
        return _device;
    }
}
