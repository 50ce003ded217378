/*
 * Prints through the system print service: availability comes from PrintHelper's check for system
 * print support. printImage hands the adapter given at construction to PrintManager, names the job
 * with the app_name string plus " Document", and uses default print attributes.
 */
package com.zenverix.mobile.base.hardware.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import androidx.print.PrintHelper;

import com.zenverix.mobile.base.logging.R;

class AndroidPrintingFrameworkPrinter implements IPrinter
{
    /**
     * Supplies the pages of every job; the same adapter is passed to every printImage call.
     */
    private final PrintDocumentAdapter _adapter;

    AndroidPrintingFrameworkPrinter(PrintDocumentAdapter printDocumentAdapter)
    {
        _adapter = printDocumentAdapter;
    }

    @Override
    public boolean isAvailable(Context context)
    {
        return PrintHelper.systemSupportsPrint();
    }

    @Override
    public void printImage(Context context, String imageName, Bitmap image)
    {
        // The document content comes from the adapter, not from the given image
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(context.getString(R.string.app_name) + " Document", _adapter, new PrintAttributes.Builder().build());
    }
}
