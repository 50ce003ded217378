// Stand-in for the Toughpad SDK (barcode part): no Toughpad service on this machine. Connects with an error and lists no barcode readers.
package com.zennolor.toughpad.android.api;

import android.content.Context;

public final class ToughpadApi
{
    private ToughpadApi()
    {
    }

    public static boolean isAlreadyInitialized()
    {
        return false;
    }

    /**
     * There is no Toughpad service to bind to, so this fails.
     */
    public static void initialize(Context context, ToughpadApiListener listener)
    {
        throw new IllegalStateException("Toughpad service is not available on this device");
    }

    public static void destroy()
    {
    }
}
