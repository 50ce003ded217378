/*
 * Maps duty states to integer codes and short text codes, and tells which states count as on duty.
 */
package com.zenverix.mobile.base.entities;

public enum DutyStatus
{
    None(0),
    OFF(1),
    SLEEP(2),
    DRIVE(3),
    ON(4);

    private static final String OFF_STRING = "OFF";
    private static final String SLEEP_STRING = "SB";
    private static final String DRIVE_STRING = "D";
    private static final String ON_STRING = "ON";

    
    /**
     * Searches the codes in order. An unknown code such as 7 falls back to OFF, not None, while 0
     * maps to None.
     */
    public static DutyStatus fromInteger(int value)
    {
        for (DutyStatus status: values())
        {
            if (status.toInteger() == value)
                return status;
        }

        return OFF;
    }

    /**
     * Matches the short codes without regard to case, so "sb" gives SLEEP; other text gives None,
     * and a null value throws.
     */
    public static DutyStatus fromString(String value)
    {
        if (value.equalsIgnoreCase(OFF_STRING))
            return OFF;
        if (value.equalsIgnoreCase(SLEEP_STRING))
            return SLEEP;
        if (value.equalsIgnoreCase(DRIVE_STRING))
            return DRIVE;
        if (value.equalsIgnoreCase(ON_STRING))
            return ON;

        return None;
    }

    private final int _value;

    DutyStatus(int value)
    {
        _value = value;
    }

    public int toInteger()
    {
        return _value;
    }


    /**
     * Depends on code order: DRIVE (3) and ON (4) are on duty, while None, OFF and SLEEP are not.
     */
    public boolean isOnDuty()
    {
        return _value >= DRIVE._value;
    }
}
