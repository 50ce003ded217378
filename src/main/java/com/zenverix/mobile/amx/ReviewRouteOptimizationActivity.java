/*
 * Shows a pending route optimization next to the current route, so the driver can accept it or
 * decline it for this stop order or for the whole route. The view model supplies the optimization,
 * the reason codes and the remaining stops as live data. The optimization observer fills five
 * before/after comparison rows and only then wires the three buttons, so clicks do nothing until
 * the data arrives. The stops observer lists the current order and the optimized order, rebuilt
 * from the optimization's sequence. Accepting or declining calls ManifestManipulator and closes
 * the screen; declining first asks for a reason code when any are available.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.NumericComparisonView;
import com.zenverix.mobile.amx.ui.widget.RouteOptimizationRejectionReasonCodeDialog;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;

import java.util.List;

public class ReviewRouteOptimizationActivity extends BaseActivity
{
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    /**
     * Obtained through ViewModelProviders, so the same instance and its loaded data outlive
     * configuration changes.
     */
    private ReviewRouteOptimizationViewModel _viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_route_optimization);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _toolbarHelper.onCreate(toolbar);

        // Set the view references that can be done without data first
        Button acceptButton = findViewById(R.id.accept_optimization);
        Button declineButton = findViewById(R.id.decline_optimization);
        Button declineAllButton = findViewById(R.id.decline_all_optimizations);
        // The decline-all label is fetched through TextAliasHelper rather than taken from the
        // layout.
        declineAllButton.setText(TextAliasHelper
            .getInstance()
            .getString(R.string.optimization_decline_all_route));

        // Retrieve the data for the optimizations
        _viewModel = ViewModelProviders.of(this).get(ReviewRouteOptimizationViewModel.class);

        // Every binding below runs on each emitted optimization, so the views and button actions
        // always reflect the latest value.
        _viewModel.getOptimizationData().observe(this, optimization ->
        {
            NumericComparisonView totalTime = findViewById(R.id.total_time);
            // Each of the five rows uses LowerIsBetter, so a drop from the previous to the new
            // value counts as an improvement.
            totalTime.setComparisonDirection(NumericComparisonView.ComparisonDirection.LowerIsBetter);
            // Time values are passed in milliseconds to the time-formatting variant; distance,
            // counts and cost use the plain numeric variant.
            totalTime.setComparedValuesWithTime
                (
                    optimization.getPreviousTotalTimeMilliseconds(),
                    optimization.getNewTotalTimeMilliseconds()
                );
            totalTime.setItemName(getString(R.string.optimization_total_time));

            NumericComparisonView totalDistance = findViewById(R.id.total_distance);
            totalDistance.setComparisonDirection(NumericComparisonView.ComparisonDirection.LowerIsBetter);
            totalDistance.setComparedValues
                (
                    optimization.getPreviousTotalDistanceMiles(),
                    optimization.getNewTotalDistanceMiles()
                );
            totalDistance.setItemName(getString(R.string.optimization_total_distance));

            NumericComparisonView missedTimeWindowCount = findViewById(R.id.missed_time_window_count);
            missedTimeWindowCount.setComparisonDirection(
                NumericComparisonView.ComparisonDirection.LowerIsBetter);
            missedTimeWindowCount.setComparedValues
                (
                    optimization.getPreviousMissedTimeWindowCount(),
                    optimization.getNewMissedTimeWindowCount()
                );
            missedTimeWindowCount.setItemName(getString(R.string.optimization_missed_time_window_count));

            NumericComparisonView missedTimeWindowDuration = findViewById(R.id.missed_time_window_time);
            missedTimeWindowDuration.setComparisonDirection(
                NumericComparisonView.ComparisonDirection.LowerIsBetter);
            missedTimeWindowDuration.setComparedValuesWithTime
                (
                    optimization.getPreviousTotalMissedTimeWindowDurationMilliseconds(),
                    optimization.getNewTotalMissedTimeWindowDurationMilliseconds()
                );
            missedTimeWindowDuration.setItemName(getString(R.string.optimization_missed_time_window_duration));

            NumericComparisonView totalCost = findViewById(R.id.total_cost);
            totalCost.setComparisonDirection(
                NumericComparisonView.ComparisonDirection.LowerIsBetter);
            totalCost.setComparedValues(
                optimization.getPreviousTotalCost(),
                optimization.getNewTotalCost());
            totalCost.setItemName(getString(R.string.optimization_total_cost));
        
            // The button listeners are set inside the observer so that each one captures this
            // emitted optimization object.
            acceptButton.setOnClickListener(
                (view) ->
                {
                    // Accept this optimization from the server as the new stop ordering
                    acceptRouteOptimization(optimization);
                });
        
            declineButton.setOnClickListener(
                (view) ->
                {
                    // Reject this optimization and prompt for the rejection reason code
                    rejectRouteOptimization(optimization, false);
                });
        
            declineAllButton.setOnClickListener(
                (view) ->
                {
                    // Reject optimizations for the whole route and prompt for the rejection reason code
                    rejectRouteOptimization(optimization, true);
                });
        });

        // Fill the lists of the current and the optimized stop order
        _viewModel
            .getStopsData()
            .observe(this, stops ->
            {
                // Each emission appends one TextView per stop to the two layouts.
                LinearLayout originalStopLayout = findViewById(R.id.original_stops_list);
                // This reads the view model's formatted list, not the lambda's stops argument.
                for (CharSequence stopText : _viewModel.getCurrentStopListStrings())
                {
                    TextView textView = new TextView(this);
                    textView.setText(stopText);
                    originalStopLayout.addView(textView);
                }

                LinearLayout optimizedStopLayout = findViewById(R.id.optimized_stops_list);
                // The optimized list is built from the optimization's stop sequence, so it needs
                // the optimization data to be loaded as well.
                for (CharSequence stopText : _viewModel.getOptimizedStopListStrings())
                {
                    TextView textView = new TextView(this);
                    textView.setText(stopText);
                    optimizedStopLayout.addView(textView);
                }
            });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void acceptRouteOptimization(RouteOptimization optimization)
    {
        // A true result shows the applied message; false means the manipulator rejected it as no
        // longer valid, shown with a longer toast.
        if (new ManifestManipulator().acceptRouteOptimization(optimization))
        {
            Toast.makeText(this, R.string.optimization_applied, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.optimization_no_longer_valid, Toast.LENGTH_LONG).show();
        }

        // The screen closes whatever the outcome.
        finish();
    }

    /**
     * rejectForRoute selects the whole-route status; otherwise only this optimization is declined
     * by the driver.
     */
    private void rejectRouteOptimization(RouteOptimization optimization, boolean rejectForRoute)
    {
        // Pick the response status for the kind of rejection
        RouteOptimization.Status responseStatus;
        // Each branch assigns responseStatus exactly once, so it stays effectively final and the
        // anonymous listener below can capture it.
        if (rejectForRoute)
        {
            responseStatus = RouteOptimization.Status.RejectedForRoute;
        }
        else
        {
            responseStatus = RouteOptimization.Status.DriverRejected;
        }

        // Takes whatever reason codes the live data holds right now; the value may be null if
        // nothing has loaded yet.
        List<RouteOptimizationRejectionReasonCode> reasonCodes = _viewModel.getReasonCodeData().getValue();

        // Prompt for the rejection reason code if there are any options to present
        if (reasonCodes != null && reasonCodes.size() > 0)
        {
            // When codes exist, the decline is recorded and the screen closed only from the
            // selection callback, with the chosen code.
            new RouteOptimizationRejectionReasonCodeDialog
                (
                    this,
                    new BaseSelectionDialog.OnClickListener<RouteOptimizationRejectionReasonCode>()
                    {
                        @Override
                        public void onSelectionClicked(RouteOptimizationRejectionReasonCode reasonCode)
                        {
                            new ManifestManipulator().declineRouteOptimization
                                (
                                    optimization,
                                    responseStatus,
                                    reasonCode
                                );

                            ReviewRouteOptimizationActivity.this.finish();
                        }
                    },
                    reasonCodes
                ).show();
        }
        else
        {
            // With no codes to offer, the decline is recorded at once with a null reason code.
            new ManifestManipulator().declineRouteOptimization
                (
                    optimization,
                    responseStatus,
                    null
                );

            finish();
        }
    }
}
