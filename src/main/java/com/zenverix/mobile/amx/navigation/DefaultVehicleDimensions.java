package com.zenverix.mobile.amx.navigation;

/**
 * Default vehicle dimensions for use by navigation providers.
 */
public class DefaultVehicleDimensions {
    /**
     * weight in pounds
     */
    public final static double WEIGHT_LB = 80000.0;
    /**
     * height in feet
     */
    public final static double HEIGHT_FT = 13.5;
    /**
     * width in feet
     */
    public final static double WIDTH_FT = 8.5;
    /**
     * length in feet
     */
    public final static double LENGTH_FT = 65.0;}
