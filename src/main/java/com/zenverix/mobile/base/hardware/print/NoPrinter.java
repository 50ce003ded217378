/*
 * Reports itself as never available and fails every print with a PrinterException that carries the
 * localized no-printer message, so callers get an error rather than a silent no-op.
 */
package com.zenverix.mobile.base.hardware.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenverix.mobile.base.hardware.R;

//dummy printer used when no other printer is available
class NoPrinter implements IPrinter
{
    @Override
    public void printImage(Context context, String imageName, Bitmap image) throws PrinterException
    {
        throw new PrinterException(context.getString(R.string.no_printer_is_available));
    }

    @Override
    public boolean isAvailable(Context context)
    {
        return false;
    }
}
