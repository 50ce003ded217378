/*
 * Drives the app's navigation paths under Robolectric: location card links and map icons, the
 * choice of preferred navigator, the navigation service started on depart, the route screen's menu
 * and GPS prompt, arrival broadcasts and a refused driver id. Each test starts from freshInstall
 * with permissions granted, then builds a card with card and location, or a route in transit with
 * demoRouteInTransit. Intents are read from the shadow application's started-activity queue,
 * mostly through waitForStarted, which drains that queue until a match appears.
 */
package com.zenverix.mobile.amx.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.TestSupport.freshInstall;
import static com.zenverix.mobile.amx.TestSupport.install;
import static com.zenverix.mobile.amx.TestSupport.launcherFilter;
import static com.zenverix.mobile.amx.TestSupport.preferences;
import static com.zenverix.mobile.amx.TestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.Main;
import com.zenverix.mobile.amx.NavigationInvalidWorkerIdActivity;
import com.zenverix.mobile.amx.NavigationLaunchingActivity;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.amx.ui.widget.ServiceLocationDetailsView;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.standin.MessagingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

/**
 * Navigation jobs. No navigation app is on this machine: each job runs to what the app shows
 * then, and for the navigators driven by intents a test installs the app and checks the intent sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Package names passed to install. GOOGLE gets a view filter and NAVGE a launcher filter in
     * the tests that install them.
     */
    private static final String GOOGLE = "com.google.android.apps.maps";
    private static final String NAVGE = "com.telogis.nav6";

    /**
     * The application of the current run, set anew in setUp before every test.
     */
    private Application _app;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        freshInstall();
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        // As the start-up options refresh does, so no choice is kept from an earlier test.
        Navigator.invalidatePreferredNavigator();
    }

    /** With no navigation app, the address link of a location card ends in the "unable to navigate" message. */
    @Test
    public void navigateWithNoNavigatorInstalled() throws Exception {
        // clickLink asserts that this card, built with an empty Address, shows exactly one
        // clickable address link.
        ServiceLocationDetailsView card = card(location(new Address()));

        clickLink(card);
        // The toast may be posted rather than shown at once, so waitFor idles the main looper
        // until one exists.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(_app.getString(R.string.unable_to_handle_navigation_request), ShadowToast.getTextOfLatestToast());
        // The failed attempt leaves NoNavigator as the preferred navigator.
        assertTrue(Navigator.getPreferredNavigator(_app) instanceof NoNavigator);
    }

    /** With Google Maps installed, the address link sends it the driving directions intent. */
    @Test
    public void navigateWithGoogleMaps() throws Exception {
        install(GOOGLE, viewFilter("http", "maps.google.com"));
        ServiceLocationDetailsView card = card(location(new Address()));

        clickLink(card);
        // Only a started activity with ACTION_VIEW is accepted. Any other started intent is
        // dropped from the queue.
        Intent sent = waitForStarted(Intent.ACTION_VIEW);

        // The coordinate 40500000, -75250000 appears as 40.500000 and -75.250000, with six
        // decimals and the comma encoded as %2C inside daddr.
        assertEquals("http://maps.google.com/maps?daddr=40.500000%2C-75.250000&directionsmode=driving", sent.getDataString());
        // The flag is tested by bit mask, so other flags on the intent do not matter.
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The map icon of a location card opens the location in view mode. */
    @Test
    public void viewLocationOnMap() throws Exception {
        install(GOOGLE, viewFilter("http", "maps.google.com"));
        ServiceLocationDetailsView card = card(location(new Address()));

        card.findViewById(R.id.map_location).performClick();

        // No wait is used: getNextStartedActivity returns null if the click has not started an
        // activity yet, and the test then fails on getAction.
        Intent sent = shadowOf(_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        Uri uri = sent.getData();
        // The same coordinate as the link, unencoded, goes in the q parameter, with zoom 19.
        assertEquals("40.500000,-75.250000", uri.getQueryParameter("q"));
        assertEquals("19", uri.getQueryParameter("zoom"));
    }

    /** The preferred navigator is the first installed in the app's order, and is kept until invalidated. */
    @Test
    public void preferredNavigatorFollowsOrderAndIsKept() throws Exception {
        install(GOOGLE, viewFilter("http", "maps.google.com"));
        assertEquals("com.zenverix.mobile.GoogleNavigator", Navigator.getPreferredNavigator(_app).getName());

        install("com.waze", viewFilter("waze", null));
        // The chosen navigator is cached, so a newly installed app does not change it until
        // invalidatePreferredNavigator runs.
        assertEquals("com.zenverix.mobile.GoogleNavigator", Navigator.getPreferredNavigator(_app).getName());
        Navigator.invalidatePreferredNavigator();
        // WazeNavigator now wins over GoogleNavigator, so it comes earlier in the app's order.
        assertEquals("WazeNavigator", Navigator.getPreferredNavigator(_app).getClass().getSimpleName());

        install(NAVGE, launcherFilter());
        Navigator.invalidatePreferredNavigator();
        // NavGeNavigator wins over both, so the order shown is NavGeNavigator, then WazeNavigator,
        // then GoogleNavigator.
        assertEquals("NavGeNavigator", Navigator.getPreferredNavigator(_app).getClass().getSimpleName());
    }

    /** The CoPilot app without its SDK is driven by its URI; the SDK navigator and its licence steps are never used. */
    @Test
    public void coPilotWithoutSdkUsesUri() throws Exception {
        install("com.alk.copilot.mapviewer", viewFilter("copilot", null));
        ServiceLocationDetailsView card = card(location(new Address()));

        clickLink(card);
        Intent sent = waitForStarted(Intent.ACTION_VIEW);

        assertEquals("copilot", sent.getData().getScheme());
        // Unlike the GOOGLE link, lat carries the raw coordinate 40500000, not 40.500000.
        assertEquals("40500000", sent.getData().getQueryParameter("lat"));
        assertEquals("com.alk.copilot.mapviewer", Navigator.getPreferredNavigator(_app).getName());
    }

    /** Departing with auto-navigation on starts the navigation service; with no navigator it says so and closes its progress screen. */
    @Test
    public void autoNavigationAfterDepart() throws Exception {
        // With the AUTONAVONPRIMARY rule on, departing queues a start of NavigationService.
        demoRouteInTransit("AUTONAVONPRIMARY");

        Intent service = shadowOf(_app).getNextStartedService();
        assertEquals(NavigationService.class.getName(), service.getComponent().getClassName());
        // The shadow only records the service start. Building the service with the same intent and
        // calling startCommand with flags 0 and start id 1 runs its command.
        Robolectric.buildService(NavigationService.class, service).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(_app.getString(R.string.unable_to_handle_navigation_request), ShadowToast.getTextOfLatestToast());

        // Besides the toast, the service starts NavigationLaunchingActivity as a progress screen,
        // which must close itself when no navigator is found.
        Intent launching = shadowOf(_app).getNextStartedActivity();
        assertEquals(NavigationLaunchingActivity.class.getName(), launching.getComponent().getClassName());
        Activity progress = Robolectric.buildActivity(NavigationLaunchingActivity.class, launching).setup().get();
        // isFinishing turns true once the activity calls finish, which may happen in posted work;
        // hence the wait.
        waitFor(progress::isFinishing);
    }

    /** "Enter navigation" on the load-route screen logs the driver into NavGE. */
    @Test
    public void enterNavigationLogsIntoNavGe() throws Exception {
        install(NAVGE, launcherFilter());
        // This log on gives the employee whose id is expected as driverid below.
        new ManifestManipulator().requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class,
                RouteActivity.getIntent(_app, Route.State.NoRouteLoaded, Route.Type.Invalid)).setup().get();
        // Idling lets the screen's start-up work run first. Clearing the queue afterwards means
        // waitForStarted(null) sees only what the menu item starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(_app).clearNextStartedActivities();

        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.enter_navigation);
        assertNotNull("no Enter navigation menu item", item);
        // The item is dispatched through onMenuItemSelected, as the options panel would do it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Intent sent = waitForStarted(null);

        // The intent is explicit: its component names the NAVGE package, and its extras carry
        // command "login" and the employee id as driverid.
        assertEquals(NAVGE, sent.getComponent().getPackageName());
        assertEquals("login", sent.getStringExtra("command"));
        assertEquals(new ManifestProvider().getEmployee().getId(), sent.getStringExtra("driverid"));
    }

    /** NavGE's arrival broadcast arrives the stop and brings the app to the front. */
    @Test
    public void navigatorArrivalArrivesStop() throws Exception {
        // With ENABLENAVTRIGGEREDAUTOARRIVE on, the route is in transit. The queue is cleared so
        // that the next started activity is the one the broadcast causes.
        Stop next = demoRouteInTransit("ENABLENAVTRIGGEREDAUTOARRIVE");
        shadowOf(_app).clearNextStartedActivities();

        _app.sendBroadcast(new Intent("com.dorderix.otnav.BroadcastArrivedAtDestination")
                .putExtra("RouteName", String.valueOf(next.getInternalStopId()))
                .putExtra("Latitude", 40500000).putExtra("Longitude", -75250000)
                .putExtra("Timestamp", "2026-01-05T10:00:00Z"));
        // Broadcast delivery runs on the main looper, so the looper is idled before the stop is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new ManifestProvider().getStop(next.getInternalStopId()).isArrived());
        assertEquals(Main.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A driver id NavGE cannot take is shown to the driver and the navigation is refused. */
    @Test
    public void navGeRefusesInvalidDriverId() throws Exception {
        // This log on goes through MessagingStandIn with driver D1 instead of the demo
        // credentials. The server is stopped in finally, so it runs only for the log on.
        MessagingStandIn server = new MessagingStandIn(0);
        server.start();
        try {
            ConfigurationManager config = ConfigurationManager.getInstance();
            config.setClientId("5550000000");
            config.setMessagingClientOptions(new MessagingClientOptions(URI.create(server.getUrl()), 1, "R1", ApplicationBrand.Zenverix));
            new ManifestManipulator().requestLogOn(new UserCredentials("D1", "pw1"));
        } finally {
            server.stop();
        }
        // NAVGE is installed only after the log on. The card link is what triggers navigation.
        install(NAVGE, launcherFilter());
        ServiceLocationDetailsView card = card(location(new Address()));

        clickLink(card);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // D1 is refused: a toast says so, and NavigationInvalidWorkerIdActivity is started.
        assertEquals(_app.getString(R.string.invalid_worker_id_for_navigation), ShadowToast.getTextOfLatestToast());

        Intent shown = shadowOf(_app).getNextStartedActivity();
        assertEquals(NavigationInvalidWorkerIdActivity.class.getName(), shown.getComponent().getClassName());
        Activity error = Robolectric.buildActivity(NavigationInvalidWorkerIdActivity.class, shown).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the navge_invalid_driver_id text formatted with the driver id
        // D1.
        assertEquals(String.format(_app.getString(R.string.navge_invalid_driver_id), "D1"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handling is idled through before the activity is checked as
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.isFinishing());
    }

    /** With GPS off, the route screen offers the location settings. */
    @Test
    public void gpsOffOffersSettings() throws Exception {
        // GPS is switched off before the route screen is built.
        shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IntentFilter settings = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        // A package whose activity takes ACTION_LOCATION_SOURCE_SETTINGS with the DEFAULT category
        // is installed, so the settings intent resolves.
        install("com.android.settings", settings);
        new ManifestManipulator().requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));

        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class,
                RouteActivity.getIntent(_app, Route.State.NoRouteLoaded, Route.Type.Invalid)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = gpsDialog();
        assertNotNull("no GPS prompt", dialog);
        // An activity's own startActivity is recorded on its shadow and the application's on the
        // app shadow. Both queues are cleared so that only the button's intent is left.
        shadowOf(_app).clearNextStartedActivities();
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The intent is read from the activity shadow, where the dialog's start is recorded.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, sent.getAction());
    }

    /**
     * Returns the shown AlertDialog titled with gps_is_disabled, or null. The title is found by
     * the appcompat alertTitle id because these are androidx dialogs, and dialogs no longer
     * showing are skipped.
     */
    private AlertDialog gpsDialog() {
        String title = _app.getString(R.string.gps_is_disabled);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                if (titleView != null && title.contentEquals(titleView.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /**
     * Demo log on first route loaded with the given rule switched on, started and departed: in
     * transit to its first stop, which is returned.
     */
    private static Stop demoRouteInTransit(String rule) throws Exception {
        // The steps run in this order: log on, load the first loadable route, switch the rule on,
        // start, then depart.
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));
        ManifestProvider provider = new ManifestProvider();
        Employee employee = provider.getEmployee();
        // get(0) takes the first loadable route and throws if the list is empty.
        manipulator.requestLoadRoute(employee, manipulator.requestAvailableRoutes(employee, RetrieveRoutesType.LoadableRoutes,
                new ArrayList<>()).get(0), new ArrayList<>(), false);
        // The rule is written as the string "true" into the main settings, after the route load
        // and before start and depart.
        preferences(ConfigurationManager.getInstance()).edit().putString(rule, "true").commit();
        manipulator.startRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        manipulator.departRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        // A start or depart that did not take effect fails here rather than in the calling test.
        assertEquals(Route.State.InTransitToStop, provider.getRouteState());
        // Returns the stop the route is now in transit to.
        return provider.getCurrentOrNextStop(provider.getRoute());
    }

    private static ServiceLocation location(Address address) {
        // Coordinate 40500000, -75250000 is what the tests expect as 40.500000,-75.250000 in map
        // URIs and as 40500000 in the lat parameter.
        return new ServiceLocation(new PrimaryKey(), new PrimaryKey(), "R1", "L1", "CUST", "Acme", address,
                new Coordinate(40500000, -75250000), 0.1, new PhoneNumber(), new PhoneNumber(), "", "", "", new UserDefined(),
                null, new ArrayList<>());
    }

    /** A location card as the route screens show it, in a screen of the app's theme. */
    private static ServiceLocationDetailsView card(ServiceLocation location) {
        // A host activity built through setup serves as the card's context and content view.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ServiceLocationDetailsView card = new ServiceLocationDetailsView(activity, null);
        activity.setContentView(card);
        // Navigation is switched on before the location is bound.
        card.setIsNavigationAllowed(true);
        card.setDataEntity(location);
        return card;
    }

    private static void clickLink(ServiceLocationDetailsView card) {
        TextView address = card.findViewById(R.id.location_address);
        Spanned text = (Spanned) address.getText();
        // Exactly one ClickableSpan must cover the address text. Its onClick is called directly
        // rather than through a touch.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(address);
    }

    private static IntentFilter viewFilter(String scheme, String host) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT is added because an implicit activity intent only matches filters that carry
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (host != null) {
            // A null port matches any port. With host null, no authority is added and any host
            // matches.
            filter.addDataAuthority(host, null);
        }
        return filter;
    }

    /** Waits for the app to start an activity (with the given action, if any) and returns its intent. */
    private Intent waitForStarted(String action) throws InterruptedException {
        // A one-element array holds the match because the lambda cannot assign a local. Each poll
        // takes one started intent, and intents that do not match are discarded, not put back.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(_app).getNextStartedActivity();
            // A null action accepts the first started activity of any kind.
            if (next != null && (action == null || action.equals(next.getAction()))) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
