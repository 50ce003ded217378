/*
 * Reads the auto arrive/depart settings from the ConfigurationManager singleton, giving each key a
 * default when it is absent, and decodes the integer-coded break and resequence policies into
 * enums. The instance stores no settings of its own: every getter queries the configuration again
 * on each call. A single shared instance is created lazily through a nested holder class, and the
 * private constructor keeps other code from making more.
 */
package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;

/**
 * Wraps the operational limits and generic parameters for the Auto Arrive/Depart functionality.
 */
public class Options
{
    /**
     * Policy for arriving at a break, stored in configuration as the integer 0 or 1.
     */
    public enum BreakArrivalType
    {
        AccordingToSequence(0),
        OnDutyStatusChange(1);

        private final int _value;

        BreakArrivalType(final int value)
        {
            _value = value;
        }

        /**
         * Any integer other than 0 or 1 falls back to AccordingToSequence instead of throwing; for
         * example, 5 yields AccordingToSequence.
         */
        public static BreakArrivalType fromInteger(final int value)
        {
            switch (value)
            {
                case 0:
                    return AccordingToSequence;
                case 1:
                    return OnDutyStatusChange;
            }

            return AccordingToSequence;
        }

        public int toInteger()
        {
            return _value;
        }
    }

    /**
     * Policy for departing a break, stored in configuration as 0, 1 or 2.
     */
    public enum BreakDepartureType
    {
        Manual(0),
        ByTime(1),
        ByGps(2);

        private final int _value;

        BreakDepartureType(final int value)
        {
            _value = value;
        }

        /**
         * Unmapped values fall back to ByGps, which is also the default getBreakDepartureMethod
         * passes when the key is absent; for example, -1 yields ByGps.
         */
        public static BreakDepartureType fromInteger(final int value)
        {
            switch (value)
            {
                case 0:
                    return Manual;
                case 1:
                    return ByTime;
                case 2:
                    return ByGps;
            }

            return ByGps;
        }

        public int toInteger()
        {
            return _value;
        }
    }

    /**
     * The policy applied to stops that were skipped on the manifest.
     */
    public enum ResequenceType
    {
        MoveToNext(0),

        MoveToLast(1),

        Cancel(2);

        private final int _value;

        ResequenceType(int value)
        {
            _value = value;
        }

        /**
         * Converts the given integer to a {@link ResequenceType} enumeration value.
         *
         * @param value an integer corresponding to a {@link ResequenceType} value.
         */
        public static ResequenceType fromInteger(int value)
        {
            switch (value)
            {
                case 0:
                    return MoveToNext;
                case 1:
                    return MoveToLast;
                case 2:
                    return Cancel;
            }

            // Out-of-range values such as 3 fall back to MoveToNext, matching the default supplied
            // by getStopResequenceMethod.
            return MoveToNext;
        }

        /**
         * Gets the integral value associated with the current instance.
         *
         * @return an integer value representing the current instance.
         */
        public int toInteger() {
            return _value;
        }
    }

    /**
     * Private so that the only instance is the one held by SingletonInstanceHolder.
     */
    private Options()
    {
    }

    public static Options getInstance()
    {
        return SingletonInstanceHolder.instance;
    }

    /**
     * True when at least one of the four automatic actions is switched on. With every key absent,
     * all four defaults are false, so this returns false.
     */
    public boolean isEnabled()
    {
        return (isAutoArriveStopsEnabled()
                || isAutoDepartStopsEnabled()
                || shouldAutoArriveDestination()
                || shouldAutoDepartOrigin());
    }

    public boolean isAutoArriveStopsEnabled()
    {
        return ConfigurationManager.getInstance().getValue("AUTOARRIVESTOPS", false);
    }
    
    public boolean isAutoDepartStopsEnabled()
    {
        return ConfigurationManager.getInstance().getValue("AUTODEPARTSTOPS", false);
    }

    /**
     * Defaults to 85 when the key is absent.
     */
    public int getMinimumRouteDurationPercent()
    {
        return ConfigurationManager.getInstance().getValue("AUTOMINIMUMROUTEDURATIONPERCENT", 85);
    }

    public boolean canAutoSequenceStops()
    {
        return ConfigurationManager.getInstance().getValue("AUTOSEQUENCING", true);
    }

