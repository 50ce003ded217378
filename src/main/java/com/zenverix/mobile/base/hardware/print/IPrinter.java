/*
 * Contract every printer backend follows: report availability, then print a named bitmap.
 */
package com.zenverix.mobile.base.hardware.print;

import android.content.Context;
import android.graphics.Bitmap;

public interface IPrinter
{
    boolean isAvailable(Context context);
    void printImage(Context context, String imageName, Bitmap image) throws PrinterException;
}
