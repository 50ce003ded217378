/*
 * Sends barcode scans into the log on screen, the route screen and the item list through three
 * paths: a hardware scanner's intent broadcast, the picture scanner's broadcast, or a real camera
 * preview frame with a drawn Code 128 barcode. Each test first shapes the device, by manufacturer
 * or camera feature, and the stored manifest. It then builds the activity with Robolectric and
 * gives it window focus; the first test shows a hardware scan is ignored until that focus arrives.
 * Demo routes, permissions and settling of queued work come from MessagingJobsTest.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.MessagingJobsTest.app;
import static com.zenverix.mobile.amx.MessagingJobsTest.clickPositive;
import static com.zenverix.mobile.amx.MessagingJobsTest.demoPermissions;
import static com.zenverix.mobile.amx.MessagingJobsTest.demoRoute;
import static com.zenverix.mobile.amx.MessagingJobsTest.routeIntent;
import static com.zenverix.mobile.amx.MessagingJobsTest.settle;
import static com.zenverix.mobile.amx.MessagingJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.hardware.datacollection.PictureScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

/**
 * Scanning and scans reaching the route screen and the item list, each sent the way
 * the scanner the app picks here receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * Action and extra key of the hardware scanner broadcast; the extra carries the scanned text.
     */
    private static final String DATAWEDGE_ACTION = "com.zenverix.mobile.amx.ScanResult";
    private static final String DATAWEDGE_DATA = "com.motorolasolutions.emdk.datawedge.data_string";

    @Test
    public void zebraScannerFillsLogOnIdOnlyWhileTheScreenHasFocus() throws Exception {
        // Set before logOnScreen builds the activity, so the manufacturer is already in place when
        // the screen starts.
        ShadowBuild.setManufacturer("Zebra");
        ActivityController<LogOnActivity> controller = logOnScreen();
        EditText id = controller.get().findViewById(R.id.driver_id);

        // The first scan arrives before window focus and must leave the driver ID empty.
        app().sendBroadcast(new Intent(DATAWEDGE_ACTION).putExtra(DATAWEDGE_DATA, "D100"));
        settle();
        assertEquals("", id.getText().toString());

        // After focus, the same broadcast fills the driver ID.
        controller.windowFocusChanged(true);
        app().sendBroadcast(new Intent(DATAWEDGE_ACTION).putExtra(DATAWEDGE_DATA, "D100"));
        settle();
        assertEquals("D100", id.getText().toString());
    }

    @Test
    public void scanningBadgeThenPasswordLogsOn() throws Exception {
        cameraDevice();
        ActivityController<LogOnActivity> controller = logOnScreen();
        controller.windowFocusChanged(true);

        // The first scan goes to the driver ID and the second to the password; waitUntil then
        // polls until an employee is stored and the log on screen is finishing.
        pictureScan("DEMOMOBILECAST");
        pictureScan("1");
        waitUntil(() -> new ManifestProvider().getEmployee() != null && controller.get().isFinishing());

        // startedActivities drains the recorded intents, so it gives a full list only on its first
        // call for an activity.
        assertTrue(startedActivities(controller.get()).contains(RouteActivity.class.getName()));
        assertEquals("DEMOMOBILECAST", new ManifestProvider().getEmployee().getId());
    }

    @Test
    public void cameraScanOnRouteScreenOffersToArriveAtTheItemsStop() throws Exception {
        cameraDevice();
        // Registers camera 0 as back-facing, so the camera scanner that the menu item opens has a
        // camera to use.
        ShadowCamera.addCameraInfo(0, backCamera());
        Route route = demoRoute(true);
        // The route is departed before the screen opens. The barcode belongs to the stop at index
        // 2 of the remaining stops, so the arrival asserted below cannot be the first stop.
        new ManifestManipulator().departRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        List<Stop> stops = new ManifestProvider().getRemainingStops(true, new ManifestProvider().getRoute());
        // The first order ID of that stop is the text encoded in the barcode.
        String barcode = new ManifestProvider().getOrdersFor(stops.get(2)).get(0).getOrderId();
        ActivityController<RouteActivity> controller = routeScreen();

        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_scan_barcode));
        // Menu "Scan barcode" opens the camera scanner; a tap on the preview decodes one frame.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_scan_barcode));
        settle();
        android.view.View preview = controller.get().findViewById(R.id.camera_preview);
        assertNotNull(preview);
        preview.performClick();
        // Read after the preview click, when the scanner fragment exists; see openedCamera.
        Camera camera = openedCamera(controller.get());
        // The focus callback fires only if the scanner asked for autofocus, so the test passes
        // whether or not it did.
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        // Hands one drawn frame to the preview callback, as the camera would deliver it.
        shadowOf(camera).invokePreviewCallback(frameOf(barcode, camera));
        settle();

        // "The scanned item belongs to ... Arrive at that stop?" Yes, then each of that stop's alerts OK.
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            clickPositive(ShadowDialog.getLatestDialog());
            settle();
        }

        assertEquals(Route.State.AtStop, new ManifestProvider().getRouteState());
        Stop arrived = new ManifestProvider().getCurrentOrNextStop();
        // Proves the arrival went to the scanned item's stop rather than to the next stop in
        // order.
        assertNotEquals(stops.get(0).getInternalStopId(), arrived.getInternalStopId());
        assertTrue(arrived.isArrived());
        assertTrue(new ManifestProvider().getOrdersFor(arrived).stream().anyMatch(o -> o.getOrderId().equals(barcode)));
    }

    @Test
    public void scanOnItemListChecksOffTheOrder_andUnknownCodeIsReported() throws Exception {
        cameraDevice();
        Route route = demoRoute(true);
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.departRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        Stop stop = new ManifestProvider().getCurrentOrNextStop();
        // The route is departed and its first stop arrived before the list opens, and the order's
        // quantity text is kept for comparison after the scan.
        manipulator.arriveStop(stop, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        Order order = new ManifestProvider().getOrdersFor(stop).get(0);
        String before = order.getQuantity().toString();

        // The list is rooted at this stop through its internal stop ID.
        Intent list = new Intent(app(), CombinedListActivity.class)
                .putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, new QuantityItemIdentity(new StopIdentity(stop.getInternalStopId())));
        ActivityController<CombinedListActivity> controller = Robolectric.buildActivity(CombinedListActivity.class, list).setup();
        controller.windowFocusChanged(true);
        // Waits until the list view is inflated, then runs queued work, before any scan is sent.
        waitUntil(() -> controller.get().findViewById(android.R.id.list) != null);
        settle();

        pictureScan(order.getOrderId());
        // The order counts as checked off once its quantity text differs from the text read before
        // the scan.
        waitUntil(() -> !before.equals(orderQuantity(stop, order)));
        assertNotEquals(before, orderQuantity(stop, order));

        // An ID that matches no order must bring up a dialog.
        pictureScan("NO-SUCH-ITEM");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A device with a back camera and no hardware scanner: ScannerFactory picks the PictureScanner. */
    private static void cameraDevice() {
        // Sets the feature on the shadow package manager, so it must run before the screen that
        // chooses a scanner is built.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private static Camera.CameraInfo backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the facing is set; the other fields keep their defaults.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        return info;
    }

    private static ActivityController<LogOnActivity> logOnScreen() throws Exception {
        // Grants the demo permissions and ends any session, so the log on screen starts logged
        // off; setup then takes it through create, start and resume.
        demoPermissions();
        new ManifestManipulator().terminateSession();
        ActivityController<LogOnActivity> controller = Robolectric.buildActivity(LogOnActivity.class, new Intent(app(), LogOnActivity.class)).setup();
        settle();
        return controller;
    }

    private static ActivityController<RouteActivity> routeScreen() {
        // The intent is built from the stored route, so the manifest must already hold the route
        // when this runs.
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class,
                routeIntent(new ManifestProvider().getRoute())).setup();
        // Gives focus so scans are taken, then waits until the route fragment sits in
        // content_holder.
        controller.windowFocusChanged(true);
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.content_holder) != null);
        settle();
        return controller;
    }

    /** The broadcast the camera scanner screen sends with a decoded code. */
    private static void pictureScan(String code) {
        // Sent on the application context and then settled, so receivers have run before the
        // caller checks results.
        app().sendBroadcast(new Intent(PictureScanner.ACTION_SCAN).putExtra(PictureScanner.EXTRA_DATA_STRING, code));
        settle();
    }

    /** A preview frame (YUV, luminance first) showing the code as a Code 128 barcode. */
    private static byte[] frameOf(String code, Camera camera) {
        // Bars start 20 pixels in from the left, are width minus 40 wide and half the height tall,
        // and start a quarter of the way down, which centres them. For a 640 by 480 preview the
        // bars are 600 by 240 at x 20, y 120.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width - 40, size.height / 2);
        // Luminance plane plus half again for chroma, as in YUV 4:2:0: for 640 by 480 that is
        // 460800 bytes, of which only the first 307200 are written.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int bx = x - 20;
                int by = y - size.height / 4;
                // Pixels outside the bar matrix stay white, which leaves a blank margin around the
                // code.
                boolean black = bx >= 0 && by >= 0 && bx < bars.getWidth() && by < bars.getHeight() && bars.get(bx, by);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    private static List<String> startedActivities(Activity activity) {
        List<String> started = new java.util.ArrayList<>();
        // Pops each recorded intent until none are left and collects the target class names.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    /** The camera the scanner screen opened (ShadowCamera keeps no reference to it). */
    private static Camera openedCamera(RouteActivity activity) throws Exception {
        Object fragment = activity.getSupportFragmentManager().findFragmentByTag(ScannerDelegate.PICTURE_SCANNER_FRAGMENT_TAG);
        // Reads the private _camera field by reflection; if that field is renamed, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = fragment.getClass().getDeclaredField("_camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    private static String orderQuantity(Stop stop, Order order) {
        // Reads the orders again from the provider to see the current quantity; returns null if
        // the order is no longer at the stop.
        for (Order current : new ManifestProvider().getOrdersFor(stop)) {
            if (current.getOrderId().equals(order.getOrderId())) {
                return current.getQuantity().toString();
            }
        }
        return null;
    }
}
