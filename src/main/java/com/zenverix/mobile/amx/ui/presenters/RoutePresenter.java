/*
 * Turns a Route into display text: names, a details block, planned and projected time labels,
 * state strings and the entry shown on the load-route list. The details block and the list entry
 * both show the route's user-defined fields through UserDefinedPresenter, and both show dead-head
 * distance in the unit that RouteRules supplies. getRouteListLabel builds an HTML string and
 * parses it with Html.fromHtml, loading the route field metadata from ManifestProvider on its
 * first call and caching it in the instance. Helpers such as formatLabelAndData, formatDate,
 * formatRelativeTimeString and getContext are inherited from Presenter.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.UnitOfDistance;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RoutePresenter extends Presenter
{

    /**
     * Cap on user-defined fields appended by getRouteListLabel; with 1 the loop stops after the
     * first shown field whose formatted value is non-empty.
     */
    private static final int MAX_UDFS_TO_DISPLAY = 1;

    private final Route _route;
    private final UserDefinedPresenter _userDefinedPresenter;
    /**
     * Null until the first getRouteListLabel call, then reused; it is read by position, alongside
     * UserDefined.Field values and the route's field array.
     */
    private List<UserDefinedFieldMetadata> _metadataList;

    public RoutePresenter(Route route)
    {
        _route = route;
        // Used only by getDetails; getRouteListLabel builds its own presenter over the same
        // user-defined data.
        _userDefinedPresenter = new UserDefinedPresenter(route.getUserDefined(), UserDefinedPresenter.AssociatedType.Route);
    }

    public CharSequence getLongName()
    {
        // trim drops the trailing space when the description is empty, leaving just the short
        // name.
        return String.format("%s %s", getShortName(), _route.getDescription()).trim();
    }

    public CharSequence getShortName()
    {
        // The route date is formatted in UTC rather than the device zone, giving for example "R12:
        // <date>".
        return String.format("%s: %s", _route.getId(), formatDate(_route.getDate(), TimeZone.getTimeZone("UTC")));
    }

    public CharSequence getDescription()
    {
        return formatLabelAndData(R.string.route_description_label, _route.getDescription(), false);
    }

    public CharSequence getDetails(boolean showDeadHead)
    {
        SpannableStringBuilder details = new SpannableStringBuilder();
        details.append(formatLabelAndData(R.string.route_description_label, _route.getDescription(), true));
        if (showDeadHead)
        {
            // Shows the not-available text when the route's dead-head miles are zero, as
            // getDeadHeadDistance decides.
            details.append(formatLabelAndData(R.string.dead_head_label, getDeadHeadDistance(), true));
        }
        details.append(formatLabelAndData(R.string.region_label, _route.getRegion(), true));
        // User-defined field details come last, after the labelled description, dead head and
        // region lines.
        details.append(_userDefinedPresenter.getDetails());
        return details;
    }

    /**
     * A completed route shows its actual completion time. Otherwise the checks run from the latest
     * milestone back to the earliest, and the first completed one picks the label.
     */
    public CharSequence getPlannedTimeLabel()
    {
        if (_route.getComplete().isComplete())
        {
            return formatLabelAndData(R.string.route_actual_complete, formatRelativeTimeString(_route.getComplete().getActual()), false);
        }
        if (_route.getArrive().isComplete())
        {
            // Each branch below shows the planned time of the milestone after the latest completed
            // one; here arrival is done, so planned completion is shown.
            return formatLabelAndData(R.string.route_planned_complete, formatRelativeTimeString(_route.getComplete().getPlanned()), false);
        }
        if (_route.getDepart().isComplete())
        {
            return formatLabelAndData(R.string.route_planned_arrival, formatRelativeTimeString(_route.getArrive().getPlanned()), false);
        }
        if (_route.getStart().isComplete())
        {
            return formatLabelAndData(R.string.route_planned_departure, formatRelativeTimeString(_route.getDepart().getPlanned()), false);
        }
        // No milestone is complete yet, so the planned start time is shown.
        return formatLabelAndData(R.string.route_planned_start, formatRelativeTimeString(_route.getStart().getPlanned()), false);
    }

    public CharSequence getProjectedTimeLabel()
    {
        // Text used when the route has no projected arrival time.
        CharSequence projectedArrivalTime = getContext().getString(R.string.data_not_available);

        if (_route.getArrive().getProjected() != null)
        {
            projectedArrivalTime = formatRelativeTimeString(_route.getArrive().getProjected());
        }

        return formatLabelAndData(R.string.stop_projected_arrival, projectedArrivalTime, false);
    }

    /**
     * Static lookup from a route state to its localized text; only InTransitToDepot also depends
     * on the route type, and any state with no case throws UnsupportedOperationException.
     */
    public static CharSequence getStateString(Route.State state, Route.Type routeType)
    {
        switch (state)
        {
            case AtStop:
                return getContext().getString(R.string.at_stop);
            case InTransitToDepot:
                switch (routeType)
                {
                    case OnTrack:
                        return getContext().getString(R.string.route_in_progress);
                    case Delivery:
                        return getContext().getString(R.string.in_transit_to_depot);
                }
                // Reached for any route type other than OnTrack or Delivery while in transit to
                // the depot.
                throw new IllegalArgumentException(String.format("%s is not a valid route type", routeType));
            case InTransitToStop:
                return getContext().getString(R.string.in_transit_to_stop);
            case NoRouteLoaded:
                return getContext().getString(R.string.no_route_loaded);
            case PreviewRouteLoaded:
                return getContext().getString(R.string.route_preview);
            case RouteArrivedAtDepot:
                return getContext().getString(R.string.route_ready_to_complete);
            case RouteCompleted:
                return getContext().getString(R.string.route_completed);
            case RouteLoaded:
                return getContext().getString(R.string.route_ready_to_start);
            case RouteStarted:
                return getContext().getString(R.string.route_ready_to_depart);
            case TentativelyArrived:
                return getContext().getString(R.string.tentatively_arrived_at_stop);
            case TentativelyArrivedAtDestination:
                return getContext().getString(R.string.tentatively_arrived_at_destination);
            case TentativelyDeparted:
                return getContext().getString(R.string.tentatively_departed_from_stop);
            case TentativelyDepartedFromDepot:
                return getContext().getString(R.string.tentatively_departed_from_origin);
            case Unknown:
                return getContext().getString(R.string.unknown);
            case Unloaded:
                return getContext().getString(R.string.route_unloaded);
            case WaitingToServiceStop:
                return getContext().getString(R.string.waiting_to_service_stop);
            case ServiceEnded:
                return getContext().getString(R.string.service_ended);
            case AtGroupStop:
                return getContext().getString(R.string.at_group_stop);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * method that returns the assignment string for a given route
     * if the route is tendered, return blank string
     * <p/>
     * if the route is unassigned, the note return unnassigned
     * <p/>
     * follow the business rules for display of routes
     *
     * @param driver can be null
     * @param coDriver can be null
     * @return String string as assignment label
     */
    private String getAssignmentLabel(Employee driver, Employee coDriver)
    {
        if (_route.isTendered())
        {
            return "";
        }
        if(!_route.isAssigned())
        {
            return getContext().getString(R.string.route_assignment_unassigned);
        }

        // With a co-driver selected, the label follows the route's own driver list: two assigned
        // drivers give the team text, otherwise the first assigned driver is named.
        if (coDriver != null)
        {
            if (_route.getAssignedDrivers().size() == 2)
            {
                return getContext().getString(R.string.route_assignment_assigned_to_team);
            }
            return getContext().getString(R.string.route_assignment_assigned_to_driver, _route.getAssignedDrivers().get(0).getName());
        }

        // Single-driver case: the route's assignment is checked against the selected driver, which
        // may be null.
        if(_route.isAssignedTo(driver))
        {
            return getContext().getString(R.string.route_assignment_assigned_to_me);
        }
        return getContext().getString(R.string.route_assignment_assigned_to_another_driver);
    }

    public CharSequence getRouteListLabel(boolean displayAssignedLabel, Employee selectedDriver)
    {
        // Passes no co-driver, so getAssignmentLabel takes its single-driver path.
        return getRouteListLabel(displayAssignedLabel, selectedDriver, null);
    }

    /**
     * Returns the label for the route for the load route screen.
     */
    public CharSequence getRouteListLabel(boolean displayAssignedLabel, Employee selectedDriver, Employee selectedDriver2)
    {
        if(_metadataList == null)
        {
            // Metadata is loaded once per presenter and reused on later calls.
            _metadataList = new ManifestProvider().getUserDefinedFieldsMetadata().getRouteUdfMetadata().getMetadataList();
        }

        StringBuilder builder = new StringBuilder();
        // First line is the bold long name and the small assignment label; second line is the
        // planned start time and a small suspended marker, each empty when not wanted.
        builder.append(String.format(
                "<b>%s</b> <small>%s</small><br /><span>%s</span> <small>%s</small>",
                getLongName(),
                displayAssignedLabel ? getAssignmentLabel(selectedDriver, selectedDriver2) : "",
                formatRelativeTimeString(_route.getStart().getPlanned()),
                _route.isSuspended() ? getContext().getString(R.string.suspended) : ""));

        // A separate presenter used only to format individual field values for this label.
        UserDefinedPresenter presenter = new UserDefinedPresenter(_route.getUserDefined(), UserDefinedPresenter.AssociatedType.Route);

        int udfsAppended = 0;
        UserDefined.Field[] fields = UserDefined.Field.values();
        // The loop stops at the end of the field enum, at the display cap, or at the end of the
        // metadata list. For example, with three metadata entries where RouteRules hides the first
        // two fields and the third has a value, that third field is appended and the loop ends.
        for (int i = 0; i < fields.length && udfsAppended < MAX_UDFS_TO_DISPLAY && i < _metadataList.size(); ++i)
        {
            UserDefined.Field field = fields[i];

            if (RouteRules.showRouteUserDefinedFieldOnLoadRouteScreen(field))
            {
                CharSequence data = presenter.formatValue(_route.getUserDefined().getFields()[i], _metadataList.get(i));
                // An empty formatted value is skipped and does not count toward the cap, so a
                // later field can still be shown.
                if (!TextUtils.isEmpty(data))
                {
                    ++udfsAppended;
                    builder.append(String.format("<br /> <span><b>%s: </b>%s</span>", _metadataList.get(i).getAlias(), data));
                }
            }
        }

        // Dead-head distance is added only when the first stop is the origin.
        if (_route.getFirstStopIsOrigin())
        {
            builder.append(
                String.format(
                    "<br /> <span><b>%s: </b>%s</span>",
                    getContext().getString(R.string.dead_head_label),
                    getDeadHeadDistance()));
        }

        return Html.fromHtml(builder.toString());
    }

    private CharSequence getDeadHeadDistance()
    {
        // Dead head is stored in miles, and zero is treated as no data rather than a real
        // distance.
        final double deadHeadMiles = _route.getDeadHeadMiles();
        if(deadHeadMiles == 0)
        {
            return getContext().getString(R.string.data_not_available);
        }
        UnitOfDistance unitOfDistance = RouteRules.getUnitOfDistance();
        // Converts miles to the configured unit and formats it with one decimal in the device
        // locale; for example, a converted value of 12.345 becomes "12.3" inside the unit's format
        // string.
        return getContext().getString(UnitOfDistancePresenter.getDistanceFormatString(unitOfDistance),
            String.format(Locale.getDefault(), "%.1f", UnitOfDistance.Miles.convert(deadHeadMiles, unitOfDistance)));
    }
}
