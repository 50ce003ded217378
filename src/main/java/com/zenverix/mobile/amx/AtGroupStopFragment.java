/*
 * Shows the driver's current group stop and what can be done there. A loader produces
 * StopListData, and changeStopListData stores it and indexes its stops by internal id. refreshView
 * then rebuilds the stop list, the primary and secondary actions, the task checklist and the
 * composite menu from that data, or hands off through showNext when the route is no longer at a
 * group stop. Two local broadcast receivers drive reloads: a manifest change clears the data and
 * restarts loader 0, while a survey change redraws with quick actions rebuilt. While an ABWL stop
 * is arrived but not completed, the screen shows that break/delay's details and an end action
 * instead of the list.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.ViewHelper;
import com.zenverix.mobile.amx.ui.actions.DepartGroupStopAction;
import com.zenverix.mobile.amx.ui.actions.EndGroupStopBreakDelayAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.RouteSharingUpdateStopAction;
import com.zenverix.mobile.amx.ui.actions.SendNoteAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.SignatureAction;
import com.zenverix.mobile.amx.ui.actions.ViewReportsAction;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter;
import com.zenverix.mobile.amx.ui.widget.CompositeChecklistView;
import com.zenverix.mobile.amx.ui.widget.CompositeMenu;
import com.zenverix.mobile.amx.ui.widget.ExpandableListOnClickListener;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.StopDetailsView;
import com.zenverix.mobile.amx.util.RouteFragmentScanHelper;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.ListExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The at group stop fragment shows information about the current group stop and allows the driver to depart the stop or
 * perform actions on the associated stop list.
 */
