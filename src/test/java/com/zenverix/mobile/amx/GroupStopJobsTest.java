/*
 * Robolectric tests that drive whole demo routes through real screens: group stop edits, route
 * tender, optimisation, server cancels, place search, driver statistics and route sharing. Each
 * test logs on through LogOnActivity with a demo id and continues on the RouteActivity that the
 * log on starts. Screens are opened through launch, which records every ActivityController in a
 * shared static list. setUp resets the install and the demo state before each test, and tearDown
 * clears any region option override and destroys every recorded screen after it. Tests move a
 * route forward by pressing the primary button, confirming alerts and letting the main looper run.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.LocationJobsTest.confirm;
import static com.zenverix.mobile.amx.LocationJobsTest.fragment;
import static com.zenverix.mobile.amx.LocationJobsTest.idle;
import static com.zenverix.mobile.amx.LocationJobsTest.menu;
import static com.zenverix.mobile.amx.LocationJobsTest.primary;
import static com.zenverix.mobile.amx.LocationJobsTest.started;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;

import java.util.ArrayList;
import java.util.List;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.widget.CheckBox;
import android.view.ViewGroup;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.data.demo.DemoRegionOptionBuilder;
import com.zenverix.mobile.amx.ui.actions.EditGroupStopAction;
import com.zenverix.mobile.amx.ui.actions.GroupStopSelectionAction;
import com.zenverix.mobile.amx.ui.actions.RouteSharingAction;
import com.zenverix.mobile.amx.ui.widget.RouteSelectionListView;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.Stop;
import java.time.Duration;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Group stop edits, route tender, optimisation, server changes, search, driver statistics and route
 * sharing, in demo mode entered as the app enters it: a demo id typed on the log on screen, behind
 * the stored licence step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupStopJobsTest {

    /**
     * Filled by launch and by tests that build screens themselves, then emptied in tearDown. It is
     * static because the launch helper is static.
     */
    private static final List<ActivityController<?>> _controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocationJobsTest.freshLicensedInstall();
        // The demo's flag that the optimisation was shown lives in a static, as it does in one process.
        DemoMessenger.resetDemoState();
    }

    @After
    public void tearDown() {
        // Some tests override region options; clearing the override keeps those settings out of
        // the next test.
        DemoRegionOptionBuilder.clearRegionOptionsOverride();
        // Screens left open would still hear the next test's broadcasts.
        for (ActivityController<?> controller : _controllers) {
            // Takes each screen through pause, stop and destroy in that order, the order Android
            // uses to close an activity.
            controller.pause().stop().destroy();
        }
        _controllers.clear();
    }

    /** Edit a group stop: the next stop is added to the group with "Confirm edits". */
    @Test
    public void editGroupStop() throws Exception {
        // Leaves the driver at the first stop, which the group is then built around.
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        loadStartDepartArrive(route);
        new GroupStopSelectionAction(route).onClick();
        StopListActivity list = launch(StopListActivity.class, shadowOf(route).getNextStartedActivity());
        // Ticks one more stop to join the group.
        checkFirstUnchecked(list);
        list.findViewById(R.id.include_forward_button).performClick();
        confirm();
        // Two current stops: the stop where the driver arrived and the one just added.
        assertEquals(2, new ManifestProvider().getCurrentStops().size());
        // A new RouteActivity is opened so the route screen is built again and shows the group
        // stop.
        route = reopen(route);
        assertEquals("AtGroupStopFragment", fragment(route));

        new EditGroupStopAction(route).onClick();
        list = launch(StopListActivity.class, shadowOf(route).getNextStartedActivity());
        // In edit mode the forward button is labelled "Confirm edits" instead of the usual text.
        assertTrue(StartAppTest.visibleText(list).contains(list.getString(R.string.confirm_edits)));
        checkFirstUnchecked(list);
        list.findViewById(R.id.include_forward_button).performClick();
        confirm();
        assertTrue(list.isFinishing());
        // A second edit adds a third stop and closes the stop list.
        assertEquals(3, new ManifestProvider().getCurrentStops().size());

    }

    /** The long-haul demo tenders a route two minutes after log on; the driver accepts it from the load screen. */
    @Test
    public void tenderedRouteAcceptedFromLoadScreen() throws Exception {
        RouteActivity route = logOn("DEMOLONGHAUL", "");
        NotificationManager notifications = route.getSystemService(NotificationManager.class);
        // Notifications are counted first, so the check below only looks for the tender
        // notification.
        int before = shadowOf(notifications).getAllNotifications().size();
        // Moves the main looper's clock forward two minutes so the delayed tender runs without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        idle();
        assertEquals(RouteTenderState.Tendered, ConfigurationManager.getInstance().getDemoRouteTenderState());
        assertEquals(before + 1, shadowOf(notifications).getAllNotifications().size());

        route = reopen(route);
        RouteSelectionListView routes = route.findViewById(R.id.route_load_route_selection_list_view);
        ListView list = routes.getListView();
        // The tendered route is added to the list after it has been built, so the loop idles up to
        // 50 times until at least two routes show.
        for (int i = 0; i < 50 && list.getCount() < 2; i++) {
            idle();
        }
        // Clicks rows in order and stops at the first one whose selection is a tendered route.
        for (int p = 0; p < list.getCount() && (routes.getSelectedRoute() == null || !routes.getSelectedRoute().isTendered()); p++) {
            list.performItemClick(list.getChildAt(p), p, list.getItemIdAtPosition(p));
        }
        assertTrue(routes.getSelectedRoute().isTendered());
        idle();
        // With a tendered route selected, the primary button leads to AcceptDeclineRoutesActivity
        // instead of loading the route.
        primary(route);
        confirm();
        Intent intent = started(route, AcceptDeclineRoutesActivity.class);
        assertNotNull(intent);
        AcceptDeclineRoutesActivity accept = launch(AcceptDeclineRoutesActivity.class, intent);
        accept.findViewById(R.id.accept_button).performClick();
        confirm();
        idle();
        assertEquals(RouteTenderState.Accepted, ConfigurationManager.getInstance().getDemoRouteTenderState());
    }

    /** At the depot, menu "Accept/decline routes" lists the tendered route; declining it asks for a reason. */
    @Test
    public void tenderedRouteDeclinedMidRoute() throws Exception {
        RouteActivity route = logOn("DEMOLONGHAUL", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        idle();
        route = reopen(route);
        ListView routes = ((RouteSelectionListView) route.findViewById(R.id.route_load_route_selection_list_view)).getListView();
        // As in the accept test, waits for the tendered route to join the list before the first
        // route is loaded.
        for (int i = 0; i < 50 && routes.getCount() < 2; i++) {
            idle();
        }
        primary(route);   // load the selected (first) route
        confirm();
        primary(route);   // start
        confirm();
        assertEquals("AtDepotFragment", fragment(route));

        // The menu item is used at the depot, after the route has started, rather than from the
        // load screen.
        menu(route, R.id.accept_decline_routes);
        AcceptDeclineRoutesActivity accept = launch(AcceptDeclineRoutesActivity.class, started(route, AcceptDeclineRoutesActivity.class));
        RouteSelectionListView tendered = accept.findViewById(R.id.accept_decline_route_selection_view);
        ListView list = tendered.getListView();
        // Retries up to 50 times: each pass idles, then clicks rows until one becomes selected.
        for (int i = 0; i < 50 && tendered.getSelectedRoute() == null; i++) {
            idle();
            for (int p = 0; p < list.getCount() && tendered.getSelectedRoute() == null; p++) {
                list.performItemClick(list.getChildAt(p), p, list.getItemIdAtPosition(p));
            }
        }
        assertTrue(tendered.getSelectedRoute().isTendered());
        accept.findViewById(R.id.include_forward_button).performClick();
        // The forward button brings up the decline button later, so the test waits for it to
        // exist.
        for (int i = 0; i < 50 && accept.findViewById(R.id.decline_button) == null; i++) {
            idle();
        }
        accept.findViewById(R.id.decline_button).performClick();
        idle();
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(reasons.isShowing());
        // Finds the reason list by android.R.id.list when the dialog has one, and otherwise uses
        // the first shown ListView under the dialog's window.
        ListView codes = reasons.findViewById(android.R.id.list) != null ? reasons.findViewById(android.R.id.list) : views(reasons.getWindow().getDecorView(), ListView.class).get(0);
        // Picks the first reason code; any reason lets the decline go ahead.
        codes.performItemClick(codes.getChildAt(0), 0, codes.getItemIdAtPosition(0));
        idle();
        confirm();
        assertEquals(RouteTenderState.Declined, ConfigurationManager.getInstance().getDemoRouteTenderState());
    }

    /** After the first arrival the last-mile demo suggests a new stop order; accepting it applies it. The server cancels a stop 10 s after departing. */
    @Test
    public void optimisationSuggestionAndServerCancel() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "9");
        load(route);
        primary(route);  // start
        primary(route);  // depart
        // Counts cancelled stops before the clock moves, so the check below sees exactly one more.
        int canceled = canceledStops();
        // Eleven seconds is one second more than the 10 s delay, so the delayed cancel has already
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        idle();
        assertEquals(canceled + 1, canceledStops());

        primary(route);  // arrive
        // The arrival can raise several alerts; the loop confirms up to 20 times until the stop
        // screen shows.
        for (int i = 0; i < 20 && !"AtStopFragment".equals(fragment(route)); i++) {
            confirm();
            idle();
        }
        // Moves the clock forward again so the optimisation suggestion is posted after the
        // arrival.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idle();
        NotificationManager notifications = route.getSystemService(NotificationManager.class);
        android.app.Notification shown = null;
        // Searches the active notifications by tag; if more than one matches, the last one is
        // used.
        for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications()) {
            if ("ROUTE_OPTIMIZATION_NOTIFICATION".equals(n.getTag())) {
                shown = n.getNotification();
            }
        }
        assertNotNull(shown);
        // Launches the intent saved in the notification's content intent, as tapping the
        // notification would.
        Intent review = shadowOf(shown.contentIntent).getSavedIntent();
        ReviewRouteOptimizationActivity activity = launch(ReviewRouteOptimizationActivity.class, review);
        activity.findViewById(R.id.accept_optimization).performClick();
        idle();
        assertEquals(activity.getString(R.string.optimization_applied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** A search from the route screen asks the geocoder; with no geocoding service here nothing matches, and it says so. */
    @Test
    public void searchPlace() throws Exception {
        logOn("DEMOMOBILECAST", "3");
        // Builds the route screen itself with no intent, so it is added to _controllers here to be
        // destroyed in tearDown.
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class, null).setup();
        _controllers.add(controller);
        idle();
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.search));
        // newIntent delivers the search the way a search already running on this screen would.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Main street"));
        idle();
        assertEquals(controller.get().getString(R.string.unable_to_determine_entered_location), ShadowToast.getTextOfLatestToast());
        // Reads every activity started so far and checks that none was a view intent, so no map or
        // place was opened.
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            assertTrue(!Intent.ACTION_VIEW.equals(intent.getAction()));
        }
    }

    /** With a driver statistics metric set, the started route shows the statistics button, which opens the statistics. */
    @Test
    public void driverStatistics() throws Exception {
        RegionOptions options = new RegionOptions();
        // The setting is placed before log on, because region options are read while the demo logs
        // on.
        options.getSettings().put("DRIVERSTATMETRIC", "StopsCompletedVsPlan");
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        // Before the route is loaded, the statistics button is not shown.
        assertTrue(!route.findViewById(R.id.driver_stats).isShown());
        load(route);
        primary(route);
        assertEquals("AtDepotFragment", fragment(route));
        View stats = route.findViewById(R.id.driver_stats);
        assertTrue(stats.isShown());
        stats.performClick();
        Intent intent = started(route, DriverStatsActivity.class);
        assertNotNull(intent);
        launch(DriverStatsActivity.class, intent);
    }

    /** RS2: the load screen's "Route sharing" (helper) shows only the Bluetooth switch, off on this machine, and the device list; switching it on asks the system. */
    @Test
    public void routeSharingHelperWithBluetoothOff() throws Exception {
        // Grants the Bluetooth permissions first, so the sharing screen does not stop to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RegionOptions options = new RegionOptions();
        options.getSettings().put("ISROUTESHARINGENABLED", "true");
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        menu(route, R.id.route_sharing);
        RouteSharingActivity sharing = launch(RouteSharingActivity.class, started(route, RouteSharingActivity.class));
        CheckBox bluetooth = sharing.findViewById(R.id.enable_bluetooth);
        // Bluetooth starts off on the test machine, so the switch is shown unchecked.
        assertTrue(bluetooth.isShown() && !bluetooth.isChecked());
        assertTrue(!sharing.findViewById(R.id.enable_server_group).isShown());
        assertNotNull(sharing.getSupportFragmentManager().findFragmentById(R.id.list_fragment));
        bluetooth.performClick();
        idle();
        Intent ask = shadowOf(sharing).getNextStartedActivity();
        // Turning the switch on asks the system to enable Bluetooth rather than turning it on
        // itself.
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
    }

    /** RS1: sharing as the driver at a stop shows Bluetooth, discoverable and server switches; with Bluetooth off the server cannot be switched on. */
    @Test
    public void routeSharingDriverWithBluetoothOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RegionOptions options = new RegionOptions();
        options.getSettings().put("ISROUTESHARINGENABLED", "true");
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        loadStartDepartArrive(route);
        // Checks that the current manifest allows route sharing before the action is opened at the
        // stop.
        assertTrue(RouteRules.isRouteSharingAllowed(new ManifestProvider().getManifest(Stop.Status.Current)));
        // The sharing action is run directly rather than through a menu.
        new RouteSharingAction(route, true).onClick();
        RouteSharingActivity sharing = launch(RouteSharingActivity.class, started(route, RouteSharingActivity.class));
        assertTrue(sharing.findViewById(R.id.enable_bluetooth_group).isShown());
        assertTrue(sharing.findViewById(R.id.enable_discovery_group).isShown());
        assertTrue(sharing.findViewById(R.id.enable_server_group).isShown());
        // With Bluetooth off, the server switch is shown but cannot be turned on.
        assertTrue(!sharing.findViewById(R.id.enable_server).isEnabled());
    }

    // ---- helpers

    private static RouteActivity logOn(String id, String password) throws Exception {
        // The screen is built with no intent, the same way the app opens it.
        LogOnActivity logOn = launch(LogOnActivity.class, null);
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        Intent[] next = new Intent[1];
        // Polls with a limit of 90000 until the log on starts its next screen, and keeps that
        // intent for the route screen.
        RouteJobsTest.waitFor(() -> (next[0] = shadowOf(logOn).getNextStartedActivity()) != null, 90000);
        // Checks that the id entered put the app into demo mode before any route step runs.
        assertTrue(ConfigurationManager.getInstance().isDemo());
        RouteActivity route = launch(RouteActivity.class, next[0]);
        idle();
        return route;
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        // setup() runs the screen through create, start and resume. The controller is recorded so
        // tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        _controllers.add(controller);
        T activity = controller.get();
        // Lets work posted during setup run before the caller looks at the screen.
        idle();
        return activity;
    }

    /**
     * Package-private and static so other tests can bring a route to its first stop the same way.
     */
    static void loadStartDepartArrive(RouteActivity route) throws Exception {
        load(route);
        primary(route);  // start route
        primary(route);  // depart route
        primary(route);  // arrive stop 1, confirming its alert once shown
        // Arriving can show several alerts; the loop confirms up to 20 times until the stop screen
        // shows.
        for (int i = 0; i < 20 && !"AtStopFragment".equals(fragment(route)); i++) {
            confirm();
            idle();
        }
    }

    /** Taps the load screen's Load button once the route list has arrived and enabled it. */
    static void load(Activity route) throws Exception {
        // The Load button is missing, hidden or disabled until the route list arrives, so the test
        // waits with a limit of 90000.
        assertTrue("Load enabled", RouteJobsTest.waitFor(() -> {
            View load = route.findViewById(R.id.include_forward_button_loadroute);
            return load != null && load.isShown() && load.isEnabled();
        }, 90000));
        route.findViewById(R.id.include_forward_button_loadroute).performClick();
        idle();
    }

    /**
     * Opens a new RouteActivity over the old one so the route screen is built again from the
     * current state.
     */
    private static RouteActivity reopen(RouteActivity route) throws Exception {
        return launch(RouteActivity.class, new Intent(route, RouteActivity.class));
    }

    private static void checkFirstUnchecked(Activity list) throws Exception {
        // Checks stop boxes in depth-first order through the window's views, so the first box that
        // is not yet ticked is the one clicked.
        for (View box : views(list.getWindow().getDecorView(), R.id.stop_check_box)) {
            if (!((CheckBox) box).isChecked()) {
                box.performClick();
                idle();
                return;
            }
        }
        // Fails the test when every shown stop is already ticked, so there is no stop left to add.
        throw new AssertionError("no stop left to check");
    }

    private static int canceledStops() {
        return new ManifestProvider().getCanceledStops().size();
    }

    /**
     * Walks the view tree depth first, parent before children, and collects every shown view with
     * the given id. It still descends into views that do not match.
     */
    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        // The cast below is backed by the isInstance check on this line; only views that are shown
        // are collected.
        if (cls.isInstance(root) && root.isShown()) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }

}
