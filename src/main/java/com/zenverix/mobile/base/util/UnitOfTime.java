/*
 * Each constant implements the to* methods for its own unit. Converting to a finer unit
 * multiplies, and converting to a coarser unit divides with integer truncation. convert(duration,
 * sourceUnit) asks the source unit to express the duration in the receiving constant's unit, so
 * the conversion always runs from the argument's unit into the constant's unit.
 */
package com.zenverix.mobile.base.util;

/**
 * This enum mirrors {@link java.util.concurrent.TimeUnit TimeUnit}.
 */
public enum UnitOfTime
{
    Days
    {
        public long toDays(long duration)
        {
            return duration;
        }
        public long toHours(long duration)
        {
            return duration * HOURS_PER_DAY;
        }
        public long toMinutes(long duration)
        {
            return duration * MINUTES_PER_DAY;
        }
        public long toSeconds(long duration)
        {
            return duration * SECONDS_PER_DAY;
        }
        public long toMilliseconds(long duration)
        {
            // Unchecked long multiplication, so a duration large enough to pass Long.MAX_VALUE
            // wraps around instead of clamping.
            return duration * MILLIS_PER_DAY;
        }
        public long convert(long duration, UnitOfTime unit)
        {
            // Delegates to the source unit. For example, Days.convert(49, Hours) calls
            // Hours.toDays(49), which is 49 / 24 = 2.
            return unit.toDays(duration);
        }
    },
    Hours
    {
        public long toDays(long duration)
        {
            // Integer division truncates toward zero: 47 hours gives 1 day and -25 hours gives -1.
            return duration / HOURS_PER_DAY;
        }
        public long toHours(long duration)
        {
            return duration;
        }
        public long toMinutes(long duration)
        {
            return duration * MINUTES_PER_HOUR;
        }
        public long toSeconds(long duration)
        {
            return duration * SECONDS_PER_HOUR;
        }
        public long toMilliseconds(long duration)
        {
            return duration * MILLIS_PER_HOUR;
        }
        public long convert(long duration, UnitOfTime unit)
        {
            return unit.toHours(duration);
        }
    },
    Minutes
    {
        public long toDays(long duration)
        {
            return duration / MINUTES_PER_DAY;
        }
        public long toHours(long duration)
        {
            return duration / MINUTES_PER_HOUR;
        }
        public long toMinutes(long duration)
        {
            return duration;
        }
        public long toSeconds(long duration)
        {
            return duration * SECONDS_PER_MINUTE;
        }
        public long toMilliseconds(long duration)
        {
            return duration * MILLIS_PER_MINUTE;
        }
        public long convert(long d, UnitOfTime u)
        {
            return u.toMinutes(d);
        }
    },
    Seconds
    {
        public long toDays(long duration)
        {
            return duration / SECONDS_PER_DAY;
        }
        public long toHours(long duration)
        {
            return duration / SECONDS_PER_HOUR;
        }
        public long toMinutes(long duration)
        {
            return duration / SECONDS_PER_MINUTE;
        }
        public long toSeconds(long duration)
        {
            return duration;
        }
        public long toMilliseconds(long duration)
        {
            return duration * MILLIS_PER_SECOND;
        }
        public long convert(long duration, UnitOfTime unit)
        {
            return unit.toSeconds(duration);
        }
    },
    Milliseconds
    {
        public long toDays(long duration)
        {
            return duration / MILLIS_PER_DAY;
        }
        public long toHours(long duration)
        {
            return duration / MILLIS_PER_HOUR;
        }
        public long toMinutes(long duration)
        {
            return duration / MILLIS_PER_MINUTE;
        }
        public long toSeconds(long duration)
        {
            return duration / MILLIS_PER_SECOND;
        }
        public long toMilliseconds(long duration)
        {
            return duration;
        }
        public long convert(long duration, UnitOfTime unit)
        {
            return unit.toMilliseconds(duration);
        }
    };


    /**
     * The derived constants are built by multiplication. They come to 1,440 minutes per day, 3,600
     * seconds per hour, 86,400 seconds per day and 86,400,000 ms per day, all of which fit in an
     * int.
     */
    public static final int HOURS_PER_DAY = 24;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * HOURS_PER_DAY;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final int MILLIS_PER_HOUR = MILLIS_PER_SECOND * SECONDS_PER_HOUR;
    public static final int MILLIS_PER_DAY = MILLIS_PER_SECOND * SECONDS_PER_DAY;


    /**
     * Returns sourceDuration, measured in sourceUnit, expressed in this constant's unit.
     */
    public abstract long convert(long sourceDuration, UnitOfTime sourceUnit);

    public abstract long toDays(long duration);

    public abstract long toHours(long duration);

    public abstract long toMinutes(long duration);

    public abstract long toSeconds(long duration);

    public abstract long toMilliseconds(long duration);
}
