/*
 * Runs the log on and location screens end to end under Robolectric in demo mode. Each test starts
 * from freshLicensedInstall, which clears the stored preferences of ConfigurationManager and of
 * its _internalConfig and ends any session. It then stores a client id, messaging options and an
 * environment, grants permissions and enables GPS. logOn types an id and password into
 * LogOnActivity, waits for the activity it starts and launches that as RouteActivity. primary,
 * secondary, menu and confirm press the route screen's buttons, menu items and latest dialog, and
 * started finds started screens by draining the shadow's queue. Waiting and settling go through
 * RouteJobsTest.waitFor and RouteJobsTest.settleProgress.
 */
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
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Service locations and the session jobs around log on, in demo mode entered as
 * the app enters it: a demo id typed on the log on screen, behind the stored licence step.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so stored settings and the session never carry over between
        // tests.
        freshLicensedInstall();
    }

    /**
     * A non-driver's load screen menu "Locations" opens the location list, which needs a
     * position: with no GPS fix here it says so; once the day is started the route gives the
     * position and the demo's service locations are listed.
     */
    @Test
    public void locationsFromLoadScreen() throws Exception {
        RouteActivity route = logOn("DEMOONTRACK", "PASSIVE");
        menu(route, R.id.list_locations);
        LocationListActivity list = launch(LocationListActivity.class, started(route, LocationListActivity.class));
        // Idles up to 50 times, stopping as soon as any toast has been shown.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals("No device location available. Is Location enabled?", ShadowToast.getTextOfLatestToast());
        // With no position the list stays empty.
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());

        // The primary button and its confirmation start the day; the secondary button then leads
        // to a second LocationListActivity start, picked out by started.
        primary(route);
        confirm();
        secondary(route);
        list = launch(LocationListActivity.class, started(route, LocationListActivity.class));
        ListView view = list.findViewById(android.R.id.list);
        // Up to 50 idles while the adapter is missing or empty, then at least one location must be
        // listed.
        for (int i = 0; i < 50 && (view.getAdapter() == null || view.getAdapter().getCount() == 0); i++) {
            idle();
        }
        assertTrue(view.getAdapter().getCount() > 0);
    }

    /** The client id falls back from the SIM's number to the stored id; a demo session reports the demo id. */
    @Test
    public void externalClientId() throws Exception {
        ConfigurationManager config = ConfigurationManager.getInstance();
        // Phone number sync is forced first, so the SIM's line number set next is what
        // getExternalClientId returns.
        config.setForcePhoneNumberSync(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("5551112222");
        assertEquals("5551112222", ClientIdProvider.getExternalClientId());

        // With the phone number permission denied, the id falls back to the 5550000000 stored by
        // freshLicensedInstall.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        assertEquals("5550000000", ClientIdProvider.getExternalClientId());

        logOn("DEMOMOBILECAST", "3");
        // After a demo log on the reported id changes to 5555555555.
        assertEquals("5555555555", ClientIdProvider.getExternalClientId());
    }

    /** The log on screen shown while a driver is logged on restarts the app from the splash. */
    @Test
    public void logOnWhileLoggedOnRestartsFromSplash() throws Exception {
        logOn("DEMOMOBILECAST", "3");
        // Launched with no intent while the demo driver is still logged on.
        LogOnActivity logOn = launch(LogOnActivity.class, null);
        // started drains the recorded starts until it finds SplashScreenActivity, and the log on
        // screen must finish.
        assertNotNull(started(logOn, SplashScreenActivity.class));
        assertTrue(logOn.isFinishing());
    }

    /** With no compliance app to log a co-driver on, the load screen names the driver alone. */
    @Test
    public void loadScreenWithoutCoDriver() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        assertEquals(null, new ManifestProvider().getCoDriver());
        String driver = ((TextView) route.findViewById(R.id.loadroute_employee_details)).getText().toString();
        assertEquals(new ManifestProvider().getEmployee().getName(), driver);
    }

    /** Terminating the session (a new client id) wipes the driver, the route and the stored locations. */
    @Test
    public void terminateSessionWipesAll() throws Exception {
        RouteActivity route = logOn("DEMOONTRACK", "PASSIVE");
        primary(route);
        confirm();
        assertNotNull(new ManifestProvider().getRoute());

        // After termination, employee and route read back as null and demo mode is off.
        new ManifestManipulator().terminateSession();
        assertEquals(null, new ManifestProvider().getEmployee());
        assertEquals(null, new ManifestProvider().getRoute());
        assertTrue(!ConfigurationManager.getInstance().isDemo());
    }

    // ---- helpers

    /**
     * A fresh install behind the stored licence step: the app's settings live in singletons that
     * outlive one test's Application, the database too; then client id, messaging and environment
     * stored as the licence step leaves them, permissions granted and GPS on.
     */
    static void freshLicensedInstall() throws Exception {
        // Clears the manager's own preferences through the private getPreferences method, then
        // does the same for the object held in its _internalConfig field.
        preferencesOf(ConfigurationManager.getInstance()).edit().clear().commit();
        Field field = ConfigurationManager.class.getDeclaredField("_internalConfig");
        field.setAccessible(true);
        preferencesOf(field.get(ConfigurationManager.getInstance())).edit().clear().commit();
        // The session is ended after the preferences are cleared, so no driver or route remains
        // before the licence values are stored.
        new ManifestManipulator().terminateSession();
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId("5550000000");
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create("http://127.0.0.1:9/"), 1, "R1", ApplicationBrand.Zenverix));
        config.setProductEnvironment(ProductEnvironmentHelper.getEnvironment("environment_ca2"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        // GPS is enabled but no fix is set, which is why the first location list in
        // locationsFromLoadScreen stays empty.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static RouteActivity logOn(String id, String password) throws Exception {
        LogOnActivity logOn = launch(LogOnActivity.class, null);
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] next = new Intent[1];
        // Polls for up to 90,000 ms until the log on screen has started its next activity; that
        // activity is then launched as RouteActivity.
        RouteJobsTest.waitFor(() -> (next[0] = shadowOf(logOn).getNextStartedActivity()) != null, 90000);
        // Log on must have switched the app to demo mode before the route screen is used.
        assertTrue(ConfigurationManager.getInstance().isDemo());
        RouteActivity route = launch(RouteActivity.class, next[0]);
        idle();
        return route;
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        // Creates, starts and resumes the activity; idle then settles the work it queued.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static void primary(Activity route) throws Exception {
        View button = route.findViewById(R.id.include_forward_button);
        // Waits until the forward button is shown, then clicks its background view, which takes
        // the click.
        assertTrue(RouteJobsTest.waitFor(button::isShown, 90000));
        button.findViewById(R.id.forward_button_background).performClick();
        idle();
    }

    static void menu(Activity activity, int id) throws Exception {
        android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // Fails with the item's resource name when the options menu lacks it.
        assertNotNull("menu item " + activity.getResources().getResourceEntryName(id), item);
        // Selects the item through the options panel feature, as the framework does for a menu
        // tap.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    static void secondary(Activity route) throws Exception {
        View button = route.findViewById(R.id.route_action_secondary);
        assertTrue(RouteJobsTest.waitFor(button::isShown, 90000));
        button.performClick();
        idle();
    }

    /** The first activity of the given class started by the activity since the last call, or null. */
    static Intent started(Activity activity, Class<?> cls) {
        // Starts of other classes are consumed from the queue while searching and cannot be read
        // again.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Does nothing when no dialog is showing; a showing dialog of another kind is left open
        // but still idled.
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
        }
    }

    static String fragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_holder);
        // The simple class name of the fragment in content_holder, or null when it holds none.
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    /** Runs the screen's work: the main looper, and the tasks the driver waits on ("Please wait"). */
    static void idle() throws Exception {
        // Delegates to RouteJobsTest.settleProgress with 400 as its argument.
        RouteJobsTest.settleProgress(400);
    }

    private static SharedPreferences preferencesOf(Object manager) throws ReflectiveOperationException {
        // getPreferences is private to BaseConfigurationManager, so it is reached through
        // reflection and called on the given manager.
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }
}
