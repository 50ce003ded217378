/*
 * Shows, while a route is in transit, the service locations nearest the device and keeps that list
 * current. Position broadcasts feed onCurrentLocationChanged. Without location smart search it
 * restarts the cursor loader at once. With smart search it asks the auto arrive/depart service for
 * a refresh once the device has moved far enough, and the service's "refreshed" broadcast restarts
 * the loader. The loader queries the database off the main thread and hands its cursor to an
 * adapter of detail views, whose change events loop back into the same reload path. Ending the day
 * opens a location picker whose answer returns through onActivityResult.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.services.AutoArriveDepartService;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.actions.AddStopAction;
import com.zenverix.mobile.amx.ui.actions.EndDayAction;
import com.zenverix.mobile.amx.ui.actions.ListLocationsAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.widget.IDataEntityView;
import com.zenverix.mobile.amx.ui.widget.ServiceLocationDetailsView;
import com.zenverix.mobile.amx.util.SimpleCursorLoader;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the data-entity change listener so that a change made in any location row causes the
 * list to be reloaded.
 */
public class OnTrackInTransitFragment extends RouteFragment implements IDataEntityView.IDataEntityChangeListener<ServiceLocation>
{
    private final static ILog _logger = LogManager.getLogger(OnTrackInTransitFragment.class.getSimpleName());

    /**
     * The one loader id used by both initLoader and restartLoader, so each restart replaces the
     * running query instead of adding a second one.
     */
    private final static int LOADER_ID_LOCATIONS = 0;

    /**
     * Matches local broadcasts announcing a new device position; registered in onAttach and
     * removed in onDetach.
     */
    private final IntentFilter _locationChangedFilter = new IntentFilter("com.zenverix.mobile.amx.services.LocationService.LocationUpdated");

