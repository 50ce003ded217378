// Stand-in for the Brother Print SDK: no Brother printer is reachable from this machine. Communication never starts.
package com.brother.ptouch.sdk;

public class PrinterInfo
{
    public enum Model
    {
        RJ_4030,
        RJ_4230B,
        UNSUPPORTED
    }

    public enum Port
    {
        BLUETOOTH
    }

    public enum Orientation
    {
        PORTRAIT
    }

    public enum Align
    {
        CENTER
    }

    public enum PrintMode
    {
        FIT_TO_PAGE
    }

    public enum Halftone
    {
        PATTERNDITHER
    }

    public enum PaperSize
    {
        CUSTOM
    }

    public enum ErrorCode
    {
        ERROR_NONE,
        ERROR_COMMUNICATION_ERROR
    }

    public Model printerModel;
    public Port port;
    public String macAddress;
    public Orientation orientation;
    public Align align;
    public PrintMode printMode;
    public Halftone halftone;
    public int numberOfCopies;
    public PaperSize paperSize;
    public String customPaper;

    /**
     * Ignores the paper and returns true; the SDK applies it to these settings.
     */
    public boolean setCustomPaperInfo(CustomPaperInfo customPaperInfo)
    {
        return true;
    }
}
