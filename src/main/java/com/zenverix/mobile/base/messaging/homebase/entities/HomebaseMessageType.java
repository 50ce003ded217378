package com.zenverix.mobile.base.messaging.homebase.entities;

/**
 * The allowed message types
 *
 */
public enum HomebaseMessageType
{
    /**
     * Invalid
     */
    Invalid(-1),

    /**
     * Error
     */
    Error(18),

    /**
     * Lookup XMs information based on PIN
     */
    ConfigurationRequest(24),

    /**
     * XMs information for the specified PIN
     */
    ConfigurationResponse(25),

    /**
     * Send usage data for collection
     */
    Usage(35),

    /**
     * Request information if an upgrade is available
     */
    MobileUpgradeRequest(36),

    /**
     * Information about the upgrade availability and location
     */
    MobileUpgradeResponse(37),

    /**
     * Server response to the Usage request
     */
    UsageResponse(38);

    private final int _value;

    /**
     * Converts the enum value to a plain integer
     * @return The integer value of the enum
     */
    public int toInteger()
    {
        return _value;
    }

    /**
     * Converts the plain integer value to the correct MessageType enum
     * @param value The integer value to convert
     * @return The enum value of the type
     */
    public static HomebaseMessageType fromInteger(int value)
    {
        // Invalid is the fallback, so -1 and every unlisted code both map to Invalid.
        HomebaseMessageType result = HomebaseMessageType.Invalid;

        if (Error.toInteger() == value)
        {
            result = Error;
        }
        else if (ConfigurationRequest.toInteger() == value)
        {
            result = ConfigurationRequest;
        }
        else if (ConfigurationResponse.toInteger() == value)
        {
            result = ConfigurationResponse;
        }
        else if (Usage.toInteger() == value)
        {
            result = Usage;
        }
        else if (MobileUpgradeRequest.toInteger() == value)
        {
            result = MobileUpgradeRequest;
        }
        else if (MobileUpgradeResponse.toInteger() == value)
        {
            result = MobileUpgradeResponse;
        }
        else if (UsageResponse.toInteger() == value)
        {
            result = UsageResponse;
        }

        return result;
    }

    private HomebaseMessageType(int value)
    {
        _value = value;
    }
}
