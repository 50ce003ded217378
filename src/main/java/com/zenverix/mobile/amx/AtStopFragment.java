/*
 * Drives the screen shown while a route is at a stop or waiting to service it. Each refresh
 * reloads the manifest for the current stop and chooses the primary and secondary actions. It also
 * fills the stop details checklist and the composite menu, and gathers alerts for the stops in
 * range. Six local broadcast receivers, registered in onAttach and removed in onDetach, either
 * trigger a refresh or write text directly. The fields _currentStopKey, _state and _stopsInRange
 * remember what was last shown, so the details are rebuilt only when the stop or the state
 * changes. An inner Runnable polls consecutive time off while an off-duty stop is shown.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.ui.ViewHelper;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.actions.DepartStopAction;
import com.zenverix.mobile.amx.ui.actions.EndServiceAction;
import com.zenverix.mobile.amx.ui.actions.ListLocationsAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.RouteSharingUpdateStopAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.StartStopServiceAction;
import com.zenverix.mobile.amx.ui.actions.SuspendRouteAction;
import com.zenverix.mobile.amx.ui.presenters.EmployeePresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.CompositeMenu;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.ScanOnMidRouteDepotChecklistItem;
import com.zenverix.mobile.amx.ui.widget.StopDetailsView;
import com.zenverix.mobile.amx.util.RouteFragmentScanHelper;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.ListExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the observer to CompositeMenu and to setChecklistItems, so checklist completion comes
 * back through onChecklistStatusChanged and toggles the primary button.
 */
public class AtStopFragment extends ScreenComponentFragment implements IChecklistView.IChecklistStatusObserver {

    private StopDetailsView _stopDetails;
    private CompositeMenu _compositeMenu;
    /**
     * Internal id of the stop last rendered; it starts at 0, so the first refresh compares the
     * current stop's id against 0.
     */
    private long _currentStopKey;
    private TextView _dutyStatus;
    private TextView _consecutiveTimeOff;
    private View _dutyStatusLayout;
    /**
     * Assigned at the end of onActivityCreated; onSuccessfulScan reads its quantity item tree.
     */
    private RouteQuantityItemTreeViewModel _itemTreeViewModel;
    /**
     * Null means the next refresh loads the list from ManifestProvider; it is set back to null
     * when the current stop changes and replaced by the StopsInRangeChanged broadcast.
     */
    private List<Stop> _stopsInRange;