public class AtGroupStopFragment extends ScreenComponentFragment
        implements IChecklistView.IChecklistStatusObserver,
        StopListAdapter.IStopListItemActionDelegate
{
    private final ILog _logger = LogManager.getLogger("AtGroupStopFragment");
    /**
     * Holds the screen components shown in the options menu. onCreateOptionsMenu filters its
     * items, and on routes that aren't shared its completion state helps gate the primary button.
     */
    private CompositeMenu _compositeMenu;
    /**
     * Latest loader result. It is null until the first load finishes and is cleared on every
     * manifest change, and refreshView draws nothing while it is null.
     */
    private StopListActivity.StopListData _data;

    private ListView _stopListView;
    private StopListAdapter _adapter;
    private StopDetailsView _stopDetailsView;

    private View _taskListLayout;
    private CompositeChecklistView _checklist;

    /**
     * Internal stop id of the first stop when the list was last built; a different id forces the
     * quick actions to be rebuilt.
     */
    private long _currentStopKey;

    /**
     * Assigned in onActivityCreated from the fragment-scoped ViewModel; barcode scans read the
     * route's quantity item tree from it.
     */
    @NonNull
    private RouteQuantityItemTreeViewModel _itemTreeViewModel;

    /**
     * Callbacks for loader id 0 on the activity's loader manager; each finished load goes through
     * changeStopListData, which ends in refreshView.
     */
    private final LoaderManager.LoaderCallbacks<StopListActivity.StopListData> _listDataLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<StopListActivity.StopListData>()
            {
                @NonNull
                @Override
                public Loader<StopListActivity.StopListData> onCreateLoader(int id, Bundle args)
                {
                    // Loads the stop list in group-stop mode, so the data holds the stops of the
                    // current group.
                    return new StopListActivity.StopListDataLoader(getContext(), StopListActivity.Mode.GroupStopList);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<StopListActivity.StopListData> loader, StopListActivity.StopListData data)
                {
                    changeStopListData(data);
                }

                // Nothing is released on reset; _data keeps the last delivered result.
                @Override
                public void onLoaderReset(@NonNull Loader<StopListActivity.StopListData> loader)
                {
                }
            };

    private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");
    /**
     * Clears _data before reloading so refreshView stops drawing stale stops, then restarts loader
     * 0 so the fresh result arrives through onLoadFinished. The restart is skipped once the
     * fragment has no activity.
     */
    private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, final Intent intent)
        {
            if (_manifestChangedFilter.matchAction(intent.getAction()))
            {
                changeStopListData(null);

                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().restartLoader(0, null, _listDataLoaderCallbacks);
                }
            }
        }
    };

    private final IntentFilter _surveysChangedFilter = new IntentFilter("com.zenverix.mobile.amx.SurveyAssignmentsUpdated");
    /**
     * Survey assignment updates need no reload, only a redraw; passing true makes refreshView call
     * refreshQuickActions and rebuild the task components.
     */
    private final BroadcastReceiver _surveysChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, final Intent intent)
        {
            if (_surveysChangedFilter.matchAction(intent.getAction()))
            {
                refreshView(true);
            }
        }
    };

    public AtGroupStopFragment()
    {
        // Passes the layout and the quick-actions container id to the base fragment.
        super(R.layout.fragment_at_group_stop, R.id.at_group_stop_quick_actions);
    }

    /**
     * Wires up the views once the activity exists. The task list and the break/delay details start
     * hidden, the header bar toggles the checklist, the stop list gets a context menu, and loader
     * 0 is started.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        _stopListView = (ListView) view.findViewById(R.id.group_stop_stop_list);

        _compositeMenu = new CompositeMenu(getActivity(), this);

        _taskListLayout = view.findViewById(R.id.group_stop_task_list_layout);
        _checklist = view.findViewById(R.id.stop_checklist);
        _taskListLayout.setVisibility(View.GONE);

        _stopDetailsView = view.findViewById(R.id.at_group_stop_break_delay_details);
        _stopDetailsView.setVisibility(View.GONE);

        ImageView expander = view.findViewById(R.id.task_list_expander);

        view.findViewById(R.id.task_list_header_bar).setOnClickListener(
                new ExpandableListOnClickListener(getContext(), expander, Collections.singletonList(_checklist)));

        registerForContextMenu(_stopListView);

        // initLoader reuses an existing loader 0 and redelivers its last result, or creates one;
        // either way the data arrives in changeStopListData.
        getActivity().getSupportLoaderManager().initLoader(0, null, _listDataLoaderCallbacks);

        setHasOptionsMenu(true);

        _itemTreeViewModel = ViewModelProviders.of(this).get(RouteQuantityItemTreeViewModel.class);
    }

    /**
     * Receivers are registered before onActivityCreated, so a broadcast can arrive before the
     * first load; refreshView returns early while _data is null, so nothing is drawn then.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        LocalBroadcastManager.getInstance(context).registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
        LocalBroadcastManager.getInstance(context).registerReceiver(_surveysChangedReceiver, _surveysChangedFilter);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The loader belongs to the activity's loader manager, so it is destroyed here to keep it
        // from outliving the fragment.
        getActivity().getSupportLoaderManager().destroyLoader(0);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_manifestChangedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_surveysChangedReceiver);
    }

    /**
     * Builds the options menu. It adds the composite menu items, then reset route when route rules
     * allow it, then scan barcode when quantity verification scanning is on. Finally it removes
     * the component items that ScreenComponentHelper says may not be displayed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        ManifestProvider provider = new ManifestProvider();
        // The manifest of current stops comes from the provider and feeds the reset rule and the
        // display check. The stop list below comes from getManifest instead, the manifest this
        // fragment set in refreshView.
        Manifest manifest = provider.getManifest(Stop.Status.Current);
        _compositeMenu.populateMenu(menu);

        if (RouteRules.isRouteResetAllowed(manifest.getRoute()))
        {
            menu.add(Menu.NONE, R.id.reset_route, Menu.NONE, getStringAlias(R.string.reset_route));
        }

        if (isScanningEnabled())
        {
            menu.add(Menu.NONE, R.id.menu_scan_barcode, Menu.NONE, getStringAlias(R.string.scan_barcode));
        }

        if (_compositeMenu.getComponents() != null)
        {
            List<Stop> stops = getManifest().getStops();
            // True when every required stop task is complete; the display check takes it as its
            // dynamic-disable input.
            boolean dynamicDisable = canProceed(provider);
            for (int i = 0; i < _compositeMenu.getComponents().size(); ++i)
            {
                ScreenComponent component = _compositeMenu.getComponents().get(i);
                if (!ScreenComponentHelper.isComponentAllowedToDisplay(component, provider, manifest, stops, dynamicDisable))
                {
                    // Items are removed by the same index i used to read the component list.
                    _compositeMenu.removeItem(i);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.reset_route)
        {
            new ResetRouteAction(getActivity()).onClick();
            return true;
        }

        // Items other than reset route go to the composite menu first and reach the base class
        // only when the menu doesn't handle them.
        return _compositeMenu.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflates the full group stop action set, then trims it by the type of the long-pressed
        // stop.
        getActivity().getMenuInflater().inflate(R.menu.group_stop_actions, menu);

        // Without data or a route, the context menu keeps every inflated item and skips the ABWL
        // filtering below.
        if (_data == null || _data.getRoute() == null)
        {
            return;
        }

        // The position indexes _adapter, which refreshView built from the stops that aren't
        // undeliverable.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // ABWL stop rows keep start group break but lose note, receipt and signature; every other
        // row loses start group break.
        if (_adapter.getItem(info.position).getStop().getType().isABWL())
        {
            menu.removeItem(R.id.send_stop_note);
            menu.removeItem(R.id.view_receipt);
            menu.removeItem(R.id.signature);
        }
        else
        {
            menu.removeItem(R.id.start_group_break);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int idx = item.getItemId();
        // Each action works on the stop behind the long-pressed row, looked up through the adapter
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Stop stop = _adapter.getItem(info.position).getStop();

        if (idx == R.id.view_receipt)
        {
            new ViewReportsAction(getContext(), stop).onClick();
            return true;
        }
        else if (idx == R.id.send_stop_note)
        {
            new SendNoteAction(getContext(), stop).onClick();
            return true;
        }
        else if (idx == R.id.signature)
        {
            // The signature identity carries only the stop's internal id; its other two parts are
            // null.
            new SignatureAction(getContext(), new QuantityItemIdentity(stop.getInternalStopId(), null, null)).onClick();
            return true;
        }
        else if (idx == R.id.start_group_break)
        {
            startGroupBreakDelay(stop);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void refreshView()
    {
        // Without the flag, quick actions are rebuilt only when the state, the first stop or the
        // stop data changed.
        refreshView(false);
    }

    public boolean isChecklistComplete()
    {
        return _checklist.isComplete();
    }

    /**
     * Called by the checklist when its status changes, and it updates the counter first. On routes
     * that aren't shared, it flips the primary button only when its enabled state differs from
     * isComplete. It then resets the menu components so they follow the new state.
     */
    @Override
    public void onChecklistStatusChanged(boolean isComplete)
    {
        setRequiredCount();

        if (getPrimaryButton().isEnabled() != isComplete && !ConfigurationManager.getInstance().isSharedRoute())
        {
            ViewHelper.setViewGroupEnabled(getPrimaryButton(), isComplete);

            ManifestProvider provider = new ManifestProvider();
            _compositeMenu.setComponents(getScreenComponents(provider, ScreenComponentDisplay.Menu, false), provider, getManifest(), getSurveyAssignments());
        }
    }

    @Override
    protected ScreenConfigurationType getConfigurationType()
    {
        return ScreenConfigurationType.AtStop;
    }

    /**
     * Survey assignments belong to the group of the first stop in this fragment's manifest. The
     * result is an empty list when there are no stops or the group key is -1.
     */
    @NonNull
    @Override
    protected List<SurveyAssignment> getSurveyAssignments()
    {
        if (getManifest().getStops().size() > 0)
        {
            PrimaryKey groupStopKey = getManifest().getStops().get(0).getGroupStopKey();

            if (groupStopKey.getValue() != -1)
            {
                return new ManifestProvider().getSurveyAssignmentsForGroup(groupStopKey);
            }
        }

        return new ArrayList<>();
    }

    @Override
    boolean canProceed(ManifestProvider provider)
    {
        // Checks the required stop tasks across the fragment's manifest; it is used as the
        // dynamic-disable input when filtering menu items.
        return TaskHelper.areAllRequiredStopTasksComplete(getManifest(), provider);
    }

    /**
     * Rebuilds the screen from _data in stages: auto-depart, the ABWL break/delay shortcut, change
     * detection, manifest replacement, then the list and tasks or a showNext handoff. A
     * skipActions value of true makes it rebuild the quick actions.
     */
    private void refreshView(boolean skipActions)
    {
        // Don't refresh the view if we aren't ready to display stuff
        if (getActivity() == null || _data == null)
        {
            return;
        }

        setStatusText(getString(R.string.at_group_stop));

        // If every stop is undeliverable, we're done at the group stop. Depart and be done.
        boolean allUndeliverable = true;
        // An empty stop list leaves allUndeliverable true, so departure also happens with no
        // stops. After departing, the method continues with the _data already loaded.
        for (Stop stop : _data.getStops())
        {
            if (!stop.isUndeliverable())
            {
                allUndeliverable = false;
                break;
            }
        }

        if (allUndeliverable)
        {
            ManifestManipulator manipulator = new ManifestManipulator();
            // The departure is stamped with the current GMT time and marked as AutoCaptured.
            manipulator.departGroupStop(Clock.currentGMT(), DataQuality.AutoCaptured);
        }

        // The first ABWL stop that is arrived but not completed takes over the screen. The method
        // returns before the fragment manifest is replaced or the list is rebuilt.
        for (Stop stop : _data.getStops())
        {
            if (stop.getType().isABWL())
            {
                if (stop.isArrived() && !stop.isCompleted())
                {
                    List<Stop> stops = Collections.singletonList(stop);

                    _stopDetailsView.setDataEntity1(new Manifest(_data.getRoute(), stops));
                    _stopDetailsView.setVisibility(View.VISIBLE);
                    _taskListLayout.setVisibility(View.GONE);

                    setPrimaryAction(new EndGroupStopBreakDelayAction(getActivity(), stop));

                    return;
                }
            }
        }

        // Compares the fragment's previous manifest with the new data. Different counts, a
        // previous stop whose id is missing, or a flipped undeliverable flag all count as a
        // change. Example: three stops before and three after, with one now undeliverable, counts
        // as changed, so quick actions are rebuilt.
        boolean stopDataChanged = false;

        // We need to refresh quick actions if the stops change.
        if (getManifest() != null && getManifest().getStops() != null)
        {
            stopDataChanged = getManifest().getStops().size() != _data.getStops().size();

            if (!stopDataChanged)
            {
                for (Stop currentStop : getManifest().getStops())
                {
                    boolean found = false;

                    for (Stop newStop : _data.getStops())
                    {
                        if (newStop.getInternalStopId() == currentStop.getInternalStopId())
                        {
                            found = true;

                            if (newStop.isUndeliverable() != currentStop.isUndeliverable())
                            {
                                stopDataChanged = true;
                                break;
                            }
                        }
                    }

                    if (!found)
                    {
                        stopDataChanged = true;
                        break;
                    }
                }
            }
        }

        _stopDetailsView.setVisibility(View.GONE);
        // The fragment manifest is replaced only here, because the comparison above has to read
        // the previous one.
        setManifest(new Manifest(_data.getRoute(), _data.getStops()));
        getRouteActivity().setDriverStatsVisible(RouteRules.areDriverStatsAllowed(getManifest()));
        getRouteActivity().setInboxVisible(!ConfigurationManager.getInstance().isSharedRoute());

        Route route = getManifest().getRoute();
        // The first stop stands for the group: state is computed from it and its id is tracked in
        // _currentStopKey.
        Stop currentStop = getManifest().getStops().size() > 0 ? getManifest().getStops().get(0) : null;

        Route.State newState = ManifestHelper.currentState(route, currentStop, ManifestHelper.currentStationaryPoint(getManifest().getStationaryPoints()));
        if (newState == Route.State.AtGroupStop && currentStop != null)
        {
            // A new state, a different first stop or changed stop data forces a quick-action
            // rebuild, and the tracked state and stop are updated.
            if (_state != newState || _currentStopKey != currentStop.getInternalStopId() || stopDataChanged)
            {
                // Always refresh quick actions if we change groups
                skipActions = true;
                _currentStopKey = currentStop.getInternalStopId();
                _state = newState;
            }

            // Shared routes get the update-stop action and no secondary action; other routes get
            // depart group stop plus show stops.
            if (ConfigurationManager.getInstance().isSharedRoute())
            {
                setPrimaryAction(new RouteSharingUpdateStopAction(getContext(), this));
                hideSecondaryAction();
            }
            else
            {
                setPrimaryAction(new DepartGroupStopAction(getActivity()));
                setSecondaryAction(new ShowStopsAction(getActivity()));
            }

            // Undeliverable stops are left out, serviceable stops come first in manifest order,
            // and non-serviceable stops come last. Example: A serviceable, B non-serviceable, C
            // undeliverable, D serviceable gives A, D, B.
            List<StopListAdapter.StopListItem> currentListItems = new ArrayList<>();
            List<StopListAdapter.StopListItem> unserviceableListItems = new ArrayList<>();

            // Skip undeliverable stops and put the unserviceable stops at the end
            for (Stop stop : getManifest().getStops())
            {
                if (!stop.isUndeliverable())
                {
                    if (!stop.getType().isServiceable())
                    {
                        StopListAdapter.StopListItem item = new StopListAdapter.StopListNonServiceableItem(route, stop);
                        // Only non-serviceable rows get this fragment as delegate, so only their
                        // action reaches onStopListItemActionClicked.
                        item.setItemClickDelegate(this);

                        unserviceableListItems.add(item);
                    }
                    else
                    {
                        currentListItems.add(new StopListAdapter.StopListServiceableItem(route, stop, -1, -1));
                    }
                }
            }

            currentListItems.addAll(unserviceableListItems);

            _adapter = new StopListAdapter(getContext(), currentListItems, StopListActivity.Mode.GroupStopList);
            _stopListView.setAdapter(_adapter);
            // Tapping a row opens stop details for that row's stop id; rows without a stop do
            // nothing.
            _stopListView.setOnItemClickListener((parent, view, itemPosition, itemId) ->
            {
                StopListAdapter.StopListItem item = _adapter.getItem(itemPosition);

                if (item.getStop() != null)
                {
                    Intent intent = StopDetailsActivity.getIntent(getActivity(), item.getStop().getInternalStopId());
                    getActivity().startActivity(intent);
                }
            });

            ManifestProvider provider = new ManifestProvider();

            // Don't rebuild the quick actions if we don't have to
            if (skipActions)
            {
                refreshQuickActions(provider);
            }
            // The same skipActions flag is passed when fetching the task list components.
            List<ScreenComponent> components = getScreenComponents(provider, ScreenComponentDisplay.TaskList, skipActions);

            // Rebuild the checklist. This will cause all entries to be recreated.
            setChecklistItems(this, this, components, provider, getManifest());

            // On routes that aren't shared and have task components, the primary button is enabled
            // only if the checklist and the composite menu are both complete. Otherwise it is
            // always enabled.
            if (components.size() > 0 && !ConfigurationManager.getInstance().isSharedRoute())
            {
                boolean enable = isChecklistComplete();
                // If there are menu components, we also need to check that they are all complete before enabling.
                enable = enable && _compositeMenu.isComplete();
                ViewHelper.setViewGroupEnabled(getPrimaryButton(), enable);
            }
            else
            {
                ViewHelper.setViewGroupEnabled(getPrimaryButton(), true);
            }

            // Menu components are rebuilt, and the options menu is invalidated so that
            // onCreateOptionsMenu filters them again.
            _compositeMenu.setComponents(getScreenComponents(provider, ScreenComponentDisplay.Menu, skipActions), provider, getManifest(), getSurveyAssignments());

            getToolbarHelper().invalidateOptionsMenu();
        }
        else
        {
            // Not at a group stop: the state is logged and showNext moves on, using
            // Route.Type.Invalid when there is no route.
            _logger.debugFormat("Not at group stop. Current state: %s with route %s and stop %s",
                    newState,
                    route == null ? "null" : route.getIdentifier(),
                    currentStop == null ? "null" : String.valueOf(currentStop.getInternalStopId()));
            showNext(newState, route == null ? Route.Type.Invalid : route.getType());
        }
    }

    @Override
    public void onStopListItemActionClicked(StopListAdapter.StopListItem item)
    {
        // Starts the break/delay of an ABWL stop that hasn't been arrived at yet.
        if (item.getStop() != null && item.getStop().getType().isABWL() && !item.getStop().getArrive().isComplete())
        {
            startGroupBreakDelay(item.getStop());
        }
    }

    /**
     * The observer is detached while the checklist is cleared and refilled, then attached again at
     * the end of both paths.
     */
    private void setChecklistItems(IChecklistView.IChecklistStatusObserver observer,
                                   ScreenComponentFragment context,
                                   List<ScreenComponent> components,
                                   ManifestProvider provider,
                                   Manifest manifest)
    {
        _checklist.unregisterStatusObserver(observer);

        _checklist.clear();

        _checklist.setFragment(context);

        // With no components the task list is hidden, but the checklist still receives the empty
        // list before the observer is attached again.
        if (components.isEmpty())
        {
            _taskListLayout.setVisibility(View.GONE);
            _checklist.setScreenComponents(components, provider, manifest, getSurveyAssignments());
            _checklist.registerStatusObserver(observer);
            return;
        }

        boolean rebuildView = false;
        List<Stop> stops = manifest.getStops();
        List<SurveyAssignment> surveys = getSurveyAssignments();

        // A pre-scan builds throwaway entries only to learn whether any required item is still
        // incomplete. Components that yield no entry are skipped.
        for (ScreenComponent component : components)
        {
            if (ScreenComponentHelper.isChecklistItem(component))
            {
                IChecklistView.ChecklistItem entry = ScreenComponentHelper.getChecklistItem(getContext(), component, provider, stops, surveys);

                if (entry == null)
                {
                    continue;
                }

                entry.updateCompletionStatus();
                entry.updateRequiredStatus();
                if (entry.isRequired() && !entry.isComplete())
                {
                    rebuildView = true;
                }
            }
        }

        _checklist.setScreenComponents(components, provider, manifest, getSurveyAssignments());
        _checklist.registerStatusObserver(observer);

        // If there are required items to complete, show them and set the image appropriately.
        _taskListLayout.setVisibility(View.VISIBLE);
        // The checklist is expanded with wrap-content height only when required work remains;
        // otherwise its current expanded state is kept.
        if (rebuildView)
        {
            _checklist.setLayoutParams(new LinearLayout.LayoutParams(_checklist.getLayoutParams().width, LinearLayout.LayoutParams.WRAP_CONTENT));
            _checklist.setVisibility(View.VISIBLE);
        }

        ImageView expander = getView().findViewById(R.id.task_list_expander);

        TypedValue typedValue = new TypedValue();
        // The expander shows hideDetailsAnim when the list was just expanded for pending work, and
        // showDetailsAnim otherwise.
        getContext().getTheme().resolveAttribute(rebuildView ? R.attr.hideDetailsAnim : R.attr.showDetailsAnim, typedValue, true);
        expander.setImageResource(typedValue.resourceId);
        setRequiredCount();
    }

    /**
     * Null clears the data. Otherwise the new data is stored, and each of its stops is put into
     * the data's stop map keyed by internal id, replacing an entry with the same key. The view is
     * then refreshed.
     */
    private void changeStopListData(StopListActivity.StopListData data)
    {
        _data = null;
        if (data != null)
        {
            _data = data;

            Map<Long, Stop> stopMap = data.getStopMap();

            for (Stop stop : _data.getStops())
            {
                stopMap.put(stop.getInternalStopId(), stop);
            }
        }

        refreshView();
    }

    /**
     * With no required items the counter is hidden but keeps its layout space. Otherwise it shows
     * complete over required, for example 2 of 5 becomes "(2/5)".
     */
    private void setRequiredCount()
    {
        TextView count = _taskListLayout.findViewById(R.id.task_list_number_required);
        if (_checklist.getRequiredItemCount() == 0)
        {
            count.setVisibility(View.INVISIBLE);
        }
        else
        {
            count.setVisibility(View.VISIBLE);
            count.setText(String.format(Locale.getDefault(), "(%d/%d)", _checklist.getCompleteItemCount(), _checklist.getRequiredItemCount()));
        }
    }

    /**
     * If the stop has no actual arrival, arrival and service start are both stamped with the same
     * current time and their planned times are kept. The arrival is also recorded as a user
     * change. A stop that has already arrived only gets the view switch.
     */
    private void startGroupBreakDelay(Stop stop)
    {
        ManifestManipulator manipulator = new ManifestManipulator();

        List<Stop> stops = Collections.singletonList(stop);

        if (stop.getArrive().getActual() == null)
        {
            Date now = Clock.currentGMT();

            stop.setArrive(new DateTimeSet(stop.getArrive().getPlanned(), now, DataQuality.AutoCaptured));
            stop.setServiceStart(new DateTimeSet(stop.getServiceStart().getPlanned(), now, DataQuality.AutoCaptured));

            manipulator.arriveGroupStopBreakDelay(stop, now, DataQuality.AutoCaptured, ManifestChangeSource.User);
        }

        // The route is read from _data, so this needs a loaded stop list.
        _stopDetailsView.setDataEntity1(new Manifest(_data.getRoute(), stops));
        _stopDetailsView.setVisibility(View.VISIBLE);
        _taskListLayout.setVisibility(View.GONE);

        setPrimaryAction(new EndGroupStopBreakDelayAction(getActivity(), stop));
    }

    @Override
    public boolean isScanningEnabled()
    {
        // This also decides whether onCreateOptionsMenu adds the scan barcode item.
        return RouteRules.isQuantityVerificationScanningEnabled();
    }

    @Override
    public void onSuccessfulScan(@NonNull String barcode)
    {
        // A scan is ignored when the fragment is detached or the item tree isn't loaded yet.
        // Otherwise the helper gets the manifest's stop ids, the AtGroupStop state and refreshView
        // as the callback to redraw after processing.
        if (getContext() != null)
        {
            QuantityItem itemTree = _itemTreeViewModel.getRouteQuantityItemTree().getValue();

            if (itemTree != null)
            {
                ListExt<Long> stopKeys = new ListExt<>(getManifest().getStops()).map(stop -> stop.getInternalStopId());

                new RouteFragmentScanHelper(itemTree, getContext(), stopKeys, Route.State.AtGroupStop, this::refreshView).processScan(barcode);
            }
        }
    }
}
