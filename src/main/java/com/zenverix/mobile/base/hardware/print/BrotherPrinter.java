/*
 * Prints bitmaps to paired Brother RJ-4030 or RJ-4230 printers over Bluetooth through the Brother
 * SDK. The availability check only looks at the names of bonded devices. Printing also opens a
 * test connection to each matching device and uses the first one that answers. That device's name
 * picks the SDK model, and the model picks the paper setup. The RJ-4230B gets a 102 mm roll
 * defined in code, while the RJ-4030 gets a paper file copied from a raw resource into app-private
 * storage. Any SDK error status becomes a PrinterException with a localized message.
 */
package com.zenverix.mobile.base.hardware.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.brother.ptouch.sdk.CustomPaperInfo;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.brother.ptouch.sdk.Unit;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.hardware.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for printing to Brother printers via the Brother Print SDK.
 */
class BrotherPrinter implements IPrinter
{
    private static final ILog _logger = LogManager.getLogger(BrotherPrinter.class.getSimpleName());

    /**
     * Name of the app-private file that receives the RJ-4030 paper definition; a ".tmp" file
     * beside it holds the data while it is copied.
     */
    private static final String RJ_CUSTOM_PAPER_102MM = "rj102mm.bin";

    /**
     * Checks whether a supported Brother printer is paired with this device.
     */
    @Override
    public boolean isAvailable(Context context)
    {
        // The do/while(false) lets each failed precondition break out to the single false return,
        // so an emulator or a device without a Bluetooth adapter counts as unavailable.
        do
        {
            if (Platform.isEmulator())
            {
                break;
            }

            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null)
            {
                break;
            }

            for (Object device1 : defaultAdapter.getBondedDevices()) {
                BluetoothDevice device = (BluetoothDevice) device1;
                _logger.debug("device " + device.getName());
                // A matching name is enough here; unlike printImage, this check does not test
                // whether the printer can be reached.
                if (isSupportedModel(device.getName()) == true)
                {
                    return true;
                }
            }

        } while (false);

