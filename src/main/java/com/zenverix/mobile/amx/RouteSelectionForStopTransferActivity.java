/*
 * Lets the user move a set of stops either to a new route, which is the default, or to an existing
 * child route picked from a list. The stop ids arrive in the launching intent built by getIntent.
 * A RoutesLoader fills the list, and the list view reports selection changes and refresh requests
 * back through the listener callbacks this activity implements. The forward button hands the
 * chosen target to a TransferStopsAction, and a true result from it closes the activity with
 * RESULT_OK. The new-route radio button and the list selection are kept mutually exclusive.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RoutesLoader;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.actions.TransferStopsAction;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.RouteSelectionListView;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.messaging.MessagingClientException;

import java.util.ArrayList;
import java.util.List;

public class RouteSelectionForStopTransferActivity extends BaseActivity implements RouteSelectionListView.IRoutePresenter, RouteSelectionListView.IRouteSelectionViewListener
{
    private static final String EXTRA_TRANSFER_STOP_IDS = "com.zenverix.mobile.amx.TransferStopIds";
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    private RouteSelectionListView _routeSelectionListView;
    private RadioButton _newRouteRadioButton;
    private Employee _employee;
    private ArrayList<Long> _transferStopIds;

    /**
     * The ids must be an ArrayList so they travel as a Serializable extra, and onCreate casts them
     * back to that type.
     */
    public static Intent getIntent(final Context context, final ArrayList<Long> stopsToTransfer)
    {
        Intent intent = new Intent(context, RouteSelectionForStopTransferActivity.class);
        intent.putExtra(EXTRA_TRANSFER_STOP_IDS, stopsToTransfer);
        return intent;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scanning in the route list runs only while the activity is in the foreground, paired
        // with startScanning in onResume.
        _routeSelectionListView.stopScanning();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _routeSelectionListView.startScanning();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_selection_for_stop_transfer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        ManifestProvider manifestProvider = new ManifestProvider();
        Employee employee = manifestProvider.getEmployee();
        // The employee is kept so that getRouteLabel can build each list label without fetching it
        // again.
        _employee = employee;
        
       _routeSelectionListView = (RouteSelectionListView)findViewById(R.id.stop_transfer_route_selection_view);
       // The activity is passed twice because it serves as both the route presenter and the
       // selection listener.
       _routeSelectionListView.initialize(employee, null, getSupportFragmentManager(), RouteSelectionForStopTransferActivity.this,
               RouteSelectionForStopTransferActivity.this);
       
       _newRouteRadioButton = (RadioButton)findViewById(R.id.new_route_radio_button);
       // Because this starts checked, pressing forward before choosing a route transfers the stops
       // to a new route.
       _newRouteRadioButton.setChecked(true);
       _newRouteRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
       {
           @Override
           public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
           {
               // Only the checked transition clears the list, so when onRouteSelectionChanged
               // unchecks this button the listener fires with false and the new selection is left
               // alone.
               if (isChecked)
               {
                   clearRouteSelectionRadioButtons();
               }
           }
       });

       final IResultReceiver resultsReceiver = new IResultReceiver<Boolean>()
       {
           @Override
           public void setResult(final Boolean resultCode, final Bundle resultData)
           {
               // A false result leaves the activity open so the user can choose again.
               if (resultCode)
               {
                   RouteSelectionForStopTransferActivity.this.setResult(RESULT_OK);
                   finish();
               }
           }
       };

       final TextView existingRouteUi = findViewById(R.id.transfer_to_existing_route_view);
       existingRouteUi.setText(getStringAlias(R.string.transfer_stops_to_existing_route));
       
       final TextView newRouteUi = findViewById(R.id.transfer_stops_to_new_route);
       newRouteUi.setText(getStringAlias(R.string.transfer_stops_to_new_route));
       
       findViewById(R.id.include_forward_button).setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {        
               // A key of -1 and a null identifier are what is passed when the new-route option is
               // chosen.
               long selectedRouteKey = -1l;
               String selectedRouteIdentifier = null;
               if (!_newRouteRadioButton.isChecked())
               {
                   // In the shown code the radio button is unchecked only by
                   // onRouteSelectionChanged after a valid selection, so a selected route is
                   // expected here.
                   selectedRouteKey = _routeSelectionListView.getSelectedRoute().getServerRouteKey().getValue();
                   selectedRouteIdentifier = _routeSelectionListView.getSelectedRoute().getIdentifier();
               }
               
               new TransferStopsAction(RouteSelectionForStopTransferActivity.this, _transferStopIds, selectedRouteKey, selectedRouteIdentifier, resultsReceiver).onClick();
            }
        });

       // The click listener reads this field at click time, so it can be filled after the listener
       // is registered.
       _transferStopIds = (ArrayList<Long>)getIntent().getSerializableExtra(EXTRA_TRANSFER_STOP_IDS);

       loadRouteList();
    }

    private void clearRouteSelectionRadioButtons()
    {
        _routeSelectionListView.clearChoices();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                // The toolbar helper gets the first chance to handle the item, and the base class
                // handles it only if the helper does not.
                return _toolbarHelper.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefreshButtonPressed()
    {
        loadRouteList();
    }

    @Override
    public void onRouteSelectionChanged()
    {
        // An invalid selection leaves the new-route option as it is, so the forward button still
        // has a usable target.
        if (_routeSelectionListView.isSelectionValid())
        {
            _newRouteRadioButton.setChecked(false);
        }
    }

    @Override
    public CharSequence getRouteLabel(final Route route)
    {
        RoutePresenter presenter = new RoutePresenter(route);
        
        return presenter.getRouteListLabel(true, _employee);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    private final LoaderManager.LoaderCallbacks<List<Route>> _routeListLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Route>>()
    {
        @Override
        public RoutesLoader onCreateLoader(final int id, final Bundle args)
        {
            // Each load builds a loader whose route source asks the manifest manipulator for child
            // routes and ignores the employee argument.
            return new RoutesLoader(
                    RouteSelectionForStopTransferActivity.this,
                    new RoutesLoader.IRouteSource()
                    {
                        @Override
                        public List<Route> getRoutes(final ManifestManipulator manifestManipulator,
                                final Employee employee) throws ManifestRequestException, MessagingClientException
                        {
                            return manifestManipulator.requestChildRoutes();
                        }
                    });
        }

        @Override
        public void onLoadFinished(final Loader<List<Route>> loader, final List<Route> data)
        {
            // A load error is shown as a toast, but the data is still handed to the list so that
            // it leaves its loading state.
            Exception error = ((RoutesLoader)loader).getError();
            if (error != null)
            {
                Toast.makeText(RouteSelectionForStopTransferActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            _routeSelectionListView.setRouteList(data);
        }

        @Override
        public void onLoaderReset(final Loader<List<Route>> loader)
        {
            // no-op
        }
    };

    private void loadRouteList()
    {
        // The list is first put into its loading state, and restartLoader then replaces any
        // earlier loader with id 0, so a refresh always makes a new request instead of reusing
        // cached results.
        _routeSelectionListView.routeListLoading();
        getSupportLoaderManager().restartLoader(0, null, _routeListLoaderCallbacks);
    }
}
