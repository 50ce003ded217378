/*
 * Picks a printer backend by probing in a fixed order: the WelvaTro SDK, then the Zebra SDK, then
 * the Android print framework, and NoPrinter last, so callers always get a non-null IPrinter.
 */
package com.zenverix.mobile.base.hardware.print;

import android.content.Context;
import android.print.PrintDocumentAdapter;

public class Printer
{
    private Printer()
    {

    }

    public static IPrinter createPrinter(Context context, PrintDocumentAdapter printDocumentAdapter)
    {
        // Each SDK probe searches the bonded Bluetooth devices and may open a connection, which
        // stays cached in the instance that is returned.
        IPrinter DOPrinter = new WelvaTroSdkPrinter();
        if (DOPrinter.isAvailable(context))
            return DOPrinter;

        IPrinter zebraPrinter = new ZebraSdkPrinter();
        if (zebraPrinter.isAvailable(context))
            return zebraPrinter;

        IPrinter androidPrinter = new AndroidPrintingFrameworkPrinter(printDocumentAdapter);
        if (androidPrinter.isAvailable(context))
            return androidPrinter;

        return new NoPrinter();
    }
}
