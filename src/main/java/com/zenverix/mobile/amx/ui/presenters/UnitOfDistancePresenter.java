/*
 * Maps a UnitOfDistance to string resource ids used for distance text: one method for short
 * distance amounts and one for "distance from" text. Callers resolve the returned id themselves.
 */
package com.zenverix.mobile.amx.ui.presenters;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.UnitOfDistance;

public class UnitOfDistancePresenter
{
    public static int getDistanceFormatString(UnitOfDistance unitOfDistance)
    {
        switch (unitOfDistance)
        {
            case Miles:
                return R.string.format_miles_short;
            case Kilometers:
                return R.string.format_kilometers_short;
            // Any unit other than Miles or Kilometers throws instead of returning a fallback id; a
            // null unit fails at the switch with a NullPointerException.
            default:
                throw new UnsupportedOperationException(String.format("UnitOfDistance %s is not supported", unitOfDistance));
        }
    }

    public static int getDistanceFromFormatString(UnitOfDistance unitOfDistance)
    {
        switch (unitOfDistance)
        {
            case Miles:
                return R.string.format_distance_from_miles;
            case Kilometers:
                return R.string.format_distance_from_kilometers;
            // Same rule as getDistanceFormatString, so both methods accept exactly the same units.
            default:
                throw new UnsupportedOperationException(String.format("UnitOfDistance %s is not supported", unitOfDistance));
        }
    }
}
