package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;

import com.zenverix.mobile.base.util.BaseConfigurationManager;

/**
 * Controls Homebase configuration
 */

public class HomebaseConfigurationManager extends BaseConfigurationManager
{
    /**
     * Uses the fully qualified class name as the configuration store name.
     */
    private static final String CONFIGURATION_NAME = HomebaseConfigurationManager.class.getName();
    private static final String XRS_INTEGRATION_ENABLED_STRING = "XRSINTEGRATIONENABLED";

    /**
     * Constructor that uses the default configuration file name
     * @param context the application context
     */
    public HomebaseConfigurationManager(Context context)
    {
        super(context, CONFIGURATION_NAME);
    }

    /**
     * Returns whether or not XRS integration is enabled
     * @return True if XRS integration is enabled
     */
    public boolean isXRSIntegrationEnabled()
    {
        // Missing or unparseable values default to false.
        return getStringAsBoolean(XRS_INTEGRATION_ENABLED_STRING, false);
    }
}
