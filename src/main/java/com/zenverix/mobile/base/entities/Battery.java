package com.zenverix.mobile.base.entities;

/**
 * Represents the Battery of the Mobile device.
 */
public class Battery
{
    //--------------------------------------------------------------------------------------------
    //Constants
    //--------------------------------------------------------------------------------------------

    /**
     * Numeric value indicating the battery charge is unknown.
     */
    public static final long UNKNOWN_CHARGE = -1;

    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------

    /**
     * Battery constructor.
     * @param charge The percentage of charge remaining.
     * @param chargeStatus The charging status of the battery.
     * @param chargeSource The type of charging unit used to charge the battery.
     * @param currentHealth The health of the battery.
     */
    public Battery(double charge, ChargingStatus chargeStatus, ChargingSource chargeSource, Health currentHealth)
    {
        _charge = charge;
        _chargeStatus = chargeStatus;
        _chargeSource = chargeSource;
        _currentHealth = currentHealth;
    }

    /**
     * Battery constructor.
     */
    public Battery()
    {
        // The no-argument constructor starts with every field marked unknown; callers fill them in
        // through the setters.
        this(UNKNOWN_CHARGE, ChargingStatus.Unknown, ChargingSource.Unknown, Health.Unknown);
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    public double getCharge()
    {
        return _charge;
    }

    public void setCharge(double charge)
    {
        _charge = charge;
    }

    public ChargingStatus getChargeStatus()
    {
        return _chargeStatus;
    }

    public void setChargeStatus(ChargingStatus chargeStatus)
    {
        _chargeStatus = chargeStatus;
    }

    public ChargingSource getChargeSource()
    {
        return _chargeSource;
    }

    public void setChargeSource(ChargingSource chargeSource)
    {
        _chargeSource = chargeSource;
    }

    public Health getCurrentHealth()
    {
        return _currentHealth;
    }

    public void setCurrentHealth(Health currentHealth)
    {
        _currentHealth = currentHealth;
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private double _charge;
    private ChargingStatus _chargeStatus;
    private ChargingSource _chargeSource;
    private Health _currentHealth;

    //--------------------------------------------------------------------------------------------
    //Types
    //--------------------------------------------------------------------------------------------

    /**
     * Charging status of Battery.
     */
    public enum ChargingStatus
    {
        /**
         * Unknown status.
         */
        Unknown,

        /**
         * Battery is not charging.
         */
        NotCharging,

        /**
         * Battery is charging.
         */
        Charging,

        /**
         * A fully charged battery.
         */
        Full;
    }

    /**
     * Method of charging used.
     */
    public enum ChargingSource
    {
        /**
         * Unknown status.
         */
        Unknown,

        /**
         * Battery is not charging.
         */
        Unplugged,

        /**
         * Charging over USB.
         */
        USB,

        /**
         * Charging over AC.
         */
        AC
    }

    /**
     * Battery health status.
     */
    public enum Health
    {
        /**
         * Unknown status.
         */
        Unknown,

        /**
         * Battery is cold.
         */
        Cold,

        /**
         * Battery is dead.
         */
        Dead,

        /**
         * Battery is good.
         */
        Good,

        /**
         * Battery voltage has been exceeded.
         */
        Overvoltage,

        /**
         * Battery is overheated.
         */
        Overheat,

        /**
         * Battery is experiencing an unspecified failure.
         */
        UnspecifiedFailure
    }
}
