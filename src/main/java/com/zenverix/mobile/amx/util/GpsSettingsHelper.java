package com.zenverix.mobile.amx.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public final class GpsSettingsHelper
{
    private GpsSettingsHelper()
    { }

    /**
     * Indicates whether or not the GPS is enabled on the device.
     * @param context The context to use for determining the status of the GPS on the device.
     * @return true if the GPS is enabled on the device
     */
    public static boolean isGpsEnable(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports only the GPS provider; network-based location is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Result of the first query, kept for the rest of the process; null means not yet checked.
     */
    private static Boolean _settingsActivityExists;
    /**
     * Indicates whether or not the activity that allows a user to edit the GPS settings exists.
     * @param context The context to use for determining the existence of the Activity
     * @return true if the GPS Settings activity exists on the device
     */
    public static boolean isGpsSettingsActivityAvailable(Context context)
    {
        if (_settingsActivityExists == null)
        {
            _settingsActivityExists = context.getPackageManager().queryIntentActivities(getGpsSettingsActivityIntent(), 0).size() > 0;
        }
        return _settingsActivityExists;
    }

    /**
     * Creates the proper intent to launch the GPS settings View
     * @return An intent which can be used by startActivity to launch the GPS settings View
     */
    public static Intent getGpsSettingsActivityIntent()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets callers start this intent from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
