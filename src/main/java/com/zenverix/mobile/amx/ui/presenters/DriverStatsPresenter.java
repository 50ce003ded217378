/*
 * Turns a DriverStats snapshot into display strings for a driver statistics view. Every metric
 * method reads the metric from RouteRules.getDriverStatMetric() on each call, so the value text,
 * the status and the description always follow the current configuration. Elapsed and service
 * times go through the inherited approximate timespan formatter. Distances are stored in meters
 * and are converted to the configured unit of distance before they are formatted.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.entities.UnitOfDistance;

import java.util.Locale;

public class DriverStatsPresenter extends Presenter
{
    private DriverStats _stats;
    public DriverStatsPresenter(DriverStats stats)
    {
        _stats = stats;
    }

    /**
     * The None metric shows a placeholder dash. The stops metric is shown as a signed whole
     * number, so 3 becomes "+3" and -2 becomes "-2". The projected-completion value is cast to
     * long and read as milliseconds by formatTimeSpan. Any other enum value throws
     * UnsupportedOperationException, so a new Metric constant needs a case both here and in
     * getConfiguredMetricDescription.
     */
    public String getConfiguredMetricText()
    {
        final DriverStats.Metric configuredMetric = RouteRules.getDriverStatMetric();
        switch(configuredMetric)
        {
            case None:
                return " - ";

            case StopsCompletedVsPlan:
                return String.format(Locale.getDefault(), "%+d", (long)configuredMetric.getValue(_stats));

            case ProjectedCompleteVsPlan:
                return formatTimeSpan((long)configuredMetric.getValue(_stats)).toString();

            default:
                throw new UnsupportedOperationException(configuredMetric + " is not a supported value for display.");
        }
    }

    public float getConfiguredMetricStatus()
    {
        // Metric.getStatus returns a double, which is narrowed to float for the caller.
        return (float)RouteRules.getDriverStatMetric().getStatus(_stats);
    }

    public String getConfiguredMetricDescription()
    {
        final DriverStats.Metric configuredMetric = RouteRules.getDriverStatMetric();
        switch(configuredMetric)
        {
            case None:
                return "";

            case StopsCompletedVsPlan:
                return getContext().getString(R.string.metric_completed_vs_expected_stops);

            case ProjectedCompleteVsPlan:
                // This label comes from TextAliasHelper, while the stops label comes straight from
                // the context resources.
                return TextAliasHelper.getInstance().getString(R.string.metric_projected_vs_plan_route_complete);

            default:
                throw new UnsupportedOperationException(configuredMetric + " is not a supported value for display.");
        }
    }

    public CharSequence getLastUpdateTime()
    {
        // The age of the data is the current clock minus the last update time. It is lowercased in
        // the default locale so that it reads naturally inside the last_updated_format sentence.
        return getContext().getString(R.string.last_updated_format, formatApproximateTimespan(System.currentTimeMillis() - _stats.getLastUpdateTime(), true).toString().toLowerCase(Locale.getDefault()));
    }

    public CharSequence getTimeSinceRouteStart()
    {
        return formatApproximateTimespan(_stats.getTimeSinceRouteStart(), true);
    }

    public CharSequence getActualServiceTime()
    {
        return formatApproximateTimespan(_stats.getActualServiceTime(), true);
    }

    public CharSequence getPlannedServiceTime()
    {
        return formatApproximateTimespan(_stats.getPlannedServiceTime(), true);
    }

    public CharSequence getPlannedDistance()
    {
        final UnitOfDistance unit = RouteRules.getUnitOfDistance();
        // The conversion always starts from Meters because the stats store distance in meters. The
        // value is shown with two decimals in the default locale, so 12.3456 becomes "12.35".
        double distance = UnitOfDistance.Meters.convert(_stats.getPlannedDistance(), unit);
        return getContext().getString(UnitOfDistancePresenter.getDistanceFormatString(unit), String.format(Locale.getDefault(), "%.2f", distance));
    }

    public CharSequence getActualDistance()
    {
        final UnitOfDistance unit = RouteRules.getUnitOfDistance();
        double distance = UnitOfDistance.Meters.convert(_stats.getActualDistance(), unit);
        return getContext().getString(UnitOfDistancePresenter.getDistanceFormatString(unit), String.format(Locale.getDefault(), "%.2f", distance));
    }

    /**
     * The sign is taken from the original value and the parts are computed from its absolute
     * value, with seconds truncated. The format indexes are 1 for minutes, 2 for hours and 3 for
     * days. For example, 5,400,000 ms is 90 minutes, which gives hours 1 and minutes 30, so the
     * result is "+01:30". Zero gives "+00:00". When the span is a day or more, the day count is
     * written directly in front of the zero-padded hours.
     */
    private static CharSequence formatTimeSpan(long milliseconds)
    {
        // split the absolute span into days, hours and minutes
        final long minutes = Math.abs(milliseconds) / (1000 * 60);
        final long hours = minutes / 60;
        final long days = hours / 24;
        final long minutes2 = minutes % 60;
        final long hours2 = hours % 24;

        String timeFormat = "%2$02d:%1$02d";
        if (days > 0)
        {
            timeFormat = "%3$d" + timeFormat;
        }
        return String.format(Locale.getDefault(), (milliseconds < 0 ? "-" : "+") + timeFormat, minutes2, hours2, days);
    }
}
