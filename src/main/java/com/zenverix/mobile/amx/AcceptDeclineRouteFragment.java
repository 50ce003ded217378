/*
 * Shows a driver the route currently tendered to them and lets them accept or decline it. A
 * background loader fetches that route's manifest with stops of every status, and once it arrives
 * refreshView builds the stop list one time, framed by a route summary header, an optional origin
 * header, a "Stops" section header and an optional destination footer. The accept and decline
 * buttons pass the route's server key and the driver id to tender actions, which report back
 * through the update callbacks. Success clears the stored tendered route and finishes the
 * activity, while failure shows a toast.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UpdateRouteTenderTask;
import com.zenverix.mobile.amx.ui.actions.AcceptRouteTenderAction;
import com.zenverix.mobile.amx.ui.actions.DeclineRouteTenderAction;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.RouteTenderReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.ServiceLocationDetailsView;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for user to accept or decline a tendered route
 */
public class AcceptDeclineRouteFragment extends Fragment
        implements UpdateRouteTenderTask.IUpdateRouteTenderCallbacks {

    /**
     * Class-name-prefixed strings passed as the data objects of the header and footer views added
     * to the stop list.
     */
    private final static String ROUTE_SUMMARY_HEADER = AcceptDeclineRouteFragment.class.getName() + ".RouteSummaryHeader";
    private final static String ORIGIN_HEADER = AcceptDeclineRouteFragment.class.getName() + ".OriginHeader";
    private final static String DESTINATION_FOOTER = AcceptDeclineRouteFragment.class.getName() + ".DestinationFooter";

    /**
     * Stays null until the loader delivers, and is also null when no route is tendered, in which
     * case refreshView leaves the list empty.
     */
    private Manifest _manifest;
    /**
     * Doubles as a built-once flag: once set, refreshView returns early, so later loads update
     * _manifest without rebuilding the list.
     */
    private StopListAdapter _adapter;
    private View _routeSummary;
    private TextView _stopListHeaderView;
    private ServiceLocationDetailsView _originView;
    private ServiceLocationDetailsView _destinationView;
    private ListView _stopListView;
    private Button _acceptButton;
    private Button _declineButton;
    private String _driverId;

    /**
     * Loads the tendered route's manifest off the main thread, returning null when no route is
     * tendered.
     */
    private static class ManifestLoader extends AsyncTaskLoader<Manifest> {
        public ManifestLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // The loader keeps no cached result, so every start forces a fresh load.
            forceLoad();
        }

        @Override
        public Manifest loadInBackground() {
            ManifestProvider provider = new ManifestProvider();

            Route route = provider.getTenderedRoute();

            if (route == null) {
                return null;
            }

            // Stop.Status.All also brings back canceled and non-serviceable stops, which
            // getStopListItems then labels separately.
            return provider.getManifest(Stop.Status.All, route.getKey());
        }

        @Override
        public void deliverResult(Manifest manifest) {
            // Results that arrive while the loader is stopped are dropped rather than delivered.
            if (isStarted()) {
                super.deliverResult(manifest);
            }
        }
    }

    private final LoaderManager.LoaderCallbacks<Manifest> _manifestLoaderCallbacks = new LoaderManager.LoaderCallbacks<Manifest>() {
        @Override
        public Loader<Manifest> onCreateLoader(int id, Bundle args) {

            return new ManifestLoader(AcceptDeclineRouteFragment.this.getContext());
        }

        @Override
        public void onLoadFinished(Loader<Manifest> loader, Manifest data) {
            // A null result is stored as well; refreshView treats it as nothing to show.
            _manifest = data;
            refreshView();
        }

        @Override
        public void onLoaderReset(Loader<Manifest> loader) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
        // Loader id 0 is shared with refreshRoute, and initLoader reuses an existing loader with
        // that id instead of starting a new one.
        getLoaderManager().initLoader(0, null, _manifestLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accept_decline_route, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AcceptDeclineRouteFragment fragment = this;

        // Requires the host to be AcceptDeclineRoutesActivity, since the driver id is read through
        // this cast.
        _driverId = ((AcceptDeclineRoutesActivity)getActivity()).getDriverId();
        _stopListView = view.findViewById(R.id.stop_list);
        _acceptButton = view.findViewById(R.id.accept_button);
        _acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route key comes from the loaded manifest at click time, so the accept acts
                // on whatever _manifest currently holds.
                new AcceptRouteTenderAction(fragment, _manifest.getRoute().getServerRouteKey().getValue(), _driverId).onClick();
            }
        });

        _declineButton = view.findViewById(R.id.decline_button);
        _declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reason codes are read at click time; when some exist, the user picks one in a
                // dialog and the decline is sent only after that selection.
                List<RouteTenderReasonCode> reasonCodes = new ManifestProvider().getRouteTenderReasonCodes();
                if (reasonCodes != null && reasonCodes.size() > 0) {
                    new RouteTenderReasonCodeDialog(
                            getContext(),
                            new BaseSelectionDialog.OnClickListener<RouteTenderReasonCode>() {
                                @Override
                                public void onSelectionClicked(RouteTenderReasonCode selection) {
                                    new DeclineRouteTenderAction(fragment, _manifest.getRoute().getServerRouteKey().getValue(), selection, _driverId).onClick();
                                }
                            },
                            reasonCodes
                    ).show();
                }
                else {
                    // With no reason codes configured, the decline is sent with a null reason.
                    new DeclineRouteTenderAction(fragment, _manifest.getRoute().getServerRouteKey().getValue(), null, _driverId).onClick();
                }
            }
        });
    }

    @Override
    public void onUpdateRouteTenderSuccess(boolean isAccepted) {
        // The same path runs whether the tender was accepted or declined: clear the stored
        // tendered route, then close the activity.
        onBackPressed();
        getActivity().finish();
    }

    @Override
    public void onUpdateRouteTenderFailure(String failureMessage) {
        Toast.makeText(getContext(), failureMessage, Toast.LENGTH_LONG).show();
    }

    public void onBackPressed() {
        // Posting to a Handler on the current thread's looper defers clearing the tendered route
        // until after the current callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new ManifestManipulator().clearTenderedRoute();
            }
        });
    }

    /**
     * Reloads the manifest, but because _adapter is already set, refreshView only lets the new
     * manifest replace _manifest and does not redraw the list.
     */
    protected void refreshRoute() {
        getLoaderManager().restartLoader(0, null, _manifestLoaderCallbacks);
    }

    private void refreshView() {
        // Nothing is shown until a manifest exists, and the list is built at most once per
        // fragment instance.
        if (_manifest == null || _adapter != null) {
        return;
        }

        _adapter = new StopListAdapter(getContext(), getStopListItems());

        // Call order fixes the header order: summary, then origin, then the "Stops" label directly
        // above the stops; the destination goes below them.
        addRouteSummaryHeader();
        addOriginHeader();
        addStopListHeader();
        addDestinationFooter();

        _stopListView.setAdapter(_adapter);

        _acceptButton.setVisibility(View.VISIBLE);
        // Accept is always shown once loaded; decline appears only while this driver's tender
        // state is Tendered and is hidden (GONE) for any other state.
        _declineButton.setVisibility(_manifest.getRoute().getRouteTender(_driverId).getState() == RouteTenderState.Tendered ? View.VISIBLE : View.GONE);
    }

    private void addRouteSummaryHeader() {
        if (_routeSummary == null) {
            _routeSummary = getActivity().getLayoutInflater().inflate(R.layout.view_route_summary, _stopListView, false);
        }
        // The final false makes the summary row non-selectable.
        _stopListView.addHeaderView(_routeSummary, ROUTE_SUMMARY_HEADER, false);

        RoutePresenter presenter = new RoutePresenter(_manifest.getRoute());

        TextView plannedTime = _routeSummary.findViewById(R.id.route_planned_time);
        plannedTime.setText(presenter.getPlannedTimeLabel());

        TextView routeIdentity = _routeSummary.findViewById(R.id.route_identity);
        routeIdentity.setText(presenter.getShortName());

        TextView descriptionTextView = _routeSummary.findViewById(R.id.route_description);
        descriptionTextView.setText(presenter.getDetails(true));
    }

    private void addOriginHeader() {
        if (_originView == null) {
            _originView = new ServiceLocationDetailsView(getContext(), null);
            _originView.setHeaderText(getString(R.string.origin));
        }

        // When the first stop is the origin, the origin already appears as a stop, so the separate
        // header is removed instead of added.
        if (_manifest.getRoute().getFirstStopIsOrigin()) {
            _stopListView.removeHeaderView(_originView);
        }
        else {
            _stopListView.addHeaderView(_originView, ORIGIN_HEADER, false);
            _originView.setDataEntity(_manifest.getRoute().getOrigin());

            TypedValue typedValue = new TypedValue();
            // Resolves the theme's atDepotIcon attribute to a drawable resource id, so the icon
            // follows the active theme.
            getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, typedValue, true);
            _originView.setStatusImage(ContextCompat.getDrawable(getContext(), typedValue.resourceId));
        }
    }

    private void addStopListHeader() {
        if (_stopListHeaderView == null) {
            _stopListHeaderView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.view_section_header, _stopListView, false);
            _stopListHeaderView.setText(R.string.stops);
        }

        // The one-argument form adds the label as a selectable header with no data object.
        _stopListView.addHeaderView(_stopListHeaderView);
    }

    private void addDestinationFooter() {
        if (_destinationView == null) {
            _destinationView = new ServiceLocationDetailsView(getContext(), null);
            _destinationView.setHeaderText(getString(R.string.destination));
        }

        // Mirrors the origin logic: the footer is dropped when the last stop is already the
        // destination.
        if (_manifest.getRoute().getLastStopIsDestination()) {
            _stopListView.removeFooterView(_destinationView);
        } else {
            _stopListView.addFooterView(_destinationView, DESTINATION_FOOTER, false);
            _destinationView.setDataEntity(_manifest.getRoute().getDestination());

            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.atDepotIcon, typedValue, true);
            _destinationView.setStatusImage(ContextCompat.getDrawable(getContext(), typedValue.resourceId));
        }
    }

    /**
     * Builds adapter items in manifest order, numbering only active serviceable stops. Example: A
     * (id 10), B (ABWL type), C (canceled), D (id 20, original id 10) gives A sequence 1, B a
     * non-serviceable item, C sequence -1, and D sequence 2 with previous sequence 1.
     */
    private List<StopListAdapter.StopListItem> getStopListItems() {
        List<StopListAdapter.StopListItem> items = new ArrayList<>();
        LongSparseArray<Integer> stopSequenceNumbers = new LongSparseArray<>();

        int currentSequenceNumber = 0;
        for (Stop stop : _manifest.getStops()) {
            StopListAdapter.StopListItem item;
            if (stop.getType().isABWL()) {
                item = new StopListAdapter.StopListNonServiceableItem(_manifest.getRoute(), stop);
            }
            else if (stop.isCanceled()) {
                // Canceled stops get -1 and previous 0, and the counter is not advanced, so they
                // leave no gap in the numbering.
                item = new StopListAdapter.StopListServiceableItem(_manifest.getRoute(), stop, -1, 0);
            }
            else {
                currentSequenceNumber++;
                // Maps each numbered stop's internal id to its sequence number, so later stops can
                // look up the stop they were moved from.
                stopSequenceNumbers.put(stop.getInternalStopId(), currentSequenceNumber);
                // Falls back to 0 when the original stop has not been numbered earlier in the
                // list. The put runs first, so a stop whose original id is its own id gets a
                // previous number equal to its current one.
                int previousSequenceNumber = stopSequenceNumbers.get(stop.getOriginalInternalStopId(), 0);
                item = new StopListAdapter.StopListServiceableItem(_manifest.getRoute(), stop, currentSequenceNumber, previousSequenceNumber);
            }
            items.add(item);
        }
        return items;
    }
}
