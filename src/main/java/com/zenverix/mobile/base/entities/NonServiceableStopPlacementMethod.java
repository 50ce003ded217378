package com.zenverix.mobile.base.entities;

/**
 * An enumeration representing the ways in which a driver may choose to place a stop when entering a non-serviceable reason code.
 */
public enum NonServiceableStopPlacementMethod
{
    /**
     * The means of placing the stop has not been specified or is not relevant.
     */
    Unspecified,

    /**
     * The current stop should be completed after selecting the reason code.
     */
    CompleteCurrentStop,

    /**
     * The current stop should be undelivered after selecting the reason code.
     */
    UndeliverCurrentStop,

    /**
     * The current stop should be suspended after selecting the reason code.
     */
    SuspendCurrentStop
}
