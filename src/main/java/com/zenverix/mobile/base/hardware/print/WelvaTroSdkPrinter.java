/*
 * Prints a bitmap on a Bluetooth printer reached through the WelvaTro SDK. getDOConnection finds a
 * bonded device whose name starts with a supported prefix, opens a connection to it and caches it
 * in _connection. Both isAvailable and printImage go through getDOConnection, so an availability
 * check leaves the connection ready for the print. printImage makes sure the connection is open
 * and queries printhead status to settle the page width. It then scales the image down to fit,
 * wraps it in a line-printer document and writes it, closing the connection whatever the outcome;
 * every failure reaches the caller as a PrinterException.
 */
package com.zenverix.mobile.base.hardware.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.hardware.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import welvatro.connection.ConnectionBase;
import welvatro.connection.Connection_Bluetooth;
import welvatro.printer.DocumentLP;
import welvatro.printer.configuration.ez.PrintheadStatus;

import java.io.IOException;
import java.util.Set;

public class WelvaTroSdkPrinter implements IPrinter
{
    /**
     * getDOConnection picks a bonded device only if its name starts with one of these prefixes.
     */
    private static final String[] _supportedDevicePrefixes = {"MPA"};
    /**
     * Page width in dots, used only when the printer reports neither a page width nor a printhead
     * width.
     */
    private static final int _MF4TeDefaultPageWidth = 832;
    /**
     * Font code given to each DocumentLP this class builds.
     */
    private static final String _defaultFontCode = "!";
    private static final ILog _logger = LogManager.getLogger(WelvaTroSdkPrinter.class.getSimpleName());

    /**
     * Set by getDOConnection and returned on every later lookup while it is non-null.
     */
    private ConnectionBase _connection;

    public boolean isAvailable(Context context)
    {
        // Emulators never qualify. On a device, the lookup may open and cache a Bluetooth
        // connection as a side effect.
        return !Platform.isEmulator() && getDOConnection() != null;
    }

    public void printImage(Context context, String imageName, Bitmap image) throws PrinterException
    {
        ConnectionBase connection = getDOConnection();
        // The cached connection may have been closed by an earlier print, so it is reopened here
        // before any query.
        if (connection == null || !openConnection(connection))
            throw new PrinterException(context.getString(R.string.no_printer_is_available));

        try
        {
            // Retrieve a PrintheadStatus object and query the printer for
            // current status of its printhead...
            _logger.debug("Getting print head information from printer");
            PrintheadStatus printheadStatus = new PrintheadStatus();
            printheadStatus.queryPrinter(connection, 1000);

            // Without valid status the widths below are unknown, so printing stops with a
            // localized error.
            if (!printheadStatus.getValid())
            {
                throw new PrinterException(context.getString(R.string.unable_to_retrieve_print_head_data));
            }
            else
            {
                // Read before the presence checks below and always passed to writeImage, whichever
                // source ends up setting the page width.
                int printheadMaximumWidth = (int)printheadStatus.getPrintheadWidth();

                int pageWidth;
                // Page width priority: the value the printer reports, then the printhead width,
                // then the default of 832.
                if (printheadStatus.getPageWidth_IsPresent())
                {
                    pageWidth = (int)printheadStatus.getPageWidth();
                    _logger.debug("Page width retrieved from printer");
                }
                else
                {
                    if (printheadStatus.getPrintheadWidth_IsPresent())
                    {
                        // Use the printhead width as the page width if its value can not be retrieved
                        _logger.debug("Using print head width for page width since page width unavailable");
                        pageWidth = printheadMaximumWidth;
                    }
                    else
                    {
                        // Use the default page width
                        pageWidth = _MF4TeDefaultPageWidth;
                    }
                }
                _logger.debug("Page is " + pageWidth + " px wide");


                _logger.debug("Writing image to document");
                // Resize image if it is too big for the print width.
                Bitmap printImage = image;

                try
                {
                    int originalWidth = image.getWidth();
                    int originalHeight = image.getHeight();

                    // Scales only downwards and keeps the aspect ratio. A 1000 x 500 image on an
                    // 832-wide page gives a ratio of 0.5 and becomes 832 x 416. Images no wider
                    // than the page keep their size.
                    if (originalWidth > pageWidth)
                    {
                        // Calculate proportional height required for the image based
                        // upon the page width.
                        double resizePercent = (double)originalHeight / originalWidth;
                        double newHeight = pageWidth * resizePercent;

                        // Resize the image
                        printImage = Bitmap.createScaledBitmap(image, pageWidth, (int)newHeight, true);
                    }
                }
                catch (NumberFormatException ex)
                {
                    _logger.debug("Error while resizing image. Image will not be resized");
                }

                //Pass the print head width along with the image data.
                DocumentLP documentLP = new DocumentLP(_defaultFontCode);
                documentLP.writeImage(printImage, printheadMaximumWidth);
                //Feed the paper past the end of the image.
                documentLP.writeText("\n");
                documentLP.writeText("\n");

                // Send the document to the printer
                _logger.debug("Writing document to printer");
                // The document is sent in one write, only after it is fully built.
                connection.write(documentLP.getDocumentData());
                _logger.debug("Finished sending print data");
            }
        }
        catch (Exception e)
        {
            // Every failure is rewrapped with the same message so callers always see a
            // PrinterException, including the one thrown above for invalid status.
            throw new PrinterException(e.getLocalizedMessage(), e);
        }
        finally
        {
            // Runs after success or failure. _connection still refers to this object afterwards,
            // which is why printImage reopens it on the next call.
            connection.close();
            _logger.debug("Closed printer connection");
        }
    }

    /**
     * Returns the cached connection if one is set. Otherwise it walks the bonded devices, opens a
     * client connection to the first device whose name matches a supported prefix, caches it and
     * returns it. An error on one device is logged and the search continues. Returns null when
     * there is no Bluetooth adapter or no matching device opens.
     */
    private ConnectionBase getDOConnection()
    {
        if (_connection != null)
            return _connection;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;

        Set<BluetoothDevice> bloothDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bloothDevices)
        {
            _logger.debug("Checking if device is a Datamax-Oneil printer: " + device.getName());

            for (String _supportedDevicePrefixe : _supportedDevicePrefixes)
            {
                try
                {
                    if (device.getName().startsWith(_supportedDevicePrefixe))
                    {
                        _logger.debug("Found DO printer");
                        Connection_Bluetooth connection = Connection_Bluetooth.createClient(device.getAddress());
                        connection.open();
                        _connection = connection;
                        return _connection;
                    }
                }
                catch (Exception e)
                {
                    _logger.debug("Error connecting to device: " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Opens the connection only when it is not already open. If opening throws IOException it logs
     * a warning and returns false, which printImage turns into a no-printer error.
     */
    private boolean openConnection(ConnectionBase connection)
    {
        try
        {
            if (!connection.getIsOpen())
            {
                _logger.debug("Opening printer connection");
                connection.open();
            }
            else
            {
                _logger.debug("Printer connection already open");
            }

            return true;
        }
        catch (IOException ex)
        {
            _logger.warn("Error opening connection: " + ex.getMessage());
        }

        return false;
    }
}
