/*
 * Lists the tendered routes for the current employee and co-driver, and enables a forward button
 * only for a suitable selection. loadRouteList disables the button and restarts a loader that
 * requests tendered routes. onLoadFinished fills the list and re-enables the button. Pressing the
 * button stores the selected route's employee id on the host activity and runs the retrieval task
 * with that activity as its callback. The host must be AcceptDeclineRoutesActivity, because
 * getActivity() is cast to it.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RetrieveRouteForAcceptDeclineTask;
import com.zenverix.mobile.amx.tasks.RoutesLoader;
import com.zenverix.mobile.amx.ui.ViewHelper;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.widget.RouteSelectionListView;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;

import java.util.List;

public class AcceptDeclineRoutesListFragment extends Fragment implements RouteSelectionListView.IRoutePresenter,
        RouteSelectionListView.IRouteSelectionViewListener
{
    private RouteSelectionListView _routeSelectionListView;
    private View _forwardButton;
    /**
     * Read from ManifestProvider in onViewCreated; passed to the list view and used when building
     * route labels.
     */
    private Employee _employee;
    private Employee _coDriver;
    /**
     * The same callbacks serve every restart of loader id 0.
     */
    private final LoaderManager.LoaderCallbacks<List<Route>> _routeListLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Route>>()
    {
        @NonNull
        @Override
        public RoutesLoader onCreateLoader(int id, @Nullable Bundle args)
        {
            return new RoutesLoader(getContext(), new RoutesLoader.IRouteSource()
            {
                @Override
                public List<Route> getRoutes(ManifestManipulator manipulator, Employee employee)
                        throws ManifestRequestException, MessagingClientException
                {
                    // Asks only for tendered routes, with null as the third argument.
                    return manipulator.requestAvailableRoutes(employee, RetrieveRoutesType.TenderedRoutes, null);
                }
            });
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<Route>> loader, List<Route> data)
        {
            // A failed load still arrives here: the error is shown as a toast and the list is set
            // with whatever data was delivered.
            Exception error = ((RoutesLoader) loader).getError();
            if (error != null)
            {
                Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            _routeSelectionListView.setRouteList(data);
            // Unlike onRouteSelectionChanged, this only checks isSelectionValid, not whether the
            // selected route is tendered.
            _forwardButton.setEnabled(_routeSelectionListView.isSelectionValid());
            ViewHelper.setViewGroupEnabled(_forwardButton, _routeSelectionListView.isSelectionValid());
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<Route>> loader)
        {
        }
    };

    /**
     * Override of {@code Fragment#onCreateView}
     * @param inflater The view inflater
     * @param container The container the fragment will inhabit
     * @param savedInstanceState State object possibly including state to restore.
     * @return A {@code View} to be hosted in the activity parent view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_accept_decline_routes_list, container, false);
    }

    /**
     * Override of {@code Fragment#onViewCreated}
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState State object possibly including state to restore.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Each value is read through its own ManifestProvider instance.
        _employee = new ManifestProvider().getEmployee();
        _coDriver = new ManifestProvider().getCoDriver();

        _routeSelectionListView = view.findViewById(R.id.accept_decline_route_selection_view);
        // This fragment acts as both presenter, supplying labels, and listener, for selection and
        // refresh events.
        _routeSelectionListView.initialize(_employee, _coDriver, getActivity().getSupportFragmentManager(), this, this);

        _forwardButton = view.findViewById(R.id.include_forward_button);
        TextView forwardText = _forwardButton.findViewById(R.id.forward_button_text);
        forwardText.setText(TextAliasHelper.getInstance().getString(R.string.accept_decline_route));
        // Reference handed to the task as its first argument.
        AcceptDeclineRoutesListFragment fragment = this;
        _forwardButton.setOnClickListener(v -> {
            // The driver id is stored on the activity before the task runs, so it is already set
            // when the activity's launchAcceptDeclineRoute is called back.
            Employee employee = _routeSelectionListView.getEmployeeForSelectedRoute();
            ((AcceptDeclineRoutesActivity)getActivity()).setDriverId(employee.getId());
            new RetrieveRouteForAcceptDeclineTask(fragment, (RetrieveRouteForAcceptDeclineTask.IRetrieveRouteForAcceptDeclineCallback)getActivity(),
                    _routeSelectionListView.getSelectedRoute(), employee).execute();
        });

        loadRouteList();
    }

    /**
     * Override for {@code Fragment#onPause}
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Scanning runs only while the fragment is resumed; onResume restarts it.
        _routeSelectionListView.stopScanning();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        _routeSelectionListView.startScanning();
    }

    @Override
    public void onRouteSelectionChanged()
    {
        // With no selection the button is always disabled.
        if (_routeSelectionListView.getSelectedRoute() != null)
        {
            boolean isTendered = _routeSelectionListView.getSelectedRoute().isTendered();
            // Both conditions are required: a tendered route and a selection the list view reports
            // as valid.
            ViewHelper.setViewGroupEnabled(_forwardButton, isTendered && _routeSelectionListView.isSelectionValid());
        }
        else
        {
            ViewHelper.setViewGroupEnabled(_forwardButton, false);
        }
    }

    @Override
    public void onRefreshButtonPressed()
    {
        loadRouteList();
    }

    @NonNull
    @Override
    public CharSequence getRouteLabel(Route route)
    {
        RoutePresenter routePresenter = new RoutePresenter(route);
        // A new RoutePresenter is built for each label, which is worded relative to _employee.
        return routePresenter.getRouteListLabel(true, _employee);
    }

    /**
     * Also called by the host activity's broadcast receiver and by the refresh button; the button
     * stays disabled until onLoadFinished runs.
     */
    protected void loadRouteList()
    {
        _forwardButton.setEnabled(false);
        ViewHelper.setViewGroupEnabled(_forwardButton, false);
        _routeSelectionListView.routeListLoading();
        // restartLoader discards any load already running under id 0 and starts a new one, so
        // every call fetches fresh data.
        getLoaderManager().restartLoader(0, null, _routeListLoaderCallbacks);
    }
}
