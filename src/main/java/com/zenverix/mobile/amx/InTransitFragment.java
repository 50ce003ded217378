package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.actions.AddServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.ArriveAndWaitAction;
import com.zenverix.mobile.amx.ui.actions.ArriveRouteAction;
import com.zenverix.mobile.amx.ui.actions.ArriveStopAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.SuspendRouteAction;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.CompositeMenu;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.RouteDetailsView;
import com.zenverix.mobile.amx.ui.widget.StopDetailsView;
import com.zenverix.mobile.amx.util.RouteFragmentScanHelper;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.ListExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Screen that allows the user to do stuff while they are in transit to their next stop.
 * <p>
 * Drivers will see this screen while they are in route to either their next stop, or when they are in a delivery
 * route, in route to their depot.
 * </p>
 */
public class InTransitFragment extends ScreenComponentFragment implements IChecklistView.IChecklistStatusObserver
{
    /** The extra fields key for the saved instance bundle arguments. */
    private static final String EXTRA_REQUEST_ARGS = InTransitFragment.class.getName() + ".requestArgs";

    /** The view displaying the details when the route is in transit to a depot */
    private RouteDetailsView _routeDetailsView;

    /** The view displaying the details when the driver is in transit to a stop. */
    private StopDetailsView _stopDetailsView;

    /** The alerts for the stop that is next. */
    private List<Alert> _alerts;

    /** The composite menu containing the user's menu items and component menu items. */
    private CompositeMenu _compositeMenu;

    /** The stop the driver is currently in route to. */
    private StopIdentity _nextStop;

    /** The bundle that will be provided back to our caller if other fragments script this one. */
    private Bundle _requestArgs;

    /** Provides the route's quantity item tree used when processing scans */
    private RouteQuantityItemTreeViewModel _itemTreeViewModel;

    /**
     * Receiver that is given the result of a service location selection that was initiated by one of our location
     * result providers.
     */
    IResultReceiver<ServiceLocationIdentity> _locationResultReceiver;

