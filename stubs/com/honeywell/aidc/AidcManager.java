// Stand-in for the Honeywell AIDC scanner SDK: a device that is not on this machine. Reports no scanner.
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager
{
    public interface CreatedCallback
    {
        void onCreated(AidcManager manager);
    }

    private AidcManager()
    {
    }

    /**
     * No scanner service runs on this machine, so the callback is never called.
     */
    public static void create(Context context, CreatedCallback callback)
    {
    }

    public BarcodeReader createBarcodeReader()
    {
        return new BarcodeReader();
    }

    public void close()
    {
    }
}
