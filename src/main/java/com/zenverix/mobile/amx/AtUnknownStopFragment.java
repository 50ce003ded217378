/*
 * Drives the route screen while the vehicle is stopped at a place that matches no planned stop.
 * refreshView reloads the current manifest, derives the route state from the first stop and the
 * current stationary point, and either shows the associate and ignore buttons or moves to the
 * screen for the new state. The options menu is rebuilt from that same manifest, keeping only the
 * items RouteRules allow. Choosing a location for a new stop runs through one of two result
 * providers, which start the location list. The chosen location comes back in onActivityResult and
 * goes to the stored receiver with the stored request arguments.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.actions.AddServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.AddStopAction;
import com.zenverix.mobile.amx.ui.actions.AssociateStationaryPointAction;
import com.zenverix.mobile.amx.ui.actions.ResetRouteAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.actions.SuspendRouteAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.businesslogic.ManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;

public class AtUnknownStopFragment extends RouteFragment
{
    /**
     * Bundle key used to save and restore _requestArgs across fragment recreation.
     */
    private static final String EXTRA_REQUEST_ARGS = InTransitFragment.class.getName() + ".requestArgs";

    private Manifest _manifest;
    /**
     * Set by either result provider just before the location list opens. It is handed back to the
     * receiver with the selected location, and it survives recreation through onSaveInstanceState.
     */
    private Bundle _requestArgs;
    /**
     * Set together with _requestArgs but not saved in the instance state, so after recreation it
     * is null when the location list returns.
     */
    private IResultReceiver _resultReceiver;
    /**
     * Rebuilt on each refreshView so it always works from the latest route, next stop and
     * stationary point. The add_stop menu item uses it.
     */
    private AddStopAction _addStopAction;

    /**
     * Both providers record the caller's receiver and arguments, then start the location list with
     * request code 0. This provider passes only the "SIT" argument.
     */
    private final IResultProvider<ServiceLocationIdentity> _serviceLocationResultsProvider = new IResultProvider<ServiceLocationIdentity>()
    {
        @Override
        public void getResult(IResultReceiver<ServiceLocationIdentity> resultReceiver, Bundle requestArgs)
        {
            _requestArgs = requestArgs;
            _resultReceiver = resultReceiver;

            startActivityForResult(LocationListActivity.getSelectLocationIntent(getActivity(), "SIT"), 0);
        }
    };

    /**
     * Same flow as the service location provider, but the location list is opened with the "DPT"
     * argument and the Depot update type.
     */
    private final IResultProvider<ServiceLocationIdentity> _depotResultsProvider = new IResultProvider<ServiceLocationIdentity>()
    {
        @Override
        public void getResult(IResultReceiver<ServiceLocationIdentity> resultReceiver, Bundle requestArgs)
        {
            _requestArgs = requestArgs;
            _resultReceiver = resultReceiver;

            startActivityForResult(LocationListActivity.getSelectLocationIntent(getActivity(),
                    "DPT", false, LocationsUpdateRequestMessage.LocationUpdateType.Depot), 0);
        }
    };

    public AtUnknownStopFragment()
    {
        super(R.layout.fragment_atunknownstop);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setSecondaryAction(new ShowStopsAction(getActivity()));

        if (savedInstanceState != null)
        {
            _requestArgs = savedInstanceState.getBundle(EXTRA_REQUEST_ARGS);
        }

        ((TextView)getView().findViewById(R.id.unknown_stop_associate_message)).setText(
                TextAliasHelper.getInstance().getString(R.string.unknown_stop_associate_message));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 0:
                 // A cancelled or failed selection does nothing, and any stored receiver is kept
                 // for the next attempt.
                 if (resultCode == Activity.RESULT_OK)
                 {
                     ServiceLocationIdentity selectedServiceLocationIdentity = data.getParcelableExtra("com.zenverix.mobile.amx.LocationListFragment.SelectedLocation");

                     // Handles a receiver lost to recreation. A new AddServiceableStopAction is
                     // built, with the depot provider if the picked location is a depot and the
                     // service location provider otherwise.
                     if (_resultReceiver == null)
                     {
                         _resultReceiver = new AddServiceableStopAction(getActivity(), selectedServiceLocationIdentity.isDepot() ?
                                 _depotResultsProvider : _serviceLocationResultsProvider, true);
                     }

                     _resultReceiver.setResult(selectedServiceLocationIdentity, _requestArgs);
                 }

                 break;
            default:
                 super.onActivityResult(requestCode, resultCode, data);
                 break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // refreshView loads _manifest before the options menu is enabled. onCreateOptionsMenu and
        // onOptionsItemSelected read _manifest without a null check.
        refreshView();
        setHasOptionsMenu(true);
    }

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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The full menu is inflated first, then each item the rules disallow is removed.
        inflater.inflate(R.menu.at_unknown_stop, menu);

        Route route = _manifest.getRoute();
        // An empty stop list gives a null next stop, which the rule checks and state derivation
        // receive as is.
        Stop nextStop = (_manifest.getStops().size() > 0) ? _manifest.getStops().get(0) : null;
        StationaryPoint currentStationaryPoint = ManifestHelper.currentStationaryPoint(_manifest.getStationaryPoints());
        Route.State state = ManifestHelper.currentState(route, nextStop, currentStationaryPoint);

        if (!RouteRules.isAddStopAllowed(route, nextStop, true))
        {
            menu.removeItem(R.id.add_stop);
        }

        if (!RouteRules.isRouteResetAllowed(route))
        {
            menu.removeItem(R.id.reset_route);
        }
        else
        {
            menu.findItem(R.id.reset_route).setTitle(getStringAlias(R.string.reset_route));
        }

        ManifestProvider provider = new ManifestProvider();

        // Form results can be shown only when the state allows it and at least one survey
        // assignment has been sent for the PreRoute, Anytime or PreStart phases.
        if (!RouteRules.isShowFormResultsAllowed(state, provider.getSentSurveyAssignmentsFor(
                PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart).size() != 0))
        {
            menu.removeItem(R.id.show_form_results);
        }

        if (!RouteRules.isEquipmentUpdateAllowed(provider.getRoute(), state))
        {
            menu.removeItem(R.id.update_equipment);
        }

        if (!RouteRules.isRouteSuspendAllowed(provider.getRoute(), state))
        {
            menu.removeItem(R.id.suspend_route);
        }

        if (!RouteRules.areQuantitiesEnabled())
        {
            menu.removeItem(R.id.truck_inventory);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Stop nextStop = (_manifest.getStops().size() > 0) ? _manifest.getStops().get(0) : null;
        int id = item.getItemId();

        if (id == R.id.add_stop)
        {
            // Goes through the action built in refreshView. A location picked from there comes
            // back through the result providers and onActivityResult.
            _addStopAction.onClick();
            return true;
        }

        if (id == R.id.reset_route)
        {
            new ResetRouteAction(getActivity()).onClick();
            return true;
        }

        if (id == R.id.show_form_results)
        {
            new ShowSurveySummaryAction(getActivity()).onClick();
            return true;
        }

        if (id == R.id.truck_inventory)
        {
            Intent intent = new Intent(getContext(), CombinedListActivity.class);
            intent.setAction(CombinedListActivity.ACTION_INVENTORY);
            startActivity(intent);
            return true;
        }

        if (id == R.id.update_equipment)
        {
            new UpdateEquipmentAction(getActivity()).onClick();
            return true;
        }

        if (id == R.id.suspend_route)
        {
            new SuspendRouteAction(this).onClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshView()
    {
        ManifestProvider manifestProvider = new ManifestProvider();
        // Only stops with the Current status are loaded, so the first stop in the list is the one
        // treated as next.
        _manifest = manifestProvider.getManifest(Stop.Status.Current);

        getRouteActivity().setDriverStatsVisible(RouteRules.areDriverStatsAllowed(_manifest));

        Route route = _manifest.getRoute();
        Stop nextStop = (_manifest.getStops().size() > 0) ? _manifest.getStops().get(0) : null;
        StationaryPoint currentStationaryPoint = ManifestHelper.currentStationaryPoint(_manifest.getStationaryPoints());
        Route.State state = ManifestHelper.currentState(route, nextStop, currentStationaryPoint);

        // Makes onCreateOptionsMenu run again against the freshly loaded manifest, so menu items
        // follow the new state.
        getToolbarHelper().invalidateOptionsMenu();

        _addStopAction = new AddStopAction(getActivity(), _serviceLocationResultsProvider, _depotResultsProvider,
                route, nextStop, currentStationaryPoint, true, false, true);

        // This screen stays only while the derived state is AtUnknownStop. Any other state hands
        // off to the matching screen.
        if (Route.State.AtUnknownStop == state)
        {
            setStatusText(getString(R.string.at_unknown_stop));
            getPrimaryButton().setVisibility(View.GONE);

           ((Button)getView().findViewById(R.id.associate_unknown_stop)).setOnClickListener(
                new AssociateStationaryPointAction(getContext(), currentStationaryPoint));

           ((Button)getView().findViewById(R.id.ignore_unknown_stop)).setOnClickListener(new View.OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   // The stop is marked ignored before moving to InTransitFragment, so the next
                   // refresh does not derive AtUnknownStop from the same point again.
                   new ManifestManipulator().ignoreIndeterminateStationaryPoint();
                   showNext(InTransitFragment.class);
               }
           });
        }
        else
        {
           // A missing route is passed as Route.Type.Invalid so that showNext always receives a
           // type.
           showNext(state, (route != null) ? route.getType() : Route.Type.Invalid);
        }
    }
}
