/*
 * Checks the route model rules against a demo route that setUp loads through the same manipulator
 * calls the app makes: reset, log on with demo credentials, then load the route for the employee
 * the provider reports. Each test reads the stored route through the shared ManifestProvider,
 * changes user settings through ConfigurationManager, or drives RouteFragmentScanHelper against
 * the loaded items. The load asks the provider for the employee, so the log on has to come first.
 * tearDown ends the session so that the stored route and the settings a test changes do not carry
 * into the next test.
 */
package com.zenverix.mobile.base.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoValueBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.util.RouteFragmentScanHelper;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.util.ListExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.EnumSet;

/** Model rules as the app stores and reads them, on a demo route loaded as the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Created after the log on and shared by every test; it reads whatever the load in setUp
     * stored.
     */
    private ManifestProvider _provider;

    @Before
    public void setUp() throws Exception {
        ManifestManipulator manipulator = new ManifestManipulator();
        // Runs before the log on so the route load below starts from whatever state the reset
        // leaves.
        manipulator.resetRoute();
        manipulator.requestLogOn(DemoFactory.createDemoMobileCastCredentials());
        _provider = new ManifestProvider();
        // Loads the route for the employee the log on stored; the tests then read it back only
        // through _provider.
        manipulator.requestLoadRoute(_provider.getEmployee(), null, null, false);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so detail level and permission settings
        // written by one test are gone before the next setUp.
        new ManifestManipulator().terminateSession();
    }

    @Test
    public void hazmatMaskAndSourceOfAStoredOrderReadBackAndFollowTheDetailLevel() {
        // Takes the first remaining stop and its first order as the template for a new stored
        // order.
        Stop stop = _provider.getRemainingStops(true).get(0);
        Order order = _provider.getOrdersFor(stop).get(0);
        // The new id keeps the inserted row apart from the planned order it was copied from.
        order.setOrderId("HAZ-1");
        // Three classes rather than one, so the read-back checks that the whole set survives
        // storage and not just a single value.
        order.setHazmatTypes(EnumSet.of(HazmatType.Class1, HazmatType.Class3, HazmatType.Class9));
        // The connection goes back to the pool in the finally block even if the insert throws;
        // setTransactionSuccessful is reached only when the insert returns.
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try {
            // As a helper phone's added order is stored.
            new OrderDataAccess(connection).insert(order, QuantityItemSource.HELPER_ADDED);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Reads the order back by its identity from storage, not from the object changed above.
        Order read = _provider.getOrder(order);
        assertEquals(EnumSet.of(HazmatType.Class1, HazmatType.Class3, HazmatType.Class9), read.getHazmatTypes());
        assertEquals(QuantityItemSource.HELPER_ADDED, read.getSource());
        // Using 1 % size picks the second order when the stop has several (for 3 orders, 1 % 3 =
        // 1) and index 0 when it has one, so the index stays in range; that order was loaded with
        // the route and must still read as PLANNED.
        assertEquals(QuantityItemSource.PLANNED, _provider.getOrdersFor(stop).get(1 % _provider.getOrdersFor(stop).size()).getSource());

        // Navigation takes the hazmat classes from orders below line item detail, from line items at it.
        setDetailLevel("Order");
        // At order detail level the route's hazmat set is the union of the order classes, which
        // here is exactly the three set above.
        assertEquals(EnumSet.of(HazmatType.Class1, HazmatType.Class3, HazmatType.Class9), _provider.getAllHazmatTypes());
        setDetailLevel("LineItem");
        // At line item detail level the same route yields an empty set, because only the order was
        // given classes and its line items carry none.
        assertEquals(EnumSet.noneOf(HazmatType.class), _provider.getAllHazmatTypes());
    }

    @Test
    public void detailLevelSettingDecidesWhatTheDriverMayAdd() {
        // Both permissions are switched on first, so any later refusal comes from the detail level
        // alone.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ALLOWDRIVERTOADDORDERS", "true"), false);
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ALLOWDRIVERTOADDLINEITEMS", "true"), false);

        // An unrecognised value falls back to the Stop level, where adding orders is refused even
        // though the permission is on.
        setDetailLevel("Unknown");
        assertEquals(DetailLevel.Stop, RouteRules.getCurrentDetailLevel());
        assertFalse(RouteRules.isAddOrdersAllowed());
        // Order level allows adding orders and shows order detail, but not line items, which need
        // the LineItem level.
        setDetailLevel("Order");
        assertTrue(RouteRules.isAddOrdersAllowed());
        assertFalse(RouteRules.isAddLineItemsAllowed());
        assertTrue(RouteRules.isOrderDetailAvailable());
        assertFalse(RouteRules.isLineItemDetailAvailable());
        // LineItem level allows adding line items and still shows order detail.
        setDetailLevel("LineItem");
        assertTrue(RouteRules.isAddLineItemsAllowed());
        assertTrue(RouteRules.isOrderDetailAvailable());

        // The item list descends one level at a time and stops at line items.
        assertEquals(DetailLevel.Stop, DetailLevel.Route.getChildDetailLevel());
        // LineItem returns itself as its own child, so a walk down the levels ends there instead
        // of running past the last level.
        assertEquals(DetailLevel.Order, DetailLevel.Stop.getChildDetailLevel());
        assertEquals(DetailLevel.LineItem, DetailLevel.Order.getChildDetailLevel());
        assertEquals(DetailLevel.LineItem, DetailLevel.LineItem.getChildDetailLevel());
    }

    @Test
    public void scanHelperTellsCurrentStopsFromPendingOnesThroughListExt() {
        // A running activity is needed because the scan helper reports its result in a dialog.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The tree of items still to be scanned, which the helper searches by barcode.
        QuantityItem tree = _provider.getRemainingScanningQuantityItemTree();
        String barcode = DemoValueBuilder.getBarcodes()[0];
        // The stop that owns the first item matching the first demo barcode; next() throws if the
        // barcode matches nothing.
        long scannedStopId = tree.findItemsByBarcode(barcode).iterator().next().getInternalStopId();
        Stop scannedStop = _provider.getStop(scannedStopId);
        // Any other remaining stop; get() throws if the demo route has only the scanned stop.
        Stop otherStop = _provider.getRemainingStops(true).stream()
                .filter(s -> s.getInternalStopId() != scannedStopId).findFirst().get();

        // As AtStopFragment builds the current stop ids.
        String stopName = new ServiceLocationPresenter(scannedStop.getLocation()).getLongName().toString();
        // map turns the single stop into a list holding just its internal id, which is the form
        // the helper expects for current stops.
        ListExt<Long> current = new ListExt<Stop>(Collections.singletonList(scannedStop)).map(s -> s.getInternalStopId());
        // The empty callback keeps the test to the dialog the helper shows.
        new RouteFragmentScanHelper(tree, activity, current, Route.State.AtStop, () -> { }).processScan(barcode);
        String atCurrentStop = dialogText();
        // The expected text is built from the same string resource, filled with the stop's long
        // location name.
        assertEquals(activity.getString(R.string.found_scanned_item_at_current_stop, stopName), atCurrentStop);

        // From another stop, the demo's group stops offer to take the scanned stop in.
        ListExt<Long> elsewhere = new ListExt<>(Collections.singletonList(otherStop)).map(Stop::getInternalStopId);
        // The current list now holds only the other stop, so the scanned item belongs to a stop
        // that is not current.
        new RouteFragmentScanHelper(tree, activity, elsewhere, Route.State.AtStop, () -> { }).processScan(barcode);
        String pending = dialogText();
        // The demo settings have group stops enabled, which is what makes the pending message
        // offer to take the scanned stop in.
        assertTrue(RouteRules.isGroupStopEnabled());
        // The dialog text is passed as the failure message; it must name the scanned stop and
        // differ from the current stop text.
        assertTrue(pending, pending.contains(stopName) && !pending.equals(atCurrentStop));
    }

    /** The maintenance hash a route load request sends tells a change in break or delay reasons or text aliases. */
    @Test
    public void maintenanceHashChangesWithBreakAndDelayReasonsAndTextAliases() throws Exception {
        // Hash of the maintenance items as loaded, before any change.
        MaintenanceItemsHash sent = new MaintenanceItemsHash(_provider.getMaintenanceItems());
        // Each change is made on its own fetch; the unchanged hash expected afterwards shows the
        // test relies on these fetches not sharing lists with the stored items or with each other.
        MaintenanceItems breaks = _provider.getMaintenanceItems();
        breaks.getBreakReasonCodes().getList().add(new BreakReasonCode(new Region(), "LUNCH", "Lunch"));
        MaintenanceItems delays = _provider.getMaintenanceItems();
        delays.getDelayReasonCodes().getList().add(new DelayReasonCode(new Region(), "TRAFFIC", "Traffic"));
        MaintenanceItems aliases = _provider.getMaintenanceItems();
        aliases.getTextAliasList().getList().add(new TextAlias("Stop", "Drop"));

        // A fresh fetch still hashes equal, so none of the three changes reached the stored items.
        assertEquals(sent, new MaintenanceItemsHash(_provider.getMaintenanceItems()));
        // Each changed fetch differs in exactly one of the three lists, so each assertion shows
        // that one list feeds the hash.
        assertNotEquals(sent, new MaintenanceItemsHash(breaks));
        assertNotEquals(sent, new MaintenanceItemsHash(delays));
        assertNotEquals(sent, new MaintenanceItemsHash(aliases));
    }

    /**
     * Writes DETAILLEVEL as a user setting; RouteRules and getAllHazmatTypes read it on their next
     * call in the tests above.
     */
    private static void setDetailLevel(String level) {
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("DETAILLEVEL", level), false);
    }

    private static String dialogText() {
        // The dialog is posted to the main looper, so the looper is drained before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view of the most recent dialog; if no dialog was shown,
        // getLatestDialog has nothing to return and the call chain fails.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
