/*
 * Hosts the route workflow by showing one route fragment at a time in the content holder, picked
 * either from a route state and type or from an explicit fragment class. Requests arrive through
 * the static intent factories, onNewIntent, onResume, local broadcasts and showNextFrom, and all
 * of them funnel into showNext(Class). That method stores the chosen class back into the activity
 * intent, so a later resume or recreation shows the same screen. The _isResumed flag decides
 * whether a fragment transaction is committed now or left for onResume to replay from that stored
 * intent. Broadcast receivers update the inbox badge, re-pick the screen after manifest changes,
 * and start the upgrade task, while the toolbar menu, place search and GPS prompt round out the
 * screen.
 */
package com.zenverix.mobile.amx;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService;
import com.zenverix.mobile.amx.ui.ApplicationTheme;
import com.zenverix.mobile.amx.ui.actions.AboutAction;
import com.zenverix.mobile.amx.ui.actions.AddEditAnytimeFormAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.BadgeButtonView;
import com.zenverix.mobile.amx.ui.widget.DriverStatsButton;
import com.zenverix.mobile.amx.util.GeoUriBuilder;
import com.zenverix.mobile.amx.util.GpsSettingsHelper;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RouteActivity extends BaseActivity implements View.OnLongClickListener
{
    /**
     * Each extra key is prefixed with this class name, which keeps these keys distinct from any
     * other extras carried by the same intent.
     */
    private static final String EXTRA_ROUTE_STATE = RouteActivity.class.getName() + ".RouteState";
    private static final String EXTRA_ROUTE_TYPE = RouteActivity.class.getName() + ".RouteType";
    private static final String EXTRA_FRAGMENT_CLASS = RouteActivity.class.getName() + ".FragmentClass";
    private static final String EXTRA_SAVED_INTENT = RouteActivity.class.getName() + ".SavedIntent";

    private final IntentFilter _notificationCountChangedFilter =
            new IntentFilter("com.zenverix.mobile.amx.NotificationCountChanged");
    /**
     * Reads both counts from the broadcast; a missing extra counts as 0, so the badge is cleared
     * instead of keeping a stale value.
     */
    private final BroadcastReceiver _notificationsChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            RouteActivity.this
                    .onNotificationCountChanged(intent
                                                        .getIntExtra(
                                                                "com.zenverix.mobile.amx.NotificationCount", 0),
                                                intent.getIntExtra(
                                                        "com.zenverix.mobile.amx.PriorityNotificationCount", 0
                                                )
                    );
        }
    };
    private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");
    private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // A missing source extra gives null, which differs from User, so that broadcast also
            // re-picks the screen; only changes marked as coming from the user are ignored.
            if (_manifestChangedFilter.matchAction(intent.getAction())) {
                ManifestChangeSource source = (ManifestChangeSource)intent.getSerializableExtra(
                        "com.zenverix.mobile.amx.ManifestChangeSource");
                if( ManifestChangeSource.User != source )
                {
                    showNext();
                }
            }
        }
    };
    private final IntentFilter _softwareUpgradeFilter =
            new IntentFilter("com.zenverix.mobile.amx.SoftwareVersionError");
    private final BroadcastReceiver _softwareUpgradeReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // The receiver is registered in onCreate before _isCreated becomes true and stays
            // registered until onDestroy, so this check drops broadcasts that arrive before
            // creation finishes.
            if (!_isCreated) {
                return;
            }

            String mobileVersion = intent.getStringExtra("com.zenverix.mobile.amx.MobileSoftwareVersion");
            String serverVersion = intent.getStringExtra("com.zenverix.mobile.amx.ServerSoftwareVersion");

            new MobileUpgradeTask(RouteActivity.this, mobileVersion, serverVersion).execute();
        }
    };

    /**
     * Shared by onCreate, showNext() and the AtUnknownStop branch for manifest and stationary
     * point lookups.
     */
    private final ManifestProvider _provider = new ManifestProvider();
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    private final ILog _logger = LogManager.getLogger("RouteActivity");
    /**
     * Bound to the main looper, so postShowNext runs its work on the UI thread in a later message
     * instead of inside the caller's stack.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private BadgeButtonView _inboxButton;
    /**
     * True only from the end of onCreate until onDestroy; read by the software upgrade receiver.
     */
    private boolean _isCreated;
    /**
     * Set in onResume and cleared only in onSaveInstanceState, not on pause; while it is false,
     * showNext records the fragment but commits nothing.
     */
    private boolean _isResumed;

    /**
     * CLEAR_TOP with SINGLE_TOP makes Android deliver the intent to an existing RouteActivity
     * through onNewIntent, after clearing any activities above it, instead of stacking a second
     * instance.
     */
    public static Intent getIntent(Context context, Route.State state, Route.Type type)
    {
        return new Intent(context, RouteActivity.class)
                .putExtra(EXTRA_ROUTE_STATE, state)
                .putExtra(EXTRA_ROUTE_TYPE, type)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The fragment class travels as a Serializable extra and is read back and cast in
     * showNext(Intent).
     */
    public static Intent getIntent(Context context, Class<? extends RouteFragment> fragmentClass)
    {
        return new Intent(context, RouteActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_route, menu);

        // Search is removed in tracking-only mode and MCP selection is removed unless MCP
        // integration is on; the night mode item is checked to match the current theme.
        if (RouteRules.isTrackingOnlyEnabled()) {
            menu.removeItem(R.id.search);
        }

        if (!RouteRules.isMcpIntegrationEnabled()) {
            menu.removeItem(R.id.select_mcp);
        }

        if (ApplicationTheme.getCurrent() == ApplicationTheme.ZenverixDark) {
            menu.findItem(R.id.toggle_night_mode).setChecked(true);
        }

        // The anytime form item keeps its inflated visibility until this background check finishes
        // and sets it.
        new CheckAnytimeFormsTask(menu.findItem(R.id.add_edit_anytime_form)).execute();

        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    /**
     * Decides off the UI thread whether the anytime form menu item should be visible, then applies
     * the answer on the UI thread.
     */
    private static final class CheckAnytimeFormsTask extends AsyncTask<Void, Void, Boolean>
    {
        private final MenuItem _formsMenuItem;

        public CheckAnytimeFormsTask(MenuItem item)
        {
            _formsMenuItem = item;
        }

        @Override
        public Boolean doInBackground(Void... params)
        {
            ManifestProvider manifestProvider = new ManifestProvider();
            // True only when the rule allows anytime forms and at least one Anytime survey
            // assignment exists; the rule is checked first, so the database query is skipped when
            // it fails. It uses its own provider instance because this static class has no access
            // to the activity.
            return RouteRules.isAddEditAnytimeFormAllowed() &&
                    !manifestProvider
                            .getSurveyAssignmentsFor(PerformedAt.Anytime, null, true)
                            .isEmpty();
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            _formsMenuItem.setVisible(result);
        }
    }

    /**
     * The three local items are handled here and return true; anything else goes first to the
     * toolbar helper and then to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == R.id.select_mcp) {
            startActivity(new Intent(this, ManageMCPActivity.class)
                    .putExtra(ManageMCPActivity.EXTRA_IS_READONLY, RouteRules.isAutomaticLoginFromMcpEnabled()));
        } else if (id == R.id.toggle_night_mode) {
            toggleNightMode();
        } else if (id == R.id.add_edit_anytime_form) {
            new AddEditAnytimeFormAction(this).onClick();
        } else if (_toolbarHelper.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setDriverStatsVisible(boolean isVisible)
    {
        findViewById(R.id.driver_stats).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setInboxVisible(boolean isVisible)
    {
        findViewById(R.id.inbox).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public ToolbarHelper getToolbarHelper()
    {
        return _toolbarHelper;
    }

    public void viewInbox(View view)
    {
        // Uses the same CLEAR_TOP and SINGLE_TOP reuse as the route intents, and NO_ANIMATION
        // suppresses the transition.
        startActivity(new Intent(this, MessagingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _logger.debugFormat("onCreate savedInstanceState:%s", savedInstanceState);

        setContentView(R.layout.activity_route);

        final LinearLayout buttonHeader = findViewById(R.id.action_button_header);

        // Every child of the header gets the long-click listener, which turns its content
        // description into a tooltip.
        for (int x = 0; x < buttonHeader.getChildCount(); x++) {
            buttonHeader.getChildAt(x).setOnLongClickListener(this);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _toolbarHelper.onCreate(toolbar);

        // The receivers are registered on the application-level local broadcast manager, and
        // onDestroy unregisters the same three instances.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(_notificationsChangedReceiver, _notificationCountChangedFilter);
        localBroadcastManager.registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
        localBroadcastManager.registerReceiver(_softwareUpgradeReceiver, _softwareUpgradeFilter);

        setHelpSection(HelpSection.Delivery);

        _inboxButton = findViewById(R.id.inbox);
        if (null != _inboxButton) {
            _inboxButton.setBadgeButtonType(R.drawable.ic_message);
        }
        final View hosButton = findViewById(R.id.hos);
        final View aboutButton = findViewById(R.id.about);
        final View driverStatsButton = findViewById(R.id.driver_stats);

        // The inbox shows only when the app is not in tracking-only mode and the route is not
        // shared.
        boolean isVisible = !RouteRules.isTrackingOnlyEnabled() && !ConfigurationManager.getInstance().isSharedRoute();
        _inboxButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The HOS button needs both the compliance rule and an installed compliance module.
        hosButton.setVisibility(RouteRules.isComplianceModuleEnabled() &&
                                        _complianceModuleProvider.isModuleInstalled(this)
                                ? View.VISIBLE
                                : View.GONE);
        // Driver stats visibility is decided from the manifest of the current stop.
        driverStatsButton.setVisibility(RouteRules.areDriverStatsAllowed(
                _provider.getManifest(Stop.Status.Current))
                                        ? View.VISIBLE
                                        : View.GONE);

        aboutButton.setOnClickListener(new AboutAction(this));

        hosButton.setOnClickListener(v -> _complianceModuleProvider.startModule(this));

        // The clicked view is cast to DriverStatsButton so its own stats are passed to
        // DriverStatsActivity.
        driverStatsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DriverStatsButton button = (DriverStatsButton)v;
                button.getContext().startActivity(DriverStatsActivity.getIntent(
                        button.getContext(), button.getDriverStats()));
            }
        });

        // Seeds the badge from stored counts; after that, broadcasts keep it up to date.
        updateNotificationBadge();

        // The GPS prompt appears only on a fresh creation, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            checkGps();
        }

        if (!XRSCallbackSubscriptionService.isRunning(this)) {
            startService(new Intent(this, XRSCallbackSubscriptionService.class));
        }

        // Set last, so the upgrade receiver ignores anything that arrives while onCreate is still
        // running.
        _isCreated = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the intent saved in onSaveInstanceState, which by then holds the last fragment
        // class, so the coming onResume shows that screen again.
        if (savedInstanceState.containsKey(EXTRA_SAVED_INTENT)) {
            setIntent(savedInstanceState.<Intent>getParcelable(EXTRA_SAVED_INTENT));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);
        _toolbarHelper.setUpButtonEnabled(false);

        Intent intent = getIntent();
        // A forced log-off request shows its optional message as a toast and then logs off.
        if (intent.getBooleanExtra("com.zenverix.mobile.amx.ServerRouteResetForceLogOff", false)) {
            String message = intent.getStringExtra("com.zenverix.mobile.amx.ServerRouteResetErrorMessage");
            if (null != message) {
                showToast(message);
            }

            new LogOffAction(this, true).perform();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Search queries go to geocoding and leave the current screen alone; any other intent
        // picks the screen to show.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            onSearch(query);
        } else {
            showNext(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        _logger.debug("onResume");

        // Set before showNext so the fragment transaction is committed now instead of being
        // deferred.
        _isResumed = true;

        // Replays the stored intent; after any earlier showNext(Class) call this is the
        // fragment-class intent, so a deferred screen change takes effect here.
        showNext(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Cleared before later code runs so any showNext after state saving only records the
        // fragment; committing a transaction after state is saved makes the fragment manager throw
        // IllegalStateException.
        _isResumed = false;

        // Saves the current intent, which carries the last chosen fragment class, for
        // onRestoreInstanceState.
        outState.putParcelable(EXTRA_SAVED_INTENT, getIntent());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        _isCreated = false;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        localBroadcastManager.unregisterReceiver(_notificationsChangedReceiver);
        localBroadcastManager.unregisterReceiver(_manifestChangedReceiver);
        localBroadcastManager.unregisterReceiver(_softwareUpgradeReceiver);
    }

    @Override
    protected void onRouteResetReceived(boolean isForcedLogoff, String message)
    {
        // A forced reset is left to the base class; otherwise the activity returns to the no-route
        // screen.
        if (isForcedLogoff) {
            super.onRouteResetReceived(isForcedLogoff, message);
        } else {
            showNext(Route.State.NoRouteLoaded, Route.Type.Invalid);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Sets the content description as the tooltip and returns false, so the long click is not
        // consumed and normal handling continues.
        if (null != v.getContentDescription()) {
            TooltipCompat.setTooltipText(v, v.getContentDescription());
        }
        return false;
    }

    /**
     * Works out the route state from the manifest of remaining stops when no explicit state or
     * class was given.
     */
    private void showNext()
    {
        Manifest manifest = _provider.getManifest(Stop.Status.Remaining);
        showNext(ManifestHelper.currentState(manifest),
                 manifest.getRouteType());
    }

    /**
     * Order of precedence: an explicit fragment class, then a route state with type, then the
     * state derived from the manifest.
     */
    @SuppressWarnings("unchecked")
    private void showNext(Intent intent)
    {
        if (intent.hasExtra(EXTRA_FRAGMENT_CLASS)) {
            Serializable serializable = intent.getSerializableExtra(EXTRA_FRAGMENT_CLASS);
            final Class<?> fragmentClass = null != serializable ? (Class<?>)serializable : null;
            if (null != fragmentClass) {
                showNext(fragmentClass.asSubclass(RouteFragment.class));
            } else {
                _logger.error("Show next was called but could not cast serializable class for route fragment.");
            }
        } else if (intent.hasExtra(EXTRA_ROUTE_STATE)) {
            showNext((Route.State)intent.getSerializableExtra(EXTRA_ROUTE_STATE),
                     (Route.Type)intent.getSerializableExtra(EXTRA_ROUTE_TYPE));
        } else {
            showNext();
        }
    }

    /**
     * Ignores a null context. A live RouteActivity switches screens in place through a posted
     * call; any other context, or a finishing RouteActivity, starts the activity with a
     * route-state intent instead.
     */
    public static void showNextFrom(Context context, Route.State state, Route.Type type)
    {
        if (null == context) {
            return;
        }

        if (context instanceof RouteActivity && !((RouteActivity)context).isFinishing()) {
            ((RouteActivity)context).postShowNext(state, type);
        } else {
            context.startActivity(getIntent(context, state, type));
        }
    }

    public static void showNextFrom(Context context, Class<? extends RouteFragment> fragmentClass)
    {
        if (null == context) {
            return;
        }

        if (context instanceof RouteActivity && !((RouteActivity)context).isFinishing()) {
            ((RouteActivity)context).postShowNext(fragmentClass);
        } else {
            context.startActivity(getIntent(context, fragmentClass));
        }
    }

    /**
     * The finishing and destroyed check runs again when the posted message executes, because the
     * activity may have begun finishing after the post.
     */
    private void postShowNext(final Route.State state, final Route.Type type)
    {
        _uiHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                showNext(state, type);
            }
        });
    }

    private void postShowNext(final Class<? extends RouteFragment> fragmentClass)
    {
        _uiHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                showNext(fragmentClass);
            }
        });
    }

    /**
     * Maps each route state to a screen. For example, InTransitToStop with type OnTrack shows
     * OnTrackInTransitFragment, Delivery shows InTransitFragment, and Invalid throws.
     */
    private void showNext(Route.State routeState, Route.Type routeType)
    {
        _logger.debugFormat("showNext with route state %s and type %s", routeState, routeType);

        switch (routeState) {
            case NoRouteLoaded:
                if (RouteRules.isTrackingOnlyEnabled()) {
                    showNext(TrackingOnlyFragment.class);
                } else {
                    showNext(LoadRouteFragment.class);
                }
                break;
            case PreviewRouteLoaded:
                showNext(PreviewRouteFragment.class);
                break;
            case RouteLoaded:
                showNext(StartRouteFragment.class);
                break;
            case RouteCompleted:
            case RouteStarted:
            case RouteArrivedAtDepot:
                showNext(AtDepotFragment.class);
                break;
            case InTransitToDepot:
            case InTransitToStop:
                switch (routeType) {
                    case Delivery:
                        showNext(InTransitFragment.class);
                        break;
                    case OnTrack:
                        showNext(OnTrackInTransitFragment.class);
                        break;
                    case Invalid:
                        throw new UnsupportedOperationException("Unsupported route type: " + routeType);
                }
                break;
            case WaitingToServiceStop:
            case AtStop:
            case ServiceEnded:
                showNext(AtStopFragment.class);
                break;
            case AtUnknownStop:
                // An unknown stop whose stationary point is marked ignored is shown as ordinary
                // transit instead of an unknown stop.
                StationaryPoint point = _provider.getCurrentStationaryPoint();
                if (point != null && point.isIgnored()) {
                    showNext(InTransitFragment.class);
                } else {
                    showNext(AtUnknownStopFragment.class);
                }
                break;
            case AtGroupStop:
                showNext(AtGroupStopFragment.class);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported route state: " + routeState);
        }
    }

    private void showNext(final Class<? extends RouteFragment> fragmentClass)
    {
        _logger.debugFormat("showNext with fragment of type %s", fragmentClass.getName());

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Running pending transactions first makes findFragmentById below see the fragment from
        // any earlier commit.
        if (fragmentManager.executePendingTransactions()) {
            _logger.debug("showNext executed pending transactions");
        }

        // Recording the class in the activity intent lets onResume and instance restoring show
        // this same screen later.
        setIntent(getIntent(this, fragmentClass));

        final Fragment tag = fragmentManager.findFragmentById(R.id.content_holder);
        final String tagName = (tag != null) ? tag.getClass().getSimpleName() : null;

        if (_isResumed) {
            // If the same fragment class is already showing, it is refreshed in place instead of
            // being replaced, so its state is kept.
            if (fragmentClass.isInstance(tag)) {
                _logger.debugFormat("showNext refreshing existing %s instance", tagName);
                RouteFragment routeFragment = fragmentClass.cast(tag);
                if (routeFragment != null) {
                    routeFragment.refreshView();
                }
            } else {
                _logger.debugFormat("showNext replacing %s with %s", tagName, fragmentClass.getSimpleName());

                try {
                    // The fragment is created by reflection through newInstance, which needs an
                    // accessible no-argument constructor; if that fails, the error is logged and
                    // the old fragment stays.
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.content_holder, fragmentClass.newInstance())
                            .commit();
                } catch (InstantiationException | IllegalAccessException e) {
                    _logger.error("showNext", e);
                }
            }
        } else {
            // No commit happens here; the intent set above makes onResume show this fragment
            // later.
            _logger.debugFormat("showNext %s will be replaced with %s when the activity is resumed",
                                tagName, fragmentClass.getSimpleName());
        }
    }

    private void onNotificationCountChanged(int notificationCount, int priorityNotificationCount)
    {
        updateNotificationBadge(notificationCount, priorityNotificationCount);
    }

    private void onSearch(String query)
    {
        try {
            // From Android 13 the geocoder answers through a listener; older versions return the
            // list directly, which may be null. In both paths at most one match is asked for, and
            // an empty result passes null on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                new Geocoder(getApplicationContext()).getFromLocationName(
                        query,
                        1,
                        possibleLocations -> goToSearchLocation(query, possibleLocations.isEmpty() ? null : possibleLocations.get(0)));
            } else {
                List<Address> possibleLocations =
                        new Geocoder(getApplicationContext()).getFromLocationName(query, 1);
                if (null != possibleLocations) {
                    goToSearchLocation(query, possibleLocations.isEmpty() ? null : possibleLocations.get(0));
                } else {
                    _logger.errorFormat("Location list is null, no locations match the search.");
                    showToast(getString(R.string.unable_to_determine_entered_location));
                }
            }
        } catch (Exception e) {
            _logger.errorFormat("Caught an exception when trying to geocode from location name: %s", e.getMessage());
            showToast(getString(R.string.unable_to_determine_entered_location));
        }
    }

    private void goToSearchLocation(String query, Address address)
    {
        // Opens a geo URI holding the found coordinates plus the original query, so whichever app
        // handles ACTION_VIEW can show the place.
        if (null != address) {
            startActivity(new Intent(Intent.ACTION_VIEW)
                                  .setData(new GeoUriBuilder().setCoordinate(address.getLatitude(), address.getLongitude())
                                                   .setQuery(query)
                                                   .build()));
        } else {
            _logger.errorFormat("Can't go to the location, location is null.");
            showToast(getString(R.string.unable_to_determine_entered_location));
        }
    }

    private void checkGps()
    {
        // Shows the prompt only when GPS is off; continue anyway just closes it, and the settings
        // button is added only when a GPS settings activity exists.
        if (!GpsSettingsHelper.isGpsEnable(this)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gps_is_disabled)
                    .setMessage(R.string.enable_gps_message)
                    .setNeutralButton(R.string.continue_anyway, null);
            if (GpsSettingsHelper.isGpsSettingsActivityAvailable(this)) {
                builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                    final Intent intent = GpsSettingsHelper.getGpsSettingsActivityIntent();
                    startActivity(intent);
                });
            }
            builder.create().show();
        }
    }

    private void updateNotificationBadge()
    {
        ManifestProvider provider = new ManifestProvider();
        // The badge total is unread correspondence plus unacknowledged Note, Alert and Update
        // notifications. For example, 2 unread and 3 unacknowledged give 5, with priority
        // correspondence counted separately.
        int notificationCount = provider.getUnreadCorrespondenceCount() +
                provider.getUnacknowledgeNotificationCount(Arrays.asList(
                        Notification.Type.Note,
                        Notification.Type.Alert,
                        Notification.Type.Update));

        int priorityNotificationCount = provider.getUnreadPriorityCorrespondenceCount();

        updateNotificationBadge(notificationCount, priorityNotificationCount);
    }

    private void updateNotificationBadge(int notificationCount, int priorityNotificationCount)
    {
        // The inbox button lookup can return null, and then the counts are dropped.
        if (null != _inboxButton) {
            _inboxButton.setInboxCount(notificationCount, priorityNotificationCount);
        }
    }
}
