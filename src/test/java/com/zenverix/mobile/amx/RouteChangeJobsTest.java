package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.GroupStopSelectionAction;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Group stops, stop transfer, route tender and the other route changes, in demo mode entered as
 * the app enters it: a demo id typed on the log on screen, behind the stored licence step.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteChangeJobsTest {

    @Before
    public void setUp() throws Exception {
        // The app's settings live in singletons that outlive one test's Application.
        preferencesOf(ConfigurationManager.getInstance()).edit().clear().commit();
        Field field = ConfigurationManager.class.getDeclaredField("_internalConfig");
        field.setAccessible(true);
        preferencesOf(field.get(ConfigurationManager.getInstance())).edit().clear().commit();
        // The database too: a fresh install.
        new ManifestManipulator().terminateSession();
        // Storage as the licence step leaves it.
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId("5550000000");
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create("http://127.0.0.1:9/"), 1, "R1", ApplicationBrand.Zenverix));
        config.setProductEnvironment(ProductEnvironmentHelper.getEnvironment("environment_ca2"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** R41, R43: at a stop, group the next stop with it and arrive; then depart the group. */
    @Test
    public void createArriveAndDepartGroupStop() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        loadStartDepartArrive(route);
        assertEquals("AtStopFragment", fragment(route));

        new GroupStopSelectionAction(route).onClick();
        StopListActivity list = launch(StopListActivity.class, shadowOf(route).getNextStartedActivity());
        for (View box : views(list.getWindow().getDecorView(), R.id.stop_check_box)) {
            if (!((android.widget.CheckBox) box).isChecked()) {
                box.performClick();
                break;
            }
        }
        list.findViewById(R.id.include_forward_button).performClick();
        confirm();
        assertTrue(list.isFinishing());
        assertEquals(2, new ManifestProvider().getCurrentStops().size());

        route = reopen(route);
        assertEquals("AtGroupStopFragment", fragment(route));
        primary(route);
        assertEquals("InTransitFragment", fragment(route));
        assertEquals(0, new ManifestProvider().getCurrentStops().size());
    }

    /** R44: at the depot, menu Transfer stops, pick a stop, transfer it to a child route. */
    @Test
    public void transferStops() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        load(route);
        primary(route);
        assertEquals("AtDepotFragment", fragment(route));

        menu(route, R.id.transfer_stops);
        StopListActivity list = launch(StopListActivity.class, shadowOf(route).getNextStartedActivity());
        views(list.getWindow().getDecorView(), R.id.stop_check_box).get(0).performClick();
        list.findViewById(R.id.include_forward_button).performClick();
        idle();
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(RouteSelectionForStopTransferActivity.class.getName(), pick.getComponent().getClassName());
        RouteSelectionForStopTransferActivity routes = launch(RouteSelectionForStopTransferActivity.class, pick);
        int before = new ManifestProvider().getRemainingStops(true).size();
        routes.findViewById(R.id.include_forward_button).performClick();  // to a new route
        idle();
        confirm();
        assertTrue(routes.isFinishing());
        assertEquals(before - 1, new ManifestProvider().getRemainingStops(true).size());
    }

    /** R55, R56: tracking only: start work goes on duty, end work goes off duty again. */
    @Test
    public void trackingOnlyStartAndEndWork() throws Exception {
        RouteActivity route = logOn("DEMOTRACKING", "");
        assertEquals("TrackingOnlyFragment", fragment(route));
        assertTrue(StartAppTest.visibleText(route).contains("Off duty"));

        primary(route);
        confirm();
        assertTrue(StartAppTest.visibleText(route).contains("On duty"));

        primary(route);
        confirm();
        List<String> text = StartAppTest.visibleText(route);
        assertTrue(text.toString(), text.contains("Off duty") && text.contains("Start work"));
    }

    // ---- helpers

    /** Types the demo id on the log on screen as the driver does and opens the route screen. */
    private static RouteActivity logOn(String id, String password) throws Exception {
        LogOnActivity logOn = launch(LogOnActivity.class, null);
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        Intent[] next = new Intent[1];
        RouteJobsTest.waitFor(() -> (next[0] = shadowOf(logOn).getNextStartedActivity()) != null, 90000);
        assertTrue(ConfigurationManager.getInstance().isDemo());
        RouteActivity route = launch(RouteActivity.class, next[0]);
        idle();
        return route;
    }

    private static void loadStartDepartArrive(RouteActivity route) throws Exception {
        load(route);
        primary(route);  // start route
        primary(route);  // depart route
        primary(route);  // arrive stop 1, confirming its alert once shown
        for (int i = 0; i < 20 && !"AtStopFragment".equals(fragment(route)); i++) {
            confirm();
            idle();
        }
    }

    /** Taps the load screen's Load button once the route list has arrived and enabled it. */
    private static void load(Activity route) throws Exception {
        assertTrue("Load enabled", RouteJobsTest.waitFor(() -> {
            View load = route.findViewById(R.id.include_forward_button_loadroute);
            return load != null && load.isShown() && load.isEnabled();
        }, 90000));
        route.findViewById(R.id.include_forward_button_loadroute).performClick();
        idle();
    }

    private static RouteActivity reopen(RouteActivity route) throws Exception {
        return launch(RouteActivity.class, new Intent(route, RouteActivity.class));
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void primary(Activity route) throws Exception {
        View button = route.findViewById(R.id.include_forward_button);
        // The route screen's tasks run on background threads: wait for the button they show.
        for (int i = 0; i < 50 && !button.isShown(); i++) {
            idle();
        }
        assertTrue(button.isShown());
        button.findViewById(R.id.forward_button_background).performClick();
        idle();
    }

    private static void menu(Activity activity, int id) throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item " + activity.getResources().getResourceEntryName(id), item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Presses the positive button of the dialog shown, if one is. */
    private static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
        }
    }

    private static String fragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_holder);
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    private static List<View> views(View root, int id) {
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

    /** Runs the screen's work: the main looper, and the tasks the driver waits on ("Please wait"). */
    private static void idle() throws Exception {
        RouteJobsTest.settleProgress(400);
    }

    private static SharedPreferences preferencesOf(Object manager) throws ReflectiveOperationException {
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }
}
