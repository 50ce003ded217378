// Stand-in for the Solvilio MX mobile barcode SDK: no MX reader on this machine. The reader stays unavailable and every connect fails.
package com.solvilio.mobile.barcode.sdk;

public class ReadResult
{
    private final String _readString;

    ReadResult(String readString)
    {
        _readString = readString;
    }

    public boolean isGoodRead()
    {
        return _readString != null;
    }

    public String getReadString()
    {
        return _readString;
    }
}
