/*
 * Chooses the client id to report externally and compares ids that may differ only by a leading
 * "+1". getExternalClientId uses the stored internal id unless the forced phone number sync flag
 * is set, then tries the hardware provider, then falls back to the internal id.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.text.TextUtils;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.hardware.provisioning.HardwareClientIdProvider;

public class ClientIdProvider
{
    public static String getExternalClientId()
    {
        String externalClientId;
        // With the flag set, the internal id is skipped so the hardware id is tried first.
        if (ConfigurationManager.getInstance().getForcePhoneNumberSync())
        {
            externalClientId = "";
        }
        else
        {
            externalClientId = ConfigurationManager.getInstance().getInternalClientId();
        }

        if (TextUtils.isEmpty(externalClientId))
        {
            HardwareClientIdProvider provider =
                new HardwareClientIdProvider(ZenverixApplication.getInstance(), ConfigurationManager.getInstance().isDemo());
            externalClientId = provider.getID();

            // Even under forced sync, an empty hardware id falls back to the internal id, so the
            // result can still be empty.
            if (TextUtils.isEmpty(externalClientId))
            {
                externalClientId = ConfigurationManager.getInstance().getInternalClientId();
            }
        }

        return externalClientId;
    }

    public static boolean areClientIdsEqual(String internalClientId, String externalClientId)
    {
        boolean internalClientIdIsPlusOne = isPlusOneNumber(internalClientId);
        boolean externalClientIdIsPlusOne = isPlusOneNumber(externalClientId);

        // Example: "+15551234567" against "5551234567" strips the prefix and matches. When both or
        // neither carry it, the strings are compared as they are.
        if (internalClientIdIsPlusOne && !externalClientIdIsPlusOne)
        {
            return removePlusOne(internalClientId).equals(externalClientId);
        }
        else if (externalClientIdIsPlusOne && !internalClientIdIsPlusOne)
        {
            return removePlusOne(externalClientId).equals(internalClientId);
        }
        else
        {
            return internalClientId.equals(externalClientId);
        }
    }

    public static boolean isPlusOneNumber(String value)
    {
        // Checks only length and prefix, not digits, so any 12-character string starting "+1"
        // counts.
        return (value.length() == 12) && value.startsWith("+1");
    }

    @SuppressWarnings("SameParameterValue")
    public static String prependPlusOne(String value)
    {
        return "+1" + value;
    }

    public static String removePlusOne(String value)
    {
        //Call isPlusOneNumber() to validate the value passed in.  Don't just manipulate the value for proper results.
        return value.substring(2);
    }
}
