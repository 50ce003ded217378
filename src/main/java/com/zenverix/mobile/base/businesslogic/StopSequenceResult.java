package com.zenverix.mobile.base.businesslogic;

/**
 * Indicator that denotes the outcome results of a reordering change to Route/Stop sequences
 */
public enum StopSequenceResult
{
    /** Invalid request to sequence stops */
    Invalid,

    /** Requested sequence of Stops identical to the current sequence */
    Identical,

    /** Stops successfully resequenced */
    Updated,

    /** Changing the order of a stop that can't have its sequence changed. */
    InvalidChangeStopOrder,
}
