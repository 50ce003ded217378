/*
 * A data holder whose constructor fills the four text fields with empty strings, so they are not
 * null unless a setter is passed null. The numbers start at 0 and the flags at false. Only id and
 * localizedTitle have getters, and the other fields have setters only.
 */
package com.zenverix.mobile.base.entities;

/**
 * One hours-of-service clock of DutyClocks. The field names are the JSON names when DutyClocks is
 * sent as JSON, so they keep no prefix. The text fields default to empty strings.
 */
public class DutyClock
{
    private String id;
    private String type;
    private String localizedTitle;
    private String valueFormatted;
    /**
     * value is a double while maxValue is an int, and nothing here checks that value stays within
     * maxValue.
     */
    private double value;
    private int maxValue;
    private int sequence;
    private boolean inViolation;
    private boolean available;

    public DutyClock()
    {
        id = "";
        type = "";
        localizedTitle = "";
        valueFormatted = "";
    }

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    public String getLocalizedTitle()
    {
        return localizedTitle;
    }

    public void setLocalizedTitle(final String localizedTitle)
    {
        this.localizedTitle = localizedTitle;
    }

    public void setValueFormatted(final String valueFormatted)
    {
        this.valueFormatted = valueFormatted;
    }

    public void setValue(final double value)
    {
        this.value = value;
    }

    public void setMaxValue(final int maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setSequence(final int sequence)
    {
        this.sequence = sequence;
    }

    public void setInViolation(final boolean inViolation)
    {
        this.inViolation = inViolation;
    }

    public void setAvailable(final boolean available)
    {
        this.available = available;
    }
}
