/*
 * Fixed conversion factors between miles, kilometers, meters and feet, between radians and
 * degrees, and for scaling millionth-degree integers to decimal degrees.
 */
package com.zenverix.mobile.base.spatial;

public class SpatialConstants
{
	public static final double MetersPerMile = 1609.344;
	public static final double MetersPerKilometer = 1000;
	public static final double KilometersPerMile = 1.609344;
	public static final double FeetPerMile = 5280;
	/**
	 * Equals 180 divided by pi, so multiplying radians by it gives degrees.
	 */
	public static final double DegreesPerRadian = 57.29577951308232;
	public static final double MilesPerRadian = 3956.1667;
	public static final double MilesPerDegreeAtEquator = 68.965;
	public static final double MillionthsToDecimalDegreesFactor = 1E06;
	public static final double ConLAT = 0.0068965; // 1 degree = approx 68.965 miles
	public static final double ConLNG = 0.0053829;
	public static final double CosOneDegLong = 0.999847695;
}
