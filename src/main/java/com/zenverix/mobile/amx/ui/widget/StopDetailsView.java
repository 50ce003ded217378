/*
 * Shows one stop of a manifest: its location, quantity, details text, a service timer, planned and
 * actual times, a nonserviceable icon, alerts, and two checklists inside a collapsible task list.
 * The manifest goes in through setDataEntity1 or setDataEntities, which keeps the first stop in
 * _stop. setDataEntity2 then builds the alerts for that stored stop, so the manifest has to be set
 * first. The stop checklist and the mid-route depot checklist share _taskListLayout and its
 * required-count label, so whichever of them is updated last decides what the label shows. A
 * single service timer is kept in _timer; it is replaced on each manifest update and cancelled
 * when the view is detached.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.QuantityItemListActivity;
import com.zenverix.mobile.amx.ScreenComponentFragment;
import com.zenverix.mobile.amx.ScreenComponentHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.ui.presenters.AlertPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.util.Clock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StopDetailsView extends LinearLayout implements ITwoDataEntityView<Manifest, StopDetailsView.AlertsInfo> {
    /**
     * Read from the showAllTimes XML attribute and defaulting to true; when false, setDataEntity1
     * shows only the times for the stop's current phase.
     */
    private final boolean _showAllTimes;
    private final TextView _details;
    private final TextView _serviceTimeCountdown;
    private final TextView _arriveTime;
    private final TextView _projectedArriveTime;
    private final TextView _serviceStartTime;
    private final TextView _departTime;
    private View _taskListLayout;
    private CompositeChecklistView _checklist;
    private ChecklistView _midroute_depot_checklist;
    private Stop _stop;
    /**
     * Set through setHideServiceTimeCountdown; while true, setDataEntity1 hides the countdown text
     * and starts no timer.
     */
    private boolean _hideServiceTimeCountdown = false;
    private final ImageView _nonserviceableStopIcon;
    private final ServiceLocationDetailsView _location;
    private final QuantityView _quantity;
    private final TextView _alerts;
    /**
     * Holds either a countdown of the remaining planned service time or a CountUpTimer of the time
     * elapsed since arrival; it is cancelled before being replaced and again on detach.
     */
    private CountDownTimer _timer;

    private static final int PLANNED_TAG = 1;
    private static final int PROJECTED_TAG = 2;

    public StopDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_stopdetails, this);
        setOrientation(VERTICAL);

        // The TypedArray is recycled as soon as the one attribute has been read, as the
        // styled-attributes API requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StopDetailsView);
        _showAllTimes = a.getBoolean(R.styleable.StopDetailsView_showAllTimes, true);
        a.recycle();

        _details = (TextView) findViewById(R.id.stop_details);
        _serviceTimeCountdown = (TextView) findViewById(R.id.stop_service_time_countdown);
        _arriveTime = (TextView) findViewById(R.id.arrive_time);
        _projectedArriveTime = (TextView) findViewById(R.id.projected_arrive_time);
        _serviceStartTime = (TextView) findViewById(R.id.service_start_time);
        _departTime = (TextView) findViewById(R.id.depart_time);
        _taskListLayout = findViewById(R.id.task_list_layout);
        View header = findViewById(R.id.task_list_header_bar);

        _checklist = (CompositeChecklistView) findViewById(R.id.stop_checklist);
        _midroute_depot_checklist = (ChecklistView) findViewById(R.id.midroute_depot_checklist);

        _nonserviceableStopIcon = (ImageView) findViewById(R.id.nonserviceable_stop_icon);

        List<View> checklistViews = new ArrayList<View>();
        checklistViews.add(_checklist);
        checklistViews.add(_midroute_depot_checklist);

        // The task list stays hidden until setChecklistItems or setMidRouteDepotChecklistItems
        // finds items to show.
        _taskListLayout.setVisibility(View.GONE);

        ImageView expander = findViewById(R.id.task_list_expander);
        // Tapping the header bar hands the expander icon and both checklist views to
        // ExpandableListOnClickListener.
        header.setOnClickListener(new ExpandableListOnClickListener(getContext(), expander, checklistViews));

        // In the layout editor preview the location and quantity views are left null, which is why
        // setStatusImage checks _location for null.
        if (!isInEditMode()) {
            _location = (ServiceLocationDetailsView) findViewById(R.id.stop_location);
            _quantity = (QuantityView) findViewById(R.id.stop_quantity);
        } else {
            _location = null;
            _quantity = null;
        }

        _alerts = (TextView) findViewById(R.id.stop_alerts);
    }

    @Override
    public void setDataEntity1(Manifest manifest) {
        // Only the first stop of the manifest is shown. With no stops, _stop becomes null and the
        // method returns before touching any view, so the previous display stays.
        _stop = manifest.getStops().size() > 0 ? manifest.getStops().get(0) : null;
        final Route route = manifest.getRoute();
        if (_stop == null) {
            return;
        }
        final StopPresenter presenter = new StopPresenter(route, _stop);

        // Navigation is offered only when the stop is not yet arrived or is already completed, the
        // preferred navigator is installed, and the route rules allow navigating to this stop.
        _location.setIsNavigationAllowed((!_stop.isArrived() || _stop.isCompleted())
                && Navigator.getPreferredNavigator(getContext()).isInstalled(getContext())
                && RouteRules.isNavigateToStopAllowed(_stop));
        _location.setDataEntity(_stop.getLocation());
        RouteRules.isNavigateToStopAllowed(_stop);
        _location.setDataEntity(_stop);

        _location.setIsOnTrack(route.isOnTrackRoute());

        // Geocoding the location is enabled only while the driver is at the stop (arrived but not
        // completed), and only if the route rules allow both geocoding and position tracking.
        _location.setIsGeocodeEnabled(RouteRules.isGeocodingServiceLocationAllowed(route.isOnTrackRoute())
                && _stop.isArrived() && !_stop.isCompleted() && RouteRules.isPositionTrackingAllowed(_stop));

        _location.setHeaderText(null);

        updateQuantityView(route, _stop);

        final IChecklistView.ChecklistItem verifyOrdersItem = _checklist
                .getChecklistItem(ScreenComponentType.VerifyOrders);
        // For the current group stop, no quantity click listener is set here. Otherwise a
        // VerifyOrders checklist item, if present, takes the tap; without one, the tap opens
        // CombinedListActivity for this stop.
        if (!_stop.isCurrentGroupStop()) {
            if (verifyOrdersItem != null) {
                _quantity.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyOrdersItem.onClick();
                    }
                });
            } else {
                _quantity.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CombinedListActivity.class);

                        // The list opens read-only if any one of four conditions holds: the route
                        // is not loaded, quantity editing is off, the presenter hides the
                        // quantity, or the stop is not being serviced.
                        intent.putExtra(CombinedListActivity.EXTRA_IS_READONLY,
                            !route.isLoaded()
                                || !RouteRules.isEditQuantitiesEnabled()
                                || !presenter.shouldShowQuantity()
                                || !_stop.isServicing());

                        QuantityItemIdentity identity = new QuantityItemIdentity(_stop);
                        intent.putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, identity);

                        getContext().startActivity(intent);
                    }
                });
            }
        }

        CharSequence details = presenter.getDetails();
        // The details section and its header appear only on delivery routes and only when the
        // presenter returns non-empty details.
        if (details.length() > 0 && route.isDeliveryRoute()) {
            findViewById(R.id.stop_details_header).setVisibility(VISIBLE);
            _details.setVisibility(VISIBLE);
            _details.setText(details);
        } else {
            findViewById(R.id.stop_details_header).setVisibility(GONE);
            _details.setVisibility(GONE);
        }

        if (presenter.shouldShowServiceTimer() && !_hideServiceTimeCountdown) {
            // The previous timer is cancelled first so that two timers never write to the same
            // text view.
            if (_timer != null) {
                _timer.cancel();
            }

            _serviceTimeCountdown.setVisibility(VISIBLE);
            // With a planned departure, the timer counts down the planned service time minus the
            // actual service time, clamped at zero. For example, 900000 ms planned and 300000 ms
            // actual gives a 600000 ms countdown that updates each second.
            if (_stop.getDepart().getPlanned() != null) {
                long timeRemaining = _stop.getPlannedServiceTime()
                        - _stop.getActualServiceTime(Clock.currentGMT());
                if(timeRemaining < 0L) {
                    timeRemaining = 0L;
                }
                _serviceTimeCountdown.setText(StopPresenter.formatApproximateServiceTimeRemainingWithLabel(timeRemaining));
                _timer = new CountDownTimer(timeRemaining, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        _serviceTimeCountdown.setText(StopPresenter
                                .formatApproximateServiceTimeRemainingWithLabel(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        _serviceTimeCountdown.setText(StopPresenter
                                .formatApproximateServiceTimeRemainingWithLabel(0L));
                    }
                };
                _timer.start();
            } else {
                // With no planned departure, the view shows the time elapsed since the actual
                // arrival, so this branch needs an actual arrive time.
                long timeElapsed = new Date().getTime() - _stop.getArrive().getActual().getTime();
                _serviceTimeCountdown.setText(StopPresenter.formatServiceTimeElapsedWithLabel(timeElapsed));
                _timer = new CountUpTimer(_stop.getArrive().getActual()){
                    // The first tick is skipped because the text was already set from timeElapsed
                    // just before the timer started.
                    boolean firstTick = true;
                    @Override
                    void onElapsedTimeTick(long elapsedMillis) {
                        if (firstTick){
                            firstTick = false;
                            return;
                        }
                        _serviceTimeCountdown.setText(
                                StopPresenter.formatServiceTimeElapsedWithLabel(elapsedMillis));
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                _timer.start();
            }
        } else {
            _serviceTimeCountdown.setVisibility(GONE);
            _serviceTimeCountdown.setText("");
        }

        // All four labels are always filled in; the steps below decide only which of them are
        // visible.
        _arriveTime.setText(presenter.getArriveLabel());
        _projectedArriveTime.setText(presenter.getProjectedArriveLabel());
        _serviceStartTime.setText(presenter.getServiceStartLabel());
        _departTime.setText(presenter.getDepartLabel());

        // Show the times depending on the state of the stop
        if (route.isOnTrackRoute() && _stop.isServicing()) {
            // While a stop on an OnTrack route is being serviced, all four times are hidden.
            _arriveTime.setVisibility(View.GONE);
            _projectedArriveTime.setVisibility(View.GONE);
            _serviceStartTime.setVisibility(View.GONE);
            _departTime.setVisibility(View.GONE);
        } else if (_showAllTimes) {
            _arriveTime.setVisibility(View.VISIBLE);
            _projectedArriveTime.setVisibility(View.VISIBLE);
            // A service start time exists only for a stop with an associated wait, so otherwise it
            // is hidden.
            _serviceStartTime.setVisibility(_stop.hasAnAssociatedWait() ? View.VISIBLE : View.GONE);
            _departTime.setVisibility(View.VISIBLE);
        } else {
            // Phase by phase: once service has started, only the departure is shown; once arrived
            // at a stop with a wait, only the service start; before that, the arrival and the
            // projected arrival.
            if (_stop.getServiceStart().isComplete()) {
                _arriveTime.setVisibility(View.GONE);
                _projectedArriveTime.setVisibility(View.GONE);
                _serviceStartTime.setVisibility(View.GONE);
                _departTime.setVisibility(View.VISIBLE);
            } else if (_stop.getArrive().isComplete() && _stop.hasAnAssociatedWait()) {
                _arriveTime.setVisibility(View.GONE);
                _projectedArriveTime.setVisibility(View.GONE);
                _serviceStartTime.setVisibility(View.VISIBLE);
                _departTime.setVisibility(View.GONE);
            } else {
                _arriveTime.setVisibility(View.VISIBLE);
                _projectedArriveTime.setVisibility(View.VISIBLE);
                _serviceStartTime.setVisibility(View.GONE);
                _departTime.setVisibility(View.GONE);
            }
        }

        // The rule checks from here on can only hide times, never show them, so they override the
        // choices made above. The projected arrival is hidden when ETAs are disabled, the stop is
        // already arrived, or the stop is canceled.
        if (!RouteRules.showStopETA() || _stop.getArrive().isComplete() || _stop.isCanceled()) {
            _projectedArriveTime.setVisibility(View.GONE);
        }

        // A planned time that the rules hide stays hidden only until its event completes; after
        // that the actual time is shown again.
        if (!RouteRules.showPlannedDepartureTime(_stop) && !_stop.getDepart().isComplete()) {
            _departTime.setVisibility(View.GONE);
        }

        if (!RouteRules.showPlannedServiceTime(_stop) && !_stop.getServiceStart().isComplete()) {
            _serviceStartTime.setVisibility(View.GONE);
        }

        if (!RouteRules.showPlannedArriveTime(_stop) && !_stop.getArrive().isComplete()) {
            _arriveTime.setVisibility(View.GONE);
        }

        // Unplanned stops (other than breaks, layovers and delays) only show completed times
        if (_stop.isUnplanned()
                && !_stop.getType().isABreak()
                && !_stop.getType().isALayover()
                && !_stop.getType().isDelay()) {

            // For these stops, each time stays visible only once its event is complete.
            if (!_stop.getArrive().isComplete()) {
                _arriveTime.setVisibility(View.GONE);
            }

            if (!_stop.getServiceStart().isComplete()) {
                _serviceStartTime.setVisibility(View.GONE);
            }

            if (!_stop.getDepart().isComplete()) {
                _departTime.setVisibility(View.GONE);
            }
        }

        if (presenter.shouldShowNonserviceableStopIcon()) {
            _nonserviceableStopIcon.setVisibility(View.VISIBLE);
            _nonserviceableStopIcon.setImageDrawable(presenter.getNonserviceableStopIcon(getContext()));
        } else {
            _nonserviceableStopIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDataEntity2(AlertsInfo alertsInfo) {
        //Alerts
        AlertPresenter alertPresenter = new AlertPresenter(alertsInfo.getAlerts(), alertsInfo.getStops(), _stop);
        CharSequence alertMessages = alertPresenter.getAlerts();

        _alerts.setText(alertMessages);
        // The header and the alert text are shown or hidden together, depending on whether any
        // alert text exists.
        if(!TextUtils.isEmpty(alertMessages)) {
            findViewById(R.id.stop_alerts_header).setVisibility(VISIBLE);
            _alerts.setVisibility(VISIBLE);
        } else {
            findViewById(R.id.stop_alerts_header).setVisibility(GONE);
            _alerts.setVisibility(GONE);
        }
    }

    /**
     * Sets the manifest and the alerts, with an empty list of stops for the alerts.
     */
    public void setDataEntities(Manifest manifest, List<Alert> alerts) {
        setDataEntities(manifest, new AlertsInfo(alerts, new ArrayList<Stop>()));
    }


    @Override
    public void setDataEntities(Manifest manifest, AlertsInfo alertsInfo) {
        // The order matters: setDataEntity2 relies on the _stop that setDataEntity1 has just
        // stored.
        setDataEntity1(manifest);
        setDataEntity2(alertsInfo);
    }

    public void setChecklistItems(IChecklistView.IChecklistStatusObserver statusObserver, ScreenComponentFragment parent,
        List<ScreenComponent> components, ManifestProvider mp,
          Manifest manifest, List<SurveyAssignment> assignments) {
        // The observer is detached while the checklist is cleared and then reattached before the
        // new components are loaded.
        _checklist.unregisterStatusObserver(statusObserver);
        _checklist.clear();
        _checklist.setFragment(parent);
        _checklist.registerStatusObserver(statusObserver);
        _checklist.setScreenComponents(components, mp, manifest, assignments);
        if (components.isEmpty()) {
            _taskListLayout.setVisibility(View.GONE);
        } else {
            _taskListLayout.setVisibility(View.VISIBLE);
            // Only views whose screen component counts as a checklist item are checked. The scan
            // stops at the first required item that is not complete.
            boolean hasIncompleteRequiredItem = false;

            for (ChecklistComponentView componentView : _checklist.getChecklistViews()) {
                if (!ScreenComponentHelper.isChecklistItem(componentView.getScreenComponent())) {
                    continue;
                }

                IChecklistView.ChecklistItem item = componentView.getChecklistItem();

                if (item.isRequired() && !item.isComplete()) {
                    hasIncompleteRequiredItem = true;
                    break;
                }
            }

            if (hasIncompleteRequiredItem) {
                // When such an item exists, the checklist is forced visible with wrap_content
                // height and its current width, so the task list starts expanded.
                _checklist.setLayoutParams(new LinearLayout.LayoutParams(_checklist.getLayoutParams().width, LayoutParams.WRAP_CONTENT));
                _checklist.setVisibility(View.VISIBLE);
            }

            ImageView expander = findViewById(R.id.task_list_expander);
            TypedValue outValue = new TypedValue();
            // The expander shows the "hide" image when the list was forced open and the "show"
            // image otherwise, so the icon matches the list's state.
            getContext().getTheme().resolveAttribute(
                    hasIncompleteRequiredItem ? R.attr.hideDetailsAnim : R.attr.showDetailsAnim, outValue, true);
            expander.setImageResource(outValue.resourceId);

            setRequiredCount();
        }
    }

    /**
     * The depot checklist is rebuilt from the given items in order, with the observer detached
     * during the clear, and then the shared task list header is refreshed.
     */
    public void setMidRouteDepotChecklistItems(IChecklistView.IChecklistStatusObserver statusObserver,
            List<IChecklistView.ChecklistItem> checklistItems ) {
        _midroute_depot_checklist.unregisterStatusObserver(statusObserver);
        _midroute_depot_checklist.clear();
        for(IChecklistView.ChecklistItem item : checklistItems){
            _midroute_depot_checklist.addChecklistItem(item);
        }
        _midroute_depot_checklist.registerStatusObserver(statusObserver);
        updateMidRouteDepotRequiredCount();
    }

    /**
     * Hides the shared task list when there are no depot items. Otherwise the label shows
     * complete/required, for example "(1/3)" for one of three required items done; it is made
     * INVISIBLE, keeping its space, when nothing is required.
     */
    public void updateMidRouteDepotRequiredCount() {
        if (_midroute_depot_checklist.getItemCount() == 0) {
            _taskListLayout.setVisibility(View.GONE);
        } else {
            _taskListLayout.setVisibility(View.VISIBLE);
            TextView required = _taskListLayout.findViewById(R.id.task_list_number_required);
            if (_midroute_depot_checklist.getRequiredItemCount() == 0) {
                required.setVisibility(View.INVISIBLE);
            } else {
                required.setVisibility(View.VISIBLE);
                required.setText(String.format(Locale.getDefault(), "(%d/%d)", _midroute_depot_checklist.getCompleteItemCount(),
                        _midroute_depot_checklist.getRequiredItemCount()));
            }
        }
    }

    /**
     * Refreshes only the required-count label for the stop checklist and leaves the task list's
     * visibility as it is.
     */
    public void setRequiredCount() {
        TextView required = _taskListLayout.findViewById(R.id.task_list_number_required);
        if (_checklist.getRequiredItemCount() == 0) {
            required.setVisibility(View.INVISIBLE);
        } else {
            required.setVisibility(View.VISIBLE);
            required.setText(String.format(Locale.getDefault(), "(%d/%d)", _checklist.getCompleteItemCount(),
                    _checklist.getRequiredItemCount()));
        }
    }

    public boolean isChecklistComplete() {
        // Both the stop checklist and the depot checklist have to report complete.
        return _checklist.isComplete() && _midroute_depot_checklist.isComplete();
    }

    public void setStatusImage(Drawable drawable) {
        if (_location != null) {
            _location.setStatusImage(drawable);
        }
    }

    /**
     * This sets the countdown view's visibility directly and does not stop a timer that is already
     * running; the flag itself takes effect at the next setDataEntity1.
     */
    public void setHideServiceTimeCountdown(boolean hide) {
        _hideServiceTimeCountdown = hide;

        if (_serviceTimeCountdown != null) {
            if (_hideServiceTimeCountdown) {
                _serviceTimeCountdown.setVisibility(GONE);
            } else {
                _serviceTimeCountdown.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //stop timer because we don't want to continue calling callbacks when view is gone.
        if (_timer != null){
            _timer.cancel();
        }
    }

    public void setDistance(Double distance){
        this._location.setDistance(distance);
    }
  
    public void updateQuantityView(Route route, Stop stop) {
        // The quantity view is filled in only when the route rules allow showing the quantity for
        // this stop; otherwise it is hidden.
        if (RouteRules.showQuantity(route, stop)) {
            _quantity.setDataEntities(stop.getQuantity(), stop);
            _quantity.setVisibility(VISIBLE);
        } else {
            _quantity.setVisibility(GONE);
        }
    }

    public List<IChecklistView.ChecklistItem> getChecklistItems() {
        return _checklist.getChecklistItems();
    }

    /**
     * Runs a CountDownTimer with a Long.MAX_VALUE duration, so in practice it never finishes. Each
     * one-second tick reports the current time minus the start time, and a null start time counts
     * from when the timer was built.
     */
    private abstract class CountUpTimer extends android.os.CountDownTimer {
        private static final long INTERVAL_IN_MS = 1000;
        private final long _startTime;
        public CountUpTimer(Date startTime) {
            super(Long.MAX_VALUE, INTERVAL_IN_MS);
            _startTime = startTime == null? new Date().getTime(): startTime.getTime();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long now = new Date().getTime();
            onElapsedTimeTick(now - _startTime);
        }

        abstract void onElapsedTimeTick(long elapsedMillis);
    }

    /**
     * Carries the second data entity: the alerts and the stops that setDataEntity2 passes to
     * AlertPresenter along with the current stop. The setters replace the list references.
     */
    public static class AlertsInfo {
        private List<Alert> _alerts;
        private List<Stop> _stops;

        public AlertsInfo(List<Alert> alerts, List<Stop> stops) {
            _alerts = alerts;
            _stops = stops;
        }

        public List<Alert> getAlerts() {
            return _alerts;
        }

        public void setAlerts(List<Alert> alerts) {
            _alerts = alerts;
        }

        public List<Stop> getStops() {
            return _stops;
        }

        public void setStops(List<Stop> stops) {
            _stops = stops;
        }
    }

}
