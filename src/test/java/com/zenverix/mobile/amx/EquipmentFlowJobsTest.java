/*
 * Robolectric tests that run equipment jobs from end to end. They hook and drop trailers through
 * the drop/hook screen and its dialogs, and check how compliance features behave when the
 * compliance app is absent. They also check the equipment sent in a route load request to a
 * MessagingStandIn server, and the vehicle details handed to a navigation app. Every test starts
 * after freshInstall with the listed permissions granted, and internal preferences are cleared
 * afterwards so a switched-on setting cannot carry into the next test. The helpers open the
 * drop/hook screen through TrailerDropHookAction, walk the "New item" dialogs and read assigned
 * equipment back from ManifestProvider, so the assertions check stored state as well as the UI.
 * Several steps poll with waitFor because the screens do their work off the test thread.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.ItemJobsTest.idle;
import static com.zenverix.mobile.amx.ItemJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.TestSupport.freshInstall;
import static com.zenverix.mobile.amx.TestSupport.internalPreferences;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService;
import com.zenverix.mobile.amx.tasks.RequestNavigationTask;
import com.zenverix.mobile.amx.ui.actions.StartComplianceModuleAction;
import com.zenverix.mobile.amx.ui.actions.TrailerDropHookAction;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;
import com.zenverix.standin.MessagingStandIn;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Equipment jobs that run through their screens, tasks and services. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentFlowJobsTest {

    /**
     * The Robolectric application; its shadow records started activities and services, and gives
     * the package manager and system services the tests configure.
     */
    private Application _app;

    @Before
    public void setUp() throws Exception {
        // The application is fetched first so that freshInstall and the permission grant below act
        // on the same instance the tests later inspect.
        _app = RuntimeEnvironment.getApplication();
        freshInstall();
        // Permissions are granted on the shadow application up front, so the permission checks
        // made by the screens, tasks and services under test pass without a prompt.
        shadowOf(_app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Runs even when a test fails, so preference flags such as those set by
     * enableComplianceIntegration never reach the next test.
     */
    @After
    public void tearDown() throws Exception {
        // commit() writes synchronously, so the clear is finished before the next test's setUp
        // runs.
        internalPreferences().edit().clear().commit();
    }

    /** "New item" → look up a trailer by name hooks the chosen match; "Remove" then drops it as empty. */
    @Test
    public void hookByLookupThenDrop() throws Exception {
        // Places the app at the long-haul demo's stop, so the drop/hook screen has a trip to
        // attach trailers to.
        ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoLongHaulCredentials());
        // The screen is built from the intent that TrailerDropHookAction starts, so it gets the
        // same extras as in the app.
        EquipmentDropHookActivity screen = openDropHook();

        // Option 0 of the "New item" list is the lookup hook; hookUnlisted uses option 1 to type
        // an id with no lookup.
        AlertDialog dialog = hookDialog(screen, 0);
        ((EditText) dialog.findViewById(R.id.equipment_id_input)).setText("TRA");
        dialog.findViewById(R.id.search_equipment_button).performClick();
        // The lookup finishes asynchronously, and the positive button is enabled only once matches
        // are in the picker, so waiting on it means a match is selected.
        waitFor(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The selected identity is kept so the test can look up that exact id among the assigned
        // equipment, both after the hook and after the drop.
        EquipmentIdentity chosen = (EquipmentIdentity) ((Spinner) dialog.findViewById(R.id.equipment_picker)).getSelectedItem();
        ItemJobsTest.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // Hooking is stored in the background, so the test polls ManifestProvider until the chosen
        // id is assigned.
        waitFor(() -> assigned(chosen.getId()) != null);
        ListView list = list(screen);
        assertEquals(1, list.getAdapter().getCount());

        // A row view built by the adapter becomes the target view of the AdapterContextMenuInfo
        // that contextItem returns, with position 0, which is the only hooked trailer.
        View row = list.getAdapter().getView(0, null, list);
        screen.onContextItemSelected(contextItem(R.id.remove_equipment, row));
        idle();
        // Removing asks whether the trailer is empty, and the test finds that prompt's label among
        // the screen's visible text.
        assertTrue(StartAppTest.visibleText(screen).contains(screen.getString(R.string.trailer_is_empty_label)));
        // The positive button on the latest dialog answers the prompt, so the trailer is dropped
        // as empty.
        ItemJobsTest.clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The drop is polled until the id is gone from the store; only then is the list count
        // checked.
        waitFor(() -> assigned(chosen.getId()) == null);
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A lookup needs three characters; an unlisted trailer is hooked under its upper-cased id,
     * and the same trailer cannot be hooked twice.
     */
    @Test
    public void hookRules() throws Exception {
        // Same starting point as hookByLookupThenDrop: the long-haul demo's stop with an empty
        // trailer list.
        ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoLongHaulCredentials());
        EquipmentDropHookActivity screen = openDropHook();

        AlertDialog lookup = hookDialog(screen, 0);
        ((EditText) lookup.findViewById(R.id.equipment_id_input)).setText("AB");
        // "AB" is one character short of three, so the search is refused with a toast, and with no
        // matches the positive button stays disabled.
        lookup.findViewById(R.id.search_equipment_button).performClick();
        idle();
        assertEquals(screen.getString(R.string.equipment_id_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(lookup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Dismissing the dialog makes the next hookDialog call return its own dialog as the latest
        // one.
        lookup.dismiss();

        // Option 1 hooks a typed id. The lower-case "tr12" is stored as "TR12", which the wait on
        // the next line proves.
        hookUnlisted(screen, "tr12");
        waitFor(() -> assigned("TR12") != null);

        // Typing the same id again, already upper case, is rejected with the "trailer exists"
        // toast.
        hookUnlisted(screen, "TR12");
        assertEquals(screen.getString(R.string.trailer_exists_message), ShadowToast.getTextOfLatestToast());
        // The store, not just the toast, must still hold exactly one trailer after the duplicate
        // attempt.
        assertEquals(1, new ManifestProvider().getAssignedEquipment().size());
    }

    /**
     * With the compliance integration on but the compliance app not installed, the load screen
     * shows no DVIR button and no "No compliant equipment" option, and the DVIR action does nothing.
     */
    @Test
    public void complianceAppMissing() throws Exception {
        // Only preference flags are set; no compliance package is installed in Robolectric's
        // package manager, so the app sees the integration on but the app missing.
        enableComplianceIntegration();
        // Logon comes before RouteActivity is built, so the screen opens for a logged-on driver.
        new ManifestManipulator().requestLogOn(DemoFactory.createDemoMobileCastCredentials());
        // NoRouteLoaded with Route.Type.Invalid opens the load-route state of the screen, where
        // the DVIR button and the menu option would appear.
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class,
                RouteActivity.getIntent(_app, Route.State.NoRouteLoaded, Route.Type.Invalid)).setup().get();
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.loadroute_compliance_module_message_button).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // findItem returns null, so the option is left out of the menu entirely, not merely
        // hidden.
        assertNull(menu.findItem(R.id.no_compliant_equipment_available));

        // Any toast seen after this reset can only come from the action below.
        ShadowToast.reset();
        new StartComplianceModuleAction(_app, StartComplianceModuleAction.ComplianceModuleAction.PRE_TRIP_DVIR,
                R.string.compliance_module_pre_route_dvir_is_required).onClick();
        // The action's task runs on the serial AsyncTask executor: wait until it has ended.
        CountDownLatch ended = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in the order they were queued, so this
        // countDown runs only after the action's task has ended; the 30-second bound stops a stuck
        // task from hanging the test.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        idle();
        // No toast and no started activity together show the action did nothing.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    /** The compliance app's event service, started as the app starts it, stops itself when the app is missing. */
    @Test
    public void trailerEventsNeedTheComplianceApp() throws Exception {
        // The compliance integration is on and no compliance package is installed.
        enableComplianceIntegration();
        // In Robolectric, start only records the service intent on the shadow application; the
        // service is run by hand below.
        XRSCallbackSubscriptionService.start(_app);
        Intent started = shadowOf(_app).getNextStartedService();
        assertEquals(XRSCallbackSubscriptionService.class.getName(), started.getComponent().getClassName());
        // Building the service from the recorded intent delivers the same extras; startCommand(0,
        // 1) calls onStartCommand with flags 0 and start id 1.
        Service service = Robolectric.buildService(XRSCallbackSubscriptionService.class, started).create().startCommand(0, 1).get();
        // The service stops itself because the compliance app is not installed.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Equipment still assigned from before is sent with the route load request that the load
     * screen's primary button makes (outside demo, against the messaging stand-in).
     */
    @Test
    public void assignedEquipmentGoesWithRouteLoad() throws Exception {
        // Port 0 lets the server pick a free port; getUrl then gives the address the client is
        // pointed at.
        MessagingStandIn server = new MessagingStandIn(0);
        server.start();
        try {
            ConfigurationManager config = ConfigurationManager.getInstance();
            config.setClientId("5550000000");
            // The messaging options send the client's requests to this server; the other arguments
            // are passed as they stand.
            config.setMessagingClientOptions(new MessagingClientOptions(URI.create(server.getUrl()), 1, "R1", ApplicationBrand.Zenverix));
            ManifestManipulator manipulator = new ManifestManipulator();
            // resetRoute followed by logon with plain, non-demo credentials keeps the app out of
            // demo mode, so requests really travel to the server.
            manipulator.resetRoute();
            manipulator.requestLogOn(new UserCredentials("D1", "pw1"));
            // The driver id is set directly as well as through logon.
            config.setDriverId("D1");
            // A region option as the server sends it.
            config.updateUserSettings(Collections.singletonMap("ALLOWDRIVERTOUPDATEEQUIPMENT", "true"), false);
            // TR77 is hooked before the load screen opens; this is the "assigned from before"
            // equipment the request must carry.
            manipulator.performEquipmentDropHook(new EquipmentDropHookInfo(new EquipmentIdentity("TR77", null), false, true));

            // The route list request sends the device's last GPS fix.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.29);
            fix.setLongitude(-76.61);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            // simulateLocation makes this the shadow LocationManager's last known GPS fix. Its
            // wall-clock and elapsed-realtime times are set to now, so the fix has almost no age.
            shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

            RouteActivity activity = Robolectric.buildActivity(RouteActivity.class,
                    RouteActivity.getIntent(_app, Route.State.NoRouteLoaded, Route.Type.Invalid)).setup().get();
            View load = activity.findViewById(R.id.include_forward_button_loadroute);
            // The route list arrives from the server first: "RT100" must be shown and the load
            // button must be visible and enabled before it is clicked.
            waitFor(() -> StartAppTest.visibleText(activity).toString().contains("RT100") && load.isShown() && load.isEnabled());
            load.performClick();
            idle();
            // A confirmation dialog may or may not follow the click; when one is showing it is
            // accepted, so the load goes ahead either way.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                ItemJobsTest.clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            }
            // The load request is sent in the background, so the test polls the server's received
            // messages.
            waitFor(() -> routeLoadRequest(server) != null);
            List<EquipmentIdentity> sent = routeLoadRequest(server).getEquipment();
            // Exactly one identity is sent, and it is TR77, so the hooked trailer is neither lost
            // nor doubled.
            assertEquals(1, sent.size());
            assertEquals("TR77", sent.get(0).getId());
            // A finished load replaces the content with StartRouteFragment.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_holder) instanceof StartRouteFragment);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Navigating with NavGE passes the assigned trailer as the vehicle; its type has no
     * dimensions, so the driver gets the "missing dimensions" notification.
     */
    @Test
    public void vehicleProfileForNavigation() throws Exception {
        // The stop returned by arriveAtDemoStop becomes the navigation destination below.
        Stop stop = ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoLongHaulCredentials());
        // Registers a package with a launchable main activity, so it can be found as a navigation
        // app and launched.
        install("com.telogis.nav6");
        // Drops any navigator choice made before the install, so the newly installed app can be
        // picked.
        Navigator.invalidatePreferredNavigator();
        // TR55 is hooked, so it is the vehicle id the navigation intent must carry.
        new ManifestManipulator().performEquipmentDropHook(new EquipmentDropHookInfo(new EquipmentIdentity("TR55", null), false, true));
        // Clears activities started so far, so the next one polled is the navigation launch.
        shadowOf(_app).clearNextStartedActivities();

        // A bare FragmentActivity is enough to host the task.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new RequestNavigationTask(host, new Destination(stop)).execute();
        // A one-element array lets the lambda store the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(_app).getNextStartedActivity()) != null);

        assertEquals("com.telogis.nav6", sent[0].getComponent().getPackageName());
        assertEquals("TR55", sent[0].getStringExtra("vehicleid"));
        // The "ft" dimension unit is sent even though the trailer's type has no dimensions.
        assertEquals("ft", sent[0].getStringExtra("dimensionunits"));
        NotificationManager notifications = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 3 must be posted, which the method comment above describes as the
        // missing-dimensions warning.
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    // ---------------------------------------------------------------------------------------

    private EquipmentDropHookActivity openDropHook() {
        // A bare FragmentActivity serves as the launcher. TrailerDropHookAction starts the screen
        // from it, and the recorded intent is used to build the real screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new TrailerDropHookAction(host).onClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        EquipmentDropHookActivity screen = Robolectric.buildActivity(EquipmentDropHookActivity.class, intent).setup().get();
        // idle lets the screen's startup work finish before the caller looks at its list.
        idle();
        return screen;
    }

    /** "New item", then the hook option at this position; returns the hook dialog it opens. */
    private static AlertDialog hookDialog(EquipmentDropHookActivity screen, int option) {
        // The "New item" menu item opens a list dialog of hook options.
        shadowOf(screen).clickMenuItem(R.id.menu_new_item);
        idle();
        // Clicking the option at this index replaces the option list with the hook dialog, which
        // is then the latest dialog.
        ItemJobsTest.clickListItem(ShadowDialog.getLatestDialog(), option);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void hookUnlisted(EquipmentDropHookActivity screen, String id) {
        // Option 1 is the hook by typed id with no lookup. The positive click below stores or
        // rejects the id with no wait, so callers poll or check a toast.
        AlertDialog dialog = hookDialog(screen, 1);
        ((EditText) dialog.findViewById(R.id.equipment_id_input)).setText(id);
        ItemJobsTest.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static ListView list(EquipmentDropHookActivity screen) {
        // The trailer list lives in the ListFragment placed in fragment_container.
        return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    private static RoboMenuItem contextItem(int id, View row) {
        // The screen reads the context menu info to know which row was chosen. The override
        // supplies the given row at position 0 with id 0, so callers can only target the first
        // row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }

    private static Equipment assigned(String id) {
        // A linear scan of the stored assigned equipment that returns null when the id is absent,
        // so waitFor can poll for either hooked or dropped.
        for (Equipment equipment : new ManifestProvider().getAssignedEquipment()) {
            // The match is exact and case-sensitive, so callers pass the stored upper-case form,
            // such as "TR12".
            if (id.equals(equipment.getId())) {
                return equipment;
            }
        }
        return null;
    }

    private static RouteLoadRequestMessage routeLoadRequest(MessagingStandIn server) {
        // Returns the first RouteLoadRequest in the order the server received messages, or null
        // while none has arrived.
        for (MessagingStandIn.Received received : server.getReceived()) {
            if (received.getType() == MessageType.RouteLoadRequest) {
                return (RouteLoadRequestMessage) received.getMessage();
            }
        }
        return null;
    }

    /**
     * Builds a PackageInfo whose applicationInfo carries the same package name, then installs it
     * in the shadow package manager.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(_app.getPackageManager()).installPackage(info);
        // The activity is named after the package plus ".MainActivity", and its MAIN/LAUNCHER
        // filter lets a launch intent for the package resolve.
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** As the settings screen switches the compliance integration on. */
    private static void enableComplianceIntegration() throws ReflectiveOperationException {
        // Both the override and the integration flag must be true; commit writes them
        // synchronously, before any screen reads them.
        internalPreferences().edit().putBoolean("key_integration_override_enabled", true).putBoolean("key_xrs_is_enabled", true).commit();
    }
}
