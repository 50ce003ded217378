package com.zenverix.mobile.base.messaging.homebase.entities;

/**
 * The MessageFactory class, to control the creation of message instances according to message type
 *
 */
public class HomebaseMessageFactory
{
    /**
     * Creates an object instance, according to the given type
     * @param type The type of message instance to create
     * @return The instance created (or null if not handled)
     */
    public static HomebaseMessage create(HomebaseMessageType type)
    {
        HomebaseMessage result = null;

        switch (type)
        {
            case ConfigurationResponse:
                result = new HomebaseConfigResponse();
                break;
            case ConfigurationRequest:
                result = new HomebaseConfigRequest();
                break;
            case MobileUpgradeRequest:
                result = new HomebaseMobileUpgradeRequest();
                break;
            case MobileUpgradeResponse:
                result = new HomebaseMobileUpgradeResponse();
                break;
            case Usage:
                result = new HomebaseUsageNotification();
                break;
            case UsageResponse:
                result = new HomebaseUsageResponse();
                break;

            // Unsupported type
            case Invalid:
            case Error:
                result = null;
        }
        return result;
    }
    
}
