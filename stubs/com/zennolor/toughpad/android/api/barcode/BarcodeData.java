// Stand-in for the Toughpad SDK (barcode part): no Toughpad service on this machine. Connects with an error and lists no barcode readers.
package com.zennolor.toughpad.android.api.barcode;

public class BarcodeData
{
    private final String _textData;

    BarcodeData(String textData)
    {
        _textData = textData;
    }

    public String getTextData()
    {
        return _textData;
    }
}
