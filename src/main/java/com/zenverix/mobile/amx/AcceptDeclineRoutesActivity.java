/*
 * Hosts the screen for accepting or declining tendered routes by swapping one fragment at a time
 * into a single container: either the list of tendered routes or the accept/decline view for one
 * route. When started through the static intent builder, it opens straight on the single-route
 * view if a tendered route exists, and otherwise finishes at once. A local broadcast reloads the
 * list while the list is showing. In list mode, back returns from the single-route view to the
 * list. The driver id lives on the activity, so the list fragment can set it before its retrieval
 * task calls back into launchAcceptDeclineRoute.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RetrieveRouteForAcceptDeclineTask;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class AcceptDeclineRoutesActivity extends BaseActivity implements RetrieveRouteForAcceptDeclineTask.IRetrieveRouteForAcceptDeclineCallback
{
    /**
     * Marks the single-route entry; onCreate and the back handler both compare the launching
     * intent's action against it to pick the fragment and decide where back goes.
     */
    private static final String ACTION_SINGLE_ROUTE = AcceptDeclineRoutesActivity.class.getName() + ".SingleRoute";

    /**
     * Key used both for the launch intent extra and for the saved instance state bundle.
     */
    private static final String EXTRA_DRIVER_ID = AcceptDeclineRoutesActivity.class.getName() + ".DriverId";

    /**
     * Driver whose route is accepted or declined; set from the intent, from restored state, or by
     * the list fragment just before it starts the retrieval task.
     */
    private String _driverId;

    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            // If accept/decline route fragment is displayed, go back to the list of routes.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.accept_decline_fragment_container);

            // In single-route mode there is no list to return to, so back falls through to the
            // default handling.
            if (fragment instanceof AcceptDeclineRouteFragment &&
                    !ACTION_SINGLE_ROUTE.equals(getIntent().getAction()))
            {
                ((AcceptDeclineRouteFragment) fragment).onBackPressed();

                // Shows a newly created list fragment rather than a retained one.
                showFragment(AcceptDeclineRoutesListFragment.class);
            }
            else
            {
                // Must be disabled before dispatching, otherwise the dispatcher would call this
                // same enabled callback again instead of the default back behaviour.
                onBackPressedCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    private final ToolbarHelper _toolbarHelper =  ToolbarHelper.getInstance(this);
    private final ILog _logger = LogManager.getLogger("RouteActivity");
    /**
     * Fragment most recently created by showFragment; the broadcast receiver checks its type to
     * decide whether to reload.
     */
    private Fragment _fragment;
    private final IntentFilter _routesChangedFilter = new IntentFilter("com.zenverix.mobile.amx.RouteListChanged");
    private final BroadcastReceiver _routesChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // Route changes that arrive while the single-route view is shown are ignored.
            if (_fragment instanceof AcceptDeclineRoutesListFragment)
            {
                ((AcceptDeclineRoutesListFragment)_fragment).loadRouteList();
            }
        }
    };

    /**
     * Builds the single-route launch intent; a launch without this action opens on the route list.
     */
    public static Intent getIntent(Context context, String driverId)
    {
        Intent result = new Intent(context, AcceptDeclineRoutesActivity.class).setAction(ACTION_SINGLE_ROUTE);
        result.putExtra(EXTRA_DRIVER_ID, driverId);
        return result;
    }

    /**
     * Override for {@code Activity#onCreate}
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_decline_routes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // The launching intent wins; the saved bundle is read only when there is no intent, and an
        // intent lacking the extra leaves the id null.
        Intent intent = getIntent();
        if (intent != null)
        {
            setDriverId(intent.getStringExtra(EXTRA_DRIVER_ID));
        }
        else if (savedInstanceState != null)
        {
            setDriverId(savedInstanceState.getString(EXTRA_DRIVER_ID));
        }

        // A single-route launch with no tendered route has nothing to show, so the activity closes
        // instead.
        if (ACTION_SINGLE_ROUTE.equals(getIntent().getAction()))
        {
            if (new ManifestProvider().getTenderedRoute() != null)
            {
                showFragment(AcceptDeclineRouteFragment.class);
            }
            else
            {
                finish();
            }
        }
        else
        {
            showFragment(AcceptDeclineRoutesListFragment.class);
        }

        // Registered on the application context's local broadcast manager; the matching unregister
        // is in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_routesChangedReceiver, _routesChangedFilter);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Override for {@code Activity#onSaveInstanceState}
     * @param outState The destination for persisted values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null id is not written, so a restored bundle simply lacks the key.
        if (_driverId != null)
        {
            outState.putString(EXTRA_DRIVER_ID, _driverId);
        }
    }

    /**
     * Override for {@code Activity#onCreateOptionsMenu}
     * @param menu The activity menu
     * @return True if options menu should be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The superclass result is ignored; the toolbar helper alone decides whether the menu is
        // shown.
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    /**
     * Override for {@code Activity#onOptionsItemSelected}
     * @param item The selected menu item.
     * @return True if the item handled the event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar helper gets the first chance; the superclass handles only items the helper
        // declines.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Callback from RetrieveRouteForAcceptDeclineTask, which the list fragment starts; replaces
     * the list with the single-route view.
     */
    @Override
        public void launchAcceptDeclineRoute()
    {
        showFragment(AcceptDeclineRouteFragment.class);
    }

    public void setDriverId(String driverId)
    {
        _driverId = driverId;
    }

    public String getDriverId()
    {
        return _driverId;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_routesChangedReceiver);
        onBackPressedCallback.remove();
    }

    /**
     * Creates a new instance through the class's no-argument constructor on every call and
     * replaces whatever the container held, so the previous fragment's state is not carried over.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        try
        {
            _fragment = fragmentClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            _logger.error("showFragment", e);
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.accept_decline_fragment_container, _fragment)
                .commit();
    }
}
