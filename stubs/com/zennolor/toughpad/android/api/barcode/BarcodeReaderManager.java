// Stand-in for the Toughpad SDK (barcode part): no Toughpad service on this machine. Connects with an error and lists no barcode readers.
package com.zennolor.toughpad.android.api.barcode;

import java.util.Collections;
import java.util.List;

public final class BarcodeReaderManager
{
    private BarcodeReaderManager()
    {
    }

    public static List<BarcodeReader> getBarcodeReaders()
    {
        return Collections.emptyList();
    }
}
