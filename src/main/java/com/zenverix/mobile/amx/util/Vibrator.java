package com.zenverix.mobile.amx.util;

import android.content.Context;

/**
 * Wrapper class for Vibrator implementation. This class implements a subset of
 * methods that exist within the Vibrator implementation
 */
public class Vibrator
{
    //region Private Members
    private final android.os.Vibrator _delegate;
    //endregion

    //region Public Methods

    public boolean hasVibrator()
    {
        return _delegate.hasVibrator();
    }

    /**
     * Forwards a single vibration of the given duration in milliseconds to the system vibrator.
     */
    public void vibrate(final long milliseconds)
    {
        _delegate.vibrate(milliseconds);
    }

    /**
     * In the platform API, repeat is the index in pattern to loop from, and -1 plays the pattern
     * once.
     */
    public void vibrate(final long[] pattern, final int repeat)
    {
        _delegate.vibrate(pattern, repeat);
    }
    //endregion

    //region Ctors & Initialization
    public Vibrator(Context context)
    {
        // Resolved once per wrapper; all calls go to this system service instance.
        _delegate =
            (android.os.Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
    }
    //endregion
}
