/*
 * Distance units, each defined by how many meters one unit is.
 */
package com.zenverix.mobile.base.entities;

public enum UnitOfDistance
{
   Meters(1d),
   Miles(1609.344d),
   Kilometers(1000d);

   private final double _metersPerUnit;

   UnitOfDistance(double metersPerUnit)
   {
      _metersPerUnit = metersPerUnit;
   }

    public double convert(double value, UnitOfDistance convertToUnit)
    {
        // Converts through meters. For example, 2 Miles to Kilometers is 2 * 1609.344 / 1000 =
        // 3.218688.
        return value * _metersPerUnit / convertToUnit._metersPerUnit;
    }
}
