// Stand-in for the Brother Print SDK: no Brother printer is reachable from this machine. Communication never starts.
package com.brother.ptouch.sdk;

public class PrinterStatus
{
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