    private final BroadcastReceiver _locationChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // Updates that carry no position extra are dropped here rather than passed on as null.
            Location location = intent.getParcelableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
            if(location != null)
            {
                onCurrentLocationChanged(location);
            }
        }
    };

    /**
     * Matches the service's notice that its service-location data has been refreshed, the answer
     * to requestServiceLocationRefresh.
     */
    private final IntentFilter _serviceLocationsRefreshedFilter = new IntentFilter(AutoArriveDepartService.ACTION_SERVICE_LOCATIONS_REFRESHED);

    private final BroadcastReceiver _serviceLocationsRefreshedReciever = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if(ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
            {
                Bundle loaderArguments = new Bundle();
                loaderArguments.putParcelable(EXTRA_CURRENT_LOCATION, _currentLocation);

                // With location smart search we want a new set of results. For the non-location smartsearch flow,
                // we don't need to restart the loader as the contents of the locations table bound to the adapter
                // will just get refreshed and will update on the next location change.
                getLoaderManager().restartLoader(LOADER_ID_LOCATIONS, loaderArguments, _locationsLoaderCallbacks);
            }
        }
    };

    /**
     * Passed as the row count to the closest-locations query.
     */
    private static final int CLOSEST_LOCATIONS_COUNT = 5;

    /**
     * Every init or restart of the locations loader passes the position in its argument bundle
     * under EXTRA_CURRENT_LOCATION.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> _locationsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Read here and captured as final, so the background query uses the position given
            // when this loader was created, not whatever _currentLocation holds by the time the
            // query runs.
            final Location location = args.getParcelable(EXTRA_CURRENT_LOCATION);

            return new SimpleCursorLoader(getActivity())
            {
                @Override
                public Cursor loadInBackground()
                {
                    // Left null unless smart search is on; in that case the query is limited to
                    // the "DPT" location type.
                    String[] locationTypes = null;

                    if(ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
                    {
                        locationTypes = new String[] {"DPT"};
                    }

                    // The data-access object is built inside loadInBackground on a pooled
                    // connection, so the query runs off the main thread.
                    ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(
                            DatabaseConnectionPool.getConnection());

                    return serviceLocationDataAccess.selectClosestLocations(
                            CoordinateUtil.convertFromLocation(location),
                            CLOSEST_LOCATIONS_COUNT,
                            locationTypes);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // changeCursor swaps in the new rows and closes the cursor the adapter held before.
            _closestLocationsAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            // Dropping the cursor on reset releases the adapter's hold on data the loader is about
            // to discard.
            _closestLocationsAdapter.changeCursor(null);
        }
    };

    /**
     * Metres, the unit of Location.distanceTo; with smart search on, a move must exceed this
     * before a new refresh is requested.
     */
    private static final float MIN_REFRESH_DISTANCE = 300F;

    private static final String EXTRA_REQUEST_ARGS = "com.zenverix.mobile.amx.OnTrackInTransitFragment.requestArgs";

    private static final String EXTRA_CURRENT_LOCATION = "com.zenverix.mobile.amx.OnTrackInTransitFragment.CurrentLocation";

    private ClosestLocationsAdapter _closestLocationsAdapter;

    private ShowStopsAction _showStops;

    private MenuItem _showStopsMenuItem;

    private MenuItem _refreshLocationsMenuItem;

    /**
     * Seeded from the manifest's last known position in onActivityCreated and replaced on every
     * position update.
     */
    private Location _currentLocation;

    /**
     * Arguments handed over by EndDayAction when it asks for a location; kept until the picker
     * returns and written to the saved state so they survive re-creation.
     */
    private Bundle _requestArgs;

    /**
     * True from the moment the end-day picker is launched until its result, or cancellation,
     * arrives.
     */
    private final AtomicBoolean _locationsLoading = new AtomicBoolean();

    private final Handler _handler = new Handler();

    public OnTrackInTransitFragment()
    {
        super(R.layout.fragment_ontrackintransit);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both receivers go through the application-level LocalBroadcastManager and stay
        // registered for as long as the fragment is attached.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        lbm.registerReceiver(_locationChangedReceiver, _locationChangedFilter);
        lbm.registerReceiver(_serviceLocationsRefreshedReciever, _serviceLocationsRefreshedFilter);
    }

    @Override
    public void onDetach()
    {
        // Unregisters the two receivers added in onAttach, so no broadcast reaches a detached
        // fragment.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        lbm.unregisterReceiver(_locationChangedReceiver);
        lbm.unregisterReceiver(_serviceLocationsRefreshedReciever);

        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View baseView = getView();

        // "Tracking" is shown when single-mode tracking is supported; otherwise the route rule
        // picks passive or active mode.
        int activeModeResourceId = RouteRules.isPassiveModeOnTrackEnabled() ? R.string.passive_mode : R.string.active_mode;
        setStatusText(getString(ConfigurationManager.getInstance().getProductFamily().getConfiguration()
                                        .isSingleModeTrackingSupported() ?
                                        R.string.tracking :
                                        activeModeResourceId));

        _showStops = new ShowStopsAction(getActivity());

        INavigator navigator = Navigator.getPreferredNavigator(getActivity());

        // Row navigation is enabled only when the preferred navigator is installed.
        _closestLocationsAdapter = new ClosestLocationsAdapter(getActivity(), this, navigator.isInstalled(getActivity()));

        ManifestProvider manifestProvider = new ManifestProvider();

        ListView closestLocations = baseView.findViewById(R.id.closest_locations);

        // The empty view shows while the adapter has no cursor or the cursor has no rows.
        closestLocations.setEmptyView(baseView.findViewById(R.id.closest_locations_empty));
        closestLocations.setAdapter(_closestLocationsAdapter);

        ListLocationsAction listLocations = new ListLocationsAction(getActivity());

        setSecondaryAction(listLocations);

        // Ending the day first asks the user for a destination depot. The answer arrives in
        // onActivityResult and is handed back to this EndDayAction.
        setPrimaryAction(new EndDayAction(getActivity(), new IResultProvider<ServiceLocationIdentity>()
        {
            @Override
            public void getResult(IResultReceiver<ServiceLocationIdentity> resultReceiver, Bundle requestArgs)
            {
                // Held for onActivityResult, which passes them back to the action together with
                // the chosen location.
                _requestArgs = requestArgs;
                _locationsLoading.set(true);

                // The picker is limited to "DPT" locations with the Depot update type; its result
                // comes back under REQUEST_CODE_END_DAY.
                startActivityForResult(
                        LocationListActivity.getSelectLocationIntent(getActivity(),
                                                                     "DPT",
                                                                     ConfigurationManager.getInstance().getProductFamily().getConfiguration().isSingleModeTrackingSupported(),
                                                                     LocationsUpdateRequestMessage.LocationUpdateType.Depot),
                        REQUEST_CODE_END_DAY);
            }
        }));

        // May move straight to another screen when the route is no longer in progress.
        refreshView();

        Bundle loaderArguments = new Bundle();
        // Gives the first load a position and gives later distance checks a starting point.
        _currentLocation = manifestProvider.getLastKnownLocation();
        loaderArguments.putParcelable(EXTRA_CURRENT_LOCATION, _currentLocation);

        // initLoader reuses an existing loader with this id, as after a configuration change, so
        // these arguments only matter when the loader is first created.
        getLoaderManager().initLoader(LOADER_ID_LOCATIONS, loaderArguments, _locationsLoaderCallbacks);

        setHasOptionsMenu(true);
        getToolbarHelper().invalidateOptionsMenu();

        if(savedInstanceState != null)
        {
            // Restores the end-day arguments so a picker result that arrives in a re-created
            // fragment can still be passed on.
            _requestArgs = savedInstanceState.getBundle(EXTRA_REQUEST_ARGS);
        }

        // Asks for fresh service-location data each time the view is set up.
        requestServiceLocationRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflates the shared in-transit menu and then strips the items that do not apply on this
        // screen.
        inflater.inflate(R.menu.in_transit, menu);

        menu.removeItem(R.id.stop_note);

        // The break item stays only when the route rules allow a break for this call.
        if(!RouteRules.isAddBreakAllowed(null, null, true))
        {
            menu.removeItem(R.id.add_break);
        }

        menu.removeItem(R.id.add_stop);
        menu.removeItem(R.id.arrive_and_wait);
        menu.removeItem(R.id.reset_route);
        menu.removeItem(R.id.view_history);
        menu.removeItem(R.id.view_comments);
        menu.removeItem(R.id.truck_inventory);
        menu.removeItem(R.id.update_equipment);
        menu.removeItem(R.id.suspend_route);
        menu.removeItem(R.id.accept_decline_routes);

        com.zenverix.mobile.base.businesslogic.ManifestProvider manifestProvider = new com.zenverix.mobile.base.businesslogic.ManifestProvider();

        // Form results are offered only when at least one survey assignment for PreRoute, Anytime
        // or PreStart has been sent.
        if(manifestProvider.getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart).size() == 0)
        {
            menu.removeItem(R.id.show_form_results);
        }

        if(ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
        {
            // Added at runtime without a resource id, so onOptionsItemSelected matches it by
            // reference.
            _refreshLocationsMenuItem = menu.add(getString(R.string.refresh_position));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final com.zenverix.mobile.base.businesslogic.ManifestProvider manifestProvider =
                new com.zenverix.mobile.base.businesslogic.ManifestProvider();

        // Compared by reference because these items carry no resource id to switch on.
        if(item == _showStopsMenuItem)
        {
            _showStops.onClick();
        }
        else if(item == _refreshLocationsMenuItem)
        {
            requestServiceLocationRefresh();
        }
        else
        {
            int itemId = item.getItemId();

            if(itemId == R.id.add_break)
            {
                // Opens the add-stop flow for the current route, which is how this screen adds a
                // break.
                new AddStopAction(
                        getActivity(), null, null, manifestProvider.getRoute(), null, null, true, false).onClick();
            }
            else if(itemId == R.id.show_form_results)
            {
                new ShowSurveySummaryAction(getActivity()).onClick();
            }
            else
            {
                // Items not handled here go to the base class, whose answer is returned instead of
                // true.
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_END_DAY:
                // Cleared whether the user picked a location or cancelled.
                _locationsLoading.set(false);

                // On cancel nothing is passed to the end-day action.
                if(resultCode == Activity.RESULT_OK)
                {
                    // Casts the primary action back to the EndDayAction set in onActivityCreated
                    // and hands it the picked location with the arguments stored when the request
                    // began.
                    ServiceLocationIdentity destinationLocation = data.getParcelableExtra("com.zenverix.mobile.amx.LocationListFragment.SelectedLocation");

                    ((EndDayAction)getPrimaryAction()).setResult(destinationLocation, _requestArgs);
                }
                break;
            default:
                // Other request codes belong to RouteFragment.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void refreshView()
    {
        com.zenverix.mobile.base.businesslogic.ManifestProvider manifestProvider = new com.zenverix.mobile.base.businesslogic.ManifestProvider();
        // Only remaining stops are loaded; the route state is derived from them.
        Manifest manifest = manifestProvider.getManifest(Stop.Status.Remaining);
        Route.State state = ManifestHelper.currentState(manifest);

        // The in-transit screen stays while the route is in progress. Any other state moves to
        // the screen showNext picks for it.
        if(!state.isInProgress())
        {
            showNext(state, manifest.getRouteType());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when an end-day request is pending.
        if(_requestArgs != null)
        {
            outState.putBundle(EXTRA_REQUEST_ARGS, _requestArgs);
        }
    }

    /**
     * Distance is taken before _currentLocation is overwritten; with no earlier position it is
     * Float.MAX_VALUE, so the first update always counts as far enough. Without smart search every
     * update restarts the loader. With smart search the distance is measured from the previous
     * update, not from the last refresh: a 320 m jump requests a refresh, while three 200 m steps
     * never do. After a refresh is requested, the list reloads only when the service's refreshed
     * broadcast arrives.
     */
    public void onCurrentLocationChanged(Location location)
    {
        float distance = _currentLocation == null ? Float.MAX_VALUE : _currentLocation.distanceTo(location);

        _currentLocation = location;

        if(!ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
        {
            Bundle loaderArguments = new Bundle();
            loaderArguments.putParcelable(EXTRA_CURRENT_LOCATION, _currentLocation);

            getLoaderManager().restartLoader(LOADER_ID_LOCATIONS, loaderArguments, _locationsLoaderCallbacks);
        }
        else if(distance > MIN_REFRESH_DISTANCE)
        {
            _logger.debug("Minimum distance for refresh exceeded");
            requestServiceLocationRefresh();
        }
    }

    @Override
    public void onDataEntityChanged(ServiceLocation serviceLocation)
    {
        // Re-runs the position handling with the unchanged position. Without smart search this
        // reloads the list. With smart search and a known position, the distance to itself is
        // zero, so no refresh is requested.
        onCurrentLocationChanged(_currentLocation);
    }

    /**
     * Builds one ServiceLocationDetailsView per visible row and rebinds it as rows scroll. Being
     * static, it reaches the fragment only through the listener it is given.
     */
    private static final class ClosestLocationsAdapter extends CursorAdapter
    {
        public final IDataEntityView.IDataEntityChangeListener<ServiceLocation> _changeListener;
        public final boolean _allowNavigation;

        public ClosestLocationsAdapter(Context context, IDataEntityView.IDataEntityChangeListener<ServiceLocation> changeListener, boolean allowNavigation)
        {
            // Starts with no cursor, so rows appear once onLoadFinished supplies one. Flag 0 turns
            // off auto-requery and the content observer, so new data arrives only through the
            // loader.
            super(context, null, 0);

            _changeListener = changeListener;
            _allowNavigation = allowNavigation;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Navigation and the change listener are set once per created view, because recycled
            // views keep them across rows.
            ServiceLocationDetailsView detailsView = new ServiceLocationDetailsView(context, null);
            detailsView.setIsNavigationAllowed(_allowNavigation);
            detailsView.setDataEntityChangeListener(_changeListener);

            return detailsView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ServiceLocationDetailsView detailsView = (ServiceLocationDetailsView)view;
            // Each bind clears the header and fills entity and distance from the same cursor row.
            // The go-to button is hidden in passive mode.
            detailsView.setHeaderText(null);
            detailsView.setDataEntity(ServiceLocationDataAccess.getFromCursor(cursor));
            detailsView.setDistance(ServiceLocationDataAccess.getDistanceFromCursor(cursor));
            detailsView.showGotoLocation(!RouteRules.isPassiveModeOnTrackEnabled());
        }
    }

    private void requestServiceLocationRefresh()
    {
        // The application instance is used for the broadcast manager, so a refresh can be
        // requested even when no activity is at hand. The service answers with
        // ACTION_SERVICE_LOCATIONS_REFRESHED, which restarts the loader when smart search is on.
        Intent serviceLocationsRefreshIntent = new Intent(AutoArriveDepartService.ACTION_REFRESH_SERVICE_LOCATIONS);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ZenverixApplication.getInstance());
        lbm.sendBroadcast(serviceLocationsRefreshIntent);
    }
}
