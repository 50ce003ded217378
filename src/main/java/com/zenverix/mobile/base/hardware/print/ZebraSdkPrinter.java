/*
 * Prints a bitmap on a Bluetooth printer through the Zebra Link-OS SDK. getZebraConnection opens
 * an insecure Bluetooth connection to the first bonded device that accepts one and caches it, so
 * the isAvailable probe leaves that connection ready for printImage. printImage scales the image
 * to the reported media width and temporarily switches the printer to continuous media sized to
 * the image. It then prints and restores the saved settings. Finally it closes the connection and
 * clears the cache, so the next call probes again.
 */
package com.zenverix.mobile.base.hardware.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.zenverix.mobile.base.hardware.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ZebraSdkPrinter implements IPrinter
{
    /**
     * Setting keys and values changed for one print and restored afterwards.
     */
    private static final String PROPERTY_MEDIA_TYPE = "ezpl.media_type";
    private static final String MEDIA_TYPE_CONTINUOUS = "continuous";
    private static final String PROPERTY_LABEL_LENGTH = "zpl.label_length";
    private static final String PROPERTY_MEDIA_WIDTH_IN_DOTS = "media.width_sense.in_dots";
    private static final String PROPERTY_TOP_OF_FORM = "media.tof";
    /**
     * Dots added to the label length and used as the top-of-form offset, leaving a margin around
     * the image.
     */
    private static final int VERTICAL_PADDING = 20;

    private final ILog _logger = LogManager.getLogger(ZebraSdkPrinter.class.getSimpleName());

    /**
     * Kept from the availability check to the print, and cleared after each print.
     */
    private Connection _connection;

    @Override
    public boolean isAvailable(Context context)
    {
        // Not a cheap check: it may open a Bluetooth connection, which then stays cached.
        return getZebraConnection() != null;
    }

    @Override
    public void printImage(Context context, String imageName, Bitmap image) throws PrinterException
    {
        try
        {
            Connection connection = getZebraConnection();

            if (connection == null)
                throw new PrinterException(context.getString(R.string.no_printer_is_available));

            try
            {
                // Every setting read and written below, and the print itself, go through this
                // Link-OS wrapper over the open connection.
                ZebraPrinterLinkOs zebraPrinterLinkOs = ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(connection));

                // Resize image if it is too big for the print width.
                Bitmap
                    printImage = image;
                try
                {
                    // The media width setting is parsed as an integer. If it is not numeric,
                    // NumberFormatException skips resizing and the original image is printed.
                    int pageWidth = Integer.valueOf(zebraPrinterLinkOs.getSettingValue(PROPERTY_MEDIA_WIDTH_IN_DOTS));
                    int originalWidth = image.getWidth();
                    int originalHeight = image.getHeight();
                    // Proportional downscale: a 1000 x 500 image with a width of 832 becomes 832 x
                    // 416. Narrower images are left as they are.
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
                    _logger.debug("width sense unavailable, image will not be resized");
                }

                //This is to add a margin bottom for printing margins on the printer
                Map<String, String> printSettings = new HashMap<>();
                printSettings.put(PROPERTY_MEDIA_TYPE, MEDIA_TYPE_CONTINUOUS);
                // Label length covers the image plus padding. For example, a 416-dot-high image
                // gives 436.
                printSettings.put(PROPERTY_LABEL_LENGTH, String.valueOf(printImage.getHeight() + VERTICAL_PADDING));
                printSettings.put(PROPERTY_TOP_OF_FORM, String.valueOf(VERTICAL_PADDING));
                // The current values of the same keys are captured before they are changed, so the
                // finally block can put the printer back.
                Map<String, String> originalSettings = zebraPrinterLinkOs.getSettingsValues(new ArrayList<>(printSettings.keySet()));
                zebraPrinterLinkOs.setSettings(printSettings);
                try
                {
                    // Printed at offset 0,0 and not inside a stored format. The settings are
                    // restored even if this call throws.
                    zebraPrinterLinkOs.printImage(ZebraImageFactory.getImage(printImage), 0, 0, -1, -1, false);
                }
                finally
                {
                    // Restore the printer's previous settings
                    zebraPrinterLinkOs.setSettings(originalSettings);
                }
            }
            finally
            {
                // Runs whether printing succeeded or not, so a closed connection is never handed
                // out again by getZebraConnection.
                connection.close();
                _connection = null;
            }
        }
        catch (Exception ex)
        {
            _logger.debug("error printing document", ex);
            // Every failure is logged and rewrapped with the same message, including the
            // no-printer case above.
            throw new PrinterException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Returns the cached connection if one is set. Otherwise it tries each bonded device in turn
     * and keeps the first one that opens, without checking its name or type. Returns null when
     * there is no Bluetooth adapter or no device accepts.
     */
    private Connection getZebraConnection()
    {
        if (_connection != null)
            return _connection;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;

        Set<BluetoothDevice> bloothDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bloothDevices)
        {
            Connection connection;
            try
            {
                connection = new BluetoothConnectionInsecure(device.getAddress());
                connection.open();
            }
            catch (ConnectionException e)
            {
                // A device that refuses the connection is skipped. Only ConnectionException is
                // caught here.
                continue;
            }

            _connection = connection;
            return _connection;
        }
        return null;
    }
}
