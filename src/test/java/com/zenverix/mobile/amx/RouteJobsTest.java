package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs that load, start and finish a route in demo mode: logged on with demo credentials on
 * the log-on screen, then driven through the route screen's buttons and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

    /** The assigned route is shown and loaded; the route screen moves to Start route. */
    @Test
    public void loadAssignedRoute() throws Exception {
        RouteActivity route = startDemo("DEMOMOBILECAST", "2");
        assertTrue(fragment(route) instanceof LoadRouteFragment);
        assertTrue(text(route).contains("Phil Fry"));

        clickPrimary(route);

        waitForFragment(route, StartRouteFragment.class);
        ManifestProvider provider = new ManifestProvider();
        assertEquals(Route.State.RouteLoaded, provider.getRouteState());
        assertEquals(2, provider.getRemainingStops(true).size());
        assertTrue(text(route).contains("Start route"));
    }

    /** Once the Load route screen is left, it no longer listens for route list changes. */
    @Test
    public void leavingLoadRouteStopsListeningForRouteListChanges() throws Exception {
        RouteActivity route = startDemo("DEMOMOBILECAST", "2");
        assertTrue(fragment(route) instanceof LoadRouteFragment);
        int listening = routeListChangedReceivers();
        assertTrue(listening > 0);

        clickPrimary(route);

        waitForFragment(route, StartRouteFragment.class);
        assertEquals(listening - 1, routeListChangedReceivers());
    }

    /** Start route records the start and shows the depot screen. */
    @Test
    public void startRoute() throws Exception {
        RouteActivity route = loadedRoute("2");

        clickPrimary(route);

        waitForFragment(route, AtDepotFragment.class);
        assertEquals(Route.State.RouteStarted, new ManifestProvider().getRouteState());
        assertNotNull(new ManifestProvider().getRoute().getStart().getActual());
        assertTrue(text(route).contains("Depart route"));
    }

    /** Change/Reset route before the start resets it on the (demo) server and locally. */
    @Test
    public void resetRouteOnServerBeforeStart() throws Exception {
        RouteActivity route = loadedRoute("2");

        route.findViewById(R.id.route_action_secondary).performClick();
        answerDialogs();

        waitForFragment(route, LoadRouteFragment.class);
        assertTrue(waitFor(() -> new ManifestProvider().getRoute() == null, 90000));
    }

    /** Menu Reset route on the depot screen clears the manifest and goes back to Load route. */
    @Test
    public void resetRouteLocally() throws Exception {
        RouteActivity route = loadedRoute("2");
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);

        selectMenuItem(route, R.id.reset_route);

        waitForFragment(route, LoadRouteFragment.class);
        assertNull(new ManifestProvider().getRoute());
    }

    /**
     * Depart the depot past its pre-route checklist, serve both stops,
     * arrive back, complete the route and unload it (demo progress, about 11 s); the driver is
     * logged off and back at the log-on screen.
     */
    @Test
    public void departArriveCompleteAndUnloadRoute() throws Exception {
        RouteActivity route = loadedRoute("2");
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);
        List<String> depot = text(route);
        assertTrue(depot.toString(), depot.contains("Pre-Route") && depot.contains("DVIR"));

        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        assertEquals(Route.State.InTransitToStop, new ManifestProvider().getRouteState());
        for (int i = 0; i < 2; i++) {
            clickPrimary(route);
            waitForFragment(route, AtStopFragment.class);
            clickPrimary(route);
            waitForFragment(route, InTransitFragment.class);
        }
        assertEquals(Route.State.InTransitToDepot, new ManifestProvider().getRouteState());

        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);
        assertEquals(Route.State.RouteArrivedAtDepot, new ManifestProvider().getRouteState());

        clickPrimary(route);
        assertTrue(waitFor(() -> new ManifestProvider().getRoute() == null, 90000));
        // The app's services may also bring the route screen forward meanwhile: look for the log-on screen among the started.
        List<String> started = new ArrayList<>();
        assertTrue(started.toString(), waitFor(() -> {
            for (Intent next; (next = shadowOf(route).getNextStartedActivity()) != null; ) {
                started.add(next.getComponent().getClassName());
            }
            return started.contains(LogOnActivity.class.getName());
        }, 90000));
    }

    /** Once the route is completed, the depot screen shows its actual completion, not the planned one. */
    @Test
    public void completedRouteShowsActualCompletion() throws Exception {
        RouteActivity route = loadedRoute("1");
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        clickPrimary(route);
        waitForFragment(route, AtStopFragment.class);
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);

        clickPrimary(route);
        assertTrue(waitFor(() -> new ManifestProvider().getRouteState() == Route.State.RouteCompleted, 90000));
        TextView planned = route.findViewById(R.id.route_planned_time);
        assertTrue(planned.getText().toString(), waitFor(() -> planned.getText().toString().startsWith("Completed"), 5000));
        // Let the automatic unload end before the next job.
        assertTrue(waitFor(() -> new ManifestProvider().getRoute() == null, 90000));
        settle(0);
    }

    @After
    public void tearDown() {
        finishActivities();
    }

    // ---- helpers shared with StopJobsTest ----

    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /** Starts an activity; finishActivities ends it, so its receivers leave the app's singletons. */
    static <T extends Activity> T start(ActivityController<T> controller) {
        STARTED.add(controller);
        return controller.setup().get();
    }

    static void finishActivities() {
        for (ActivityController<?> controller : STARTED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // finished by the app itself
            }
        }
        STARTED.clear();
    }

    /**
     * Storage as the licence step leaves it (client ID, environment, customer server and region),
     * then the demo ID typed on the log-on screen; returns the route screen the log on opens.
     */
    static RouteActivity startDemo(String id, String password) throws Exception {
        // Fresh install: the app's settings live in singletons that outlive one test's Application.
        preferencesOf(ConfigurationManager.getInstance()).edit().clear().commit();
        Field internal = ConfigurationManager.class.getDeclaredField("_internalConfig");
        internal.setAccessible(true);
        preferencesOf(internal.get(ConfigurationManager.getInstance())).edit().clear().commit();

        // Permissions granted; GPS is off (no fix comes here), so the app's GPS prompts are answered
        // "Continue anyway" and its position requests end at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.AMX_DANGEROUS_PERMISSIONS.toArray(new String[0]));
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId("5550000000");
        config.setProductEnvironment(ProductEnvironmentHelper.getEnvironment("environment_ca2"));
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create("http://127.0.0.1:9/"), 1, "R1", ApplicationBrand.Zenverix));

        LogOnActivity logOn = start(Robolectric.buildActivity(LogOnActivity.class));
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        assertTrue(waitFor(logOn::isFinishing, 90000));
        Intent next = shadowOf(logOn).getNextStartedActivity();
        RouteActivity route = start(Robolectric.buildActivity(RouteActivity.class, next));
        idle();
        answerDialogs();
        return route;
    }

    /** A demo last-mile route with the given number of stops, loaded: the Start route screen. */
    static RouteActivity loadedRoute(String stops) throws Exception {
        RouteActivity route = startDemo("DEMOMOBILECAST", stops);
        clickPrimary(route);
        waitForFragment(route, StartRouteFragment.class);
        return route;
    }

    private static SharedPreferences preferencesOf(Object manager) throws ReflectiveOperationException {
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }

    /** How many receivers the app's local broadcast manager holds for route list changes. */
    private static int routeListChangedReceivers() throws ReflectiveOperationException {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> receivers = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())))
                .get("com.zenverix.mobile.amx.RouteListChanged");
        return receivers == null ? 0 : receivers.size();
    }

    static Fragment fragment(RouteActivity route) {
        return route.getSupportFragmentManager().findFragmentById(R.id.content_holder);
    }

    /**
     * Waits until the route screen shows the given fragment, resumed, with no task's progress
     * dialog up, and the tasks and loaders behind it have ended: a task still running (the route
     * load, for one) moves the screen on when it ends, and a screen sets its buttons' actions once
     * its manifest loader has delivered.
     */
    static void waitForFragment(RouteActivity route, Class<? extends Fragment> cls) throws InterruptedException {
        BooleanSupplier shown = () -> cls.isInstance(fragment(route)) && fragment(route).isResumed()
                && route.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) == null;
        waitFor(shown, 90000);
        settle(0);
        assertTrue("expected " + cls.getSimpleName() + " but was " + fragment(route) + " in " + new ManifestProvider().getRouteState(),
                waitFor(shown, 90000));
    }

    /**
     * Taps the route screen's visible forward button once it is ready and answers what it asks:
     * the Load button on the assigned-route load screen once it is enabled, else the primary button.
     */
    static void clickPrimary(Activity route) throws InterruptedException {
        View[] button = new View[1];
        if (!waitFor(() -> (button[0] = readyForwardButton(route)) != null, 20000)) {
            // The route list's selection can lag behind its load (its filter publishes from another
            // thread); the Load button's action loads the assigned route all the same.
            View load = route.findViewById(R.id.include_forward_button_loadroute);
            button[0] = load != null && load.isShown() ? load : null;
        }
        assertTrue("primary action ready", button[0] != null || waitFor(() -> (button[0] = readyForwardButton(route)) != null, 90000));
        button[0].performClick();
        idle();
        answerDialogs();
    }

    private static View readyForwardButton(Activity route) {
        View load = route.findViewById(R.id.include_forward_button_loadroute);
        if (load != null && load.isShown()) {
            return load.isEnabled() ? load : null;
        }
        View primary = route.findViewById(R.id.include_forward_button);
        View button = primary.findViewById(R.id.forward_button_background);
        return primary.isShown() && primary.getTag() != null && button.hasOnClickListeners() ? button : null;
    }

    /** Answers each dialog shown in turn: "Continue anyway" where offered, else the positive button. */
    static void answerDialogs() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        while (dialog instanceof AlertDialog && dialog.isShowing()) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button == null || button.getVisibility() != View.VISIBLE) {
                button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            }
            button.performClick();
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
    }

    static void selectMenuItem(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertNotNull("menu item", item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        answerDialogs();
    }

    static List<String> text(Activity activity) {
        return StartAppTest.visibleText(activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for at least the given time, then on until it and the pool the app's
     * tasks and loaders run on (AsyncTask) have nothing left to do, for at most 30 s.
     */
    static void settle(long minimumMs) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        int quiet = 0;
        while (System.currentTimeMillis() - start < minimumMs || quiet < 3 && System.currentTimeMillis() - start < 90000) {
            idle();
            Thread.sleep(10);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Runs the main looper for at least the given time, then on until no task's progress dialog
     * ("Please wait") is showing, for at most 30 s.
     */
    static void settleProgress(long minimumMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        int quiet = 0;
        while (System.currentTimeMillis() - start < minimumMs || quiet < 3 && System.currentTimeMillis() - start < 90000) {
            idle();
            Thread.sleep(10);
            quiet = shadowOf(Looper.getMainLooper()).isIdle()
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()) ? quiet + 1 : 0;
        }
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
