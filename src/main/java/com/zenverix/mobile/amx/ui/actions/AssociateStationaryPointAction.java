/*
 * Lets the user link a stationary point to one or more remaining route stops through a
 * multi-select dialog that lists the nearest stops first, with the stops already linked to the
 * point pre-checked. The adapter reports each stop's internal id as its item id, so the list's
 * checked ids are stop ids. On OK, if any are checked, they are appended to the point's associated
 * stops and the point is passed to ManifestManipulator along with the geocode checkbox state.
 * Cancel, or OK with nothing checked, leaves the point unchanged.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.presenters.StationaryPointPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.ThreeLineCheckableListItem;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user associate the stationary point with one or more of the remaining stops on the route.
 */
public class AssociateStationaryPointAction extends Action
{
    /**
     * This point's associated-stop list is changed in place when OK is pressed.
     */
    private final StationaryPoint _point;

    /**
     * An action that allows a user to associate a stationary point with one of teh remaining stops
     *
     * @param context A valid context
     * @param point The point to associate
     */
    public AssociateStationaryPointAction(Context context, StationaryPoint point)
    {
        // Only a label is given here; no confirmation step is involved.
        super(context, R.string.associate_unknown_stop);

        _point = point;
    }

    @Override
    public void onClick()
    {
        ManifestProvider provider = new ManifestProvider();
        // The inflated content and rows use the same light dialog style as the AlertDialog built
        // below.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getContext(), R.style.alertDialogLight);

        // Inflated without a parent because the view is handed to the dialog through setView.
        View dialogContent = LayoutInflater.from(themeWrapper).inflate(R.layout.dialog_stop_select, null);
        final ListView list = dialogContent.findViewById(R.id.stop_list);
        final CheckBox geocode = dialogContent.findViewById(R.id.geocode);

        // Multiple choice together with stable ids lets getCheckedItemIds return several stop ids.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // When the rule is off the checkbox is hidden, but its checked state is still read on OK.
        if (!RouteRules.isUnknownStopAssociationGeocodingEnabled()) {
            geocode.setVisibility(View.GONE);
        }

        List<Stop> stops = new ArrayList<Stop>();
        // Keeps stops that are not canceled, not yet arrived, not a wait type and not of type
        // Delay.
        for (Stop iterationStop : provider.getManifest(Stop.Status.All).getStops()) {
            if (!iterationStop.isCanceled() && !iterationStop.getArrive().isComplete() &&
                !iterationStop.getType().isAWait() && (iterationStop.getType() != StopType.Delay))
            {
                stops.add(iterationStop);
            }
        }

        // The stationary point's coordinate is passed so each row can show the stop's distance
        // from it.
        final StopArrayAdapter adapter = new StopArrayAdapter(themeWrapper, stops, _point.getCoordinate());
        // ArrayAdapter sorts the list it was given in place, so _objects inside the adapter sees
        // the sorted order and findPositionById matches on-screen positions.
        adapter.sort(new Comparator<Stop>()
        {
            @Override
            public int compare(Stop lhs, Stop rhs)
            {
                // Stops without a location map to Double.MAX_VALUE, so they sort after every
                // located stop.
                return Double.valueOf(distanceFromPoint(lhs)).compareTo(distanceFromPoint(rhs));
            }
        });
        list.setAdapter(adapter);

        // Pre-checks the stops already linked to the point, so the user sees the current
        // associations.
        if (_point.getAssociatedStops().size() > 0) {
            for (Long stopId : _point.getAssociatedStops()) {
                // An id no longer in the list gives -1 and is skipped.
                int position = adapter.findPositionById(stopId);
                if (position >= 0) {
                    list.setItemChecked(position, true);
                }
            }
        }

        new AlertDialog.Builder(getContext(), R.style.alertDialogLight).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With nothing checked, neither the point nor the manifest is touched.
                if (list.getCheckedItemIds().length > 0) {
                    for (long stopId : list.getCheckedItemIds()) {
                        // Checked ids are appended to the existing list; previously linked ids are
                        // not removed first.
                        _point.getAssociatedStops().add(stopId);
                    }
                    // The geocode flag comes straight from the checkbox, hidden or not.
                    new ManifestManipulator().associateStationaryPoint(_point, geocode.isChecked());
                }
                dialog.dismiss();
            }
        }).setTitle(String.format(getContext().getString(R.string.format_unknown_stop_association_title), new StationaryPointPresenter(_point).getFormattedPointTimeFrame())).setView(dialogContent).show();
    }

    /**
     * Distance from the stationary point to the stop; stops without a location sort last.
     */
    private double distanceFromPoint(Stop stop)
    {
        // Returning MAX_VALUE puts stops without a location last in the sort; two such stops
        // compare equal.
        if (stop.getLocation() == null) {
            return Double.MAX_VALUE;
        }
        // Distance is measured from the stop's location coordinate to the point's coordinate.
        return CoordinateUtil.distanceBetween(stop.getLocation().getCoordinate(), _point.getCoordinate());
    }

    /**
     * List adapter whose item ids are internal stop ids and whose rows are checkable three-line
     * items.
     */
    private static class StopArrayAdapter extends ArrayAdapter<Stop>
    {
        /**
         * The same list the adapter was built with, kept here for the linear id lookup.
         */
        private List<Stop> _objects;
        /**
         * Point coordinate used for the distance text on located rows.
         */
        private Coordinate _coord;

        public StopArrayAdapter(Context context, List<Stop> stops, Coordinate coord)
        {
            super(context, R.layout.view_three_lines_checkbox, stops);
            _objects = stops;
            _coord = coord;
        }

        @Override
        public long getItemId(int position)
        {
            // Item id equals the internal stop id, which is what the checked-id array carries
            // back.
            return getItem(position).getInternalStopId();
        }

        @Override
        public int getPosition(Stop item)
        {
            // Looks up by internal id rather than equals, so another Stop instance with the same
            // id resolves to the same row.
            return findPositionById(item.getInternalStopId());
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            View result;
            ThreeLineCheckableListItem itemView;
            Stop stop = getItem(position);

            // Rows are built in code; a recycled view is cast back, so every row must be a
            // ThreeLineCheckableListItem.
            if (convertView == null) {
                itemView = new ThreeLineCheckableListItem(getContext());
                result = itemView;
            } else {
                result = convertView;
                itemView = (ThreeLineCheckableListItem)result;
            }

            StopPresenter presenter = new StopPresenter(stop);
            // Stops for which isABWL is true show type, approximate service time and timespan;
            // located stops show header, address and timespan with distance.
            if (stop.getType().isABWL()) {
                itemView.setText1(presenter.getStopTypeString(false));
                itemView.setText2(presenter.formatApproximateServiceTime());
                itemView.setText3(presenter.getShortTimespanString());
            } else if (stop.getLocation() != null) {
                ServiceLocationPresenter locationPresenter = new ServiceLocationPresenter(stop.getLocation());

                itemView.setText1(presenter.getServiceableStopHeader());
                itemView.setText2(locationPresenter.getSingleLineAddress());
                // Third line reads as the timespan followed by the distance in parentheses.
                itemView.setText3(String.format("%s (%s)", presenter.getShortTimespanString(), locationPresenter.getDistanceToString(_coord)));
            }

            // The row's checkbox pushes its state into the ListView so the checked ids stay in
            // step; the listener is replaced on each bind, so a recycled row reports its current
            // position.
            itemView.setOnCheckedChangedListener(new ThreeLineCheckableListItem.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(ThreeLineCheckableListItem itemView, boolean isChecked)
                {
                    ((ListView)parent).setItemChecked(position, isChecked);
                }
            });

            return result;
        }

        /**
         * Linear scan by internal stop id; returns the first match, or -1 when the id is absent.
         */
        public int findPositionById(long id)
        {
            for (int i = 0; i < _objects.size(); ++i) {
                if (_objects.get(i).getInternalStopId() == id) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * ListView tracks checked item ids only when the adapter reports stable ids, and stop ids
         * do not change with position.
         */
        @Override
        public boolean hasStableIds()
        {
            return true;
        }
    }
}
