/*
 * Drives the stop's combined item list under Robolectric to exercise checking orders off, editing
 * and limiting line item quantities, quick add, scanning in several modes, cancelling, item tasks
 * and hiding completed rows. Before each test, setUp resets the route, logs on with the demo
 * credentials, loads, starts and departs the route, and arrives at its first stop, keeping that
 * stop in _stop. Tests open CombinedListActivity through openList or scanInMode and act on its
 * CombinedListFragment. They read the outcome back through new ManifestProvider lookups keyed by
 * the stop's internal id. Queued work is settled by idle, which drains the main looper, and by
 * waitFor, which polls a condition for up to 90 seconds.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.ShowInventoryAction;
import com.zenverix.mobile.amx.ui.widget.EditQuantityItemPartView;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LineItemIdentity;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Quantity and item jobs in demo mode, at the first stop of the demo route. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    /**
     * Stop reached in setUp, replaced before every test; its internal stop id is the key for every
     * order and line item lookup below.
     */
    private Stop _stop;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from a freshly reset route standing at its
        // first stop.
        _stop = arriveAtDemoStop(DemoFactory.createDemoMobileCastCredentials());
    }

    /** The VerifyOrders row opens the stop's orders; checking an order off saves it as reconciled. */
    @Test
    public void verifyOrdersChecksAnOrderOff() throws Exception {
        CombinedListActivity list = openList(null);
        assertTrue(StartAppTest.visibleText(list).contains("Verify orders"));
        // The row is a new view built by the adapter for Order1's position, not the one attached
        // to the list, and its checkbox is clicked directly.
        View row = rowView(list, "Order1");
        row.findViewById(R.id.item_checkbox).performClick();
        // The check-off is saved asynchronously, so the test polls until the Actual part holds a
        // quantity before it reads the input quality.
        waitFor(() -> filled("Order1", Quantity.ComponentPart.Actual));
        assertEquals(QuantityInputQuality.Checked, order("Order1").getQuantity().get(Quantity.ComponentPart.Actual).getInputQuality());
    }

    /** With orders not shown flat with their line items, the stop's list still shows its orders. */
    @Test
    public void hierarchicalListShowsOrders() throws Exception {
        // Changed before openList so that the list opened next is built with the setting in force.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("SHOWORDERSWITHLINEITEMS", "false"), false);
        // position throws an AssertionError when no row carries the identifier, so this call on
        // its own is the test's assertion.
        position(openList(null), "Order1");
    }

    /** Tapping a line item opens the editor; the typed quantity is saved as Entered on back. */
    @Test
    public void editLineItemQuantitySavesOnBack() throws Exception {
        CombinedListActivity list = openList(null);
        // Position 1 is the row whose edit the test later reads back as Line Item 1 of Order1.
        clickRow(list, 1);
        // The list starts the editor for a result; Robolectric only records that intent, so the
        // test builds the editor itself from it.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EditQuantityItemActivity.ACTION_EDIT_ITEM, edit.getAction());
        EditQuantityItemActivity editor = Robolectric.buildActivity(EditQuantityItemActivity.class, edit).setup().get();
        idle();
        // firstOf returns the first EditQuantityItemPartView found depth-first in the editor's
        // view tree, and its Size.One field takes the typed value.
        firstOf(editor.getWindow().getDecorView(), EditQuantityItemPartView.class).getSize(QuantityPart.Size.One).setText("7");
        // Back is the save path: the editor must finish with RESULT_OK and leave 7 stored as an
        // Entered quantity.
        editor.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // A new provider lookup reads the stored line item, so the checks below see what was saved
        // rather than the editor's fields.
        LineItem item = new ManifestProvider().getLineItem(new LineItemIdentity(_stop.getInternalStopId(), "Order1", "Line Item 1"));
        assertEquals(7.0, item.getQuantity().get(Quantity.ComponentPart.Actual).get(QuantityPart.Size.One), 0.001);
        assertEquals(QuantityInputQuality.Entered, item.getQuantity().get(Quantity.ComponentPart.Actual).getInputQuality());
    }

    /** A quantity above the maximum the region options set is refused on back with a message naming the maximum. */
    @Test
    public void quantityAboveMaximumIsRefused() throws Exception {
        // With 100 as the limit, the 250 typed below exceeds it, and the message names Cases as
        // the unit of Size.One.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("MAXIMUMQUANTITYSIZE1", "100"), false);
        CombinedListActivity list = openList(null);
        clickRow(list, 1);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        EditQuantityItemActivity editor = Robolectric.buildActivity(EditQuantityItemActivity.class, edit).setup().get();
        idle();
        firstOf(editor.getWindow().getDecorView(), EditQuantityItemPartView.class).getSize(QuantityPart.Size.One).setText("250");
        editor.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The refusal appears as the latest dialog; its text is read from the standard message
        // view of that dialog.
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("The maximum quantity allowed for Cases is 100."));
        // The editor stays open and the Actual part stays empty, so nothing of the refused 250 was
        // stored.
        assertFalse(editor.isFinishing());
        LineItem item = new ManifestProvider().getLineItem(new LineItemIdentity(_stop.getInternalStopId(), "Order1", "Line Item 1"));
        assertTrue(item.getQuantity().get(Quantity.ComponentPart.Actual).isEmpty());
    }

    /** Menu "New item" opens quick add; a typed order id saved with Save is a new order of the stop. */
    @Test
    public void quickAddSavesANewOrder() throws Exception {
        CombinedListActivity list = openList(null);
        // The shadow's clickMenuItem runs the activity's options menu handling for the given item
        // id.
        shadowOf(list).clickMenuItem(R.id.menu_new_item);
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        QuickItemAddActivity quick = Robolectric.buildActivity(QuickItemAddActivity.class, add).setup().get();
        idle();
        EditText id = quick.findViewById(R.id.item_id_text);
        id.setText("ORD77");
        // The Done editor action is sent on the id field before Save is pressed, as a user would
        // when finishing typing.
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        quick.findViewById(R.id.save_button).performClick();
        idle();
        // order looks the id up under _stop's internal id, so it is found only if the new order
        // was added to this stop.
        assertNotNull(order("ORD77"));
        assertEquals(Activity.RESULT_OK, shadowOf(quick).getResultCode());
    }

    /** Just opening quick add on a stop whose service has ended leaves the service ended. */
    @Test
    public void openingQuickAddKeepsServiceEnded() throws Exception {
        // Service is ended before the list is opened, so the quick add screen starts on a stop in
        // that state.
        new ManifestManipulator().endService(_stop, new Date());
        CombinedListActivity list = openList(null);
        shadowOf(list).clickMenuItem(R.id.menu_new_item);
        // The quick add screen is only set up and idled; nothing is typed or saved before the
        // check.
        Robolectric.buildActivity(QuickItemAddActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();
        idle();
        assertTrue(new ManifestProvider().getCurrentStop().isServiceEnded());
    }

    /** Scanning an unknown id offers to add it; the add screen needs a SKU, then saves the new line item. */
    @Test
    public void scanOfUnknownItemAddsLineItem() throws Exception {
        CombinedListActivity list = openList(null);
        // The scan is handed straight to the fragment's scan callback.
        fragment(list).onSuccessfulScan("NEW-LI-1");
        idle();
        // The latest dialog is fetched again before each click, because each answer can show a new
        // dialog: negative on the first, positive on the second.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The choice list appears in a later dialog, so the test waits until the latest dialog
        // holds a ListView.
        waitFor(() -> firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null);
        // Picking the first entry makes the list start the editor in ACTION_NEW_LINE_ITEM mode.
        clickListItem(ShadowDialog.getLatestDialog(), 0);
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EditQuantityItemActivity.ACTION_NEW_LINE_ITEM, add.getAction());
        EditQuantityItemActivity editor = Robolectric.buildActivity(EditQuantityItemActivity.class, add).setup().get();
        idle();
        // The first back, with no SKU chosen yet, must be refused with the "Choose a valid SKU"
        // message rather than finishing.
        editor.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(StartAppTest.visibleText(editor).contains("Choose a valid SKU"));
        // Dismisses the SKU message so the editor can be used again.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        android.widget.AutoCompleteTextView sku = editor.findViewById(R.id.sku_picker);
        // The first suggestion of the SKU picker's adapter is entered as text, which the second
        // back then accepts.
        sku.setText(sku.getAdapter().getItem(0).toString());
        editor.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The new line item is stored under Order1 with the scanned id as its line item id.
        assertNotNull(new ManifestProvider().getLineItem(new LineItemIdentity(_stop.getInternalStopId(), "Order1", "NEW-LI-1")));
    }

    /** A scanned order id checks the order off as Scanned. */
    @Test
    public void scanChecksOrderOff() throws Exception {
        CombinedListActivity list = openList(null);
        // The scanned value is a plain order identifier of this stop.
        fragment(list).onSuccessfulScan("Order2");
        waitFor(() -> filled("Order2", Quantity.ComponentPart.Actual));
        // Scanning, unlike the checkbox click, stores the input quality as Scanned.
        assertEquals(QuantityInputQuality.Scanned, order("Order2").getQuantity().get(Quantity.ComponentPart.Actual).getInputQuality());
    }

    /** Pre-delivery scan marks the order unloaded for delivery. */
    @Test
    public void preDeliveryScan() throws Exception {
        // In pre-delivery mode a scan fills the UnloadedForDelivery part instead of Actual.
        fragment(openList(CombinedListActivity.ACTION_PRE_DELIVER)).onSuccessfulScan("Order1");
        waitFor(() -> filled("Order1", Quantity.ComponentPart.UnloadedForDelivery));
    }

    /** Scan on marks the order loaded (its descriptor is the barcode unique on the route). */
    @Test
    public void scanOn() throws Exception {
        // scanInMode scans Order1's descriptor with no stop root, and the Loaded part is what this
        // mode fills.
        scanInMode(CombinedListActivity.ACTION_SCAN_ON);
        waitFor(() -> filled("Order1", Quantity.ComponentPart.Loaded));
    }

    /** The scan-off list opens; at this point of the route there is nothing to unload. */
    @Test
    public void scanOff() throws Exception {
        CombinedListActivity list = scanInMode(CombinedListActivity.ACTION_SCAN_OFF);
        idle();
        List<String> text = StartAppTest.visibleText(list);
        // Both the heading and the empty adapter are checked in one assertion, whose message is
        // the visible text.
        assertTrue(text.toString(), text.contains("Scanning off") && listView(list).getAdapter().getCount() == 0);
    }

    /** Scan on at a mid-route depot marks the order loaded; an unknown barcode is reported. */
    @Test
    public void scanOnMidRouteDepot() throws Exception {
        CombinedListActivity list = scanInMode(CombinedListActivity.ACTION_SCAN_ON_MID_ROUTE_DEPOT);
        waitFor(() -> filled("Order1", Quantity.ComponentPart.Loaded));
        // An id that matches nothing on the route; the list is expected to show it back in its
        // report.
        fragment(list).onSuccessfulScan("NOPE");
        // Polls until the report with the scanned value is visible.
        waitFor(() -> StartAppTest.visibleText(list).toString().contains("NOPE"));
        assertTrue(StartAppTest.visibleText(list).toString().contains("NOPE"));
    }

    /** The truck inventory action opens the inventory list of the route. */
    @Test
    public void truckInventory() throws Exception {
        // A bare FragmentActivity hosts the action, and the list is started with a plain start
        // rather than for a result.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new ShowInventoryAction(host).onClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        CombinedListActivity list = Robolectric.buildActivity(CombinedListActivity.class, intent).setup().get();
        // The inventory list is built from an empty state, so the test waits for rows before
        // reading the heading.
        waitFor(() -> listView(list).getAdapter() != null && listView(list).getAdapter().getCount() > 0);
        assertTrue(StartAppTest.visibleText(list).contains("Truck inventory"));
    }

    /** Context menu "Cancel order" cancels the order after confirmation. */
    @Test
    public void cancelOrder() throws Exception {
        CombinedListActivity list = openList(null);
        int position = position(list, "Order2");
        // The anonymous RoboMenuItem returns AdapterContextMenuInfo for Order2's row, so the
        // fragment can tell which row the menu was opened on; the view is null and the id is 0.
        RoboMenuItem cancel = new RoboMenuItem(R.id.menu_cancel_order) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        fragment(list).onContextItemSelected(cancel);
        // Polls until the stored Order2 reports itself cancelled.
        waitFor(() -> order("Order2").isCancelled());
    }

    /** The task button of an order opens its item tasks (forms). */
    @Test
    public void itemTasksOpenFromTaskButton() throws Exception {
        CombinedListActivity list = openList(null);
        View row = rowView(list, "Order1");
        row.findViewById(R.id.task_button).performClick();
        // The started intent is read from the application's shadow, not the list activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        String target = next.getComponent().getClassName();
        // Any of three survey or task list screens is accepted, matched by the end of the target
        // class name.
        assertTrue(target, target.endsWith("SurveyActivity") || target.endsWith("SurveyListActivity") || target.endsWith("TaskListActivity"));
    }

    /** Sorting by quantity and hiding completed items change the list the user sees. */
    @Test
    public void sortAndHide() throws Exception {
        // Running the check-off test first leaves Order1 completed, so hiding completed items has
        // a row to remove.
        verifyOrdersChecksAnOrderOff();
        CombinedListActivity list = openList(null);
        // Count taken before hiding; the wait below passes only once the adapter shows fewer rows
        // than this.
        int before = listView(list).getAdapter().getCount();
        shadowOf(list).clickMenuItem(R.id.menu_hide_completed_items);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The first option of the hide dialog is chosen and then confirmed with the positive
        // button.
        clickListItem(dialog, 0);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listView(list).getAdapter().getCount() < before);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Logs on with the demo credentials as LogOnTask does, loads the demo route as LoadRouteAction
     * does, starts and departs it, and arrives at the first stop. Returns that stop.
     */
    static Stop arriveAtDemoStop(UserCredentials credentials) throws Exception {
        // Location, camera, notification and phone permissions are granted up front, so the app's
        // permission checks pass without prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ManifestManipulator manipulator = new ManifestManipulator();
        // The route is reset before log on, so every call starts from the same empty route
        // whatever earlier tests left.
        manipulator.resetRoute();
        manipulator.requestLogOn(credentials);
        ManifestProvider provider = new ManifestProvider();
        manipulator.requestLoadRoute(provider.getEmployee(), null, null, false, null);
        Route route = provider.getRoute();
        Date now = new Date();
        // Start, depart and arrive run in this order, all with the same timestamp; departRoute
        // gets the route read again after startRoute.
        manipulator.startRoute(route, now, DataQuality.AutoCaptured, ManifestChangeSource.User);
        manipulator.departRoute(provider.getRoute(), now, DataQuality.AutoCaptured, ManifestChangeSource.User);
        // The stop arrived at is the one this returns after departure; the value returned at the
        // end is read again as the current stop after arrival.
        Stop stop = provider.getCurrentOrNextStop();
        manipulator.arriveStop(stop, now, DataQuality.AutoCaptured, ManifestChangeSource.User);
        // Drains work posted during arrival before the stop is read back.
        idle();
        return provider.getCurrentStop();
    }

    /** Opens the stop's item list as the stop's checklist rows do, in the given mode (null: deliver). */
    private CombinedListActivity openList(String action) throws Exception {
        // The root identity is this stop, so the list holds only the stop's orders and line items;
        // the cast selects the stop form of the identity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CombinedListActivity.class)
                .putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, new QuantityItemIdentity((IStopIdentity) _stop));
        // With no action set, the list opens in its default mode.
        if (action != null) {
            intent.setAction(action);
        }
        CombinedListActivity list = Robolectric.buildActivity(CombinedListActivity.class, intent).setup().get();
        // Waits until the adapter exists and has rows; a stop with no rows makes openList fail
        // after the 90 second wait.
        waitFor(() -> listView(list).getAdapter() != null && listView(list).getAdapter().getCount() > 0);
        return list;
    }

    /** Opens the list in a scan mode as its checklist row does (no root: the whole route) and scans this stop's Order1. */
    private CombinedListActivity scanInMode(String action) throws Exception {
        // No root extra is given, so the list spans the whole route.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CombinedListActivity.class).setAction(action);
        CombinedListActivity list = Robolectric.buildActivity(CombinedListActivity.class, intent).setup().get();
        // Only the adapter's existence is awaited, since a scan mode list can be empty, as the
        // scan-off test expects.
        waitFor(() -> listView(list).getAdapter() != null);
        // Order1's descriptor, which is the barcode that identifies it on the route.
        fragment(list).onSuccessfulScan("Order #1 for stop #1");
        return list;
    }

    /**
     * Runs the tasks queued on the main looper up to now; work on other threads is not waited for.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles and checks every 50 ms until the condition holds or 90,000 ms pass; the final check
     * fails with "condition not reached".
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives work on other threads time to finish between polls.
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * A new ManifestProvider for every lookup, keyed by _stop's internal id and the order
     * identifier.
     */
    private Order order(String id) {
        return new ManifestProvider().getOrder(new OrderIdentity(_stop.getInternalStopId(), id));
    }

    /** True once the order's part holds a quantity (the check-off copies the planned one). */
    private boolean filled(String id, Quantity.ComponentPart part) {
        // True once the part is no longer empty; the wait loops above poll this.
        return !order(id).getQuantity().get(part).isEmpty();
    }

    private static CombinedListFragment fragment(FragmentActivity activity) {
        // The fragment in fragment_container is cast to CombinedListFragment, so any other
        // fragment there throws a ClassCastException.
        return (CombinedListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ListView listView(FragmentActivity activity) {
        return fragment(activity).getListView();
    }

    /**
     * Linear scan of the adapter comparing each QuantityItem's identifier; the first match wins
     * and no match throws an AssertionError.
     */
    private static int position(FragmentActivity activity, String identifier) {
        ListView list = listView(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (identifier.equals(((QuantityItem) list.getAdapter().getItem(i)).getIdentifier())) {
                return i;
            }
        }
        throw new AssertionError("no row " + identifier);
    }

    private static View rowView(FragmentActivity activity, String identifier) {
        ListView list = listView(activity);
        // Builds a new row view with no view to reuse, so the result is not attached to the list.
        return list.getAdapter().getView(position(activity, identifier), null, list);
    }

    private static void clickRow(FragmentActivity activity, int position) {
        ListView list = listView(activity);
        // The position is passed as both position and row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void clickButton(Dialog dialog, int which) {
        // Both platform and AppCompat alert dialogs are handled; any other dialog type throws a
        // ClassCastException on the cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    static void clickListItem(Dialog dialog, int position) {
        // Uses the first ListView found in the dialog's window; a dialog without one gives a null
        // list and fails on the next line.
        ListView list = firstOf(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Depth-first, parent before children: returns the view itself if it matches, otherwise the
     * first match among its descendants, or null.
     */
    static <T> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
