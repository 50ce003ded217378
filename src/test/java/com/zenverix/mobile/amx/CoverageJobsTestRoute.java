/*
 * Robolectric tests that drive the demo app through its screens. Each test may first set region
 * options that the demo server returns at log on, then logs on with a demo driver ID on the log-on
 * activity. It then clicks buttons, menus and dialogs and checks the route state through
 * ManifestProvider. Waiting and clicking come from RouteJobsTest and StopJobsTest. The helpers
 * here set up log on, GPS fixes and the services the app starts by broadcast. tearDown resets the
 * option overrides and service controllers and ends the session, so every test begins without a
 * stored route.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.RouteJobsTest.answerDialogs;
import static com.zenverix.mobile.amx.RouteJobsTest.clickPrimary;
import static com.zenverix.mobile.amx.RouteJobsTest.idle;
import static com.zenverix.mobile.amx.RouteJobsTest.loadedRoute;
import static com.zenverix.mobile.amx.RouteJobsTest.selectMenuItem;
import static com.zenverix.mobile.amx.RouteJobsTest.text;
import static com.zenverix.mobile.amx.RouteJobsTest.waitFor;
import static com.zenverix.mobile.amx.RouteJobsTest.waitForFragment;
import static com.zenverix.mobile.amx.StopJobsTest.departedRoute;
import static com.zenverix.mobile.amx.StopJobsTest.findText;
import static com.zenverix.mobile.amx.StopJobsTest.openStopList;
import static com.zenverix.mobile.amx.StopJobsTest.pickFromSelectionDialog;
import static com.zenverix.mobile.amx.StopJobsTest.selectMenuItemTitled;
import static com.zenverix.mobile.amx.StopJobsTest.tapStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.RegionDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoRegionOptionBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.AutoArriveDepartService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Route and stop jobs not covered elsewhere (route list, preview, region, checklists, stop tasks and
 * automatic arrive/depart) in demo mode, logged on with demo credentials on the log-on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverageJobsTestRoute {

    /**
     * Set only by startAutoArriveDepart and null otherwise. pump hands it the service starts the
     * app requests, and tearDown destroys it.
     */
    private ServiceController<AutoArriveDepartService> _autoArriveDepartService;
    /**
     * Created by pump the first time the app starts LocationService, and reused for every later
     * start in the same test.
     */
    private ServiceController<LocationService> _location;

    /** A driver who selects routes sees the route list with the first route chosen; refresh reloads it; the choice loads. */
    @Test
    public void browseAndSelectRoute() throws Exception {
        // Seeded before log on, so the route list request finds a position right away.
        lastKnownFix();
        RouteActivity route = logOn("DEMOLONGHAUL", "2").get();
        ListView list = routeList(route);

        // A loaded list with a checked row means the first route was chosen automatically. The
        // limit is 10 s.
        assertTrue(waitFor(() -> list.getCount() > 0 && list.getCheckedItemPosition() != ListView.INVALID_POSITION, 10000));
        View primary = route.findViewById(R.id.include_forward_button);
        assertTrue(primary.isShown() && primary.isEnabled());

        route.findViewById(R.id.loadroute_select_route_refresh_routes).performClick();
        // Refresh reloads the list, so the test waits for rows and an enabled primary button
        // again.
        assertTrue(waitFor(() -> list.getCount() > 0 && primary.isEnabled(), 10000));

        clickPrimary(route);
        waitForFragment(route, StartRouteFragment.class);
        assertEquals(Route.State.RouteLoaded, new ManifestProvider().getRouteState());
    }

    /** Typed text filters the route list (no match leaves nothing to load); a scanned route barcode fills the filter. */
    @Test
    public void filterRouteListByTypingAndScanning() throws Exception {
        // Set before log on, so every activity of the test is built with this manufacturer already
        // reported.
        ShadowBuild.setManufacturer("Zebra");
        lastKnownFix();
        ActivityController<RouteActivity> controller = logOn("DEMOLONGHAUL", "2");
        RouteActivity route = controller.get();
        // The activity gets window focus, as a foreground activity would, before any scan is
        // broadcast.
        controller.windowFocusChanged(true);
        ListView list = routeList(route);
        assertTrue(waitFor(() -> list.getCount() > 0 && list.getCheckedItemPosition() != ListView.INVALID_POSITION, 10000));
        EditText filter = route.findViewById(R.id.loadroute_select_route_filter);
        View primary = route.findViewById(R.id.include_forward_button);

        // A filter that matches nothing empties the list, which leaves no route selected and the
        // primary button disabled.
        filter.setText("NO-SUCH-ROUTE");
        assertTrue(waitFor(() -> list.getCount() == 0, 10000));
        assertFalse(primary.isEnabled());

        // A hardware scan reaches the app as this broadcast, with the scanned text in the extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zenverix.mobile.amx.ScanResult")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "Route123"));
        idle();
        // The scanned text replaces the typed filter.
        assertTrue(waitFor(() -> "Route123".equals(filter.getText().toString()), 10000));
    }

    /** With preview allowed, "Load read-only" (enabled once the list loaded) previews the route; the primary button clears it. */
    @Test
    public void previewAndClearRoute() throws Exception {
        // Overrides must be set before logOn, because the demo server hands out the region options
        // during log on.
        override("ALLOWPREVIEWROUTE", "true");
        lastKnownFix();
        RouteActivity route = logOn("DEMOMOBILECAST", "2").get();
        View preview = route.findViewById(R.id.include_forward_button_preview);
        View load = route.findViewById(R.id.include_forward_button_loadroute);
        // Both forward buttons are enabled only once the route list has loaded.
        assertTrue(waitFor(() -> preview.isShown() && preview.isEnabled() && load.isEnabled(), 10000));

        preview.performClick();
        idle();
        // Any confirmation dialog raised by the preview is answered.
        answerDialogs();

        waitForFragment(route, PreviewRouteFragment.class);
        assertEquals(Route.State.PreviewRouteLoaded, new ManifestProvider().getRouteState());
        assertTrue(text(route).stream().anyMatch(line -> line.startsWith("Route123")));

        clickPrimary(route);

        waitForFragment(route, LoadRouteFragment.class);
        // Clearing the preview leaves no route stored.
        assertNull(new ManifestProvider().getRoute());
    }

    /** A driver visible in two regions picks one from the load screen menu; the choice is stored. */
    @Test
    public void selectRegion() throws Exception {
        ActivityController<RouteActivity> first = logOn("DEMOMOBILECAST", "2");
        // Right after log on, the menu has no region item because the driver is not yet in two
        // regions.
        assertNull(shadowOf(first.get()).getOptionsMenu().findItem(R.id.select_region));
        // The regions the log on response names, as the log on stores them.
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            // Two regions are stored the way log on would store them. The activity is then rebuilt
            // from the same intent, so its menu is built again and offers the region choice.
            new RegionDataAccess(connection).insertAll(Arrays.asList(
                    new Region("NORTH", "North", new PrimaryKey(11)), new Region("SOUTH", "South", new PrimaryKey(12))));
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class, first.getIntent());
        RouteActivity route = RouteJobsTest.start(controller);
        idle();
        answerDialogs();

        selectMenuItem(route, R.id.select_region);
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(SelectRegionActivity.class.getName(), intent.getComponent().getClassName());
        SelectRegionActivity regions = RouteJobsTest.start(Robolectric.buildActivity(SelectRegionActivity.class, intent));
        ListView list = regions.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Row 1 is the second region, SOUTH with key 12.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();

        assertTrue(regions.isFinishing());
        // The result is handed back by hand, because the two activities were built separately and
        // Robolectric does not link them.
        shadowOf(route).receiveResult(intent, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        idle();
        // Key 12 confirms that the clicked row's region was stored.
        assertEquals(new PrimaryKey(12), ConfigurationManager.getInstance().getSelectedRegionServerKey());
    }

    /** A required pre-route task (scan on) is counted in the depot checklist and keeps Depart disabled. */
    @Test
    public void preRouteChecklistGatesDepart() throws Exception {
        override("ISSCANONREQUIRED", "true");
        RouteActivity route = loadedRoute("2");
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);

        List<String> depot = text(route);
        // "(0/1)" means none of the one required pre-route task is done yet.
        assertTrue(depot.toString(), depot.contains(route.getString(R.string.scan_on)) && depot.contains("(0/1)"));
        assertFalse(route.findViewById(R.id.include_forward_button).isEnabled());
    }

    /** Menu "Suspend stop" at the stop puts it back at the end of the route and leaves it. */
    @Test
    public void suspendCurrentStop() throws Exception {
        RouteActivity route = atFirstStop("2");
        long stops = stopCount();

        selectMenuItemTitled(route, route.getString(R.string.suspend_stop));

        waitForFragment(route, InTransitFragment.class);
        // Suspending adds the stop again at the end of the route, so the count over all statuses
        // grows by one.
        assertEquals(stops + 1, stopCount());
        // stop_redelivered is formatted with an empty argument, so only the toast's fixed ending
        // is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(route.getString(R.string.stop_redelivered, "")));
    }

    /** With redelivery allowed, a completed stop's menu "Redeliver" adds it again. */
    @Test
    public void redeliverCompletedStop() throws Exception {
        override("ALLOWDRIVERTOREDELIVERSTOPS", "true");
        RouteActivity route = atFirstStop("2");
        // The primary button at a stop departs, which completes the first stop.
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        int stops = stopCount();

        StopListActivity list = openStopList(route);
        // Row 0 is the first stop, which has just been completed.
        tapStop(list, 0);
        selectMenuItem(list, R.id.stop_redeliver);

        // Redelivery may finish after the menu call returns, so the test waits up to 10 s for the
        // extra stop.
        assertTrue(waitFor(() -> stopCount() == stops + 1, 10000));
    }

    /** With a route map address configured, the stop list menu "Map stops" opens the route map in the browser. */
    @Test
    public void mapStops() throws Exception {
        override("RMVURL", "https://maps.example/rmv");
        // Without an activity for https addresses, the view intent would not resolve.
        browserInstalled();
        RouteActivity route = departedRoute("2");
        StopListActivity list = openStopList(route);

        selectMenuItem(list, R.id.map_stops);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The map address is the configured base followed by /RouteDetailsMap/, with the route's
        // ID as the routeId query parameter.
        assertTrue(started.getDataString(), started.getDataString().startsWith("https://maps.example/rmv/RouteDetailsMap/"));
        assertEquals(new ManifestProvider().getRoute().getId(), started.getData().getQueryParameter("routeId"));
    }

    /** With end of service on, the stop's primary button ends service first, then departs. */
    @Test
    public void endServiceThenDepart() throws Exception {
        override("ENABLEENDOFSERVICEFORSTOPS", "true");
        RouteActivity route = atFirstStop("2");

        // With end of service on, the first click only ends service; the second click departs.
        clickPrimary(route);

        assertTrue(waitFor(() -> new ManifestProvider().getRouteState() == Route.State.ServiceEnded, 10000));
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        assertNotNull(new ManifestProvider().getStop(0).getDepart().getActual());
    }

    /** The stop's task list shows its tasks; the Geocode row stores the current GPS position as the stop's coordinate. */
    @Test
    public void taskListGeocodeStop() throws Exception {
        // GPS is enabled and a last fix seeded before log on, so the geocode task can use the
        // location service.
        gpsOn();
        lastKnownFix();
        RouteActivity route = atFirstStop("2");
        List<String> tasks = text(route);
        View geocode = findText(route.getWindow().getDecorView(), route.getString(R.string.geocode_stop));
        assertNotNull(tasks.toString(), geocode);
        // This newer fix is the position the Geocode row should store.
        fix(45.5, -73.6);

        // The label itself may not be clickable, so clickRow climbs to the row that is.
        clickRow(geocode);
        answerDialogs();

        Coordinate coordinate = new ManifestProvider().getStop(0).getLocation().getCoordinate();
        // The coordinate is stored in millionths of a degree: 45.5 becomes 45,500,000 and -73.6
        // becomes -73,600,000.
        assertEquals(45500000, coordinate.getLatitude());
        assertEquals(-73600000, coordinate.getLongitude());
        assertEquals(route.getString(R.string.stop_geocode_success), ShadowToast.getTextOfLatestToast());
    }

    /** Quick action "Undeliver stop" asks the reason and whether to redeliver; the stop is left undelivered. */
    @Test
    public void undeliverStop() throws Exception {
        RouteActivity route = atFirstStop("2");
        int stops = stopCount();

        View undeliver = findText(route.getWindow().getDecorView(), route.getString(R.string.undeliver_stop));
        assertNotNull(text(route).toString(), undeliver);
        undeliver.performClick();
        idle();
        answerDialogs();
        // The first reason in the selection dialog is picked.
        pickFromSelectionDialog(0);

        waitForFragment(route, InTransitFragment.class);
        assertTrue(new ManifestProvider().getStop(0).isUndeliverable());
        // The count grows by one, so the stop was also added again for redelivery.
        assertEquals(stops + 1, stopCount());
    }

    /** A hardware scan of a package of a later stop on the in-transit screen arrives at that stop. */
    @Test
    public void scanPackageGoesToItsStop() throws Exception {
        ShadowBuild.setManufacturer("Zebra");
        ActivityController<RouteActivity> controller = logOn("DEMOMOBILECAST", "2");
        RouteActivity route = controller.get();
        clickPrimary(route);
        waitForFragment(route, StartRouteFragment.class);
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        // A package of stop index 1 is scanned: its first order's ID serves as the barcode.
        Stop second = new ManifestProvider().getStop(1);
        String barcode = new ManifestProvider().getOrdersFor(second).get(0).getOrderId();
        controller.windowFocusChanged(true);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zenverix.mobile.amx.ScanResult")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", barcode));
        idle();
        answerDialogs();

        waitForFragment(route, AtStopFragment.class);
        // Internal stop ID 1 is expected to be the stop that getStop(1) returned, so arrival moved
        // straight to it.
        assertEquals(1, new ManifestProvider().getCurrentStop().getInternalStopId());
    }

    /** A delay added on the way can have its length changed from the menu. */
    @Test
    public void changeDelayLength() throws Exception {
        RouteActivity route = departedRoute("2");
        View add = findText(route.getWindow().getDecorView(), route.getString(R.string.add_delay));
        assertNotNull(text(route).toString(), add);
        add.performClick();
        idle();
        // Confirms the add-delay dialog, then picks the first entry of the following selection
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        pickFromSelectionDialog(0);
        // The new delay becomes the current stop once it is added.
        assertTrue(waitFor(() -> new ManifestProvider().getCurrentStop() != null && new ManifestProvider().getCurrentStop().getType().isDelay(), 10000));
        Stop delay = new ManifestProvider().getCurrentStop();
        // The length is planned depart minus planned arrive, in milliseconds.
        long before = delay.getDepart().getPlanned().getTime() - delay.getArrive().getPlanned().getTime();

        selectMenuItemTitled(route, route.getString(R.string.update_nonserviceable_stop));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TimePicker picker = dialog.findViewById(R.id.length_picker);
        picker.setHour(2);
        picker.setMinute(15);
        dialog.findViewById(R.id.ok_button).performClick();
        idle();

        Stop changed = new ManifestProvider().getStop(delay.getInternalStopId());
        long after = changed.getDepart().getPlanned().getTime() - changed.getArrive().getPlanned().getTime();
        assertNotEquals(before, after);
        // 2 h 15 min is 135 minutes, which is 8,100,000 ms.
        assertEquals((2 * 60 + 15) * 60 * 1000L, after);
    }

    /** Stopping where no stop is planned shows the unknown stop screen; Ignore goes back in transit. */
    @Test
    public void unknownStopIgnored() throws Exception {
        // Small minimum times, so the few fixes sent by dwell already count as a stop and as an
        // unknown stop.
        override("AUTOMINSTOPTIME", "1");
        override("AUTOMINUNKNOWNSTOPTIME", "1");
        override("ALLOWDRIVERTOASSOCIATEUNKNOWNSTOPS", "true");
        gpsOn();
        // The service is started before log on, so it is already running when the route departs.
        startAutoArriveDepart();
        RouteActivity route = departedRoute("AAD");
        // Delivers the service starts requested while departing.
        pump();

        // Fixes at a place with no planned stop, then one timer run, so the service can detect the
        // unknown stop.
        dwell(10.0, 10.0);
        tick();

        assertTrue(waitFor(() -> new ManifestProvider().getRouteState() == Route.State.AtUnknownStop, 20000));
        pump();
        waitForFragment(route, AtUnknownStopFragment.class);
        route.findViewById(R.id.ignore_unknown_stop).performClick();
        idle();

        waitForFragment(route, InTransitFragment.class);
        assertEquals(Route.State.InTransitToStop, new ManifestProvider().getRouteState());
    }

    @After
    public void tearDown() {
        // Activities are finished first, then the static override is cleared so the next test's
        // log on gets default options.
        RouteJobsTest.finishActivities();
        DemoRegionOptionBuilder.clearRegionOptionsOverride();
        _override = null;
        // The app's database outlives one test: the next test starts from a fresh install.
        new com.zenverix.mobile.amx.businesslogic.ManifestManipulator().terminateSession();
        // Services are destroyed only if this test created them.
        if (_autoArriveDepartService != null) {
            _autoArriveDepartService.destroy();
        }
        if (_location != null) {
            _location.destroy();
        }
    }

    // ---- helpers ----

    private static RegionOptions _override;

    /** A region option as the (demo) server sends it at log on. */
    private static void override(String key, String value) {
        // The first override of a test creates the options. Later calls add keys to the same
        // object and register it again.
        if (_override == null) {
            _override = new RegionOptions();
        }
        _override.getSettings().put(key, value);
        DemoRegionOptionBuilder.setRegionOptionsOverride(_override);
    }

    /** As RouteJobsTest.startDemo: storage as the licence step leaves it, then the demo ID typed on the log-on screen. */
    private static ActivityController<RouteActivity> logOn(String id, String password) throws Exception {
        // Both preference stores are cleared: the manager's own store and its internal
        // configuration, reached by reflection. This way no log on from an earlier test is left.
        preferencesOf(ConfigurationManager.getInstance()).edit().clear().commit();
        Field internal = ConfigurationManager.class.getDeclaredField("_internalConfig");
        internal.setAccessible(true);
        preferencesOf(internal.get(ConfigurationManager.getInstance())).edit().clear().commit();
        // The permissions are granted up front, so no permission prompt blocks the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.AMX_DANGEROUS_PERMISSIONS.toArray(new String[0]));
        // Client ID, environment and messaging options are set as the licence step would leave
        // them.
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId("5550000000");
        config.setProductEnvironment(ProductEnvironmentHelper.getEnvironment("environment_ca2"));
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create("http://127.0.0.1:9/"), 1, "R1", ApplicationBrand.Zenverix));

        LogOnActivity logOn = RouteJobsTest.start(Robolectric.buildActivity(LogOnActivity.class));
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        // The log-on activity finishes once log on succeeds. The limit is 20 s.
        assertTrue(waitFor(logOn::isFinishing, 20000));
        // The route screen is built from the intent the log-on activity started.
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class, shadowOf(logOn).getNextStartedActivity());
        RouteJobsTest.start(controller);
        idle();
        answerDialogs();
        return controller;
    }

    private static SharedPreferences preferencesOf(Object manager) throws ReflectiveOperationException {
        // getPreferences is declared on BaseConfigurationManager, so it is looked up there and
        // works for both managers passed in.
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }

    private static ListView routeList(RouteActivity route) {
        View view = route.findViewById(R.id.route_load_route_selection_list_view);
        // The selection view must be shown, or the test fails here.
        assertTrue(view.isShown());
        return view.findViewById(android.R.id.list);
    }

    /** The demo route with its first stop arrived: the at-stop screen. */
    private static RouteActivity atFirstStop(String stops) throws Exception {
        RouteActivity route = departedRoute(stops);
        clickPrimary(route);
        waitForFragment(route, AtStopFragment.class);
        return route;
    }

    private static int stopCount() {
        // All statuses are counted, so stops added for redelivery or suspension raise the count.
        return new ManifestProvider().getManifest(Stop.Status.All).getStops().size();
    }

    /** A browser that opens https addresses. */
    private static void browserInstalled() {
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers both the activity and its filter, so an https view intent resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static void clickRow(View view) {
        View row = view;
        // Climbs the parent chain to the nearest view with a click listener. If none is found, row
        // becomes null and the assertion fails.
        while (row != null && !row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        assertNotNull("clickable row", row);
        row.performClick();
        idle();
    }

    /**
     * A fresh fix the device already has: the route list request takes it as the current position
     * instead of waiting (up to 15 s) for one.
     */
    private static void lastKnownFix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.4);
        location.setLongitude(-76.6);
        location.setAccuracy(5);
        // Time and elapsed time are both taken now, so the fix is fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static void gpsOn() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The auto arrive / depart service as the splash starts it. */
    private void startAutoArriveDepart() {
        Application app = RuntimeEnvironment.getApplication();
        _autoArriveDepartService = Robolectric.buildService(AutoArriveDepartService.class, new Intent(app, AutoArriveDepartService.class)).create();
        // Start ID 1 is used here, and pump continues from 2.
        _autoArriveDepartService.startCommand(0, 1);
    }

    /**
     * The next start ID for pump. It begins at 2 because startAutoArriveDepart uses 1.
     */
    private int _startId = 2;
    /**
     * The number of fixes sent in this test. Only the first one advances the clock by days.
     */
    private int _fixes;
    /**
     * Static, so it counts across tests: the first test with fixes advances 1 day and the next
     * advances 2 more. Each test's first fix therefore lands after any fix stored earlier.
     */
    private static int _testsWithFixes;

    /** Hands the services the app started (by broadcast receivers) to the running services, as the system would. */
    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // Drains every service start the app has requested so far.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents without a component get an empty name and are dropped, like starts of any
            // other service.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // Starts of the auto arrive/depart service are dropped in tests that did not start it.
            if (name.equals(AutoArriveDepartService.class.getName()) && _autoArriveDepartService != null) {
                _autoArriveDepartService.withIntent(intent).startCommand(0, _startId++);
            } else if (name.equals(LocationService.class.getName())) {
                if (_location == null) {
                    _location = Robolectric.buildService(LocationService.class, intent).create();
                }
                _location.withIntent(intent).startCommand(0, _startId++);
            }
        }
        idle();
    }

    /** One GPS fix now, sent by the location manager to the app's receiver, and stored by the location service. */
    private void fix(double latitude, double longitude) throws InterruptedException {
        // The location service keeps the time of its last fix across tests; the first fix of a test comes well after it.
        ShadowSystemClock.advanceBy(_fixes++ == 0 ? Duration.ofDays(++_testsWithFixes) : Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // The time is read after the clock advance, so later fixes lie 6 s apart.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The location manager hands the fix to the app's registered receiver, which starts the
        // location service.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Delivers that start to the location service, which stores the fix.
        pump();
        // Waits until the stored location matches this fix to within 1e-9 degrees.
        assertTrue("fix stored", waitFor(() -> LocationService.getCurrentLocation() != null
                && Math.abs(LocationService.getCurrentLocation().getLatitude() - latitude) < 1e-9
                && Math.abs(LocationService.getCurrentLocation().getLongitude() - longitude) < 1e-9, 10000));
        // Delivers any service started in response to the stored fix.
        pump();
    }

    /** Fixes at one place over a few seconds (longer than the minimum stop time). */
    private void dwell(double latitude, double longitude) throws InterruptedException {
        Thread.sleep(300);
        // Four fixes at one place, each at least 6 s after the previous on the shadow clock, so
        // the dwell outlasts the minimum stop time.
        for (int i = 0; i < 4; i++) {
            fix(latitude, longitude);
            Thread.sleep(500);
        }
    }

    /** Lets the auto arrive / depart timer run once. */
    private void tick() throws InterruptedException {
        // The shadow clock jumps 11 s so the timer comes due. The real sleep gives background
        // threads time to run, and pump delivers any service they start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Thread.sleep(500);
        pump();
    }
}
