package com.zenverix.mobile.base.hardware;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Class to expose phone APIs
 */
public class Phone
{
    /**
     * Shared by all calls, so log output from this class appears under the "Phone" tag.
     */
    private static final ILog _logger = LogManager.getLogger("Phone");

    /**
     * Returns the phone number found on the SIM. Note that this call may fail based on the device model, carrier, firmware, etc.
     * @param context A Context object
     * @return A phone number (if available)
     */
    public static String getNumber(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephonyManager.getLine1Number();

        if (number != null)
        {
            // Strip leading '1' if present.
            if (number.length() == 11 && number.startsWith("1"))
            {
                number = number.substring(1);
            }

            _logger.debugFormat("Phone number: %s", number);
        }
        else
        {
            _logger.warn("getNumber no phone number available");
        }

        // May be null when the SIM or carrier does not expose the number, so callers must handle
        // null.
        return number;
    }
}