    private final IntentFilter _dutyStatusChangedFilter = new IntentFilter("com.zenverix.mobile.amx.DutyStatusChanged");
    /**
     * Refreshes only the duty status line, for the first stop of the held manifest, which is the
     * same stop getStop returns.
     */
    private final BroadcastReceiver _dutyStatusChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_dutyStatusChangedFilter.matchAction(intent.getAction())) {
                Manifest manifest = getManifest();

                // An empty stop list leaves the duty status line as it is.
                if (manifest != null && manifest.getStops().size() > 0) {
                    refreshDutyStatusView(manifest.getStops().get(0));
                }
            }
        }
    };

    private final IntentFilter _nonServiceableStopDurationChangedFilter =
            new IntentFilter("com.zenverix.mobile.amx.NonServiceableStopDurationChanged");

    /**
     * Only changes made by the user are handled, and they refresh with detailsOnly set, so the
     * stop details are rebuilt through setDataEntities without forcing new checklist tasks.
     */
    private final BroadcastReceiver _nonServiceableStopDurationChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_nonServiceableStopDurationChangedFilter.matchAction(intent.getAction())) {
                ManifestChangeSource changeSource = (ManifestChangeSource) intent.getSerializableExtra("com.zenverix.mobile.amx.ManifestChangeSource");
                if (ManifestChangeSource.User == changeSource)
                    refreshView(true, false);
            }
        }
    };

    private final IntentFilter _stopsInRangeUpdateFilter = new IntentFilter("com.zenverix.mobile.amx.StopsInRangeChanged");
    private final BroadcastReceiver _stopsInRangeUpdateReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_stopsInRangeUpdateFilter.matchAction(intent.getAction())) {
                // The list is compared element by element with the held one, so a broadcast that
                // repeats the same stops causes no refresh; a changed list is copied into a new
                // ArrayList so the field does not share the extra's list.
                ArrayList<Stop> stopsInRange = (ArrayList<Stop>) intent.getSerializableExtra("com.zenverix.mobile.amx.StopsInRange");

                if (stopsInRange != null && !stopsInRange.equals(_stopsInRange)) {
                    _stopsInRange = new ArrayList<>(stopsInRange);
                    refreshView();
                }
            }
        }
    };

    private final IntentFilter _surveysChangedFilter = new IntentFilter("com.zenverix.mobile.amx.SurveyAssignmentsUpdated");
    private final BroadcastReceiver _surveysChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_surveysChangedFilter.matchAction(intent.getAction())) {
                // Forces checklist tasks, so the primary action and its enabled state are
                // recomputed with the new survey assignments.
                refreshView(false, true);
            }
        }
    };

    private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");
    private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_manifestChangedFilter.matchAction(intent.getAction())) {
                ManifestChangeSource changeSource = (ManifestChangeSource) intent.getSerializableExtra(
                        "com.zenverix.mobile.amx.ManifestChangeSource");
                boolean currentStopChanged = intent.getBooleanExtra("com.zenverix.mobile.amx.CurrentStopChanged",
                        false);

                // Acts only when the current stop moved and the change came from the server or an
                // external source; user changes and changes that keep the current stop are ignored
                // here.
                if (currentStopChanged && (ManifestChangeSource.Server == changeSource
                        || ManifestChangeSource.External == changeSource)) {
                    refreshView(false, true);
                }
            }
        }
    };

    private final IntentFilter _consecutiveTimeOffChangedFilter =
            new IntentFilter("com.zenverix.mobile.amx.ComplianceConsecutiveTimeOffChanged");

    private final BroadcastReceiver _consecutiveTimeOffChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_consecutiveTimeOffChangedFilter.matchAction(intent.getAction())) {
                // The text arrives already formatted and is set as is; an intent without the extra
                // leaves the view unchanged.
                if (intent.hasExtra("com.zenverix.mobile.amx.ConsecutiveTimeOffChanged")) {
                    String consecutiveTimeOff = intent.getStringExtra("com.zenverix.mobile.amx.ConsecutiveTimeOffChanged");
                    _consecutiveTimeOff.setText(consecutiveTimeOff);
                }
            }
        }
    };

    /**
     * Started and stopped by refreshDutyStatusView, and stopped again in onDetach.
     */
    private final ComplianceConsecutiveTimeOffPoller _complianceConsecutiveTimeOffPoller =
            new ComplianceConsecutiveTimeOffPoller();

    /**
     * Set once in onActivityCreated; it needs both the route rule and an installed compliance
     * module. With the rule on but the module missing it stays false, so the duty layout is
     * neither clickable nor ever shown.
     */
    private boolean _complianceModuleEnabled = false;

    /**
     * Cleared and rebuilt on every refresh at a Depot stop.
     */
    private List<IChecklistView.ChecklistItem> _midRouteDepotChecklistItems = new ArrayList<>();
    private final ILog _logger = LogManager.getLogger("AtStopFragment");

    public AtStopFragment() {
        super(R.layout.fragment_atstop, R.id.atstop_quick_actions);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // The views are looked up after super.onActivityCreated, when getView returns the inflated
        // layout.
        _stopDetails = view.findViewById(R.id.atstop_details);

        _dutyStatus = view.findViewById(R.id.duty_status);

        _consecutiveTimeOff = view.findViewById(R.id.consecutive_time_off);

        // Built before the first refreshView, which sets its components and reads its completion
        // state.
        _compositeMenu = new CompositeMenu(getActivity(), this);

        IModuleProvider complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
        _complianceModuleEnabled = RouteRules.isComplianceModuleEnabled()
                && complianceModuleProvider.isModuleInstalled(getContext());
        _dutyStatusLayout = view.findViewById(R.id.duty_status_layout);
        if (_complianceModuleEnabled) {
            // The click listener is attached only when compliance is enabled; otherwise tapping
            // the duty layout does nothing.
            _dutyStatusLayout.setOnClickListener(clickedView -> complianceModuleProvider.startModule(getContext()));
        }

        // This first refresh runs before _itemTreeViewModel is assigned, so a scan arriving in
        // between would find the view model unset.
        refreshView();
        setHasOptionsMenu(true);

        _itemTreeViewModel = ViewModelProviders.of(this).get(RouteQuantityItemTreeViewModel.class);
    }

    @Override
    protected ScreenConfigurationType getConfigurationType() {
        return ScreenConfigurationType.AtStop;
    }

    @Override
    protected List<SurveyAssignment> getSurveyAssignments() {
        List<SurveyAssignment> assignments = new ArrayList<>();
        Stop stop = getStop();
        if (stop != null) {
            ManifestProvider manifestProvider = new ManifestProvider();
            assignments.addAll(manifestProvider.getSurveyAssignmentsFor(PerformedAt.Stop, stop, false));
            assignments.addAll(manifestProvider.getSurveyAssignmentsFor(PerformedAt.StopOrGroup, stop, false));
        }
        return assignments;
    }

    @Override
    boolean canProceed(ManifestProvider manifestProvider) {
        // Proceeding requires every required stop task of the held manifest to be complete.
        return TaskHelper.areAllRequiredStopTasksComplete(getManifest(), manifestProvider);
    }

    @Override
    public void onAttach(Context context) {
        // Each receiver registered here has a matching unregister in onDetach on the same
        // LocalBroadcastManager.
        super.onAttach(context);

        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_nonServiceableStopDurationChangedReceiver, _nonServiceableStopDurationChangedFilter);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_dutyStatusChangedReceiver, _dutyStatusChangedFilter);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_stopsInRangeUpdateReceiver, _stopsInRangeUpdateFilter);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_surveysChangedReceiver, _surveysChangedFilter);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(_consecutiveTimeOffChangedReceiver, _consecutiveTimeOffChangedFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With no context there is nothing to unregister through, and the receivers are skipped.
        if (getContext() != null) {
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(getContext());

            localBroadcastManager.unregisterReceiver(_nonServiceableStopDurationChangedReceiver);

            localBroadcastManager.unregisterReceiver(_stopsInRangeUpdateReceiver);

            localBroadcastManager.unregisterReceiver(_dutyStatusChangedReceiver);

            localBroadcastManager.unregisterReceiver(_manifestChangedReceiver);

            localBroadcastManager.unregisterReceiver(_surveysChangedReceiver);

            localBroadcastManager.unregisterReceiver(_consecutiveTimeOffChangedReceiver);
        }

        // Clearing the flag stops the next run from rescheduling, and removeCallbacks drops a post
        // that is already queued.
        _complianceConsecutiveTimeOffPoller.setRunning(false);
        _handler.removeCallbacks(_complianceConsecutiveTimeOffPoller);
    }

    @Override
    public void onChecklistStatusChanged(boolean isComplete) {
        _stopDetails.setRequiredCount();

        if (!ConfigurationManager.getInstance().isSharedRoute() && getPrimaryButton().isEnabled() != isComplete) {
            ViewHelper.setViewGroupEnabled(getPrimaryButton(), isComplete);
            ManifestProvider manifestProvider = new ManifestProvider();
            _compositeMenu.setComponents(
                    getScreenComponents(manifestProvider, ScreenComponentDisplay.Menu, true),
                    manifestProvider, getManifest(), getSurveyAssignments());

            refreshQuickActions(manifestProvider);
            getToolbarHelper().invalidateOptionsMenu();
        }
    }

    @Override
    public void refreshView() {
        // A plain refresh: details are rebuilt only if the stop or state changed, and checklist
        // tasks are not forced.
        refreshView(false, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ManifestProvider manifestProvider = new ManifestProvider();
        Route route = manifestProvider.getRoute();
        // getManifest must already be set, which refreshView does before the options menu is
        // invalidated.
        Route.State currentState = ManifestHelper.currentState(route, getStop(),
                ManifestHelper.currentStationaryPoint(getManifest().getStationaryPoints()));

        if (RouteRules.isRouteResetAllowed(route))
            menu.add(Menu.NONE, R.id.reset_route, Menu.NONE, getStringAlias(R.string.reset_route));

        if (RouteRules.isRouteSuspendAllowed(route, currentState))
            menu.add(Menu.NONE, R.id.suspend_route, Menu.NONE, getStringAlias(R.string.suspend_route));

        if (isScanningEnabled()) {
            menu.add(Menu.NONE, R.id.menu_scan_barcode, Menu.NONE, getStringAlias(R.string.scan_barcode));
        }

        _compositeMenu.populateMenu(menu);

        if (_compositeMenu.getComponents() != null) {
            List<Stop> stops = getManifest().getStops();
            boolean isTaskingComplete = TaskHelper.areAllRequiredStopTasksComplete(getManifest(), manifestProvider);
            // removeItem drops only the menu entry whose id is the index; the component list
            // keeps its size, so no component is skipped.
            for (int i = 0; i < _compositeMenu.getComponents().size(); i++) {
                if (!ScreenComponentHelper.isComponentAllowedToDisplay(_compositeMenu.getComponents().get(i),
                        manifestProvider, getManifest(), stops, isTaskingComplete)) {
                    _compositeMenu.removeItem(i);
                }
            }
        }
    }

    @Override
    protected void refreshChecklistTask(long stopInternalId) {
        // The checklist items of the stop details and of the composite menu are merged before the
        // task for the stop is refreshed.
        List<IChecklistView.ChecklistItem> items = _stopDetails.getChecklistItems();
        items.addAll(_compositeMenu.getChecklistItems());
        refreshChecklistTask(stopInternalId, items);
    }

    /**
     * Reloads the manifest for the current stop and updates every part of the screen. detailsOnly
     * rebuilds the details view even without a stop or state change; forceChecklistTasks rebuilds
     * the task list and primary action the same way.
     */
    private void refreshView(boolean detailsOnly, boolean forceChecklistTasks) {
        // A detached fragment has no activity and is left untouched.
        if (getActivity() != null) {
            ManifestProvider manifestProvider = new ManifestProvider();
            // The manifest is filtered to the current stop, so its first stop is the stop this
            // screen shows.
            Manifest manifest = manifestProvider.getManifest(Stop.Status.Current);
            setManifest(manifest);
            getRouteActivity().setDriverStatsVisible(RouteRules.areDriverStatsAllowed(getManifest()));
            getRouteActivity().setInboxVisible(!ConfigurationManager.getInstance().isSharedRoute());
            Route route = getManifest().getRoute();

            if (route != null) {
                Stop currentStop = getStop();
                Route.State currentState = ManifestHelper.currentState(route, currentStop,
                        ManifestHelper.currentStationaryPoint(getManifest().getStationaryPoints()));

                // Without a current stop the screen hands off to showNext and skips the rest of
                // the refresh.
                if (currentStop == null) {
                    _logger.debugFormat("Not at stop. Current state: %s with route %s", currentState, route.getIdentifier());

                    Action action = getPrimaryAction();
                    if (action != null && action.getClass() == DepartStopAction.class) {
                        _logger.info("Hiding depart route message if showing as our current stop is null, we are not at a stop");
                        //this action is the depart stop button, we are navigating away from 'At Stop' and leaving the stop
                        // ensure its showing dialog is dismissed
                        ((DepartStopAction) action).onHideDialogIfShowing();
                    }

                    showNext(currentState, route.getType());
                    return;
                }

                boolean detailsUpdated = false;

                // Detect a change of the current stop or of the route state
                if (_state != currentState || _currentStopKey != currentStop.getInternalStopId()) {
                    if (_currentStopKey != currentStop.getInternalStopId()) {
                        _stopsInRange = null;
                    }
                    _currentStopKey = currentStop.getInternalStopId();
                    _state = currentState;
                    detailsUpdated = true;
                    Action action = getPrimaryAction();
                    if (action != null && action.getClass() == DepartStopAction.class) {
                        _logger.info("Hiding depart route message if showing as our current stop status has changed!");
                        //this action is the depart stop button, our stop has changed
                        // ensure its showing dialog is dismissed
                        ((DepartStopAction) action).onHideDialogIfShowing();
                    }
                }

                // Shared routes get no secondary action; delivery routes show the stop list, other
                // routes the location list.
                if (ConfigurationManager.getInstance().isSharedRoute()) {
                    hideSecondaryAction();
                } else if (route.isDeliveryRoute()) {
                    setSecondaryAction(new ShowStopsAction(getActivity()));
                } else {
                    setSecondaryAction(new ListLocationsAction(getActivity()));
                }

                // The stops in range are loaded from the provider when none are held, which
                // includes after the current stop changes; otherwise they change only through the
                // StopsInRangeChanged broadcast. An empty or null result
                // falls back to a one-element list holding the current stop, so alerts are always
                // gathered for at least that stop.
                if (_stopsInRange == null) {
                    _stopsInRange = manifestProvider.getStopsInRange();
                    if (_stopsInRange == null || _stopsInRange.size() == 0) {
                        _stopsInRange = new ArrayList<>();
                        _stopsInRange.add(currentStop);
                    }
                }

                // Alerts are gathered for each stop in range, but they reach the view only when
                // the details are rebuilt below.
                List<Alert> alerts = new ArrayList<>();
                for (Stop stop : _stopsInRange) {
                    alerts.addAll(manifestProvider.getAlertsFor(stop));
                }

                refreshDutyStatusView(currentStop);

                StopPresenter stopPresenter = new StopPresenter(route, currentStop);

                // ServiceEnded is shown with the same at-stop status text and icon as AtStop.
                if (Route.State.AtStop == _state || Route.State.ServiceEnded == _state) {
                    setStatusText(getString(R.string.at_stoptype, stopPresenter.getShortName()));

                    TypedValue stopTypedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(R.attr.atStopIcon, stopTypedValue, true);
                    _stopDetails.setStatusImage(ContextCompat.getDrawable(getContext(), stopTypedValue.resourceId));

                    // The task list and primary action are rebuilt only on a stop or state change
                    // or when forced, so a plain refresh keeps the button's current enabled state.
                    boolean showNewTaskList = detailsUpdated || forceChecklistTasks;
                    List<ScreenComponent> taskListComponents = getScreenComponents(manifestProvider, ScreenComponentDisplay.TaskList,
                            showNewTaskList);

                    if (showNewTaskList) {
                        boolean isRouteCompleteAction = false;

                        // For example, AtStop at a serviceable stop with end of service enabled
                        // gives EndServiceAction; ServiceEnded at the same stop gives
                        // DepartStopAction.
                        if (ConfigurationManager.getInstance().isSharedRoute()) {
                            // Shared route - Depart Stop is not displayed
                            setPrimaryAction(new RouteSharingUpdateStopAction(getContext(), this));
                        } else if ((Route.State.AtStop == _state && currentStop.getType().isServiceable()
                                && RouteRules.isEndOfServiceEnabledForStops())) {
                            setPrimaryAction(new EndServiceAction(getActivity(), currentStop));
                            isRouteCompleteAction = true;
                        } else {
                            setPrimaryAction(new DepartStopAction(getActivity(), currentStop));
                        }

                        // With tasks on a non-shared route, Depart needs both the checklist and
                        // the composite menu complete, while End Service depends only on order
                        // verification.
                        if (taskListComponents.size() > 0 && !ConfigurationManager.getInstance().isSharedRoute()) {
                            if (!isRouteCompleteAction) {
                                ViewHelper.setViewGroupEnabled(getPrimaryButton(), _stopDetails.isChecklistComplete()
                                        && _compositeMenu.isComplete());
                            } else {
                                // enabled unless order verification is required and not yet complete
                                ViewHelper.setViewGroupEnabled(getPrimaryButton(), !manifestProvider.isOrderVerificationRequired(currentStop)
                                        || manifestProvider.isOrderVerificationComplete(currentStop));
                            }
                        } else {
                            // if there are no tasks at this stop, the primary button could have been disabled from another stop.  Make sure it is enabled.
                            ViewHelper.setViewGroupEnabled(getPrimaryButton(), true);
                        }
                    }

                    // Checklist items and menu components are reset on every refresh, even when
                    // the task list was not rebuilt.
                    _stopDetails.setChecklistItems(this, this, taskListComponents, manifestProvider, getManifest(), getSurveyAssignments());
                    _compositeMenu.setComponents(
                            getScreenComponents(manifestProvider, ScreenComponentDisplay.Menu, detailsUpdated),
                            manifestProvider, getManifest(), getSurveyAssignments());

                    // At a depot the checklist items are rebuilt on each refresh, with completion
                    // status updated before they are handed to the details view.
                    if (currentStop.getType() == StopType.Depot) {
                        // special actions for mid-route depots
                        _midRouteDepotChecklistItems.clear();
                        if (RouteRules.isMidRouteDepotScanOnAllowed(currentStop)) {
                            IChecklistView.ChecklistItem item = new ScanOnMidRouteDepotChecklistItem(getActivity(),
                                    TaskHelper.getOrCreateStopTask(currentStop, ScreenComponentType.ScanOnMidRouteDepots));
                            _midRouteDepotChecklistItems.add(item);
                        }

                        for (IChecklistView.ChecklistItem item : _midRouteDepotChecklistItems) {
                            item.updateCompletionStatus();
                        }

                        _stopDetails.setMidRouteDepotChecklistItems(this, _midRouteDepotChecklistItems);

                        // At a depot this overrides the earlier choice: the button depends on the
                        // details checklist alone, not on the composite menu.
                        ViewHelper.setViewGroupEnabled(getPrimaryButton(), _stopDetails.isChecklistComplete());
                    }

                    if (detailsUpdated) {
                        refreshQuickActions(manifestProvider);
                    }

                    getToolbarHelper().invalidateOptionsMenu();

                } else if (Route.State.WaitingToServiceStop == _state) {
                    // While waiting, the primary action is always Start Service and always
                    // enabled, whatever the checklist state.
                    setStatusText(getString(R.string.waiting_to_service_stop));

                    TypedValue stopTypedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(R.attr.waitIcon, stopTypedValue, true);
                    _stopDetails.setStatusImage(ContextCompat.getDrawable(getContext(), stopTypedValue.resourceId));
                    setPrimaryAction(new StartStopServiceAction(getActivity(), currentStop));

                    ViewHelper.setViewGroupEnabled(getPrimaryButton(), true);

                    _compositeMenu.setComponents(
                            getScreenComponents(manifestProvider, ScreenComponentDisplay.Menu, detailsUpdated),
                            manifestProvider, getManifest(), getSurveyAssignments());

                    if (detailsUpdated) refreshQuickActions(manifestProvider);

                    getToolbarHelper().invalidateOptionsMenu();
                } else {
                    // Any other state leaves this screen through showNext.
                    showNext(_state, route.getType());
                }

                // A full rebuild passes the gathered alerts and stops in range; otherwise only the
                // quantities of the current stop are updated.
                if (detailsUpdated || detailsOnly) {
                    StopDetailsView.AlertsInfo alertsInfo =
                            new StopDetailsView.AlertsInfo(alerts, _stopsInRange);
                    _stopDetails.setDataEntities(getManifest(), alertsInfo);
                } else
                    _stopDetails.updateQuantityView(route, currentStop);
            }
        }
    }

    private void refreshDutyStatusView(Stop currentStop) {
        // Hidden first, so it stays hidden unless every condition below holds and the formatted
        // status is non-empty.
        _dutyStatusLayout.setVisibility(View.GONE);

        if (_complianceModuleEnabled &&
                currentStop != null &&
                currentStop.getType().isOffDutyType()) {
            ManifestProvider manifestProvider = new ManifestProvider();
            Employee employee = manifestProvider.getEmployee();

            EmployeePresenter employeePresenter = new EmployeePresenter(employee);

            _dutyStatus.setText(employeePresenter.getFormattedDutyStatus());
            if (_dutyStatus.getText().length() > 0) {
                _dutyStatusLayout.setVisibility(View.VISIBLE);
                // The service time countdown is hidden only when a duty status is actually shown.
                _stopDetails.setHideServiceTimeCountdown(true);
            }

            _complianceConsecutiveTimeOffPoller.setRunning(true);
            // Each call here with an off-duty stop posts the poller again.
            _handler.post(_complianceConsecutiveTimeOffPoller);

            // The current consecutive time off is shown at once instead of waiting for the next
            // broadcast.
            String consecutiveTimeOffText = ComplianceHelper.getInstance().getConsecutiveTimeOffText();
            _consecutiveTimeOff.setText(consecutiveTimeOffText);
        } else {
            // Leaving an off-duty stop, or having compliance disabled, stops the poller.
            _complianceConsecutiveTimeOffPoller.setRunning(false);
            _handler.removeCallbacks(_complianceConsecutiveTimeOffPoller);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fixed reset and suspend ids are checked first; other ids go to the composite menu,
        // and only then to the superclass.
        if (item.getItemId() == R.id.reset_route) {
            ResetRouteAction resetRoute = new ResetRouteAction(getActivity());
            resetRoute.onClick();
            return true;
        } else if (item.getItemId() == R.id.suspend_route) {
            SuspendRouteAction suspendRoute = new SuspendRouteAction(this);
            suspendRoute.onClick();
            return true;
        } else if (_compositeMenu.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean isScanningEnabled() {
        // Scanning depends on the quantity verification rule for the current stop, which may be
        // null.
        return RouteRules.isQuantityVerificationScanningEnabled(getStop());
    }

    @Override
    public void onSuccessfulScan(String barcode) {
        // Scans that arrive after the fragment detaches are ignored.
        if (getContext() == null)
            return;

        QuantityItem items = _itemTreeViewModel.getRouteQuantityItemTree().getValue();

        // A tree that has not loaded yet drops the scan without feedback.
        if (items != null) {
            // The helper receives the internal ids of every stop in the held manifest and calls
            // refreshView after processing.
            ListExt<Long> stopIds = new ListExt<Stop>(getManifest().getStops())
                    .map(s -> s.getInternalStopId());

            new RouteFragmentScanHelper(items, getContext(), stopIds, Route.State.AtStop, this::refreshView)
                    .processScan(barcode);
        }
    }

    /**
     * Returns the first stop of the held manifest, or null when it has none; the manifest itself
     * must be set.
     */
    private Stop getStop() {
        if (getManifest().getStops().size() > 0) {
            return getManifest().getStops().get(0);
        }

        return null;
    }

    /**
     * While running, each run starts a background update and the background task reposts the
     * poller 5000 ms after the update finishes. The interval is therefore the update time plus
     * five seconds, and clearing the flag ends the chain at the next run.
     */
    class ComplianceConsecutiveTimeOffPoller implements Runnable {

        /**
         * volatile, so a value written by setRunning is seen by run on whichever thread executes
         * it.
         */
        private volatile boolean _running = false;

        @Override
        public void run() {
            if (_running) {

                // AsyncTask.execute moves the compliance update off the calling thread.
                AsyncTask.execute(() -> {
                    ComplianceHelper.getInstance().updateConsecutiveTimeOff();
                    // Inside the lambda, this is the poller itself, so the same Runnable is
                    // reposted and removeCallbacks can still cancel it.
                    _handler.postDelayed(this, 5 * 1000);
                });
            }
        }

        void setRunning(boolean isRunning) {
            _running = isRunning;
        }
    }
}
