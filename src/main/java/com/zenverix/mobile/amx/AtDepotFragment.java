/*
 * Drives the route screen while a route is at the depot: before departure, after returning, and
 * once completed, when it unloads the route. refreshView reloads the manifest, picks the primary
 * action for the current route state, and rebuilds the checklist only when that state has changed;
 * checklist completeness enables or disables the primary button. Unload results arrive through the
 * UnloadRouteTask callbacks. A result that arrives while the fragment is not resumed is kept in
 * fields, saved to the instance-state bundle and replayed in onResume. A failed unload opens a
 * retry dialog, and a local survey-assignment broadcast rebuilds the checklist.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.ui.ViewHelper;
import com.zenverix.mobile.amx.ui.actions.AcceptDeclineRoutesAction;
import com.zenverix.mobile.amx.ui.actions.CompleteRouteAction;
import com.zenverix.mobile.amx.ui.actions.DepartRouteAction;
import com.zenverix.mobile.amx.ui.actions.ListLocationsAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.SelectStopsForTransferAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.actions.TrailerDropHookAction;
import com.zenverix.mobile.amx.ui.actions.UnloadRouteAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.RouteDetailsView;
import com.zenverix.mobile.amx.ui.widget.ScanOffChecklistItem;
import com.zenverix.mobile.amx.ui.widget.ScanOnChecklistItem;
import com.zenverix.mobile.amx.ui.widget.SurveyChecklistItem;
import com.zenverix.mobile.amx.ui.widget.UpdateEquipmentChecklistItem;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.List;

public class AtDepotFragment extends RouteFragment
        implements IChecklistView.IChecklistStatusObserver, UnloadRouteTask.IUnloadRouteCallbacks, AlertDialogFragment.IAlertDialogFragmentDelegate {

    // region Constants and Fields
    private static final String STATE_AUTO_UNLOAD_STARTED = AtDepotFragment.class.getName() + ".AutoUnloadStarted";
    /**
     * Bundle keys are prefixed with the fully qualified class name, which keeps them distinct from
     * keys other classes write into the same bundle.
     */
    private static final String STATE_UNLOAD_ERROR_MESSAGE = AtDepotFragment.class.getName() + ".UnloadErrorMessage";
    private static final String STATE_UNLOAD_SUCCESS = AtDepotFragment.class.getName() + ".UnloadSuccess";

    /**
     * Cached manifest: refreshView replaces it through getManifest(true), while getRoute and the
     * survey receiver read whatever copy is cached.
     */
    private Manifest _manifest;
    /**
     * Cleared and refilled in place by setupCheckList, never replaced, because the same list is
     * passed to the route details view and to refreshChecklistTask.
     */
    private List<IChecklistView.ChecklistItem> _checklistItems = new ArrayList<>();
    /**
     * Null until refreshChecklist first runs; hasSurveys treats null and empty the same.
     */
    private List<SurveyAssignment> _surveyAssignments;

    private RouteDetailsView _routeDetails;

    /**
     * Makes the automatic unload fire at most once per fragment, including after a configuration
     * change, since it is saved and restored with the bundle.
     */
    private boolean _autoUnloadStarted;
    /**
     * Pending unload results recorded while not resumed; onResume replays them.
     */
    private boolean _unloadSuccess;
    private String _unloadErrorMessage;

    /**
     * Used both as the dialog id and as the target request code, and onAlertDialogResult matches
     * on it.
     */
    private static final int DIALOG_RETRY_UNLOAD = 0;

    private final IntentFilter _surveysChangedFilter = new IntentFilter("com.zenverix.mobile.amx.SurveyAssignmentsUpdated");
    private final BroadcastReceiver _surveysChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(final Context context, final Intent intent) {
            if (_surveysChangedFilter.matchAction(intent.getAction()))
            {
                // Uses the cached manifest from the last refresh to work out the state rather than
                // reloading it.
                refreshChecklist(ManifestHelper.currentState(_manifest));
            }
        }
    };

    private final ILog _logger = LogManager.getLogger("AtDepotFragment");
    /**
     * Consulted only to decide whether a successful unload logs the driver off.
     */
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider;
    // endregion

    // region Ctor
    public AtDepotFragment() {
        super(R.layout.fragment_atdepot);

        _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    }
    // endregion
    
    // region Overrides
    // Fragment Overrides
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists by now, so the route details widget can be looked up before refreshView
        // uses it.
        _routeDetails = (RouteDetailsView)getView().findViewById(R.id.atdepot_route_details);

        if (savedInstanceState != null) {
            _autoUnloadStarted = savedInstanceState.getBoolean(STATE_AUTO_UNLOAD_STARTED, false);

            // The stored error is read separately so the check below can prefer a message already
            // set before restoration.
            final String savedError = savedInstanceState.getString(STATE_UNLOAD_ERROR_MESSAGE, null);

            // only grab the saved error message if we do not already have one
            _unloadErrorMessage = TextUtils.isEmpty(_unloadErrorMessage) ? savedError : _unloadErrorMessage;

            _unloadSuccess = savedInstanceState.getBoolean(STATE_UNLOAD_SUCCESS, false);
        } else {
            // A fresh start clears every unload flag so the automatic unload can fire.
            _autoUnloadStarted = false;
            _unloadSuccess = false;
            _unloadErrorMessage = null;
        }

        // May start the automatic unload immediately, whose callbacks can arrive before onResume;
        // the stored-result fields cover that case.
        refreshView();

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Registered here and unregistered in onDetach, so survey updates are only handled while
        // attached.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(_surveysChangedReceiver, _surveysChangedFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        final Context context = getContext();
        // Unregistering is skipped when no context is available.
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(_surveysChangedReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_AUTO_UNLOAD_STARTED, _autoUnloadStarted);
        outState.putString(STATE_UNLOAD_ERROR_MESSAGE, _unloadErrorMessage);
        outState.putBoolean(STATE_UNLOAD_SUCCESS, _unloadSuccess);
    }

    // RouteFragment Overrides
    @Override
    public void onBeforeUnloadRoute() {
    }

    // Checklist Overrides
    @Override
    public void onChecklistStatusChanged(final boolean bIsComplete) {
        // Keeps the required-count display and the primary button in step with the checklist after
        // any item changes.
        _routeDetails.updateRequiredCount();
        ViewHelper.setViewGroupEnabled(getPrimaryButton(), bIsComplete);
    }

    @Override
    public void refreshView() {
        // Reloaded so the state computed below reflects the latest stored manifest rather than the
        // cached copy.
        final Manifest manifest = getManifest(true);
        getRouteActivity().setDriverStatsVisible(RouteRules.areDriverStatsAllowed(manifest));

        final Route route = getRoute();

        // With no route, hands off to the load screen and returns before anything reads the route.
        if(route == null)
        {
            showNext(LoadRouteFragment.class);
            return;
        }

        final Route.State nextState = ManifestHelper.currentState(manifest);
        boolean stateChanged = false;

        // For example, the first refresh in RouteStarted sets the Depart action and builds the
        // checklist; a second refresh in the same state does neither, so the existing action and
        // checklist stay in place.
        if(_state != nextState) {
            stateChanged = true;
            _state = nextState;
        }

        getToolbarHelper().invalidateOptionsMenu();

        // Update title.
        final String title = route == null ? getString(R.string.no_route_loaded) :
                TextUtils.isEmpty(route.getDescription()) ? route.getIdentifier() : route.getDescription();
        // The title is the route description, or the identifier when the description is empty.
        getToolbarHelper().setTitle(title);

        // Delivery routes get a stop list as the secondary action; other route types get a
        // location list.
        if (route != null && route.isDeliveryRoute()) {
            setSecondaryAction(new ShowStopsAction(getActivity()));
        } else {
            setSecondaryAction(new ListLocationsAction(getActivity()));
        }

        // Resolve status image from attributes.
        final TypedValue value = new TypedValue();
        // The status icon comes from a theme attribute, so each theme can supply its own drawable.
        getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, value, true);
        _routeDetails.setStatusImage(ContextCompat.getDrawable(getContext(), value.resourceId));
        _routeDetails.setDataEntity(route);

        // Depart and Complete actions are only replaced on a state change, whereas the completed
        // state sets a new unload action on every refresh.
        if(Route.State.RouteStarted == _state) {
            if (stateChanged) {
                setPrimaryAction(new DepartRouteAction(getActivity(), route));
            }
        } else if(Route.State.RouteArrivedAtDepot == _state) {
            if (stateChanged) {
                setPrimaryAction(new CompleteRouteAction(getActivity(), route));
            }
        } else if(Route.State.RouteCompleted == _state) {
            // Create the unload button
            setPrimaryAction(new UnloadRouteAction(this));

            setHasOptionsMenu(true);

            // Start the unload automatically, but only once
            if (!_autoUnloadStarted) {
                // The unload is triggered programmatically, and the flag set right after stops
                // later refreshes or restorations from starting it again.
                getPrimaryAction().onClick();
                _autoUnloadStarted = true;
            }
        } else {
            // Any other state belongs to a different screen, so the fragment hands off and skips
            // the checklist refresh.
            showNext(_state, route == null ? Route.Type.Invalid : route.getType());
            return;
        }

        // The checklist is rebuilt only on a state change, which keeps item progress stable across
        // repeated refreshes.
        if(stateChanged) {
            refreshChecklist(_state);
        }
    }

    // Menu Overrides
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The full menu is inflated first, then items are removed one by one when their rule
        // denies them.
        inflater.inflate(R.menu.fragment_atdepot, menu);

        if(!RouteRules.isRouteResetAllowed(getRoute())) {
            menu.removeItem(R.id.reset_route);
        }
        else {
            menu.findItem(R.id.reset_route).setTitle(getStringAlias(R.string.reset_route));
        }

        final ManifestProvider manifestProvider = new ManifestProvider();
        final Route route = getRoute();

        if(route == null){
            showNext(LoadRouteFragment.class);
            return;
        }

        // Form results stay only when the rule allows them for the current state and at least one
        // survey assignment for PreRoute, Anytime or PreStart has been sent.
        if (!RouteRules.isShowFormResultsAllowed(_state, (manifestProvider.getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart).size() != 0))) {
            menu.removeItem(R.id.show_form_results);
        }
        // Equipment update is judged on the route freshly read by the provider, not on the
        // fragment's cached route.
        if (!RouteRules.isEquipmentUpdateAllowed(manifestProvider.getRoute(), _state)) {
            menu.removeItem(R.id.update_equipment);
        }
        if (!RouteRules.isTransferStopsAllowed(route)) {
            menu.removeItem(R.id.transfer_stops);
        }
        if (!RouteRules.isTrailerDropHookAllowed(route, _state, null)) {
            menu.removeItem(R.id.drop_hook_trailer);
        }
        if (!RouteRules.isRouteTenderingEnabled(route)) {
            menu.removeItem(R.id.accept_decline_routes);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Each handled item builds a fresh action and runs it at once; any other id falls through
        // to the base class.
        final int itemId = item.getItemId();
        if (itemId == R.id.reset_route) {
            final ResetRouteAction action = new ResetRouteAction(getActivity());
            action.onClick();
            return true;
        } else if (itemId == R.id.show_form_results) {
            final ShowSurveySummaryAction summaryAction = new ShowSurveySummaryAction(getActivity());
            summaryAction.onClick();
            return true;
        } else if (itemId == R.id.update_equipment) {
            final UpdateEquipmentAction updAction = new UpdateEquipmentAction(getActivity());
            updAction.onClick();
            return true;
        } else if (itemId == R.id.transfer_stops) {
            final SelectStopsForTransferAction transferStopsAction = new SelectStopsForTransferAction(getActivity());
            transferStopsAction.onClick();
            return true;
        } else if (itemId == R.id.drop_hook_trailer) {
            final TrailerDropHookAction trailerDropHookAction = new TrailerDropHookAction(getActivity());
            trailerDropHookAction.onClick();
            return true;
        } else if (itemId == R.id.accept_decline_routes) {
            final AcceptDeclineRoutesAction acceptDeclineRoutesAction = new AcceptDeclineRoutesAction(getActivity());
            acceptDeclineRoutesAction.onClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored error is shown before a stored success is handled; handleUnloadError clears the
        // stored message once its dialog is shown.
        if (!TextUtils.isEmpty(_unloadErrorMessage)) {
            handleUnloadError(_unloadErrorMessage);
        }

        if (_unloadSuccess) {
            handleUnloadSuccess();
        }
    }
    // endregion

    // region Private Methods
    private void refreshChecklist(final Route.State nextState) {

        final ManifestProvider manifestProvider = new ManifestProvider();

        // RouteStarted uses pre-route surveys; every other state uses post-route surveys plus
        // Anytime ones, all tracked as post-route tasks.
        if(nextState == Route.State.RouteStarted)
        {
            _surveyAssignments = manifestProvider.getSurveyAssignmentsFor(PerformedAt.PreRoute, null, false);
            setupCheckList(PerformedAt.PreRoute);
        }
        else
        {
            _surveyAssignments = manifestProvider.getSurveyAssignmentsFor(PerformedAt.PostRoute, null, false);

            // Anytime assignments are appended to the post-route list, so both kinds appear in one
            // checklist.
            _surveyAssignments.addAll(manifestProvider.getSurveyAssignmentsFor(PerformedAt.Anytime, null, false));
            setupCheckList(PerformedAt.PostRoute);
        }
    }

    // UnloadRoute Overrides
    @Override
    public void onUnloadRouteSuccess() {
        _logger.debug("onUnloadRouteSuccess");
        handleUnloadSuccess();
    }

    private void handleUnloadSuccess() {
        // Success is only acted on while resumed; otherwise it is stored and onResume calls this
        // method again.
        if (!isResumed()) {
            // we have to do this here as there is a possibility that onUnloadRouteSuccess will be called before onResume
            _logger.debug("not resumed, storing unload success");
            _unloadSuccess = true;
            return;
        }

        _logger.debug("handling unload success");
        // Cleared before acting so a later onResume does not repeat the reset and navigation.
        _unloadSuccess = false;

        final ManifestManipulator manifestManipulator = new ManifestManipulator();

        // Clear current route.
        manifestManipulator.resetRoute();

        // After the route is reset, the driver is logged off when the auto log-off rule holds with
        // the compliance module's install status; otherwise the app returns to the no-route state.
        if (RouteRules.isAutoLogOffEnabled(_complianceModuleProvider.isModuleInstalled(getContext()))) {
            new LogOffAction(getRouteActivity(), true).perform();
        } else {
            showNext(Route.State.NoRouteLoaded, Route.Type.Invalid);
        }
    }

    @Override
    public void onUnloadRouteFailed(final String message) {
        _logger.debug("onUnloadRouteFailed Error:" + message);

        handleUnloadError(message);
    }

    private void handleUnloadError(final String message) {
        if (!isResumed()) {
            // we have to do this here as there is a possibility that onUnloadRouteFailed will be called before onResume
            _logger.debug("not resumed, storing error message " + message);
            _unloadErrorMessage = message;
            return;
        }

        final String errorMessage;
        // A stored message takes precedence: when onResume replays it, the argument and the field
        // are the same string; a live failure with an empty message and nothing stored falls back
        // to the default unload-failed text.
        if (!TextUtils.isEmpty(_unloadErrorMessage)) {
            errorMessage = _unloadErrorMessage;
        } else {
            errorMessage = TextUtils.isEmpty(message) ? getStringAlias(R.string.unload_route_failed) : message;
        }

        _logger.debug("handling error message " + errorMessage);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                DIALOG_RETRY_UNLOAD,
                null,
                errorMessage,
                getString(R.string.retry),
                null,
                getString(android.R.string.cancel), false);
        // Targeting this fragment routes the button result back to onAlertDialogResult.
        dialog.setTargetFragment(this, DIALOG_RETRY_UNLOAD);
        dialog.show(getFragmentManager(), null);

        // Cleared after the dialog is shown so the next onResume does not show it again.
        _unloadErrorMessage = null;
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment dialog, DialogHelper.DialogResult result) {
        final int id = dialog.getId();

        if (id == DIALOG_RETRY_UNLOAD) {
            // A new unload action is set whatever the answer, so the unload button stays available
            // after Cancel; only Retry reruns it immediately.
            setPrimaryAction(new UnloadRouteAction(this));
            if (DialogHelper.DialogResult.Positive == result) {
                // asking them to retry the unload
                getPrimaryAction().onClick();
            }
        }
    }

    /**
     * Items are added in a fixed order: surveys, scan on, scan off, then equipment update, each
     * tied to a task for the given PerformedAt.
     */
    private void setupCheckList(PerformedAt performedAt) {

        final ManifestProvider manifestProvider = new ManifestProvider();
        _checklistItems.clear();

        if (hasSurveys()) {
            for (SurveyAssignment surveyAssignment : _surveyAssignments) {
                // The survey is looked up by its key only to supply the item's description.
                final Survey survey = manifestProvider.getSurvey(surveyAssignment.getSurveyKey());

                _checklistItems.add(new SurveyChecklistItem(getActivity(),
                        TaskHelper.getOrCreateSurveyTask(surveyAssignment, performedAt, null), surveyAssignment, survey.getDescription()));
            }
        }

        if (RouteRules.isScanOnAllowed(getRoute())) {
            _checklistItems.add(new ScanOnChecklistItem(getActivity(),
                    TaskHelper.getOrCreateRouteTask(performedAt, ScreenComponentType.ScanOn)));
        }

        if (RouteRules.isScanOffAllowed(getRoute())) {
            _checklistItems.add(new ScanOffChecklistItem(getActivity(),
                    TaskHelper.getOrCreateRouteTask(performedAt, ScreenComponentType.ScanOff)));
        }

        // The equipment item applies only between starting and departing the route.
        if (RouteRules.isEquipmentUpdateEnabled() && getRoute().isStarted() && !getRoute().isDeparted()) {
            _checklistItems.add(new UpdateEquipmentChecklistItem(getActivity(),
                    TaskHelper.getOrCreateRouteTask(performedAt, ScreenComponentType.UpdateEquipment)));
        }

        // Each item computes its status before the list is handed to the view, so the button state
        // below is correct from the first display.
        for (IChecklistView.ChecklistItem item : _checklistItems) {
            item.updateCompletionStatus();
        }

        _routeDetails.setChecklistItems(this, _checklistItems);
        ViewHelper.setViewGroupEnabled(getPrimaryButton(), _routeDetails.isChecklistComplete());
    }

    @Override
    protected void refreshChecklistTask(final long taskKey) {
        // Delegates to the base class with this fragment's checklist so it can refresh the item
        // for the changed task.
        refreshChecklistTask(taskKey, _checklistItems);
    }

    private boolean hasSurveys() {
        return (_surveyAssignments != null && _surveyAssignments.size() > 0);
    }

    private Manifest getManifest() {
        return getManifest(false);
    }

    /**
     * Loads the manifest for current stops when none is cached or a reload is requested; otherwise
     * returns the cached copy.
     */
    private Manifest getManifest(boolean reload) {
        if(_manifest == null || reload) {
            final ManifestProvider manifestProvider = new ManifestProvider();
            _manifest = manifestProvider.getManifest(Stop.Status.Current);
        }

        return _manifest;
    }

    /**
     * Reads the route from the cached manifest, loading it on first use.
     */
    private Route getRoute() {
        return getManifest().getRoute();
    }
    // endregion
}
