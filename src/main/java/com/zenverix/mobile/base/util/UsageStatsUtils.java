/*
 * Maps an app-standby bucket value from UsageStatsManager to a display name and to a minimum alarm
 * interval. Both methods compare the value with the framework's bucket constants in ascending
 * order using <=. A value therefore lands in the first bucket whose constant it does not exceed,
 * and values above the restricted bucket fall through to a fallback.
 */
package com.zenverix.mobile.base.util;

import android.app.usage.UsageStatsManager;

public final class UsageStatsUtils
{
    public static String bucketToString(int standbyBucket)
    {
        if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE)
        {
            return "STANDBY_BUCKET_ACTIVE";
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET)
        {
            return "STANDBY_BUCKET_WORKING_SET";
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT)
        {
            return "STANDBY_BUCKET_FREQUENT";
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_RARE)
        {
            return "STANDBY_BUCKET_RARE";
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
        {
            return "STANDBY_BUCKET_RESTRICTED";
        }

        // Values above the restricted bucket keep their raw number in the returned name.
        return "UNKNOWN_BUCKET_" + standbyBucket;
    }

    /**
     * Gets the minimum time interval this bucket's app is allowed to receive alarms, in ms.  0 means unlimited.
     * {@see UsageStatsManager}.
     */
    public static long getMinAlarmInterval(int standbyBucket)
    {
        // 600,000 ms and 1,800,000 ms. The L suffix makes the products long.
        final long TEN_MINUTES = 10 * 60 * 1000L;
        final long THIRTY_MINUTES = 30 * 60 * 1000L;

        // Values at or below the active bucket get 0, which means no minimum interval.
        if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE)
        {
            // Unlimited
            return 0L;
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET)
        {
            return TEN_MINUTES;
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT)
        {
            // The frequent, rare and restricted buckets all get the same 30-minute interval.
            return THIRTY_MINUTES;
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_RARE)
        {
            return THIRTY_MINUTES;
        }
        else if(standbyBucket <= UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
        {
            return THIRTY_MINUTES;
        }

        // Something unexpected
        return 0L;
    }
}
