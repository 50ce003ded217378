/*
 * Robolectric tests walk through the passive OnTrack day and the tracking-only break flow after a
 * fresh licensed install and a demo log on. They reuse LocationJobsTest's launch, logOn, fragment
 * and started helpers. primary and secondary wait for a route button to show and click it, confirm
 * accepts whatever dialog is showing, and RouteJobsTest.waitFor polls for the fragment name or the
 * employee status to change. idle runs a fixed number of rounds, so checks land before the demo
 * unloads a completed day.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.LocationJobsTest.fragment;
import static com.zenverix.mobile.amx.LocationJobsTest.launch;
import static com.zenverix.mobile.amx.LocationJobsTest.logOn;
import static com.zenverix.mobile.amx.LocationJobsTest.started;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.AutoArriveDepartService;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * OnTrack (day based, non-driver) and tracking-only jobs, in demo mode entered as the app enters
 * it: a demo id typed on the log on screen, behind the stored licence step.
 */
@RunWith(RobolectricTestRunner.class)
public class OnTrackJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh licensed install, so no session or route carries over.
        LocationJobsTest.freshLicensedInstall();
    }

    /** Passive OnTrack: start the day without a depot, see the closest locations, end the day. */
    @Test
    public void passiveStartAndEndDay() throws Exception {
        RouteActivity route = logOn("DEMOONTRACK", "PASSIVE");
        // A passive log on opens on the load-route fragment, which offers the start-day button.
        assertEquals("LoadRouteFragment", fragment(route));
        assertTrue(StartAppTest.visibleText(route).contains(route.getString(R.string.start_day)));

        primary(route);
        confirm();
        // Starting the day is confirmed and then awaited for up to 90 s, until the in-transit
        // fragment shows.
        RouteJobsTest.waitFor(() -> "OnTrackInTransitFragment".equals(fragment(route)), 90000);
        assertEquals("OnTrackInTransitFragment", fragment(route));
        assertNotNull(new ManifestProvider().getRoute());
        // Passive mode asks for no start depot.
        assertEquals(null, started(route, LocationListActivity.class));
        // The locations are fetched by the location list; the closest ones follow the GPS fix.
        secondary(route);
        LocationListActivity list = launch(LocationListActivity.class, started(route, LocationListActivity.class));
        ListView all = list.findViewById(android.R.id.list);
        // Up to 50 idle rounds, of about 400 ms each, wait for the location list to fill.
        for (int i = 0; i < 50 && (all.getAdapter() == null || all.getAdapter().getCount() == 0); i++) {
            idle();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The stored origin coordinate is divided by 1,000,000 before it is set as degrees; for
        // example, 45123456 becomes 45.123456.
        fix.setLatitude(new ManifestProvider().getRoute().getOrigin().getCoordinate().getLatitude() / 1000000.0);
        fix.setLongitude(new ManifestProvider().getRoute().getOrigin().getCoordinate().getLongitude() / 1000000.0);
        // The fix asks the auto arrive service for a fresh set; its answer reloads the list.
        List<String> asked = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(route.getApplicationContext());
        // The receiver is registered before the fix is broadcast, so the refresh request it
        // triggers is caught.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent.getAction());
            }
        }, new IntentFilter(AutoArriveDepartService.ACTION_REFRESH_SERVICE_LOCATIONS));
        broadcasts.sendBroadcast(new Intent("com.zenverix.mobile.amx.services.LocationService.LocationUpdated")
                .putExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation", fix));
        RouteJobsTest.waitFor(() -> !asked.isEmpty(), 90000);
        assertTrue(!asked.isEmpty());
        // The test sends the refreshed broadcast itself; the route screen's closest-locations list
        // reloads when it arrives.
        broadcasts.sendBroadcast(new Intent(AutoArriveDepartService.ACTION_SERVICE_LOCATIONS_REFRESHED));
        ListView closest = route.findViewById(R.id.closest_locations);
        for (int i = 0; i < 50 && closest.getAdapter().getCount() == 0; i++) {
            idle();
        }
        assertTrue(closest.getAdapter().getCount() > 0);
        // Passive mode arrives by itself: the list offers no arrive button.
        View first = closest.getAdapter().getView(0, null, closest);
        // The first row's arrive button must be GONE in passive mode.
        assertEquals(View.GONE, first.findViewById(R.id.arrive_location).getVisibility());

        primary(route);
        confirm();
        // The completed day is unloaded next (about 10 s in the demo): check it before that ends.
        RouteJobsTest.waitFor(() -> "AtDepotFragment".equals(fragment(route)) && new ManifestProvider().getRoute() != null
                && new ManifestProvider().getRoute().isComplete(), 90000);
        assertEquals("AtDepotFragment", fragment(route));
        assertTrue(new ManifestProvider().getRoute().isComplete());
    }

    /** Tracking only: on duty, the secondary button starts a break and ends it again. */
    @Test
    public void trackingOnlyBreak() throws Exception {
        // The tracking-only demo id logs on with an empty password.
        RouteActivity route = logOn("DEMOTRACKING", "");
        primary(route);
        confirm();
        // Going on duty is confirmed and then awaited through the stored employee status.
        RouteJobsTest.waitFor(() -> new ManifestProvider().getEmployee().getStatus() == Employee.EmployeeStatus.OnDuty, 90000);
        assertEquals(Employee.EmployeeStatus.OnDuty, new ManifestProvider().getEmployee().getStatus());

        // On duty, the secondary button starts a break.
        secondary(route);
        confirm();
        RouteJobsTest.waitFor(() -> new ManifestProvider().getEmployee().getStatus() == Employee.EmployeeStatus.OnBreak, 90000);
        assertEquals(Employee.EmployeeStatus.OnBreak, new ManifestProvider().getEmployee().getStatus());
        assertTrue(StartAppTest.visibleText(route).contains(route.getString(R.string.on_break)));

        // Pressing the secondary button again ends the break and returns the employee to on duty.
        secondary(route);
        confirm();
        RouteJobsTest.waitFor(() -> new ManifestProvider().getEmployee().getStatus() == Employee.EmployeeStatus.OnDuty, 90000);
        assertEquals(Employee.EmployeeStatus.OnDuty, new ManifestProvider().getEmployee().getStatus());
        assertTrue(StartAppTest.visibleText(route).contains(route.getString(R.string.on_duty)));
    }

    // ---- helpers

    private static void primary(Activity route) throws Exception {
        View button = route.findViewById(R.id.include_forward_button);
        // waitFor reports whether the button showed within 90 s, and the assertion fails
        // otherwise; the click goes to the background view inside the included layout.
        assertTrue(RouteJobsTest.waitFor(button::isShown, 90000));
        button.findViewById(R.id.forward_button_background).performClick();
        idle();
    }

    private static void secondary(Activity route) throws Exception {
        View button = route.findViewById(R.id.route_action_secondary);
        assertTrue(RouteJobsTest.waitFor(button::isShown, 90000));
        button.performClick();
        idle();
    }

    private static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no dialog is showing, nothing happens, so confirm is safe to call after actions
        // that ask for no confirmation.
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
        }
    }

    /** A fixed idle, not the settling one: the completed day is unloaded soon after, and the check must come first. */
    private static void idle() throws Exception {
        // 40 rounds of 10 ms come to about 400 ms; each round runs whatever the main looper has
        // queued.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
