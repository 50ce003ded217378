package com.zenverix.mobile.base.entities;

/**
 * Represents an Alert associated with a stop on a manifest.
 */
public class Alert
        implements
        IPrimaryKeyed
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * Alert constructor.
     */
    public Alert()
    {
        // An internal stop id of -1 and TriggerProximity.None mark an alert that is not yet tied
        // to a stop.
        this(new PrimaryKey(), -1, "", TriggerProximity.None, false);
    }

    /**
     * Alert constructor.
     * @param key The alert key.
     * @param internalStopId The internal stop id.
     * @param text The text containing information regarding the triggered alert.
     * @param triggerProximity The proximity which triggers the alert.
     * @param isAcknowledged Whether the user has acknowledged the alert.
     */
    public Alert(PrimaryKey key, long internalStopId, String text, TriggerProximity triggerProximity, boolean isAcknowledged)
    {
        _key = key;
        _internalStopId = internalStopId;
        _text = text;
        _triggerProximity = triggerProximity;
        _isAcknowledged = isAcknowledged;
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------

    
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setKey(PrimaryKey key)
    {
        _key = key;
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    public String getText()
    {
        return _text;
    }

    public void setText(String text)
    {
        _text = text;
    }

    public TriggerProximity getTriggerProximity()
    {
        return _triggerProximity;
    }

    public void setTriggerProximity(TriggerProximity triggerProximity)
    {
        _triggerProximity = triggerProximity;
    }

    public boolean isAcknowledged()
    {
        return _isAcknowledged;
    }

    public void setIsAcknowledged(boolean isAcknowledged)
    {
        _isAcknowledged = isAcknowledged;
    }

    /**
     * Equality ignores the primary key, so the same alert loaded under two different keys compares
     * equal. The hash code is built from the same fields that equality compares.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result;
        if (this == o)
        {
            result = true;
        }
        else if (o == null || getClass() != o.getClass())
        {
            result = false;
        }
        else
        {
            Alert alert = (Alert)o;

            if (_internalStopId != alert._internalStopId)
            {
                result = false;
            }
            else if (_isAcknowledged != alert._isAcknowledged)
            {
                result = false;
            }
            else
            {
                // The text comparison is null-safe: two null texts count as equal.
                if (_text != null ? !_text.equals(alert._text) : alert._text != null)
                {
                    result = false;
                }
                else if (_triggerProximity != alert._triggerProximity)
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = (int)(_internalStopId ^ (_internalStopId >>> 32));
        result = 31 * result + (_text != null ? _text.hashCode() : 0);
        result = 31 * result + (_triggerProximity != null ? _triggerProximity.hashCode() : 0);
        result = 31 * result + (_isAcknowledged ? 1 : 0);
        return result;
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private PrimaryKey _key;
    private long _internalStopId;
    private String _text;
    private TriggerProximity _triggerProximity;
    private boolean _isAcknowledged;

    //--------------------------------------------------------------------------------------------
    //Types
    //--------------------------------------------------------------------------------------------

    /**
     * Proximity to a stop which will cause the application to present an Alert to the user.
     */
    public enum TriggerProximity
    {
        /**
         * Provides the carrier the ability to be notified as the vehicle is heading toward the location.
         */
        Approaching,

        /**
         * Provides the carrier the ability to be notified when the vehicle is approaching the stop.
         */
        Arriving,

        /**
         * Provides the carrier the ability to be notified when the vehicle has arrived at the stop.
         */
        Arrived,

        /**
         * Provides the carrier the ability to be notified immediately.
         */
        None;

        /**
         * Converts an integer to it's corresponding {@code TriggerProximity} value.
         * @param value The value to convert.
         * @return The {@code TriggerProximity} value of {@code value}.
         */
        public static TriggerProximity fromInteger(int value)
        {
            final TriggerProximity[] allValues = TriggerProximity.values();
            return allValues[value];
        }
    }
}
