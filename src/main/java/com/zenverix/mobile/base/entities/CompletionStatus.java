package com.zenverix.mobile.base.entities;

/**
 * The completion status of the service location
 */
public enum CompletionStatus
{
    /**
     * Identifies the "Incomplete" status (e.g. no activities).
     */
    Incomplete,

    /**
     * Identifies the "Partially Complete" status.
     */
    PartiallyComplete,

    /**
     * Identifies the "Complete" status (e.g. all activities present and complete).
     */
    Complete;

    /**
     * Complete also counts as partially complete, so this check means at least partially complete.
     */
    public boolean isPartiallyComplete()
    {
        return this == PartiallyComplete || this == Complete;
    }
}
