package com.zenverix.mobile.base.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Provides access to information about the Device
 */
public class Platform
{
    /**
     * Brand and manufacturer checks that use contains() are case sensitive, so these literals must
     * match the reported casing exactly.
     */
    private static final String BRAND_MOTOROLA = "Motorola";

    /**
     * Kept lower case because isAPanasonicDevice lowercases both values before comparing.
     */
    private static final String MANUFACTURER_PANASONIC = "panasonic";
    private static final String MANUFACTURER_DATALOGIC = "Datalogic";
    private static final String MANUFACTURER_ZEBRA = "Zebra";
    private static final String MANUFACTURER_MICROSOFT_EMULATOR = "VS Emulator";
    private static final String MANUFACTURER_GENYMOTION = "Genymotion";
    private static final String MANUFACTURER_HONEYWELL = "Honeywell";
    /**
     * Also used by getShortOEMInformation, which compares against an upper-cased string, so this
     * value must stay upper case.
     */
    private static final String MANUFACTURER_SAMSUNG = "SAMSUNG";
    private static final String MANUFACTURER_MOTOROLA = "Motorola";
    private static final String MANUFACTURER_SONIM = "Sonim";
    private static final String MANUFACTURER_INTERMEC = "Intermec";

    /**
     * Surrounding spaces keep this from matching model names that merely contain the letters SDK.
     */
    private static final String MODEL_EMULATOR = " SDK ";
    private static final String MODEL_INTERMEC_CN51 = "CN51";
    private static final String MODEL_HONEYWELL_CT60 = "CT60";
    private static final String MODEL_HONEYWELL_CT50 = "CT50";
    private static final String MODEL_HONEYWELL_EDA50 = "EDA50";

    /**
     * Gets the underlying platform information relative to the platform's manufacturer and model (if applicable)
     *
     * @return Human readable public facing OEM and model string relative to the current platform
     */
    public static String getOEMInformation()
    {
        // Locale.US keeps the format independent of the device language.
        return String.format(Locale.US, "%s %s", Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Obtains the (up to) 16 character OEM information string
     *
     * @return OEM information string limited to 16 characters (truncates remaining if longer than 16 characters)
     */
    public static String getShortOEMInformation()
    {
        // Upper-casing first lets the replacements below match regardless of how the manufacturer
        // reports its name.
        String OEMInfo = getOEMInformation();
        OEMInfo = OEMInfo.toUpperCase(Locale.US);

        // Shorten unknown to UNK
        OEMInfo = OEMInfo.replace("UNKNOWN", "UNK");

        // Shorten SAMSUNG to SAM to allow room for model designation
        OEMInfo = OEMInfo.replace(MANUFACTURER_SAMSUNG, "SAM");

        // Shorten Honeywell
        OEMInfo = OEMInfo.replace("HONEYWELL", "HWL");

        // Anything still longer is cut to its first 16 characters, so the end of the model may be
        // lost.
        if (OEMInfo.length() > 16)
        {
            return OEMInfo.substring(0, 16);
        }

        return OEMInfo;
    }

    /**
     * The manufacturer of the device
     *
     * @return String containing the manufacturer, if known
     */
    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * The brand of the device
     *
     * @return String containing the brand, if known
     */
    public static String getBrand()
    {
        return Build.BRAND;
    }

    /**
     * Determines if the app is being run on an emulator or genymotion device
     *
     * @return True if the app is being run on an emulator or genymotion device
     */
    public static boolean isEmulator()
    {
        // Any one of three matches counts: the model contains " SDK ", or the manufacturer
        // contains either emulator name.
        return Build.MODEL.contains(MODEL_EMULATOR) || getManufacturer().contains(MANUFACTURER_MICROSOFT_EMULATOR) || getManufacturer().contains(MANUFACTURER_GENYMOTION);
    }

    /**
     * Determines whether the current platform is a Honeywell device
     *
     * @return true if the app is being run on a Honeywell device; otherwise false
     */
    public static boolean isAHoneywellDevice()
    {
        return getManufacturer().contains(MANUFACTURER_HONEYWELL);
    }

    /**
     * Determines if the current platform is AIDC-capable within the Honeywell or Intermec product lines
     *
     * @return True if the app is being run on a device supporting AIDC
     */
    public static boolean isAHoneywellOrIntermecAIDCDevice()
    {
        // All Honeywell devices are AIDC capable
        return isAHoneywellDevice() ||

               // Only the following Intermec models support AIDC
               isAnIntermecDevice() && (Build.MODEL.equalsIgnoreCase(MODEL_HONEYWELL_CT50) ||
                                        Build.MODEL.equalsIgnoreCase(MODEL_HONEYWELL_CT60) ||
                                        Build.MODEL.toUpperCase(Locale.US).contains(MODEL_HONEYWELL_EDA50) ||
                                        Build.MODEL.toUpperCase(Locale.US).contains(MODEL_INTERMEC_CN51));

    }

    /**
     * Determines if the device is a Motorola device based on the brand or manufacturer
     * @return True if the device brand or manufacturer is Motorola
     */
    public static boolean isAMotorolaDevice()
    {
        // Either field is enough, since some devices report Motorola only in one of them.
        return getBrand().contains(BRAND_MOTOROLA) || getManufacturer().contains(MANUFACTURER_MOTOROLA);
    }

    /**
     * Determines if the device is a Zebra device based on the manufacturer.
     * @return True if the device manufacturer is Zebra is found
     */
    public static boolean isAZebraDevice()
    {
        return getManufacturer().contains(MANUFACTURER_ZEBRA);
    }

    /**
     * Determines if the device is a Panasonic device based on the brand or manufacturer.
     * @return True if the device brand or manufacturer is Panasonic
     */
    public static boolean isAPanasonicDevice()
    {
        // Lowercases both fields so any casing of Panasonic matches.
        return getBrand().toLowerCase(Locale.US).contains(MANUFACTURER_PANASONIC) ||
                getManufacturer().toLowerCase(Locale.US).contains(MANUFACTURER_PANASONIC);
    }

    /**
     * Determines if the current device is a Sonim device
     *
     * @return True if the app is being run on a Sonim brand platform; otherwise, false
     */
    public static boolean isASonimDevice()
    {
        return getManufacturer().contains(MANUFACTURER_SONIM);
    }

    /**
     * Determines if the current device is an Intermec device
     *
     * @return True if the app is being run on an Intermec brand platform; otherwise, false
     */
    public static boolean isAnIntermecDevice()
    {
        // Unlike the other checks this tests the brand, and requires a whole-string match that
        // ignores case.
        return getBrand().equalsIgnoreCase(MANUFACTURER_INTERMEC);
    }

    /**
     * Determines if the device is a Datalogic device based on its manufacturer.
     *
     * @return True if the device manufacturer is Datalogic is found
     */
    public static boolean isADatalogicDevice()
    {
        return getManufacturer().contains(MANUFACTURER_DATALOGIC);
    }


    /**
     * Determine whether device has a back facing camera.
     *
     * @return true if device has a back facing camera; otherwise false
     */
    public static boolean hasBackCamera(Context context)
    {
        // FEATURE_CAMERA refers to the rear-facing camera, so a device with only a front camera
        // returns false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Checks for the existence of a cell radio on the device by checking for the presence of the <code>PackageManager.FEATURE_TELEPHONY</code> flag
     * @return True if a cell radio is present
     */
    public static boolean isCellRadioAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
