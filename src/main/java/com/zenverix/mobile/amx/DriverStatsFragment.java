/*
 * Shows a driver's route statistics in a fragment built from one DriverStats snapshot. create
 * stores the snapshot in the fragment arguments, and onCreate reads it back and wraps it in a
 * DriverStatsPresenter. onViewCreated then looks up the views, sets the visibility of the size and
 * item-count columns from RouteRules, and fills every view once. Times, distances and the update
 * time come from the presenter. Raw counts come from the stats object, and quantities are
 * formatted by QuantityPresenter. Nothing refreshes the figures later, so new stats need a new
 * fragment made through create.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.DriverStatsPresenter;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.widget.DriverStatsButton;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.entities.QuantityPart;

public class DriverStatsFragment extends Fragment
{
    /**
     * Prefixing the key with the class name keeps it from clashing with other keys in the same
     * arguments bundle.
     */
    private final static String ARG_DRIVER_STATS = DriverStatsFragment.class.getName() + ".DriverStatistics";

    /**
     * Set in onCreate, which the fragment lifecycle runs before onViewCreated, so findViews,
     * setupViews and setValues can rely on it and on _presenter being non-null.
     */
    private DriverStats _stats;
    private DriverStatsPresenter _presenter;

    private DriverStatsButton _driverStatsButton;

    private TextView _lastUpdateTime;
    private TextView _metricDescription;
    private TextView _timeSinceRouteStart;
    private TextView _missedTimeWindows;
    private TextView _lateArrivals;
    private TextView _completedStops;
    private TextView _remainingStops;
    private TextView _completedBreaks;
    private TextView _remainingBreaks;
    private TextView _plannedServiceTime;
    private TextView _actualServiceTime;
    private TextView _plannedDistance;
    private TextView _actualDistance;

    private TextView _headerSize1;
    private TextView _headerSize2;
    private TextView _headerSize3;
    private TextView _deliveredSize1;
    private TextView _deliveredSize2;
    private TextView _deliveredSize3;
    private TextView _deliveredItemCount;
    private TextView _pickedUpSize1;
    private TextView _pickedUpSize2;
    private TextView _pickedUpSize3;
    private TextView _pickedUpItemCount;

    /**
     * Passing the stats through arguments rather than a constructor lets the framework hand the
     * same bundle back when it recreates the fragment. A fragment made without this method has no
     * arguments, and onCreate would then fail on getArguments().
     */
    public static DriverStatsFragment create (DriverStats stats)
    {
        DriverStatsFragment result = new DriverStatsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DRIVER_STATS, stats);
        result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _stats = getArguments().getParcelable(ARG_DRIVER_STATS);
        _presenter = new DriverStatsPresenter(_stats);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_driver_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: setupViews and setValues dereference the fields that findViews
        // assigns, so calling either one first would throw a NullPointerException.
        findViews(view);
        setupViews();
        setValues();
    }

    /**
     * Besides caching the views, this sets the route-start caption from TextAliasHelper at
     * runtime, so the label can reflect an aliased wording instead of the layout's static text.
     */
    private void findViews (View rootView)
    {
        _lastUpdateTime = rootView.findViewById(R.id.last_update_time);
        _driverStatsButton = rootView.findViewById(R.id.metric_indicator);
        _metricDescription = rootView.findViewById(R.id.metric_description);
        _timeSinceRouteStart = rootView.findViewById(R.id.time_since_route_start);
        _missedTimeWindows = rootView.findViewById(R.id.missed_time_windows);
        _lateArrivals = rootView.findViewById(R.id.late_arrivals);
        _completedStops = rootView.findViewById(R.id.completed_stops);
        _remainingStops = rootView.findViewById(R.id.remaining_stops);
        _completedBreaks = rootView.findViewById(R.id.completed_breaks);
        _remainingBreaks = rootView.findViewById(R.id.remaining_breaks);
        _plannedServiceTime = rootView.findViewById(R.id.planned_service_time);
        _actualServiceTime = rootView.findViewById(R.id.actual_service_time);
        _plannedDistance = rootView.findViewById(R.id.planned_distance);
        _actualDistance = rootView.findViewById(R.id.actual_distance);

        _headerSize1 = rootView.findViewById(R.id.header_size_1);
        _headerSize2 = rootView.findViewById(R.id.header_size_2);
        _headerSize3 = rootView.findViewById(R.id.header_size_3);
        _deliveredSize1 = rootView.findViewById(R.id.delivered_size_1);
        _deliveredSize2 = rootView.findViewById(R.id.delivered_size_2);
        _deliveredSize3 = rootView.findViewById(R.id.delivered_size_3);
        _deliveredItemCount = rootView.findViewById(R.id.delivered_item_count);
        _pickedUpSize1 = rootView.findViewById(R.id.picked_size_1);
        _pickedUpSize2 = rootView.findViewById(R.id.picked_size_2);
        _pickedUpSize3 = rootView.findViewById(R.id.picked_size_3);
        _pickedUpItemCount = rootView.findViewById(R.id.picked_item_count);

        TextView captionTimeSinceRouteStarted = rootView.findViewById(R.id.time_since_route_start_caption);
        captionTimeSinceRouteStarted.setText(TextAliasHelper.getInstance().getString(R.string.time_since_route_start));
    }

    /**
     * Each column shares one visibility value across the header, picked-up and delivered rows, so
     * the rows stay aligned. For example, if only size one is shown, each row keeps exactly one
     * visible size cell.
     */
    private void setupViews ()
    {
        boolean showSize1 = RouteRules.showSize(QuantityPart.Size.One);
        boolean showSize2 = RouteRules.showSize(QuantityPart.Size.Two);
        boolean showSize3 = RouteRules.showSize(QuantityPart.Size.Three);
        boolean hideAllSizes = RouteRules.hideAllSizes();
        // The item count takes the place of the sizes when all sizes are hidden
        boolean showItemCount = hideAllSizes;

        // GONE rather than INVISIBLE removes the hidden cells from layout, so the remaining
        // columns close up instead of leaving gaps.
        int visibilitySize1 = showSize1 ? View.VISIBLE : View.GONE;
        int visibilitySize2 = showSize2 ? View.VISIBLE : View.GONE;
        int visibilitySize3 = showSize3 ? View.VISIBLE : View.GONE;
        int visibilityItemCount = showItemCount ? View.VISIBLE : View.GONE;

        _headerSize1.setVisibility(visibilitySize1);
        _headerSize2.setVisibility(visibilitySize2);
        _headerSize3.setVisibility(visibilitySize3);

        _pickedUpSize1.setVisibility(visibilitySize1);
        _pickedUpSize2.setVisibility(visibilitySize2);
        _pickedUpSize3.setVisibility(visibilitySize3);
        _pickedUpItemCount.setVisibility(visibilityItemCount);

        _deliveredSize1.setVisibility(visibilitySize1);
        _deliveredSize2.setVisibility(visibilitySize2);
        _deliveredSize3.setVisibility(visibilitySize3);
        _deliveredItemCount.setVisibility(visibilityItemCount);
    }

    /**
     * Every cell is written whether it is visible or not, so visibility alone, decided in
     * setupViews, controls what the driver sees.
     */
    private void setValues()
    {
        _lastUpdateTime.setText(_presenter.getLastUpdateTime());
        _metricDescription.setText(_presenter.getConfiguredMetricDescription());
        // The indicator button gets the whole stats object rather than a string and renders its
        // own metric from it.
        _driverStatsButton.setDriverStats(_stats);
        _timeSinceRouteStart.setText(_presenter.getTimeSinceRouteStart());
        // TextView.setText with a bare int treats the value as a string resource id, so each count
        // passes through String.valueOf before being displayed.
        _missedTimeWindows.setText(String.valueOf(_stats.getMissedTimeWindowsCount()));
        _lateArrivals.setText(String.valueOf(_stats.getLateArrivalsCount()));
        _completedStops.setText(String.valueOf(_stats.getStopsCompleted()));
        _remainingStops.setText(String.valueOf(_stats.getStopsRemaining()));
        _completedBreaks.setText(String.valueOf(_stats.getBreaksTaken()));
        _remainingBreaks.setText(String.valueOf(_stats.getBreaksRemaining()));
        _actualServiceTime.setText(_presenter.getActualServiceTime());
        _plannedServiceTime.setText(_presenter.getPlannedServiceTime());
        _actualDistance.setText(_presenter.getActualDistance());
        _plannedDistance.setText(_presenter.getPlannedDistance());

        // Column headers use the configured size aliases, so the labels match the names used for
        // sizes elsewhere in the app.
        _headerSize1.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.One));
        _headerSize2.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Two));
        _headerSize3.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Three));

        // All four delivered cells read from the same total, and the Size argument selects which
        // part is formatted. The Count cell only appears when setupViews has shown the item-count
        // column.
        _deliveredSize1.setText(QuantityPresenter.formatSizeValue(_stats.getTotalDeliveredQuantities(), QuantityPart.Size.One));
        _deliveredSize2.setText(QuantityPresenter.formatSizeValue(_stats.getTotalDeliveredQuantities(), QuantityPart.Size.Two));
        _deliveredSize3.setText(QuantityPresenter.formatSizeValue(_stats.getTotalDeliveredQuantities(), QuantityPart.Size.Three));
        _deliveredItemCount.setText(QuantityPresenter.formatSizeValue(_stats.getTotalDeliveredQuantities(), QuantityPart.Size.Count));

        // The picked-up row mirrors the delivered row part for part, so a change to one row's
        // formatting normally needs the same change here.
        _pickedUpSize1.setText(QuantityPresenter.formatSizeValue(_stats.getTotalPickedUpQuantities(), QuantityPart.Size.One));
        _pickedUpSize2.setText(QuantityPresenter.formatSizeValue(_stats.getTotalPickedUpQuantities(), QuantityPart.Size.Two));
        _pickedUpSize3.setText(QuantityPresenter.formatSizeValue(_stats.getTotalPickedUpQuantities(), QuantityPart.Size.Three));
        _pickedUpItemCount.setText(QuantityPresenter.formatSizeValue(_stats.getTotalPickedUpQuantities(), QuantityPart.Size.Count));
    }
}