    /**
     * Receives notice every time the user's current location changes.
     * <p>
     * This listener uses the new location to determine the distance from the next stop if this fragment is visible.
     * </p>
     */
    private final BroadcastReceiver _locationChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // Location broadcasts can arrive after the fragment leaves its activity while the
            // receiver is still registered, so they are ignored then.
            if (isAdded())
            {
                Location currentLocation = intent.getParcelableExtra(
                        "com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
                if (currentLocation != null)
                {
                    onCurrentLocationChanged(CoordinateUtil.convertFromLocation(currentLocation));
                }
            }
        }
    };

    /**
     * Receives notice that projections are updated, and takes appropriate action to reflect the change in
     * projected arrival time for the next stop and for UI components that rely on final route state.
     */
    private final BroadcastReceiver _projectionsUpdatedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // Same guard as the location receiver; refreshView needs an attached activity.
            if (!isAdded())
            {
                return;
            }

            refreshView();
        }
    };

    /** A result provider that spawns a service location list that can be used to select a depot. */
    private final IResultProvider<ServiceLocationIdentity> _depotResultProvider =
        new IResultProvider<ServiceLocationIdentity>()
        {
            @Override
            public void getResult(IResultReceiver<ServiceLocationIdentity> receiver, Bundle requestArgs)
            {
                // Both fields must be set before the list starts so the result in onActivityResult
                // reaches this caller.
                _requestArgs = requestArgs;
                _locationResultReceiver = receiver;

                // Create and open a list activity that will supply us a depot location.
                String locationTypeCode =
                    ConfigurationManager.getInstance().getProductFamily() == ProductFamily.RTS ? "DPT" : null;
                startActivityForResult(LocationListActivity.getSelectLocationIntent(getActivity(), locationTypeCode,
                    false, LocationsUpdateRequestMessage.LocationUpdateType.Depot),
                    0);
            }
        };

    /**
     * A result provider that spawns a service location list that can be used to find a service location identity.
     */
    private final IResultProvider<ServiceLocationIdentity> _locationResultProvider =
        new IResultProvider<ServiceLocationIdentity>()
        {
            @Override
            public void getResult(IResultReceiver<ServiceLocationIdentity> receiver, Bundle requestArgs)
            {
                // Create and open a list activity that will supply us a service location.
                _requestArgs = requestArgs;
                _locationResultReceiver = receiver;

                String locationTypeCode =
                    ConfigurationManager.getInstance().getProductFamily() == ProductFamily.RTS ? "SIT" : null;
                startActivityForResult(LocationListActivity.getSelectLocationIntent(getActivity(), locationTypeCode),
                    0);
            }
        };

    /**
     * Initializes a new instance of the {@link InTransitFragment} class.
     */
    public InTransitFragment()
    {
        super(R.layout.fragment_intransit, R.id.intransit_quick_actions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Initialize UI controls that are used all over the place.
        View view = getView();
        _compositeMenu = new CompositeMenu(getActivity(), this);
        _stopDetailsView = view.findViewById(R.id.intransit_stop_details);
        _routeDetailsView = view.findViewById(R.id.intransit_route_details);
        setSecondaryAction(new ShowStopsAction(getActivity()));

        // Restore our state if we have one.
        if (savedInstanceState != null)
        {
            _requestArgs = savedInstanceState.getBundle(EXTRA_REQUEST_ARGS);
        }
        _itemTreeViewModel = ViewModelProviders.of(this).get(RouteQuantityItemTreeViewModel.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);
        // Receivers are registered on attach and removed on detach, so they stay active while the
        // fragment is off screen but still attached.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .registerReceiver(_locationChangedReceiver,
                new IntentFilter("com.zenverix.mobile.amx.services.LocationService.LocationUpdated"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .registerReceiver(_projectionsUpdatedReceiver,
                new IntentFilter("com.zenverix.mobile.amx.ProjectionsUpdated"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        // The activity is still available here because super.onDetach does not clear it before
        // this point.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .unregisterReceiver(_locationChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .unregisterReceiver(_projectionsUpdatedReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        super.onStart();
        refreshView();
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        ManifestProvider manifestProvider = new ManifestProvider();
        Route route = manifestProvider.getRoute();
        // Mirrors the state calculation in refreshView, but here an ignored stationary point is
        // not cleared, so the menu can be built from a different state than the screen shows.
        Stop nextStop = getManifest().getStops().size() > 0 ? getManifest().getStops().get(0) : null;
        StationaryPoint stationaryPoint = ManifestHelper.currentStationaryPoint(getManifest().getStationaryPoints());
        Route.State routeState = ManifestHelper.currentState(route, nextStop, stationaryPoint);

        boolean canReset = RouteRules.isRouteResetAllowed(route);

        // Add the default route menu options, the reset route, suspend route, and barcode scan when appropriate.
        if (canReset)
        {
            menu.add(Menu.NONE, R.id.reset_route, Menu.NONE, getStringAlias(R.string.reset_route));
        }
        if (RouteRules.isRouteSuspendAllowed(route, routeState))
        {
            menu.add(Menu.NONE, R.id.suspend_route, Menu.NONE, getStringAlias(R.string.suspend_route));
        }
        if (isScanningEnabled())
        {
            menu.add(Menu.NONE, R.id.menu_scan_barcode, Menu.NONE, getStringAlias(R.string.scan_barcode));
        }

        // Populate the composite menu with our menu items.
        _compositeMenu.populateMenu(menu);

        // We will remove the components that shouldn't be able to display based on the viewable stops and tasks.
        if (_compositeMenu.getComponents() != null)
        {
            List<Stop> allViewableStops = manifestProvider.getCurrentStops(true);

            for (int i = 0; i < _compositeMenu.getComponents().size(); i++)
            {
                // Removing by index while the loop keeps counting up means the element that shifts
                // into slot i is never checked, if removeItem shrinks the same list getComponents
                // returns.
                if (!ScreenComponentHelper.isComponentAllowedToDisplay(
                    _compositeMenu.getComponents().get(i), manifestProvider,
                    getManifest(), allViewableStops, canProceed(manifestProvider)))
                {
                    _compositeMenu.removeItem(i);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.reset_route)
        {
            new ResetRouteAction(getActivity()).onClick();
            return true;
        }
        else if (item.getItemId() == R.id.suspend_route)
        {
            new SuspendRouteAction(this).onClick();
            return true;
        }
        return _compositeMenu.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is shared by both location providers; which one started the list is known
        // only through the receiver and request args they stored.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            // Pass the selected location to the waiting receiver.
            ServiceLocationIdentity location =
                data.getParcelableExtra("com.zenverix.mobile.amx.LocationListFragment.SelectedLocation");
            // With no waiting receiver, for example after the fragment was recreated and lost the
            // field, the selection falls back to adding a serviceable stop of the matching type.
            if (_locationResultReceiver == null)
            {
                _locationResultReceiver = new AddServiceableStopAction(getActivity(),
                    getResultProvider(location.isDepot() ? StopType.Depot : StopType.Stop));
            }
            // The request args come from the provider call or from the saved instance state, and
            // are handed back unchanged to whoever scripted this screen.
            _locationResultReceiver.setResult(location, _requestArgs);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The most up to date manifest is refreshed from persistence.
     * </p>
     * <p>
     * The state of the route in relation to the next stop is determined. If the state has changed since the last
     * refresh, we refresh all the quick action buttons.
     * </p>
     * <p>
     * If the state indicates that the route is in transit to a stop, we grab the list of alerts for the stop and set
     * its status image to an 'In Transit' image.
     * </p>
     * <p>
     * If the state indicates that the route is in transit to a depot, we set the status image for the depot to an
     * 'In Transit' image.
     * </p>
     */
    @Override
    public void refreshView()
    {
        // Broadcasts or scan callbacks may trigger a refresh after the activity is gone.
        if (getActivity() == null)
        {
            return;
        }

        // Refresh our manifest from persistence and show some driver stats.
        ManifestProvider manifestProvider = new ManifestProvider();
        setManifest(manifestProvider.getManifest(Stop.Status.Current));
        getRouteActivity().setDriverStatsVisible(RouteRules.areDriverStatsAllowed(getManifest()));

        // Use the manifest go analyze the current state of the wizard.
        Route route = getManifest().getRoute();
        // Without a route no state can be worked out, so the view keeps whatever it last showed.
        if (route == null)
        {
            return;
        }

        Stop nextStop = getManifest().getStops().size() > 0 ? getManifest().getStops().get(0) : null;
        StationaryPoint stationaryPoint = ManifestHelper.currentStationaryPoint(getManifest().getStationaryPoints());
        // An ignored stationary point is treated as absent, so it plays no part in the route state
        // used by this screen.
        if (stationaryPoint != null && stationaryPoint.isIgnored())
        {
            stationaryPoint = null;
        }

        Route.State newRouteState = ManifestHelper.currentState(route, nextStop, stationaryPoint);

        boolean stateChanged = false;
        // Next-stop change is detected by internal stop id, so a freshly loaded manifest with the
        // same stop does not rebuild the quick actions, the checklist and the alerts.
        if (_state != newRouteState || !isSameStop(_nextStop, nextStop))
        {
            stateChanged = true;
            _state = newRouteState;
        }
        // The reference is updated even when the state is unchanged, so the next refresh compares
        // against the latest loaded stop.
        _nextStop = nextStop;

        getToolbarHelper().invalidateOptionsMenu();

        TypedValue arbitrary = new TypedValue();
        if (stateChanged)
        {
            // Quick actions and checklists are rebuilt only on a state or stop change, so repeated
            // projection updates do not reset user progress.
            refreshQuickActions(manifestProvider);
        }
        _compositeMenu.setComponents(
            getScreenComponents(manifestProvider, ScreenComponentDisplay.Menu, stateChanged), manifestProvider,
            getManifest(), getSurveyAssignments());

        // Set up the UI appropriately based on where we think we are going.
        if (Route.State.InTransitToStop == _state)
        {
            // Reload the alerts for the next stop when needed.
            if (stateChanged || _alerts == null)
            {
                _alerts = manifestProvider.getAlertsFor(nextStop);
            }

            // Set the status text and the image and load the data
            setStatusText(getString(R.string.in_transit_to_stoptype,
                new StopPresenter(route, nextStop).getShortName()));

            // Set the image on the stop details.
            getContext().getTheme().resolveAttribute(R.attr.inTransitIcon, arbitrary, true);
            _stopDetailsView.setStatusImage(
                ContextCompat.getDrawable(getContext(), arbitrary.resourceId));
            _routeDetailsView.setVisibility(View.GONE);

            _stopDetailsView.setDataEntities(getManifest(), _alerts);
            _stopDetailsView.setVisibility(View.VISIBLE);

            if (stateChanged)
            {
                _stopDetailsView.setChecklistItems(this, this,
                    getScreenComponents(manifestProvider, ScreenComponentDisplay.TaskList, stateChanged),
                    manifestProvider, getManifest(), getSurveyAssignments());
            }

            // Set up the action.
            if (nextStop.hasAnAssociatedWait())
            {
                setPrimaryAction(new ArriveAndWaitAction(getActivity(), route, nextStop));
            }
            else
            {
                setPrimaryAction(new ArriveStopAction(getActivity(), nextStop));
            }
        }
        else if (Route.State.InTransitToDepot == _state)
        {
            if (route.getType() == Route.Type.Delivery)
            {
                // Set the status text, the title and the image for the depot.
                setStatusText(getString(R.string.in_transit_to_depot));
                getToolbarHelper().setTitle(getString(R.string.aad_in_transit));

                // Set the image on the route details.
                getContext().getTheme().resolveAttribute(R.attr.inTransitToDepotIcon, arbitrary, true);
                _routeDetailsView.setStatusImage(
                    ContextCompat.getDrawable(getContext(), arbitrary.resourceId));
                _stopDetailsView.setVisibility(View.GONE);

                _routeDetailsView.setDataEntity(route);
                _routeDetailsView.setVisibility(View.VISIBLE);

                if (stateChanged)
                {
                    _routeDetailsView.setChecklistItems(this, this,
                        getScreenComponents(manifestProvider, ScreenComponentDisplay.TaskList, true), manifestProvider,
                        getManifest(), getSurveyAssignments());
                }

                setPrimaryAction(new ArriveRouteAction(getActivity(), route));
            }
            else
            {
                // Non-delivery routes heading to a depot are handled by a different in-transit
                // screen.
                showNext(OnTrackInTransitFragment.class);
            }
        }
        else
        {
            // Any other state is handled by a different screen.
            Route.Type routeType = route != null ? route.getType() : Route.Type.Invalid;
            showNext(_state, routeType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (_requestArgs != null)
        {
            outState.putBundle(EXTRA_REQUEST_ARGS, _requestArgs);
        }
    }

    @Override
    protected void refreshChecklistTask(long taskId)
    {
        List<IChecklistView.ChecklistItem> checklistItems = _stopDetailsView.getChecklistItems();
        // This changes the list returned by the stop details view; the combined list includes menu
        // checklist items so tasks launched from the menu are refreshed too.
        checklistItems.addAll(_compositeMenu.getChecklistItems());
        refreshChecklistTask(taskId, checklistItems);
    }

    /**
     * Returns an instance of {@link IResultProvider} that returns an item to be used for creating a stop.
     *
     * @param stopType The type of stop for which the result provider is being requested.
     * @return An instance of {@link IResultProvider} based on the state.
     */
    @Override
    public IResultProvider getResultProvider(StopType stopType)
    {
        return stopType.isADepot() ? _depotResultProvider : _locationResultProvider;
    }

    @Override
    protected ScreenConfigurationType getConfigurationType()
    {
        return ScreenConfigurationType.InTransit;
    }

    @Override
    protected List<SurveyAssignment> getSurveyAssignments()
    {
        return new ArrayList<>();
    }

    @Override
    boolean canProceed(ManifestProvider manifestProvider)
    {
        return true;
    }

    @Override
    public void onChecklistStatusChanged(boolean canComplete)
    {

    }

    /**
     * Called when the user's current location has changed.
     * <p>
     * If we are currently heading towards a stop, we will find the distance between the current location and stop
     * location and display it.
     * </p>
     *
     * @param currentLocation The user's current location.
     */
    private void onCurrentLocationChanged(Coordinate currentLocation)
    {
        // The state is worked out again from the stored manifest, so distance updates follow the
        // last refresh without another load.
        Route.State state = ManifestHelper.currentState(getManifest());

        if (state == Route.State.InTransitToStop)
        {
            // Stop zero is the next stop, the same convention refreshView uses.
            Coordinate nextLoc = getManifest().getStops().get(0).getLocation().getCoordinate();
            _stopDetailsView.setDistance(CoordinateUtil.distanceBetween(nextLoc,
                currentLocation));
        }
        else if (state == Route.State.InTransitToDepot)
        {
            Coordinate nextLoc = getManifest().getRoute().getDestination().getCoordinate();
            _routeDetailsView.setDistance(CoordinateUtil.distanceBetween(nextLoc,
                currentLocation));
        }
    }

    /**
     * Determines whether the previously shown stop and the newly loaded stop are the same stop.
     *
     * @param previous The stop shown on the last refresh.
     * @param next The stop loaded on this refresh.
     * @return True if both are absent or both refer to the same internal stop id.
     */
    private static boolean isSameStop(StopIdentity previous, Stop next)
    {
        if (previous == null || next == null)
        {
            return previous == next;
        }
        return previous instanceof Stop
            && Objects.equals(((Stop) previous).getInternalStopId(), next.getInternalStopId());
    }

    @Override
    public boolean isScanningEnabled()
    {
        return RouteRules.isQuantityVerificationScanningEnabled();
    }

    @Override
    public void onSuccessfulScan(String barcode)
    {
        if (getContext() == null)
        {
            return;
        }

        // Scans that arrive before the item tree has loaded are dropped silently.
        QuantityItem item = _itemTreeViewModel.getRouteQuantityItemTree().getValue();
        if (item != null)
        {
            ListExt<Long> stopIds = new ListExt<>(getManifest().getStops()).map(Stop::getInternalStopId);
            // Scans are processed as if in transit to a stop, using the ids of every stop in the
            // current manifest; a successful scan refreshes the view.
            new RouteFragmentScanHelper(item, getContext(), stopIds, Route.State.InTransitToStop, this::refreshView)
                .processScan(barcode);
        }
    }
}
