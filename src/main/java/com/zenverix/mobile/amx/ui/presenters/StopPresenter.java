/*
 * Turns one Stop, and optionally its Route, into display text for stop screens: names, headings, a
 * detail block, arrival, service and departure labels, and theme icons. The constructor builds a
 * ServiceLocationPresenter and a UserDefinedPresenter from the stop, and location and custom-field
 * text is delegated to them. Text is assembled from localized resources into
 * SpannableStringBuilders using helpers inherited from Presenter, and planned or projected times
 * already in the past are tinted red. When no stop number is supplied, it is looked up through
 * ManifestProvider the first time it is needed and then cached in the instance.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public class StopPresenter extends Presenter
{
    /**
     * Sentinel meaning the caller supplied no stop number; getStopNumber replaces it with a
     * manifest lookup on first use.
     */
    private static final int UNKNOWN_STOP_NUMBER = -1;

    /**
     * Null when built through the constructors without a route; it is only passed on to
     * RouteRules.showQuantity.
     */
    private final Route _route;
    private final Stop _stop;
    private final ServiceLocationPresenter _locationPresenter;
    private final UserDefinedPresenter _userDefinedPresenter;
    /**
     * Not final because getStopNumber overwrites the sentinel with the looked-up number, so later
     * calls skip the lookup.
     */
    private int _stopNumber;

    /**
     * Static, so it needs no stop instance; the id is converted to text before being substituted
     * into the resource template.
     */
    public static String getUnknownStopCaption(long id)
    {
        return getContext().getString(R.string.unknown_stop_format, String.valueOf(id));
    }

    public StopPresenter(final Stop stop)
    {
        this(null, stop);
    }

    public StopPresenter(final Stop stop, final int number)
    {
        this(null, stop, number);
    }

    public StopPresenter(final Route route, final Stop stop)
    {
        this(route, stop, UNKNOWN_STOP_NUMBER);
    }

    /**
     * Every other constructor ends here; stop must be non-null because its location and
     * user-defined data are read at once to build the child presenters.
     */
    public StopPresenter(final Route route, final Stop stop, final int number)
    {
        _route = route;
        _stop = stop;
        _stopNumber = number;
        _locationPresenter = new ServiceLocationPresenter(stop.getLocation());
        _userDefinedPresenter = new UserDefinedPresenter(stop.getUserDefined(), UserDefinedPresenter.AssociatedType.Stop);
    }

    /**
     * Short name followed by the location's short name in parentheses, giving "<type> <number>
     * (<location>)"; the parenthesized part is dropped when the location name is empty.
     */
    public CharSequence getLongName()
    {
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(getShortName());

        final CharSequence locationName = _locationPresenter.getShortName();
        if (locationName.length() > 0)
        {
            builder.append(" (");
            builder.append(locationName);
            builder.append(")");
        }

        return builder;
    }

    /**
     * Non-verbose type text, with the stop number appended only for normal stops that are not
     * canceled; getting the number here can trigger the manifest lookup.
     */
    public CharSequence getShortName()
    {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getStopTypeString(false));
        if (!_stop.isCanceled() && _stop.getType().isANormalStop())
        {
            builder.append(" ");
            builder.append(String.valueOf(getStopNumber()));
        }

        return builder;
    }

    /**
     * Copies the location's short name into a new builder, so the caller receives its own
     * spannable.
     */
    public CharSequence getDecriptor()
    {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(_locationPresenter.getShortName());

        return builder;
    }

    /**
     * Appends label/data pairs in a fixed order: the type, actual time if completed, planned time,
     * then location, time-window, instruction and user-defined fields, which appear only for
     * non-BWL types.
     */
    public CharSequence getDetails()
    {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(formatLabelAndData(R.string.stop_type_label, getStopTypeString(true), true));

        if (_stop.isCompleted())
        {
            // BWL types are labelled as a duration and other types as service time; both take the
            // actual value computed by formatApproximateActualServiceTime.
            builder.append(formatLabelAndData(
                    (_stop.getType().isABWL()) ? R.string.actual_duration_label : R.string.actual_service_time_label,
                    formatApproximateActualServiceTime(), true));
        }

        // Stops not added by the driver get a planned line, and so do driver-added breaks,
        // layovers and delays; all other driver-added stops skip it.
        if (!_stop.isAddedByDriver() || _stop.getType().isABreak() || _stop.getType().isALayover()
                || _stop.getType().isDelay())
        {
            // BWL stops that pass the check above always get a planned duration; other types get
            // planned service time only when RouteRules.showPlannedServiceTime allows it.
            if (_stop.getType().isABWL())
            {
                builder.append(formatLabelAndData(R.string.planned_duration_label, formatApproximateServiceTime(),
                        true));
            }
            else if (RouteRules.showPlannedServiceTime(_stop))
            {
                builder.append(formatLabelAndData(R.string.planned_service_time_label, formatApproximateServiceTime(),
                        true));
            }
        }

        // Hours, contacts, time windows, instructions and user-defined fields are left out for BWL
        // types.
        if (!_stop.getType().isABWL())
        {
            if (_stop.getHours().hasValue())
            {
                builder.append(formatLabelAndData(R.string.hours_label, TimeWindowPresenter.format(_stop.getHours()),
                        true));
            }

            // Null and empty contact names are both skipped.
            if (_stop.getLocation().getContactName() != null && !_stop.getLocation().getContactName().isEmpty())
            {
                builder.append(formatLabelAndData(R.string.contact, _stop.getLocation().getContactName(), true));
            }

            if (_stop.getLocation().getAlternateContactName() != null
                    && !_stop.getLocation().getAlternateContactName().isEmpty())
            {
                builder.append(
                        formatLabelAndData(R.string.alternate_contact, _stop.getLocation().getAlternateContactName(),
                                true));
            }

            if (_stop.getWindow1().hasValue())
            {
                builder.append(formatLabelAndData(R.string.time_window1_label,
                        TimeWindowPresenter.format(_stop.getWindow1()), true));
            }

            if (_stop.getWindow2().hasValue())
            {
                builder.append(formatLabelAndData(R.string.time_window2_label,
                        TimeWindowPresenter.format(_stop.getWindow2()), true));
            }

            // Whitespace-only instructions count as empty, but the untrimmed text is what gets
            // shown.
            if (_stop.getInstructions() != null && _stop.getInstructions().trim().length() > 0)
            {
                builder.append(formatLabelAndData(R.string.instructions_label, _stop.getInstructions(), true));
            }

            // User-defined fields are appended as the child presenter renders them, with no label
            // added here.
            builder.append(_userDefinedPresenter.getDetails());
        }

        return builder;
    }

    public CharSequence getStopTypeString(final boolean verbose)
    {
        return getStopTypeString(_stop.getType(), verbose);
    }

    /**
     * Tests the type against categories in order, and the first match wins, so a type satisfying
     * several predicates gets the earlier branch's text. verbose splits paid and unpaid breaks,
     * waits and layovers only when RouteRules.showBreakType allows it, and picks the mid-route
     * depot wording for Depot. A type matching no branch falls back to the None text.
     */
    public static String getStopTypeString(StopType stopType, final boolean verbose)
    {
        if (StopType.None == stopType)
        {
            return getContext().getString(R.string.stoptype_none);
        }
        else if (stopType.isANormalStop())
        {
            return getContext().getString(R.string.stoptype_stop);
        }
        else if (stopType.isABreak())
        {
            if (verbose && RouteRules.showBreakType())
            {
                // Any break type other than PaidBreak is shown as unpaid; the wait and layover
                // branches below work the same way.
                return (StopType.PaidBreak == stopType) ? getContext().getString(R.string.stoptype_paidbreak)
                        : getContext().getString(R.string.stoptype_unpaidbreak);
            }
            else
            {
                return getContext().getString(R.string.stoptype_break);
            }
        }
        else if (stopType.isAWait())
        {
            if (verbose && RouteRules.showBreakType())
            {
                return (StopType.PaidWait == stopType) ? getContext().getString(R.string.stoptype_paidwait)
                        : getContext().getString(R.string.stoptype_unpaidwait);
            }
            else
            {
                return getContext().getString(R.string.stoptype_wait);
            }
        }
        else if (stopType.isALayover())
        {
            if (verbose && RouteRules.showBreakType())
            {
                return (StopType.PaidOvernight == stopType) ? getContext().getString(R.string.stoptype_paidlayover)
                        : getContext().getString(R.string.stoptype_unpaidlayover);
            }
            else
            {
                return getContext().getString(R.string.stoptype_layover);
            }
        }
        else if (StopType.Depot == stopType)
        {
            if (verbose)
            {
                // Resolved through TextAliasHelper instead of the plain context used by every
                // other branch.
                return TextAliasHelper.getInstance().getString(R.string.stoptype_mid_route_depot);
            }
            else
            {
                return getContext().getString(R.string.stoptype_depot);
            }
        }
        else if (stopType.isALoadType())
        {
            return getContext().getString(R.string.stoptype_load);
        }
        else if (stopType.isDelay())
        {
            return getContext().getString(R.string.stoptype_delay);
        }
        else if (stopType.isMaintenance())
        {
            return getContext().getString(R.string.stoptype_maintenance);
        }

        return getContext().getString(R.string.stoptype_none);
    }

    public CharSequence formatApproximateServiceTime()
    {
        // Passes false, as the actual-time variant does, whereas the static countdown and elapsed
        // helpers below pass true.
        return formatApproximateTimespan(_stop.getPlannedServiceTime(), false);
    }

    public CharSequence formatApproximateActualServiceTime()
    {
        // The actual service time is requested relative to the current GMT time from Clock.
        return formatApproximateTimespan(_stop.getActualServiceTime(Clock.currentGMT()), false);
    }

    /**
     * Shows the actual arrival once it is recorded; otherwise it shows the planned arrival, turned
     * red when the planned time is before now.
     */
    public CharSequence getArriveLabel()
    {
        if (_stop.getArrive().isComplete())
        {
            return formatLabelAndData(R.string.stop_actual_arrival,
                    formatRelativeTimeString(_stop.getArrive().getActual()), false);
        }

        return colorLabelIfPastTime(
                formatLabelAndData(R.string.stop_planned_arrival,
                        formatRelativeTimeString(_stop.getArrive().getPlanned()), false), _stop.getArrive().getPlanned(),
                new Date());
    }

    public CharSequence getPlannedArriveTime()
    {
        return formatRelativeTimeString(_stop.getArrive().getPlanned());
    }

    public CharSequence getProjectedArriveTime()
    {
        return formatRelativeTimeString(_stop.getArrive().getProjected());
    }


    public CharSequence getPlannedServiceStartTime()
    {
        return formatRelativeTimeString(_stop.getServiceStart().getPlanned());
    }


    public CharSequence getPlannedDepartTime()
    {
        return formatRelativeTimeString(_stop.getDepart().getPlanned());
    }

    /**
     * Returns only heading text with no time: actual once arrival is complete, else the combined
     * planned/projected heading when the caller shows projections, else planned.
     */
    public CharSequence getArriveTimeHeading(final boolean isProjectedToShow)
    {
        final String template;

        if (_stop.getArrive().isComplete())
        {
            template = getContext().getString(R.string.stop_actual_arrival);
        }
        else if (isProjectedToShow)
        {
            template = getContext().getString(R.string.stop_planned_projected_arrival);
        }
        else
        {
            template = getContext().getString(R.string.stop_planned_arrival);
        }

        return template;
    }

    public CharSequence getStartServiceTimeHeading()
    {
        final String template;

        if (_stop.getServiceStart().isComplete())
        {
            template = getContext().getString(R.string.stop_actual_service_start);
        }
        else
        {
            template = getContext().getString(R.string.stop_planned_service_start);
        }

        return template;
    }

    public CharSequence getDepartTimeHeading()
    {
        final String template;

        if (_stop.getDepart().isComplete())
        {
            template = getContext().getString(R.string.stop_actual_departure);
        }
        else
        {
            template = getContext().getString(R.string.stop_planned_departure);
        }

        return template;
    }

    public CharSequence getShortTimespanString()
    {

        final String template = "%s - %s";
        // Joins the best arrive time and the best depart time with " - ".
        return String.format(template, formatRelativeTimeString(_stop.getArrive().getBest()),
                formatRelativeTimeString(_stop.getDepart().getBest()));

    }

    public CharSequence getProjectedArriveLabel()
    {
        final CharSequence emptyValue = getContext().getString(R.string.data_not_available);
        final Date projectedDate = _stop.getArrive().getProjected();
        // A missing projection shows the not-available text; colorLabelIfPastTime then leaves it
        // uncoloured because the null date fails its check.
        final CharSequence projectedString = (projectedDate != null) ? formatRelativeTimeString(projectedDate) : emptyValue;

        return colorLabelIfPastTime(formatLabelAndData(R.string.stop_projected_arrival, projectedString, false),
                projectedDate, new Date());
    }

    /**
     * Unlike the arrival and departure labels, a planned service start is never coloured red.
     */
    public CharSequence getServiceStartLabel()
    {
        if (_stop.getServiceStart().isComplete())
        {
            return formatLabelAndData(R.string.stop_actual_service_start,
                    formatRelativeTimeString(_stop.getServiceStart().getActual()), false);
        }

        return formatLabelAndData(R.string.stop_planned_service_start,
                formatRelativeTimeString(_stop.getServiceStart().getPlanned()), false);
    }

    /**
     * Same pattern as getArriveLabel: actual once complete, else planned with a red tint once that
     * time has passed.
     */
    public CharSequence getDepartLabel()
    {
        if (_stop.getDepart().isComplete())
        {
            return formatLabelAndData(R.string.stop_actual_departure,
                    formatRelativeTimeString(_stop.getDepart().getActual()), false);
        }

        return colorLabelIfPastTime(
                formatLabelAndData(R.string.stop_planned_departure,
                        formatRelativeTimeString(_stop.getDepart().getPlanned()), false), _stop.getDepart().getPlanned(),
                new Date());
    }

    public static CharSequence formatApproximateServiceTimeRemainingWithLabel(final long serviceTimeRemaining)
    {
        // Zero or negative remaining time shows the completion text instead of a timespan; for
        // example, both 0 and -5 read as complete.
        if (serviceTimeRemaining > 0)
        {
            return formatLabelAndData(R.string.service_time_countdown_label,
                    Presenter.formatApproximateTimespan(serviceTimeRemaining, true), false);
        }

        return formatLabelAndData(R.string.service_time_countdown_label,
                getContext().getText(R.string.service_time_countdown_complete), false);
    }

    /**
     * Has no sign check, unlike the remaining-time helper, so any value is formatted as a
     * timespan.
     */
    public static CharSequence formatServiceTimeElapsedWithLabel(final long elapsedTime)
    {
        return formatLabelAndData(R.string.service_time_elapsed_label,
                Presenter.formatApproximateTimespan(elapsedTime, true), false);
    }

    public boolean shouldShowServiceTimer()
    {
        // The timer appears for BWL stops while servicing, or for BWL group stops that have
        // arrived but not yet departed.
        return _stop.getType().isABWL() && (_stop.isServicing() || (_stop.isGroupStop() && _stop.isArrived() && !_stop.getDepart().isComplete()));

    }

    public boolean shouldShowQuantity()
    {
        // Passes the route, which may be null, to RouteRules together with the stop.
        return RouteRules.showQuantity(_route, _stop);
    }

    public boolean shouldShowNonserviceableStopIcon()
    {
        // True for the same types that getNonserviceableStopIcon tries to resolve an icon for.
        return _stop.getType().isABWL();
    }

    /**
     * Resolves the icon through attributes of the given context's theme, so the drawable follows
     * that theme; returns null for non-BWL types.
     */
    public Drawable getNonserviceableStopIcon(Context context)
    {
        TypedValue typedValue = new TypedValue();
        if (!_stop.getType().isABWL())
        {
            return null;
        }
        Resources.Theme theme = context.getTheme();

        if (_stop.getType().isABreak())
        {
            theme.resolveAttribute(R.attr.breakIcon, typedValue, true);
        }
        else if (_stop.getType().isAWait())
        {
            theme.resolveAttribute(R.attr.waitIcon, typedValue, true);
        }
        else if (_stop.getType().isALayover())
        {
            theme.resolveAttribute(R.attr.layoverIcon, typedValue, true);
        }
        else if (_stop.getType().isDelay())
        {
            theme.resolveAttribute(R.attr.delayIcon, typedValue, true);
        }

        // A new TypedValue starts with resourceId 0, so a BWL type outside the four branches above
        // returns null here.
        if (typedValue.resourceId == 0)
            return null;

        return ContextCompat.getDrawable(context, typedValue.resourceId);

    }
    /**
     * Queries the manifest only while the sentinel is still stored and caches the result; if the
     * lookup itself returns -1, it is repeated on every call.
     */
    private int getStopNumber()
    {
        if (_stopNumber == UNKNOWN_STOP_NUMBER && _stop != null)
        {
            _stopNumber = new ManifestProvider().getStopNumber(_stop);
        }

        return _stopNumber;
    }

    /**
     * Prefixes the location heading with the stop number for normal stops that are not canceled;
     * for example, number 4 gives "4 <heading>".
     */
    public String getHeading()
    {
        String result = _locationPresenter.getHeading().toString();

        if (!_stop.isCanceled() && _stop.getType().isANormalStop())
        {
            result = String.valueOf(getStopNumber()) + " " + result;
        }

        return result;
    }

    public CharSequence getServiceableStopHeader()
    {
        // Depot and maintenance stops show "<type>/<location name>" using the non-verbose type
        // text; every other stop shows the location's id-and-name text.
        if (_stop.getType().isADepot() || _stop.getType().isMaintenance())
        {
            return getStopTypeString(false) + "/" + _locationPresenter.getName();
        }

        return _locationPresenter.getIdAndName();
    }

    /**
     * Wraps value so a span can be set; the whole text turns red only when both dates are present
     * and currentTime is strictly after time, and otherwise it is returned uncoloured.
     */
    private SpannableString colorLabelIfPastTime(CharSequence value, Date time, Date currentTime)
    {
        SpannableString returnValue = new SpannableString(value);
        if (time != null && currentTime != null && currentTime.after(time))
        {
            returnValue.setSpan(new ForegroundColorSpan(Color.RED), 0, returnValue.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return returnValue;
    }
}
