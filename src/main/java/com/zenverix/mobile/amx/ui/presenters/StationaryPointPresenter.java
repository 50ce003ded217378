/*
 * Formats a stationary point's time window, its duration and its distance to a service location
 * for display; a point with no end time is shown as ongoing using the "now" text.
 */
package com.zenverix.mobile.amx.ui.presenters;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.UnitOfDistance;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.text.DateFormat;
import java.util.Locale;

public class StationaryPointPresenter extends Presenter
{

    /**
     * Short time style of the default locale, created once and shared by all instances.
     */
    private static final DateFormat TIMESTAMP_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
    private final StationaryPoint _point;

    public StationaryPointPresenter(StationaryPoint point)
    {
        _point = point;
    }

    public String getFormattedPointTimeFrame()
    {
        return String.format(Locale.getDefault(),
            "%s - %s",
            TIMESTAMP_FORMAT.format(_point.getStartTime()),
            _point.getEndTime() == null
                ? getContext().getString(R.string.now)
                : TIMESTAMP_FORMAT.format(_point.getEndTime()));
    }

    public CharSequence getFormattedDuration()
    {
        if (_point.getEndTime() == null)
        {
            return getContext().getString(R.string.now);
        }

        // Duration in milliseconds between the end and start times.
        return formatApproximateTimespan(_point.getEndTime().getTime() - _point.getStartTime().getTime(), false);
    }

    public String getFormattedDescription(ServiceLocation serviceLocation)
    {
        ServiceLocationPresenter locationPresenter = new ServiceLocationPresenter(serviceLocation);

        // A location with neither id nor type produces no description.
        if (!locationPresenter.isValidLocationForDisplay())
        {
            return "";
        }

        int format = UnitOfDistancePresenter.getDistanceFromFormatString(RouteRules.getUnitOfDistance());
        double distanceMiles = CoordinateUtil.distanceBetween(serviceLocation.getCoordinate(),
                _point.getCoordinate());
        double distance = UnitOfDistance.Miles.convert(distanceMiles, RouteRules.getUnitOfDistance());
        // The localized format receives the distance in the configured unit and the location's
        // "id/name" text.
        return String.format(Locale.getDefault(), getContext().getString(format), distance, locationPresenter.getIdAndName());
    }
}
