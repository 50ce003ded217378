// Stand-in for the Brother Print SDK: no Brother printer is reachable from this machine. Communication never starts.
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

public class Printer
{
    private PrinterInfo _printerInfo = new PrinterInfo();

    public Printer()
    {
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter)
    {
    }

    public PrinterInfo getPrinterInfo()
    {
        return _printerInfo;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo)
    {
        _printerInfo = printerInfo;
        return true;
    }

    /**
     * Always false here, so no connection opens; the SDK returns true once communication starts.
     */
    public boolean startCommunication()
    {
        return false;
    }

    public boolean endCommunication()
    {
        return true;
    }

    public PrinterStatus printImage(Bitmap bitmap)
    {
        PrinterStatus status = new PrinterStatus();
        status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        return status;
    }
}
