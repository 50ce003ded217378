/*
 * Drives route changes in demo mode from a fresh licensed install: grouping stops, transferring a
 * stop to another route, and going on and off duty in tracking-only mode. Each test logs on
 * through the log on helper with a demo id, then steps the route screen with primary actions, menu
 * items and confirmations. It checks which fragment the route screen shows and what
 * ManifestProvider reports after each change. The helpers come from LocationJobsTest and
 * GroupStopJobsTest, so these tests depend on their behaviour.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.GroupStopJobsTest.load;
import static com.zenverix.mobile.amx.GroupStopJobsTest.loadStartDepartArrive;
import static com.zenverix.mobile.amx.GroupStopJobsTest.views;
import static com.zenverix.mobile.amx.LocationJobsTest.confirm;
import static com.zenverix.mobile.amx.LocationJobsTest.fragment;
import static com.zenverix.mobile.amx.LocationJobsTest.idle;
import static com.zenverix.mobile.amx.LocationJobsTest.launch;
import static com.zenverix.mobile.amx.LocationJobsTest.logOn;
import static com.zenverix.mobile.amx.LocationJobsTest.menu;
import static com.zenverix.mobile.amx.LocationJobsTest.primary;

import android.content.Intent;
import android.view.View;


import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.GroupStopSelectionAction;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group stops, stop transfer, route tender and the other route changes, in demo mode entered as
 * the app enters it: a demo id typed on the log on screen, behind the stored licence step.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteChangeJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same stored licence state, since the app's settings live in
        // singletons shared across tests.
        LocationJobsTest.freshLicensedInstall();
    }

    /** At a stop, group the next stop with it and arrive; then depart the group. */
    @Test
    public void createArriveAndDepartGroupStop() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        // The group can only be built at a stop, so the route is first driven through load, start,
        // depart and arrive.
        loadStartDepartArrive(route);
        assertEquals("AtStopFragment", fragment(route));

        new GroupStopSelectionAction(route).onClick();
        StopListActivity list = launch(StopListActivity.class, shadowOf(route).getNextStartedActivity());
        // Only the first unchecked box is clicked, so boxes already checked are left as they are
        // and exactly one more stop joins the group.
        for (View box : views(list.getWindow().getDecorView(), R.id.stop_check_box)) {
            if (!((android.widget.CheckBox) box).isChecked()) {
                box.performClick();
                break;
            }
        }
        list.findViewById(R.id.include_forward_button).performClick();
        confirm();
        assertTrue(list.isFinishing());
        // Two current stops after confirming show that the group holds the stop already arrived at
        // plus the one just added.
        assertEquals(2, new ManifestProvider().getCurrentStops().size());

        // A new route screen is launched so that it picks up the group stop state and shows the
        // group fragment.
        route = reopen(route);
        assertEquals("AtGroupStopFragment", fragment(route));
        primary(route);
        assertEquals("InTransitFragment", fragment(route));
        // Departing the group leaves no current stops, which shows that every stop of the group
        // was departed together.
        assertEquals(0, new ManifestProvider().getCurrentStops().size());
    }

    /** At the depot, menu Transfer stops, pick a stop, transfer it to a child route. */
    @Test
    public void transferStops() throws Exception {
        RouteActivity route = logOn("DEMOMOBILECAST", "3");
        load(route);
        // One primary action after loading moves the route to the depot screen, where Transfer
        // stops is on the menu.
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
        // The count is taken before the transfer is confirmed, so the drop by one below counts
        // only the transferred stop.
        int before = new ManifestProvider().getRemainingStops(true).size();
        routes.findViewById(R.id.include_forward_button).performClick();  // to a new route
        idle();
        confirm();
        assertTrue(routes.isFinishing());
        assertEquals(before - 1, new ManifestProvider().getRemainingStops(true).size());
    }

    /** Tracking only: start work goes on duty, end work goes off duty again. */
    @Test
    public void trackingOnlyStartAndEndWork() throws Exception {
        RouteActivity route = logOn("DEMOTRACKING", "");
        assertEquals("TrackingOnlyFragment", fragment(route));
        // Tracking-only mode starts off duty; each primary action with its confirmation toggles
        // the duty state.
        assertTrue(StartAppTest.visibleText(route).contains("Off duty"));

        primary(route);
        confirm();
        assertTrue(StartAppTest.visibleText(route).contains("On duty"));

        primary(route);
        confirm();
        List<String> text = StartAppTest.visibleText(route);
        // After the second toggle the driver is off duty again and the start work action is
        // offered once more.
        assertTrue(text.toString(), text.contains("Off duty") && text.contains("Start work"));
    }

    // ---- helpers

    private static RouteActivity reopen(RouteActivity route) throws Exception {
        return launch(RouteActivity.class, new Intent(route, RouteActivity.class));
    }
}
