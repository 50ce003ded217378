/*
 * Shows a route that has not yet been started. A background loader reads the manifest and delivers
 * it to onLoadFinished, which stores it and rebuilds the stop list. That list gets a route
 * summary, an optional origin header, a "stops" section header and an optional destination footer,
 * and the view also gets status text plus start and reset/change actions. refreshView does nothing
 * until a manifest exists. While the fragment is attached, a local broadcast marks the loader's
 * content as changed, which triggers a reload. The options menu is invalidated only when the
 * computed route state changes, and it drops items that RouteRules forbids.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteOnServerAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.actions.StartRouteAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.widget.ServiceLocationDetailsView;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.List;

public class StartRouteFragment extends RouteFragment
{
    /**
     * Tags passed as the data object of the header and footer rows; those rows are added with
     * isSelectable false, so they cannot be picked like stops.
     */
    private static final String ROUTE_SUMMARY_HEADER = StartRouteFragment.class.getName() + ".RouteSummaryHeader";
    private static final String ORIGIN_HEADER = StartRouteFragment.class.getName() + ".OriginHeader";
    private static final String DESTINATION_FOOTER = StartRouteFragment.class.getName() + ".DestinationFooter";

    /**
     * The initial load and every broadcast-triggered reload use this one ID, so initLoader hands
     * back the same loader instead of creating another.
     */
    private static final int LOADER_ID = 0;

    private TextView _stopListHeaderView;
    private ListView _stopListView;
    private ServiceLocationDetailsView _originView;
    private ServiceLocationDetailsView _destinationView;
    private StopListAdapter _adapter;
    private View _routeSummary;

    private Employee _employee;
    private Manifest _manifest;
    /**
     * Last route state seen by refreshView; it starts as Unknown so that a loaded manifest with
     * any other state invalidates the options menu.
     */
    private Route.State _state;

    public StartRouteFragment()
    {
        super(R.layout.fragment_route_start);
        _state = Route.State.Unknown;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Looked up here because refreshView writes into this list once the loader delivers a
        // manifest.
        _stopListView = getView().findViewById(R.id.stop_list);

        _employee = new ManifestProvider().getEmployee();

        // Starts the manifest loader or reconnects to an existing one; its result arrives in
        // onLoadFinished, which calls refreshView(true).
        getLoaderManager().initLoader(LOADER_ID, null, _manifestLoaderCallbacks);
    }

    @Override
    public void refreshView()
    {
        // Ordinary refreshes keep the current adapter and headers; only a newly loaded manifest
        // rebuilds them.
        refreshView(false);
    }

    public void refreshView(boolean rebuildAdapter)
    {
        // Nothing to show before the first manifest arrives; the loader callback calls this again
        // with rebuildAdapter true.
        if (_manifest == null)
        {
            return;
        }

        Route.State state = ManifestHelper.currentState(_manifest);
        // Invalidating only on a state change reruns the RouteRules checks in onCreateOptionsMenu
        // without rebuilding the menu on every refresh.
        if (_state != state)
        {
            _state = state;
            this.getToolbarHelper().invalidateOptionsMenu();
        }

        setStatusText(RoutePresenter.getStateString(_state, _manifest.getRoute().getType()));

        // Reset on the server is used only when the product family's configuration supports it.
        // Either way the label reads "change route" when the employee may select routes, and
        // "reset route" otherwise.
        setSecondaryAction(ConfigurationManager.getInstance().getProductFamily().getConfiguration().isResetRouteOnServerSupported()
                ? new ResetRouteOnServerAction(getContext(), RouteRules.isRouteSelectAllowed(_employee) ? R.string.change_route : R.string.reset_route, false, this)
                : new ResetRouteAction(getContext(), RouteRules.isRouteSelectAllowed(_employee) ? R.string.change_route : R.string.reset_route, false));

        setPrimaryAction(new StartRouteAction(getContext(), _manifest.getRoute()));

        // The adapter and all header and footer rows are rebuilt on first display and after each
        // reload; other refreshes only update the status text and actions.
        if (_adapter == null || rebuildAdapter)
        {
            _adapter = new StopListAdapter(getContext(), getStopListItems());

            // ListView shows headers in the order they are added, so the summary comes first, then
            // the origin, then the stops section header directly above the stops.
            addRouteSummaryHeader();
            addOriginHeader();
            addStopListHeader();
            addDestinationFooter();

            // Headers and the footer are added before the adapter is set, so the list wraps the
            // adapter with them.
            _stopListView.setAdapter(_adapter);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Paired with the unregistration in onDetach, so manifest-change broadcasts reach the
        // fragment only while it is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_manifestChangedReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a manifest the menu stays empty; it is rebuilt once refreshView sees a state
        // that differs from the stored one.
        if (_manifest == null)
        {
            return;
        }

        inflater.inflate(R.menu.fragment_route_start, menu);

        ManifestProvider manifestProvider = new ManifestProvider();
        // The form-results item is kept only if RouteRules allows it for the current state, given
        // whether any pre-route, anytime or pre-start survey assignments have been sent.
        if (!RouteRules.isShowFormResultsAllowed(_state, manifestProvider.getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart).size() != 0))
        {
            menu.removeItem(R.id.show_form_results);
        }

        // Equipment update is judged against the route read from a new provider, together with the
        // last computed state.
        if (!RouteRules.isEquipmentUpdateAllowed(manifestProvider.getRoute(), _state))
        {
            menu.removeItem(R.id.update_equipment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Handled items return true; any other item is passed to the superclass.
        if (id == R.id.stops)
        {
            new ShowStopsAction(getActivity()).onClick();
        }
        else if (id == R.id.show_form_results)
        {
            new ShowSurveySummaryAction(getActivity()).onClick();
        }
        else if (id == R.id.update_equipment)
        {
            new UpdateEquipmentAction(getActivity()).onClick();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The summary view is inflated once and reused. Removing it before adding it keeps a rebuild
     * from stacking a second copy.
     */
    private void addRouteSummaryHeader()
    {
        if(_routeSummary == null)
        {
            _routeSummary = getActivity().getLayoutInflater().inflate(R.layout.view_route_summary, _stopListView, false);
        }
        _stopListView.removeHeaderView(_routeSummary);
        _stopListView.addHeaderView(_routeSummary, ROUTE_SUMMARY_HEADER, false);

        RoutePresenter routePresenter = new RoutePresenter(_manifest.getRoute());

        TextView plannedTimeView = _routeSummary.findViewById(R.id.route_planned_time);
        plannedTimeView.setText(routePresenter.getPlannedTimeLabel());

        TextView shortNameTextView = _routeSummary.findViewById(R.id.route_identity);
        shortNameTextView.setText(routePresenter.getShortName());

        TextView detailsTextView = _routeSummary.findViewById(R.id.route_description);
        // The description text depends on whether the route's first stop is its origin.
        detailsTextView.setText(routePresenter.getDetails(_manifest.getRoute().getFirstStopIsOrigin()));
    }

    private void addOriginHeader()
    {
        if (_originView == null)
        {
            _originView = new ServiceLocationDetailsView(getContext(), null);
            _originView.setHeaderText(getString(R.string.origin));
        }

        // The header is always removed first, so a rebuild drops it when the origin has become the
        // first stop. It is added back only when the origin is a separate location.
        _stopListView.removeHeaderView(_originView);

        if (!_manifest.getRoute().getFirstStopIsOrigin())
        {
            _stopListView.addHeaderView(_originView, ORIGIN_HEADER, false);
            _originView.setDataEntity(_manifest.getRoute().getOrigin());

            // The depot icon is resolved from the theme attribute, so it follows the active theme.
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, value, true);
            _originView.setStatusImage(ContextCompat.getDrawable(getContext(), value.resourceId));
        }
    }

    private void addStopListHeader()
    {
        if (_stopListHeaderView == null)
        {
            _stopListHeaderView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.view_section_header, _stopListView, false);
            _stopListHeaderView.setText(R.string.stops);
        }

        _stopListView.removeHeaderView(_stopListHeaderView);
        // The one-argument addHeaderView leaves this header selectable, unlike the other header
        // and footer rows.
        _stopListView.addHeaderView(_stopListHeaderView);
    }

    private void addDestinationFooter()
    {
        if (_destinationView == null)
        {
            _destinationView = new ServiceLocationDetailsView(getContext(), null);
            _destinationView.setHeaderText(getString(R.string.destination));
        }

        // Mirrors the origin header: always removed, and added back only when the destination is
        // not the last stop.
        _stopListView.removeFooterView(_destinationView);

        if (!_manifest.getRoute().getLastStopIsDestination())
        {
            _stopListView.addFooterView(_destinationView, DESTINATION_FOOTER, false);
            _destinationView.setDataEntity(_manifest.getRoute().getDestination());

            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, value, true);
            _destinationView.setStatusImage(ContextCompat.getDrawable(getContext(), value.resourceId));
        }
    }

    /**
     * Builds one adapter item per manifest stop, in manifest order. ABWL stops become
     * non-serviceable items. Canceled stops get sequence -1 and original sequence 0. Every other
     * stop gets the next 1-based sequence, plus the sequence already given to its original
     * internal stop ID, or 0 if that ID has not been numbered. Example: A, B (canceled), then C
     * whose original ID is A's gives A 1, B -1/0, and C 2 with original 1.
     */
    private List<StopListAdapter.StopListItem> getStopListItems()
    {
        List<StopListAdapter.StopListItem> stops = new ArrayList<>();
        LongSparseArray<Integer> stopSequences = new LongSparseArray<>();

        int analyticsStopSequence = 0;
        for(Stop stop : _manifest.getStops())
        {
            StopListAdapter.StopListItem item;

            if(stop.getType().isABWL())
            {
                item = new StopListAdapter.StopListNonServiceableItem(_manifest.getRoute(), stop);
            }
            else if(stop.isCanceled())
            {
                item = new StopListAdapter.StopListServiceableItem(_manifest.getRoute(), stop, -1, 0);
            }
            else
            {
                // The stop's own number is stored before the lookup, so a stop whose original ID
                // is its own ID gets its own sequence back.
                stopSequences.put(stop.getInternalStopId(), ++analyticsStopSequence);
                int originalStopSequence = stopSequences.get(stop.getOriginalInternalStopId(), 0);
                item = new StopListAdapter.StopListServiceableItem(_manifest.getRoute(), stop, analyticsStopSequence, originalStopSequence);
            }

            stops.add(item);
        }

        return stops;
    }

    private final LoaderManager.LoaderCallbacks<Manifest> _manifestLoaderCallbacks = new LoaderManager.LoaderCallbacks<Manifest>()
    {
        @Override
        public Loader<Manifest> onCreateLoader(int id, Bundle args)
        {
            return new ManifestLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<Manifest> loader, Manifest data)
        {
            _manifest = data;
            // Passing true rebuilds the adapter and headers, because the stops or the route's
            // origin and destination may have changed.
            refreshView(true);
        }

        @Override
        public void onLoaderReset(Loader<Manifest> loader)
        {
        }
    };

    /**
     * Reads the manifest with stops of every status on a background thread.
     */
    private static class ManifestLoader extends AsyncTaskLoader<Manifest>
    {
        public ManifestLoader(Context context)
        {
            super(context);
        }

        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();
            // Forces a load on every start, so each start reads the manifest again rather than
            // reusing an earlier result.
            forceLoad();
        }

        @Override
        public Manifest loadInBackground()
        {
            ManifestProvider manifestProvider = new ManifestProvider();
            return manifestProvider.getManifest(Stop.Status.All);
        }

        @Override
        public void deliverResult(Manifest data)
        {
            // A result that finishes while the loader is stopped is dropped instead of being
            // delivered.
            if (isStarted())
            {
               super.deliverResult(data);
            }
        }
    }

    /**
     * Used both to register the receiver and to re-check the action of each received intent.
     */
    private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");

    private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (_manifestChangedFilter.matchAction(intent.getAction()))
            {
                // initLoader with the existing ID returns the running loader. onContentChanged
                // then reloads it at once if it is started, or flags the change for its next
                // start.
                getLoaderManager().initLoader(LOADER_ID, null, _manifestLoaderCallbacks).onContentChanged();
            }
        }
    };
}
