package com.zenverix.mobile.base.entities;

/**
 * Identifies the application brand.
 */
public enum ApplicationBrand
{
    /**
     * Identifies the Zenverix brand.
     */
    Zenverix(0),

    /**
     * Identifies the Dorderix brand.
     */
    Dorderix(1);

    /**
     * Converts an integer to it's corresponding {@code ApplicationBrand} value.
     * @param value The value to convert.
     * @return The {@code ApplicationBrand} value of {@code value}.
     */
    public static ApplicationBrand fromInteger(int value)
    {
        ApplicationBrand brand;
        if(value == Dorderix.toInteger())
        {
            brand = Dorderix;
        }
        else if(value == Zenverix.toInteger())
        {
            brand = Zenverix;
        }
        else
        {
            // Any integer other than 0 or 1 maps to the default brand, Zenverix.
            brand = getDefaultBrand();
        }
        return brand;
    }

    /**
     * Null, an unknown name, or a name in the wrong case all fall back to the default brand
     * instead of throwing.
     */
    public static ApplicationBrand fromString(String sourceBrand)
    {
        try
        {
            return ApplicationBrand.valueOf(sourceBrand);
        }
        catch (Exception ex)
        {
            //bury
        }
        return getDefaultBrand();
    }

    /**
     * Gets the default application brand
     * @return Default brand value
     */
    public static ApplicationBrand getDefaultBrand()
    {
        return Zenverix;
    }

    /**
     * Converts the {@code ApplicationBrand} value to an integer.
     * @return The {@code ApplicationBrand} value as an integer.
     */
    public int toInteger()
    {
        return _value;
    }

    private ApplicationBrand(int value)
    {
        _value = value;
    }

    private int _value;
}
