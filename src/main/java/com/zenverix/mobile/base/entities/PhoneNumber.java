package com.zenverix.mobile.base.entities;

/**
 * A class representing a telephone number.
 * 
 */
public class PhoneNumber
{
    private static final String NullPhoneNumber = "";

    private String _phoneNumber;

    public PhoneNumber()
    {
        this(NullPhoneNumber);
    }

    public PhoneNumber(String phoneNumber)
    {
        setPhoneNumber(phoneNumber);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return _phoneNumber;
    }

    /**
     * Retrieves the phone number.
     * 
     * @return A string containing the phone number.
     */
    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    public static boolean isValid(String phoneNumberString)
    {
        // Digits only, 7 to 15 of them; spaces, dashes or a leading plus fail. A null argument
        // throws.
        return phoneNumberString.matches("\\d{7,15}");
    }

    /**
     * Indicates whether the phone number string is valid. A valid phone number must
     * be exclusively numeric and have 7-15 digits.
     * 
     * @return True if the phone number string is valid; false otherwise.
     */
    public boolean isValid()
    {
        return _phoneNumber != null && isValid(_phoneNumber);
    }

    /**
     * Indicates whether the phone number has a value of any kind, including an invalid value.
     * 
     * @return True if a value has been set; false otherwise.
     */
    public boolean hasValue()
    {
        // An empty string counts as no value; whitespace-only input is trimmed to empty by the
        // setter.
        return _phoneNumber != null && !NullPhoneNumber.equals(_phoneNumber);
    }

    /**
     * Sets the phone number string.
     * 
     * @param phoneNumberString The value to which the inner phone number string is to be set.
     */
    public void setPhoneNumber(String phoneNumberString)
    {
        if (phoneNumberString != null)
        {
            // Trims surrounding whitespace; null is stored as the empty string, so the field is
            // never null after construction.
            _phoneNumber = phoneNumberString.trim();
        }
        else
        {
            _phoneNumber = NullPhoneNumber;
        }
    }
}