    /**
     * Returns the policy for stops which were skipped on the manifest.
     *
     * @return a {@link ResequenceType} value which indicates how extraneous stops should be resequenced.
     */
    public ResequenceType getStopResequenceMethod()
    {
        // The stored integer goes through fromInteger, so an unmapped value still yields
        // MoveToNext.
        final int optionType = ConfigurationManager.getInstance().getValue("AUTOARRIVESKIPPEDOPTIONS",
                ResequenceType.MoveToNext.toInteger());

        return ResequenceType.fromInteger(optionType);
    }

    public BreakDepartureType getBreakDepartureMethod()
    {
        final ConfigurationManager config = ConfigurationManager.getInstance();
        // An absent key gives ByGps's code, 2, which decodes back to ByGps.
        final int optionType = config.getValue("AUTOARRIVEBREAKDEPARTOPTION",
                BreakDepartureType.ByGps.toInteger());

        return BreakDepartureType.fromInteger(optionType);
    }

    public BreakArrivalType getBreakArrivalMethod()
    {
        final ConfigurationManager config = ConfigurationManager.getInstance();
        // An absent key gives AccordingToSequence's code, 0.
        final int optionType = config.getValue("AUTOARRIVEBREAKARRIVALOPTION",
                BreakArrivalType.AccordingToSequence.toInteger());

        return BreakArrivalType.fromInteger(optionType);
    }

    /**
     * Gets the minimum speed that the system should be able to leave a stop at and be considered in transit.
     *
     * @return minimum speed in miles per hour.
     */
    public double getMinimumTransitSpeed()
    {
        // Defaults to 7.0 miles per hour when the key is absent.
        return ConfigurationManager.getInstance().getValue("AUTOMINIMUMTRANSITSPEED", 7.0);
    }

    /**
     * This minimum and the unknown-stop minimum below both default to 180 when their keys are
     * absent.
     */
    public int getMinimumServiceTime()
    {
        return ConfigurationManager.getInstance().getValue("AUTOMINSTOPTIME", 180);
    }

    public int getMinimumUnknownStopTime()
    {
        return ConfigurationManager.getInstance().getValue("AUTOMINUNKNOWNSTOPTIME", 180);
    }

    public boolean shouldAutoCancelStops()
    {
        return ConfigurationManager.getInstance().getValue("AUTOCANCELSTOPS", false);
    }

    public boolean shouldAutoDepartOrigin()
    {
        return ConfigurationManager.getInstance().getValue("AUTODEPARTORIGIN", false);
    }
    
    public boolean shouldAutoArriveDestination()
    {
        return ConfigurationManager.getInstance().getValue("AUTOARRIVEDESTINATION", false);
    }

    public boolean shouldUseMinStopTimeForDestinationArrival()
    {
        final ConfigurationManager config = ConfigurationManager.getInstance();

        return config.getValue("USEMINSTOPTIMEFORDESTINATION", false);
    }

	public boolean shouldPushBreaksAndLayovers()
	{
		return ConfigurationManager.getInstance().getValue("AUTOARRIVEPUSHBREAKS", false);
	}

	public boolean shouldUsePlannedCoarrivalSeq()
	{
		return ConfigurationManager.getInstance().getValue("AUTOPLANNEDCOARRIVALSEQUENCING", false);
	}

    public boolean shouldUseCentroidArrivalDetection()
    {
        // Arrival is always detected based on the service point's centroid.
        return true;
    }

    public boolean shouldGenerateNewStops()
    {
        final ConfigurationManager config = ConfigurationManager.getInstance();

        // Either of two separate keys turns on new-stop generation, and both default to false, so
        // an unset configuration returns false.
        return (config.getValue("USEAADFORONTRACK", false)
                || config.getValue("AUTOCREATEUNPLANNEDSERVICEABLESTOPS", false));
    }

    /**
     * Defaults to false, so auto depart does not wait for task completion unless the key is set.
     */
    public boolean shouldRequireTaskCompletionBeforeAutoDepart()
    {
        return ConfigurationManager.getInstance().getValue("REQUIRETASKCOMPLETEFORAUTODEPART", false);
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is built
     * lazily, and JVM class initialization ensures it is created once even when several threads
     * call getInstance.
     */
    private static final class SingletonInstanceHolder
    {
        static final Options instance = new Options();
    }
}
