/*
 * Routes diagnostic messages to the Android log under one fixed tag, choosing debug, warning,
 * error or verbose priority from a numeric level.
 */
package com.zenverix.mobile.base.hardware.datacollection.socketmobile;

import android.util.Log;

public final class Debug {
    private static String kTag = "SingleEntry";

    static final int kLevelTrace = 1;
    static final int kLevelWarning = 2;
    static final int kLevelError = 3;

    /**
     * Any level other than the three constants, 0 for example, falls through to verbose.
     */
    static void MSG(int level, String msg ) {
        if( level == kLevelTrace )
            Log.d( kTag, msg );
        else if( level == kLevelWarning )
            Log.w( kTag, msg );
        else if( level == kLevelError )
            Log.e( kTag, msg );
        else
            Log.v( kTag, msg );
    }
}