        return false;
    }

    @Override
    public void printImage(Context context, String name, Bitmap bitmap)
            throws PrinterException
    {
        com.brother.ptouch.sdk.Printer printer = new com.brother.ptouch.sdk.Printer();
        BluetoothDevice device = null;
        // Each bonded device with a supported name is probed with isConnected, so a printer that
        // does not respond is skipped and the first one that answers is used.
        for (BluetoothDevice bluetoothDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
        {
            if (isSupportedModel(bluetoothDevice.getName()) && isConnected(bluetoothDevice))
            {
                device = bluetoothDevice;
                break;
            }
        }
        if (device == null)
        {
            throw new PrinterException(context.getString(R.string.brother_no_printers_available));
        }
        PrinterInfo.Model model = deviceNameToModel(device.getName());

        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
        PrinterInfo printerInfo = printer.getPrinterInfo();

        printerInfo.printerModel = model;
        printerInfo.port = PrinterInfo.Port.BLUETOOTH;

        printerInfo.macAddress = device.getAddress();

        printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
        printerInfo.align = PrinterInfo.Align.CENTER;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
        printerInfo.halftone = PrinterInfo.Halftone.PATTERNDITHER;
        printerInfo.numberOfCopies = 1;

        // Both supported models use CUSTOM size; the actual dimensions come from
        // setCustomPaperInfo for the RJ-4230B or from the customPaper file for the RJ-4030.
        printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        if (model == PrinterInfo.Model.RJ_4230B)
        {
            printerInfo.setCustomPaperInfo(this.getCustomerPaperInfo(model));
        }

        if (model == PrinterInfo.Model.RJ_4030)
        {
            try
            {
                printerInfo.customPaper =
                        getCustomPrinterPaperFile(context, RJ_CUSTOM_PAPER_102MM, R.raw.brother_rj_custom_paper_102mm).getAbsolutePath();
            }
            catch(IOException ex)
            {
                throw new PrinterException(context.getString(R.string.unable_to_create_custom_paper_settings_file), ex);
            }
        }

        printer.setPrinterInfo(printerInfo);

        PrinterStatus printStatus = new PrinterStatus();

        // Communication is ended only if it started; a failed start is recorded as a communication
        // error so that the check below throws like any other print failure.
        if (printer.startCommunication())
        {
            printStatus = printer.printImage(bitmap);
            printer.endCommunication();
        }
        else
        {
            printStatus.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }

        if (printStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
        {
            throw new PrinterException(
                    context.getString(R.string.brother_printer_error_message, name, printStatus.errorCode));
        }
    }

    private static File getCustomPrinterPaperFile(Context context, String fileName, int rawResourceId)
            throws IOException
    {
        // The resource is copied again on every call, replacing any earlier copy, and then the
        // path of the final file is returned.
        File file = context.getFileStreamPath(fileName);
        copyRawResourceToFile(context, rawResourceId, fileName);
        return file;
    }

    private static void copyRawResourceToFile(Context context, int resId, String fileName)
            throws IOException
    {
        InputStream inputStream = context.getResources().openRawResource(resId);
        // Data goes to a temporary file that is renamed only after a complete copy, so a failed
        // read or write throws before the existing file is touched.
        String tempFileName = fileName + ".tmp";
        try
        {
            FileOutputStream outputStream = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
            try
            {
                byte[] buffer = new byte[1024];
                // Reads in chunks of up to 1024 bytes until read returns -1 at end of stream.
                for (int bytesRead = inputStream.read(buffer); bytesRead != -1; bytesRead = inputStream.read(buffer))
                {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            finally
            {
                outputStream.close();
            }
        }
        finally
        {
            inputStream.close();
        }
        renameFile(context, tempFileName, fileName);
    }

    private static void renameFile(Context context, String fromFileName, String toFileName)
    {
        File fromFile = context.getFileStreamPath(fromFileName);
        File file = new File(fromFile.getParent(), toFileName);
        // Any old copy under the target name is deleted before the temporary file is renamed onto
        // it.
        if (file.exists())
        {
            context.deleteFile(toFileName);
        }

        fromFile.renameTo(file);
    }

    /**
     * Matching is by prefix, so a name such as "RJ-4230B" followed by a serial maps to RJ_4230B.
     * Because isSupportedModel tests the same prefixes, printImage never receives UNSUPPORTED.
     */
    private static PrinterInfo.Model deviceNameToModel(String deviceName)
    {
        if (deviceName.startsWith("RJ-4030"))
        {
            return PrinterInfo.Model.RJ_4030;
        }
        if (deviceName.startsWith("RJ-4230"))
        {
            return PrinterInfo.Model.RJ_4230B;
        }

        return PrinterInfo.Model.UNSUPPORTED;
    }

    private static boolean isSupportedModel(String deviceName)
    {
        // A bonded device may report no name
        if (deviceName == null)
        {
            return false;
        }
        return (deviceName.startsWith("RJ-4030") || (deviceName.startsWith("RJ-4230")));
    }

    private static boolean isConnected(BluetoothDevice bluetoothDevice)
    {
        boolean isConnected = false;
        // Each probe uses its own SDK printer object, separate from the one that prints the job.
        com.brother.ptouch.sdk.Printer printer = new com.brother.ptouch.sdk.Printer();
        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
        PrinterInfo printerInfo = printer.getPrinterInfo();
        printerInfo.printerModel = deviceNameToModel(bluetoothDevice.getName());
        printerInfo.macAddress = bluetoothDevice.getAddress();
        printerInfo.port = PrinterInfo.Port.BLUETOOTH;

        // The connection is closed as soon as it opens; success only shows that the printer at
        // this address answered.
        if (printer.startCommunication())
        {
            printer.endCommunication();
            isConnected = true;
        }

        return isConnected;
    }

    private CustomPaperInfo getCustomerPaperInfo(PrinterInfo.Model printerModel)
    {
        // Roll paper 102 mm wide, given in millimetres, with the other three size arguments set to
        // 0.
        return CustomPaperInfo.newCustomRollPaper(printerModel, Unit.Mm, 102f, 0, 0, 0);
    }
}
