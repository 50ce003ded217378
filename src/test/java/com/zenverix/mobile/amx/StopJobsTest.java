package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.RouteJobsTest.answerDialogs;
import static com.zenverix.mobile.amx.RouteJobsTest.clickPrimary;
import static com.zenverix.mobile.amx.RouteJobsTest.idle;
import static com.zenverix.mobile.amx.RouteJobsTest.loadedRoute;
import static com.zenverix.mobile.amx.RouteJobsTest.selectMenuItem;
import static com.zenverix.mobile.amx.RouteJobsTest.text;
import static com.zenverix.mobile.amx.RouteJobsTest.waitFor;
import static com.zenverix.mobile.amx.RouteJobsTest.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoRegionOptionBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.AddServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.CallAction;
import com.zenverix.mobile.amx.ui.adapter.StopListAdapter;
import com.zenverix.mobile.amx.util.ActionSpan;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs on stops, unplanned stops and breaks in demo mode, on a demo route that has
 * been loaded, started and departed through the route screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {

    /** The secondary button lists the stops; a tapped stop shows its details, whose menu moves it next. */
    @Test
    public void stopListDetailsAndMoveStopNext() throws Exception {
        RouteActivity route = departedRoute("2");

        StopListActivity list = openStopList(route);
        List<String> rows = text(list);
        assertTrue(rows.toString(), rows.contains("Pending stops") && rows.stream().anyMatch(s -> s.startsWith("LOC00001/")));
        tapStop(list, 1);
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StopDetailsFragment);
        assertTrue(text(list).stream().anyMatch(s -> s.contains("LOC00001")));

        selectMenuItem(list, R.id.move_stop_next);

        assertTrue(waitFor(() -> new ManifestProvider().getCurrentOrNextStop().getInternalStopId() == 1, 90000));
    }

    /** Cancel stop in the stop's menu asks for a reason and cancels it. */
    @Test
    public void cancelStop() throws Exception {
        RouteActivity route = departedRoute("2");
        StopListActivity list = openStopList(route);
        tapStop(list, 1);

        selectMenuItem(list, R.id.cancel_stop);
        pickFromSelectionDialog(0);

        assertTrue(waitFor(() -> new ManifestProvider().getStop(1).isCanceled(), 90000));
        assertFalse(new ManifestProvider().getStop(0).isCanceled());
    }

    /** A stop cancelled while the list loads again after a change from the server is cancelled, and the list comes back. */
    @Test
    public void cancelStopWhileTheListReloads() throws Exception {
        RouteActivity route = departedRoute("2");
        StopListActivity list = openStopList(route);
        tapStop(list, 1);
        selectMenuItem(list, R.id.cancel_stop);

        // A change from the server makes the list load again while the reason is being chosen.
        LocalBroadcastManager.getInstance(list).sendBroadcastSync(new Intent(ManifestManipulator.ACTION_MANIFEST_CHANGED)
                .putExtra(ManifestManipulator.EXTRA_MANIFEST_CHANGE_SOURCE, ManifestChangeSource.Server));
        pickFromSelectionDialog(0);

        assertTrue(waitFor(() -> new ManifestProvider().getStop(1).isCanceled(), 90000));
        assertTrue(waitFor(() -> list.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StopListFragment, 90000));
    }

    /** Arrive shows the stop's alerts first, then the stop; Depart goes on to the next stop. */
    @Test
    public void arriveAndDepartStop() throws Exception {
        RouteActivity route = departedRoute("2");

        route.findViewById(R.id.include_forward_button).findViewById(R.id.forward_button_background).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 90000));
        answerDialogs();
        waitForFragment(route, AtStopFragment.class);
        assertEquals(Route.State.AtStop, new ManifestProvider().getRouteState());
        assertEquals(0, new ManifestProvider().getCurrentStop().getInternalStopId());

        clickPrimary(route);

        waitForFragment(route, InTransitFragment.class);
        assertEquals(1, new ManifestProvider().getCurrentOrNextStop().getInternalStopId());
        assertNotNull(new ManifestProvider().getStop(0).getDepart().getActual());
    }

    /** Menu Arrive and wait puts the stop in waiting; the primary button starts its service. */
    @Test
    public void arriveAndWaitThenStartService() throws Exception {
        RouteActivity route = departedRoute("2");

        selectMenuItemTitled(route, "Arrive and wait");
        waitForFragment(route, AtStopFragment.class);
        assertEquals(Route.State.WaitingToServiceStop, new ManifestProvider().getRouteState());

        clickPrimary(route);

        assertTrue(waitFor(() -> new ManifestProvider().getRouteState() == Route.State.AtStop, 90000));
    }

    /** The demo region options do not allow suspending, so the menu offers only the reset. */
    @Test
    public void suspendRouteIsNotOfferedInDemo() throws Exception {
        RouteActivity route = departedRoute("2");

        Menu menu = shadowOf(route).getOptionsMenu();

        assertNotNull(menu.findItem(R.id.reset_route));
        assertNull(menu.findItem(R.id.suspend_route));
    }

    /** The phone link on the stop card asks to call, then places the call. */
    @Test
    public void callLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        RouteActivity route = departedRoute("2");
        TextView phone = findSpan(route.getWindow().getDecorView(), CallAction.class);
        assertNotNull("phone link", phone);

        ((Spanned) phone.getText()).getSpans(0, phone.length(), ActionSpan.class)[0].onClick(phone);
        idle();
        answerDialogs();

        Intent call = shadowOf(route).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }

    /** Quick action Add break asks the length and reason and arrives the break; Depart ends it. */
    @Test
    public void addBreakAndEndIt() throws Exception {
        RouteActivity route = departedRoute("2");

        findText(route.getWindow().getDecorView(), "Add break").performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        pickFromSelectionDialog(0);

        waitForFragment(route, AtStopFragment.class);
        Stop current = new ManifestProvider().getCurrentStop();
        assertTrue(current.getType().isABreak());

        clickPrimary(route);

        waitForFragment(route, InTransitFragment.class);
        assertNotNull(new ManifestProvider().getStop(current.getInternalStopId()).getDepart().getActual());
        assertEquals(0, new ManifestProvider().getCurrentOrNextStop().getInternalStopId());
    }

    /** Menu Add unplanned stop; a customer stop is picked from the location list. */
    @Test
    public void addUnplannedStop() throws Exception {
        RouteActivity route = departedRoute("2");

        selectMenuItemTitled(route, "Add unplanned stop");

        // Customer stops are the only type the demo allows here, so the chooser is skipped.
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(LocationListActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** A stop added to be arrived now goes in next, so arriving it skips (and here cancels) no planned stop. */
    @Test
    public void addedStopArrivedNowCancelsNoPlannedStop() throws Exception {
        RegionOptions options = new RegionOptions();
        options.getSettings().put(RegionOptions.AutoArriveSkippedOptionsString, "2");
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        RouteActivity route = departedRoute("2");

        AddServiceableStopAction add = new AddServiceableStopAction(route, null, true);
        add.onClick();
        // A known location, as the location sync stores it.
        ServiceLocation place = new ManifestProvider().getStop(1).getLocation();
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            new ServiceLocationDataAccess(connection).insert(place);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        add.setResult(place, new Bundle());
        idle();
        answerDialogs();

        waitForFragment(route, AtStopFragment.class);
        assertFalse(new ManifestProvider().getStop(0).isCanceled());
        assertFalse(new ManifestProvider().getStop(1).isCanceled());
    }

    /** Under a device locale that writes other digits, the route's stops and its departed stop still load. */
    @Test
    public void stopsLoadUnderLocaleWithOtherDigits() throws Exception {
        departedRoute("2");
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals(2, new ManifestProvider().getManifest(Stop.Status.All).getStops().size());
            assertTrue(new ManifestProvider().getCompletedStops().isEmpty());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @After
    public void tearDown() {
        RouteJobsTest.finishActivities();
        DemoRegionOptionBuilder.clearRegionOptionsOverride();
    }

    // ---- helpers ----

    /** A demo route loaded, started and departed: the in-transit screen for the first stop. */
    static RouteActivity departedRoute(String stops) throws Exception {
        RouteActivity route = loadedRoute(stops);
        clickPrimary(route);
        waitForFragment(route, AtDepotFragment.class);
        clickPrimary(route);
        waitForFragment(route, InTransitFragment.class);
        return route;
    }

    /** The route screen's secondary button, then the stop list it starts, loaded. */
    static StopListActivity openStopList(RouteActivity route) throws Exception {
        route.findViewById(R.id.route_action_secondary).performClick();
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(StopListActivity.class.getName(), intent.getComponent().getClassName());
        StopListActivity list = RouteJobsTest.start(Robolectric.buildActivity(StopListActivity.class, intent));
        StopListFragment fragment = (StopListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0, 90000));
        return list;
    }

    /** Taps the row of the stop with the given internal id. */
    static void tapStop(StopListActivity list, long internalStopId) {
        StopListFragment fragment = (StopListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView listView = fragment.getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Stop stop = ((StopListAdapter.StopListItem) listView.getAdapter().getItem(i)).getStop();
            if (stop != null && stop.getInternalStopId() == internalStopId) {
                listView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for stop " + internalStopId);
    }

    static void selectMenuItemTitled(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                answerDialogs();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a row of the selection dialog shown (reason codes, stop types). */
    static void pickFromSelectionDialog(int position) {
        ListView listView = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        listView.performItemClick(null, position, position);
        idle();
        answerDialogs();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text view whose link runs an action of the given class. */
    static TextView findSpan(View view, Class<?> actionClass) throws ReflectiveOperationException {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ActionSpan span : text.getSpans(0, text.length(), ActionSpan.class)) {
                Field action = ActionSpan.class.getDeclaredField("_action");
                action.setAccessible(true);
                if (actionClass.isInstance(action.get(span))) {
                    return (TextView) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findSpan(((ViewGroup) view).getChildAt(i), actionClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
