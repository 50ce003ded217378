/*
 * Prints one bitmap report off the UI thread and tells an optional listener when printing starts,
 * finishes or fails. onPreExecute signals the start. doInBackground creates a printer from the
 * context and the optional adapter, prints the image, and stores any Throwable instead of
 * throwing. onPostExecute turns that stored error into either the success or the error callback.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.print.PrintDocumentAdapter;
import android.text.TextUtils;

import com.zenverix.mobile.base.hardware.print.IPrinter;
import com.zenverix.mobile.base.hardware.print.Printer;

import java.lang.ref.WeakReference;

public class PrintReportTask extends AsyncTask<Void, Void, Void> {

    public interface IPrintReportListener {
        void onPrintReportStarted();
        void onReportPrinted();
        void onPrintReportError(String message);
    }

    /**
     * Held weakly so the task does not keep the context alive; get() returns null once it has been
     * collected, and that null is what reaches Printer.
     */
    private final WeakReference<Context> _context;
    private final IPrintReportListener _listener;
    private final String _reportName;
    private final Bitmap _image;
    /**
     * Stays null with the four-argument constructor; the five-argument one supplies the adapter
     * handed to Printer.createPrinter.
     */
    private PrintDocumentAdapter _adapter = null;
    /**
     * Written in doInBackground and read in onPostExecute, which runs after it; null means the
     * print succeeded.
     */
    private Throwable _error;

    public PrintReportTask(Context context,
                            IPrintReportListener listener,
                            String reportName,
                            Bitmap image) {
        _context = new WeakReference<>(context);
        _listener = listener;
        _reportName = reportName;
        _image = image;
    }

    public PrintReportTask(Context context,
                           IPrintReportListener listener,
                           String reportName,
                           Bitmap image,
                           PrintDocumentAdapter adapter) {
        _context = new WeakReference<>(context);
        _listener = listener;
        _reportName = reportName;
        _image = image;
        _adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (_listener != null) {
            _listener.onPrintReportStarted();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            IPrinter printer = Printer.createPrinter(_context.get(), _adapter);
            printer.printImage(_context.get(), _reportName, _image);
        }
        catch (Throwable error) {
            // Catching Throwable lets any failure, including one from a collected context, be
            // reported through onPrintReportError.
            _error = error;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_listener != null) {
            if (_error == null) {
                _listener.onReportPrinted();
            } else {
                // Falls back from the localized message to the plain message to the class name.
                // For example, an IllegalStateException with no message is reported as
                // "IllegalStateException".
                String message = !TextUtils.isEmpty(_error.getLocalizedMessage()) ?
                        _error.getLocalizedMessage() : !TextUtils.isEmpty(_error.getMessage()) ?
                        _error.getMessage() : _error.getClass().getSimpleName();

                _listener.onPrintReportError(message);
            }
        }
    }
}
