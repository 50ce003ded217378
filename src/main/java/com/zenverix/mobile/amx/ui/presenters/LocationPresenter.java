/*
 * Builds a multi-line description of an Android Location. It always lists the coordinates, the
 * relative fix time and the provider. Accuracy, speed and bearing are added only when the fix
 * reports them. A null location yields the localized unknown-location text instead.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.location.Location;
import android.text.SpannableStringBuilder;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.spatial.SpatialConstants;

import java.util.Date;
import java.util.Locale;

public class LocationPresenter extends Presenter
{
    private final Location _location;

    public LocationPresenter(Location location)
    {
        _location = location;
    }

    public CharSequence getDetails()
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (_location != null)
        {
            sb.append(formatLabelAndData(R.string.location_coordinates, getPosition(), true));
            sb.append(formatLabelAndData(R.string.location_time_label, formatRelativeTimeString(new Date(_location.getTime()), true), true));
            sb.append(formatLabelAndData(R.string.location_provider_label, _location.getProvider(), true));

            if (_location.hasAccuracy())
            {
                // Optional fields pass false and then append their own unit and getNewline().
                // Accuracy puts a space before the meters unit, while speed and bearing append
                // their unit directly.
                sb.append(formatLabelAndData(R.string.location_accuracy_label, String.valueOf(_location.getAccuracy()), false)).append(" ")
                        .append(getContext().getText(R.string.meters)).append(getNewline());
            }

            if (_location.hasSpeed())
            {
                // Speed in meters per second times 3600 gives meters per hour. Dividing by
                // MetersPerMile gives miles per hour, which is shown with two decimals.
                sb.append(formatLabelAndData(R.string.location_speed_label, String.format(Locale.getDefault(), "%.2f", (_location.getSpeed() * 3600.0f / SpatialConstants.MetersPerMile)), false))
                        .append(getContext().getText(R.string.miles_per_hour)).append(getNewline());
            }

            if (_location.hasBearing())
            {
                sb.append(formatLabelAndData(R.string.location_bearing_label, String.valueOf(_location.getBearing()), false))
                        .append(getContext().getText(R.string.degrees_east_of_true_north)).append(getNewline());
            }
        }
        else
        {
            sb.append(getContext().getText(R.string.location_unknown));
        }

        return sb;
    }

    private CharSequence getPosition()
    {
        return getPosition(Location.FORMAT_SECONDS);
    }

    /**
     * Location.convert with FORMAT_SECONDS yields degrees, minutes and seconds separated by
     * colons, with a leading minus for south or west. Latitude comes first and longitude second,
     * joined by " , ".
     */
    private CharSequence getPosition(int format)
    {
        StringBuilder value = new StringBuilder();
        value.append(Location.convert(_location.getLatitude(), format));
        value.append(" , ");
        value.append(Location.convert(_location.getLongitude(), format));
        return value;
    }
}
