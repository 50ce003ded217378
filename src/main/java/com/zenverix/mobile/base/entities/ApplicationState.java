package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.util.Date;

/**
 * <p>Represents an item of data associated with the current state of driver activity that needs to be persisted across system resets.</p>
 */
public class ApplicationState
        implements
        IPrimaryKeyed
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * ApplicationState constructor.
     * @param name The name of the application state.
     */
    public ApplicationState(String name)
    {
        // A new state reads as unset, so the typed getters return their defaults until a value is
        // stored.
        _name = name;
        _value = "";
        _isNull = true;
        _key = new PrimaryKey();
        _syncLock = new Object();
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------

    
    /**
     * The name of the saved state.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setKey(PrimaryKey value)
    {
        _key = value;
    }

    /**
     * Saves the string value.
     * @param value The new value.
     */
    public void setValueAsString(String value)
    {
        // The value and the flag change together under the lock, so a reader never sees a cleared
        // flag paired with the old value.
        synchronized (_syncLock)
        {
            _value = value;
            _isNull = false;
        }
    }

    /**
     * Converts the stored string to an object.
     * @return The stored value.
     */
    public String getValueAsString()
    {
        return getValueAsString("");
    }

    /**
     * Converts the object to a string and saves the stored string.
     * @param value The new value.
     */
    public void setValueAsDouble(double value)
    {
        setValueAsString(String.valueOf(value));
    }

    /**
     * Converts the stored string to an object.
     * @return The stored value.
     */
    public double getValueAsDouble()
    {
        // An unset state reads as "0". A stored string that does not parse throws
        // NumberFormatException.
        return Double.valueOf(getValueAsString("0"));
    }

    /**
     * Converts the object to a string and saves the stored string.
     * @param value The new value.
     */
    public void setValueAsInteger(int value)
    {
        setValueAsString(String.valueOf(value));
    }

    /**
     * Converts the stored string to an object.
     * @return The stored value.
     */
    public int getValueAsInteger()
    {
        return Integer.valueOf(getValueAsString("0"));
    }

    /**
     * Converts the object to a string and saves the stored string.
     * @param value The new value.
     */
    public void setValueAsBoolean(boolean value)
    {
        setValueAsString(String.valueOf(value));
    }

    /**
     * Converts the stored string to an object.
     * @return The stored value.
     */
    public boolean getValueAsBoolean()
    {
        return Boolean.valueOf(getValueAsString("false"));
    }

    /**
     * Converts the object to a string and saves the stored string.
     * @param value The new value.
     */
    public void setValueAsDate(Date value)
    {
        // Null is stored as a set value of null, which getValueAsDate turns back into null. The
        // date is kept as epoch milliseconds, for example 1000 stands for one second after the
        // epoch.
        setValueAsString(value == null ? null : String.valueOf(value.getTime()));
    }

    /**
     * Converts the stored string to an object.
     * @return The stored value. Could be null.
     */
    public Date getValueAsDate()
    {
        String strValue = getValueAsString();
        Date dateValue;

        // This check covers both an unset state, which returns "", and a stored null.
        if (TextUtils.isEmpty(strValue))
        {
            dateValue = null;
        }
        else
        {
            dateValue = new Date(Long.valueOf(strValue));
        }

        return dateValue;
    }

    /**
     * Gets the stored string.
     * @param defaultValue Returns if no value is stored.
     * @return The stored value, or {@code defaultValue} if none is stored.
     */
    private String getValueAsString(String defaultValue)
    {
        synchronized (_syncLock)
        {
            String value = defaultValue;
            if (!_isNull)
            {
                value = _value;
            }
            return value;
        }
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private boolean _isNull;
    private String _value;
    private final String _name;
    private PrimaryKey _key;
    private Object _syncLock;
}
