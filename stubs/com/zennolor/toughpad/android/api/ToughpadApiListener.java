// Stand-in for the Toughpad SDK (barcode part): no Toughpad service on this machine. Connects with an error and lists no barcode readers.
package com.zennolor.toughpad.android.api;

public interface ToughpadApiListener
{
    void onApiConnected(int errorCode);

    void onApiDisconnected();
}
