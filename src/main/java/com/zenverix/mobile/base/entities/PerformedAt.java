package com.zenverix.mobile.base.entities;

/**
 * An enumeration representing the points at which steps of a script are to be run
 */
public enum PerformedAt
{
    /**
     * Indicates that this particular script has no reason to run
     */
    None,

    /**
     * Indicates that this particular script should be run before the selected route executes
     */
    PreRoute,

    /**
     * Indicates that this particular script should be run after the selected route executes
     */
    PostRoute,

    /**
     * Indicates that this particular script should be run after each stop completes
     */
    Stop,

    /**
     * Indicates that this particular script should be run after each order completes
     */
    Order,

    /**
     * Indicates that this particular script should be run after each line item completes
     */
    LineItem,

    /**
     * Indicates that this particular script may be run at any time
     */
    Anytime,

    /**
     * Indicates that this particular script should be run after each stop group or stop completes
     */
    StopOrGroup,

    /**
     * Indicates that this particular script should be run as part of the launching of AMX mobile
     */
    PreStart,

    /**
     * Indicates that this particular script should be run as part of the shutdown of AMX mobile
     */
    PreLogout;

    /**
     * Any value outside 0 to 9 throws ArrayIndexOutOfBoundsException; the mapping depends on
     * declaration order.
     */
    public static PerformedAt fromInteger(int value)
    {
        return PerformedAt.values()[value];
    }

    /**
     * Anytime, PreStart, PreLogout and None belong to neither a stop nor a route.
     */
    public boolean isAssociatedWithStop()
    {
        return this == PerformedAt.StopOrGroup || this == PerformedAt.Stop || this == PerformedAt.Order || this == PerformedAt.LineItem;
    }

    public boolean isAssociatedWithRoute()
    {
        return this == PerformedAt.PreRoute || this == PerformedAt.PostRoute || this == PerformedAt.Stop || this == PerformedAt.StopOrGroup || this == PerformedAt.Order || this == PerformedAt.LineItem;
    }

    /**
     * Ordinal-based, so stored values change if constants are reordered or inserted.
     */
    public int toInteger()
    {
        return ordinal();
    }
}
