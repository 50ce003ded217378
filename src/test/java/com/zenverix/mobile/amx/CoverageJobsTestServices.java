/*
 * Robolectric tests for the app's background services, content provider, system broadcasts, in-app
 * alerts, correspondence sync, attachment download, screen locking while moving and the Bluetooth
 * device picker. Each test first brings storage into a known state: demo data from
 * MessagingJobsTest, or a licensed log-on as D1 against the messaging server from the base class.
 * It then triggers the entry point the way the system would, by firing a scheduled alarm, sending
 * a broadcast, simulating a location fix or binding a Messenger. Outcomes are read back from the
 * outbound message queue, ManifestProvider, Robolectric shadows or the log file. Service
 * controllers built along the way are collected in `_services`, and setUp and tearDown reset the
 * static state that the location service, the optimization monitor and the region-option override
 * keep between tests.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.StartJobsTest.idle;
import static com.zenverix.mobile.amx.StartJobsTest.declaredField;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoRegionOptionBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.ManifestStateService;
import com.zenverix.mobile.amx.services.RouteOptimizationMonitorService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.messaging.entities.ArchiveFileMessage;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.messaging.entities.UpdateCorrespondenceMessage;
import com.zenverix.mobile.base.util.UsageDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Services, providers and system entry points not covered elsewhere,
 * attachment download, screen lock while moving and the Bluetooth
 * device picker. Outside demo they run behind the licence step as it leaves the storage,
 * against the messaging server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverageJobsTestServices extends StandInSetup {

    /**
     * Client ID set in ConfigurationManager before every licensed log-on, both in the helpers and
     * in the attachment test.
     */
    private static final String CLIENT_ID = "5550000000";

    /**
     * Service controllers built by the tests through track(); tearDown destroys each one so no
     * service outlives its test.
     */
    private final List<ServiceController<?>> _services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The Bluetooth picker test needs both runtime permissions; granting them for every test
        // keeps setUp the same for all tests.
        shadowOf(_app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MessagingJobsTest.demoPermissions();
        // The location service keeps its last fixes in statics; a new process starts without them.
        for (String name : new String[] {"_currentLocationUpdated", "_broadcastLocationUpdated", "_lastLocationStored"}) {
            // Robolectric runs all tests of a class in one JVM, so these static timestamps would
            // otherwise keep the fix times of an earlier test and change how a new fix is handled.
            declaredField(LocationService.class, name).set(null, 0L);
        }
        declaredField(LocationService.class, "_currentLocation").set(null, null);
        declaredField(LocationService.class, "_broadcastLocation").set(null, null);
        // Status goes back to Unknown together with the cleared locations, so the service sees the
        // state of a fresh start.
        declaredField(LocationService.class, "_status").set(null, LocationService.Status.Unknown);
    }

    @After
    public void tearDown() {
        // Destroys the controllers in the order they were built, running each service's onDestroy.
        for (ServiceController<?> service : _services) {
            service.destroy();
        }
        // staleOptimizationIsRejected starts the monitor; stopping it here keeps it from reacting
        // to manifest changes in later tests.
        RouteOptimizationMonitorService.stop(_app);
        // Only screenLocksWhileMoving sets an override, but clearing it after every test means no
        // test sees region options left by another.
        DemoRegionOptionBuilder.clearRegionOptionsOverride();
    }

    // ---- record location ----------------------------------------------------------------------

    /** A GPS fix reaches the location service through its receiver, is stored and queued as a GpsMessage. */
    @Test
    public void gpsFixIsQueuedAsGpsMessage() throws Exception {
        // The service is started only after a route has been started, so the fix is recorded while
        // a route is active.
        driverOnStartedRoute();
        LocationService.start();

        // Speed 0 keeps this a plain stationary fix; deliverFix has already asserted that the fix
        // started LocationService.
        ServiceController<LocationService> service = deliverFix(40.5, -75.25, 0f);
        // Storing and queuing happen on the service's worker, so the test polls the queue rather
        // than asserting at once.
        waitUntil(() -> queued(MessageType.Gps) > 0);

        assertEquals(1, queued(MessageType.Gps));
        // This is the amx ManifestProvider, written out in full because the imported
        // ManifestProvider is the one in the base package.
        assertNotNull(new com.zenverix.mobile.amx.businesslogic.ManifestProvider().getLastKnownLocation());
        // The service is expected to run in the foreground under notification id 4.
        assertEquals(4, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    // ---- device status ------------------------------------------------------------------------

    /** The status alarm starts the service, which queues the battery status and sets the next alarm. */
    @Test
    public void deviceStatusAlarmQueuesStatus() throws Exception {
        // The status capture runs against a logged-on driver with a started route.
        driverOnStartedRoute();
        DeviceStatusService.start();
        // The battery's sticky broadcast, as every device keeps it.
        _app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("status", 2));

        // fireAlarm only finds an alarm if DeviceStatusService.start() scheduled one; it returns
        // the intent that the alarm's receiver passed on to the service.
        Intent start = fireAlarm(DeviceStatusService.ACTION_CAPTURE_CURRENT_STATUS, DeviceStatusService.class);
        // handleIntent runs onHandleIntent on the test thread, so the capture and its rescheduling
        // happen before the wait below.
        Robolectric.buildIntentService(DeviceStatusService.class, start).create().handleIntent();
        waitUntil(() -> queued(MessageType.DeviceStatus) > 0);

        // Exactly one status message is queued: the alarm fired once, and start() alone did not
        // queue a capture.
        assertEquals(1, queued(MessageType.DeviceStatus));
        // The next capture comes after the polling timeout (120 s by default), not at once.
        assertTrue("the next status capture was not scheduled",
                alarmFor(DeviceStatusService.ACTION_CAPTURE_CURRENT_STATUS).triggerAtTime >= SystemClock.elapsedRealtime() + 120000);
    }

    // ---- manifest state for other apps --------------------------------------------------------

    /** A bound client registers, asks for the state, gets the route state; the last one leaving stops the service. Other apps may bind it. */
    @Test
    public void boundClientGetsManifestState() throws Exception {
        Route route = MessagingJobsTest.demoRoute(true);
        // exported must be true in the merged manifest for apps outside the package to bind the
        // service.
        assertTrue("other apps cannot bind the service",
                _app.getPackageManager().getServiceInfo(new ComponentName(_app, ManifestStateService.class), 0).exported);
        ServiceController<ManifestStateService> controller = track(Robolectric.buildService(ManifestStateService.class).create());
        // onBind hands back the service's IBinder; wrapping it in a Messenger lets the test send
        // it Message objects the way a bound client would.
        Messenger service = new Messenger(controller.get().onBind(new Intent(_app, ManifestStateService.class)));
        List<Bundle> replies = new ArrayList<>();
        // Replies arrive on a main-looper handler that keeps only each reply's data Bundle, so
        // they are collected only when the looper is idled.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(message.getData())));

        // The sequence the assertions expect: what 1 registers the client, 3 asks for the state,
        // and 2 later unregisters it.
        service.send(request(1, client));
        service.send(request(3, client));
        // Runs both queued requests and the reply they cause on the main looper.
        idle();

        // Registering sends nothing back; only the state request produces a reply.
        assertEquals(1, replies.size());
        // The reply carries the route state as its toString() text and the route id under
        // package-qualified keys.
        assertEquals(new ManifestProvider().getRouteState().toString(), replies.get(0).getString("com.zenverix.mobile.amx.RouteState"));
        assertEquals(route.getId(), replies.get(0).getString("com.zenverix.mobile.amx.RouteID"));

        service.send(request(2, client));
        idle();
        // Once the only registered client leaves, the service stops itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** With two clients registered, a state request reaches each of them. */
    @Test
    public void twoBoundClientsGetManifestState() throws Exception {
        MessagingJobsTest.demoRoute(true);
        ServiceController<ManifestStateService> controller = track(Robolectric.buildService(ManifestStateService.class).create());
        Messenger service = new Messenger(controller.get().onBind(new Intent(_app, ManifestStateService.class)));
        List<Bundle> replies = new ArrayList<>();
        Messenger first = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(message.getData())));
        Messenger second = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(message.getData())));

        // Both clients register, but only the first asks for the state.
        service.send(request(1, first));
        service.send(request(1, second));
        service.send(request(3, first));
        idle();

        // A single request gives two replies, so the reply goes to every registered client and not
        // just to the one that asked.
        assertEquals(2, replies.size());
    }

    // ---- notification provider ----------------------------------------------------------------

    /** Another app queries, inserts and acknowledges notifications through the app's authority, guarded by the app's permissions. */
    @Test
    public void providerServesNotifications() throws Exception {
        MessagingJobsTest.demoRoute(true);
        // One unacknowledged Note exists before the provider is queried, which gives the counts of
        // 1 below.
        new ManifestManipulator().addNotification(Notification.Type.Note, "Dispatch", "Gate code 1234");
        ContentResolver resolver = _app.getContentResolver();
        Uri notifications = Uri.parse("content://" + _app.getString(R.string.notification_provider_authority) + "/notifications");
        // Resolving the authority through the package manager checks the manifest entry that other
        // apps see, not just the provider class.
        ProviderInfo provider = _app.getPackageManager().resolveContentProvider(notifications.getAuthority(), 0);
        assertTrue("other apps cannot reach the provider", provider.exported);
        assertEquals("com.zenverix.mobile.amx.permission.READ_NOTIFICATIONS", provider.readPermission);
        assertEquals("com.zenverix.mobile.amx.permission.WRITE_NOTIFICATIONS", provider.writePermission);

        try (Cursor cursor = resolver.query(notifications, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // GetUnacknowledgedCount is a provider call method; its result Bundle holds the count
        // under NotificationCount.
        assertEquals(1, resolver.call(notifications, "GetUnacknowledgedCount", null, null).getInt("NotificationCount"));

        ContentValues values = new ContentValues();
        values.put("Text", "Road closed");
        values.put("Sender", "Dispatch");
        // Type is stored as the enum ordinal, and IsAcknowledged 0 makes the new row count as
        // unacknowledged.
        values.put("Type", Notification.Type.Note.ordinal());
        values.put("IsAcknowledged", 0);
        values.put("Timestamp", System.currentTimeMillis());
        Uri inserted = resolver.insert(notifications, values);
        // Inserting the second unacknowledged note raises the count from 1 to 2.
        assertEquals(2, resolver.call(notifications, "GetUnacknowledgedCount", null, null).getInt("NotificationCount"));

        // The last path segment of the returned Uri is the new row's id, passed as the call's
        // argument; acknowledging it brings the count back from 2 to 1.
        resolver.call(notifications, "AcknowledgeNotification", inserted.getLastPathSegment(), null);
        assertEquals(1, resolver.call(notifications, "GetUnacknowledgedCount", null, null).getInt("NotificationCount"));
    }

    // ---- route-optimization monitor -----------------------------------------------------------

    /** A suggestion that a manifest change made stale (departing towards another first stop) is auto-rejected and withdrawn. */
    @Test
    public void staleOptimizationIsRejected() throws Exception {
        Route route = MessagingJobsTest.demoRoute(true);
        RouteOptimizationMonitorService.start(_app);
        ManifestProvider provider = new ManifestProvider();
        ManifestManipulator manipulator = new ManifestManipulator();
        // The suggestion is built from the current stop sequence of the route's server key, so it
        // matches the manifest until the departure below changes it.
        manipulator.processRouteOptimization(DemoFactory.getRouteOptimization(route,
                provider.getStopSequence(false, false, route.getServerRouteKey().getValue())));
        assertNotNull(provider.getPendingRouteOptimization());
        // Processing the suggestion both stores it as pending and posts the tagged status-bar
        // notification.
        assertTrue(optimizationShown());
        // Clears the services started so far, so runStartedServices below runs only what the
        // departure started.
        shadowOf(_app).clearStartedServices();

        // Departing makes the driver head for the first stop, which the suggestion moved.
        manipulator.departRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        idle();
        // The monitor is an IntentService; its started intents are run by hand because Robolectric
        // does not deliver them on its own.
        runStartedServices(RouteOptimizationMonitorService.class);
        // The rejection may finish off the test thread, so the test polls until no optimization is
        // pending.
        waitUntil(() -> new ManifestProvider().getPendingRouteOptimization() == null);

        assertNull(new ManifestProvider().getPendingRouteOptimization());
        // Withdrawing the suggestion also removes its notification.
        assertFalse(optimizationShown());
    }

    // ---- in-app alerts ------------------------------------------------------------------------

    /** An alert arriving while a screen is open is shown over it; OK acknowledges it. */
    @Test
    public void alertIsShownOverScreenAndAcknowledged() throws Exception {
        Route route = MessagingJobsTest.demoRoute(true);
        // RouteActivity is open before the alert arrives, so the dialog has a screen to appear
        // over.
        MessagingJobsTest.launch(RouteActivity.class, MessagingJobsTest.routeIntent(route));

        new ManifestManipulator().addNotification(Notification.Type.Alert, "Dispatch", "Road closed on Main St");
        // settle lets the app react to the new notification and show the dialog before the test
        // looks for it.
        MessagingJobsTest.settle();

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Road closed on Main St"));
        // Until OK is pressed the alert still counts as unacknowledged.
        assertEquals(1, new ManifestProvider().getUnacknowledgeNotificationCount(List.of(Notification.Type.Alert)));

        // The positive button is the OK that acknowledges; the count of unacknowledged alerts
        // drops from 1 to 0.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, new ManifestProvider().getUnacknowledgeNotificationCount(List.of(Notification.Type.Alert)));
    }

    // ---- power-save logging -------------------------------------------------------------------

    /** Entering power-saving mode is written to the app's log file. */
    @Test
    public void powerSaveChangeIsLogged() throws Exception {
        // The shadow PowerManager has to report power-save mode before the broadcast, so the
        // receiver reads the new mode when it runs.
        shadowOf(_app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        _app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle();

        // The log file sits in the external storage directory that ZenverixApplication reports.
        File log = new File(ZenverixApplication.getInstance().getExternalStorageDirectory(), "Zenverix.log");
        // Log writes may be asynchronous; read() returns an empty string until the file exists, so
        // the wait keeps polling instead of throwing.
        waitUntil(() -> read(log).contains("Device entered power saving mode."));
        assertTrue(read(log).contains("Device entered power saving mode."));
    }

    // ---- archives at route end ----------------------------------------------------------------

    /** Completing a route queues the database, log and location-history archives. */
    @Test
    public void completedRouteQueuesArchives() throws Exception {
        Route route = driverOnStartedRoute();

        // The route is completed as the driver would complete it; the archive messages are queued
        // as a result.
        new ManifestManipulator().completeRoute(new ManifestProvider().getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);

        List<String> archives = new ArrayList<>();
        for (com.zenverix.mobile.base.messaging.entities.Message message : queue()) {
            if (message.getType() == MessageType.ArchiveFile) {
                archives.add(((ArchiveFileMessage) message).getArchiveFileName());
            }
        }
        // The list itself is the failure message, so a wrong count shows which archives were
        // queued.
        assertEquals(archives.toString(), 3, archives.size());
        // The order is fixed: the zipped database first, then the log archive, then the location
        // history; only the first two must exist as files.
        assertTrue(archives.get(0).endsWith("MobileCast.zip"));
        assertTrue(new File(archives.get(0)).exists());
        assertTrue(new File(archives.get(1)).exists());
        assertTrue(archives.get(2).endsWith("LocationHistory"));
        assertNotNull(route);
    }

    // ---- usage analytics ----------------------------------------------------------------------

    /** A driver's use of a feature is recorded for the usage report and cleared on route reset. */
    @Test
    public void usageIsRecordedAndClearedOnReset() throws Exception {
        MessagingJobsTest.demoRoute(true);
        new ManifestManipulator().sendNote("Running late", -1, null, null, null);
        // UsageDetails.asHex() gives the usage bits as hex; parsing with radix 16 gives them back
        // as a long, so a hex "8" becomes 8, which has bit 3 set.
        long usage = Long.parseLong(UsageDetails.asHex(), 16);
        // The bit at SendNote's index must be set after one note is sent.
        assertTrue((usage & (1L << UsageDetails.UsageType.SendNote.toInt())) != 0);

        new ManifestManipulator().resetRoute();
        // A reset clears every usage bit, so the hex text is "0".
        assertEquals("0", UsageDetails.asHex());
    }

    // ---- correspondence sync ------------------------------------------------------------------

    /** A correspondence sync that the server refuses passes the server's error on to its caller. */
    @Test
    public void refusedCorrespondenceSyncThrowsTheServerError() throws Exception {
        // Logs on without setting a driver id; only the synchronize call below talks to the
        // server.
        logOnAsD1();
        try {
            new CorrespondenceHelper().synchronizeCorrespondences("D1");
            fail("no exception");
        } catch (ManifestRequestException e) {
            // The server's message text is passed through inside the ManifestRequestException, and
            // the exception message is printed if the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("stand-in"));
        }
    }

    /** Of a received batch, a correspondence that fails to store is not acknowledged as received; the stored one is. */
    @Test
    public void onlyStoredCorrespondenceIsAcknowledgedAsReceived() throws Exception {
        logOnAsD1();
        Correspondence withoutGuid = incomingCorrespondence("No guid");
        // A correspondence without a GUID fails to store, while the second one in the same batch
        // is stored normally.
        withoutGuid.setGuid(null);
        Correspondence stored = incomingCorrespondence("Gate code 4711");
        receiveCorrespondences(withoutGuid, stored);

        List<UUID> acknowledged = new ArrayList<>();
        for (com.zenverix.mobile.base.messaging.entities.Message message : queue()) {
            // Only UpdateCorrespondence messages carry acknowledgements; their GUIDs are collected
            // from every such message in the queue.
            if (message.getType() == MessageType.UpdateCorrespondence) {
                acknowledged.addAll(((UpdateCorrespondenceMessage) message).getCorrespondenceGuids());
            }
        }
        assertEquals(1, new ManifestProvider().getUnreadCorrespondenceCount());
        // Exactly the stored correspondence is acknowledged; the failed one is neither counted as
        // unread nor acknowledged.
        assertEquals(List.of(stored.getGuid()), acknowledged);
    }

    /** On a background thread, a correspondence that fails to store leaves the rest of the batch stored. */
    @Test
    public void failedCorrespondenceOffTheMainThreadLeavesTheOthersStored() throws Exception {
        logOnAsD1();
        Correspondence withoutGuid = incomingCorrespondence("No guid");
        withoutGuid.setGuid(null);
        // Runs the same batch on a new thread instead of the test thread; join() waits for it
        // before the count is checked.
        Thread sync = new Thread(() -> receiveCorrespondences(withoutGuid, incomingCorrespondence("Gate code 4711")));
        sync.start();
        sync.join();

        assertEquals(1, new ManifestProvider().getUnreadCorrespondenceCount());
    }

    // ---- attachment download ------------------------------------------------------------------

    /** Tapping a received attachment asks the server; when it refuses, the error is shown and nothing opens. */
    @Test
    public void refusedAttachmentDownloadShowsError() throws Exception {
        licensed();
        ConfigurationManager.getInstance().setClientId(CLIENT_ID);
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.requestLogOn(new UserCredentials("D1", "pw1"));
        // Centralized messaging is switched on through user settings so the inbox shows the
        // correspondence and its attachment.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ENABLECENTRALIZEDMESSAGING", "true"), false);
        ConfigurationManager.getInstance().setDriverId("D1");
        // Stores the correspondence with an attachment that has a server key but no local file, so
        // a tap has to ask the server for it.
        receiveCorrespondenceWithAttachment();
        // The server's received-message count before the tap; the later check that it grew shows a
        // download request was sent.
        int before = _messaging.getReceived().size();

        MessagingActivity inbox = MessagingJobsTest.launch(MessagingActivity.class, new Intent(_app, MessagingActivity.class));
        // The inbox loads its list asynchronously, so the test waits for the attachment view to
        // exist before clicking it.
        MessagingJobsTest.waitUntil(() -> find(inbox.getWindow().getDecorView(), R.id.attachment_container) != null);
        // Clearing earlier toasts means the toast found next comes from this tap.
        ShadowToast.reset();
        find(inbox.getWindow().getDecorView(), R.id.attachment_container).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertNotNull("no error shown", ShadowToast.getTextOfLatestToast());
        assertTrue(_messaging.getReceived().size() > before);
        Intent next;
        // Checks every activity the inbox started: none may be an ACTION_VIEW, so no viewer was
        // opened for the refused file.
        while ((next = shadowOf(inbox).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    // ---- screen lock while moving -------------------------------------------------------------

    /** With screen locking on, three fast GPS fixes in a row cover the screen; a stationary one uncovers it. */
    @Test
    public void screenLocksWhileMoving() throws Exception {
        RegionOptions options = new RegionOptions();
        // Enables screen locking while driving with a speed trigger of 5; the fixes below use
        // speed 20, above that trigger.
        options.getSettings().put("DISABLEAPPWHILEDRIVING", "true");
        options.getSettings().put("DISABLEAPPDRIVESPEEDTRIGGER", "5");
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        // demoRoute(false) leaves the route loaded but not started; it is started only after the
        // screen is open.
        Route route = MessagingJobsTest.demoRoute(false);
        RouteActivity screen = MessagingJobsTest.launch(RouteActivity.class, MessagingJobsTest.routeIntent(route));
        new ManifestManipulator().startRoute(route, new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        // Reinitializing makes the overlay manager pick up the region options set above.
        com.zenverix.mobile.amx.ui.VehicleMotionOverlayManager.getInstance().reinitialize();
        LocationService.start();


        // A stationary first fix gives the moving fixes a starting point.
        deliverFix(40.5, -75.25, 0f);
        for (int i = 1; i <= 3; i++) {
            // Three fixes, each 0.00002 degrees of latitude further north, for example 40.50002
            // then 40.50004 then 40.50006, each with speed 20 and 31 s of clock time after the
            // previous one.
            deliverFix(40.5 + i * 0.00002, -75.25, 20f);
        }
        // The overlay is added from the location handling, so the test polls until it shows up in
        // the window manager.
        waitUntil(() -> overlay(screen) != null);
        assertNotNull("the screen was not locked", overlay(screen));

        // Same position as the last moving fix, at speed 0: a stationary fix.
        deliverFix(40.5 + 3 * 0.00002, -75.25, 0f);
        waitUntil(() -> overlay(screen) == null);
        assertNull(overlay(screen));
    }

    // ---- Bluetooth device picker --------------------------------------------------------------

    /** With Bluetooth off the picker lists no device and does not search; turning it on starts the search. */
    @Test
    public void bluetoothPickerWithBluetoothOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off when the picker starts, it must not begin a discovery.
        shadowOf(adapter).setEnabled(false);
        SelectBluetoothDeviceActivity picker = MessagingJobsTest.launch(SelectBluetoothDeviceActivity.class,
                SelectBluetoothDeviceActivity.getIntent(_app, UUID.randomUUID(), null));

        ListView list = picker.findViewById(android.R.id.list);
        // The only row is the nearby-devices header; no device rows are listed while Bluetooth is
        // off.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(_app.getString(R.string.nearby_devices), text(list.getAdapter().getView(0, null, list)));
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        // The picker listens for the adapter's state broadcast; STATE_ON is what makes it start
        // discovery.
        picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        MessagingJobsTest.settle();
        assertTrue(adapter.isDiscovering());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Logs on as D1 against the stand-in behind the licence step, loads its route and starts it. */
    private Route driverOnStartedRoute() throws Exception {
        // Licensing, client id and log-on must come in this order before routes can be requested
        // from the server.
        licensed();
        ConfigurationManager.getInstance().setClientId(CLIENT_ID);
        ManifestManipulator manipulator = new ManifestManipulator();
        // Clears any route left in storage so the route loaded below is the only one.
        manipulator.resetRoute();
        manipulator.requestLogOn(new UserCredentials("D1", "pw1"));
        ConfigurationManager.getInstance().setDriverId("D1");
        ManifestProvider provider = new ManifestProvider();
        manipulator.requestLoadRoute(provider.getEmployee(),
                manipulator.requestAvailableRoutes(provider.getEmployee(), RetrieveRoutesType.LoadableRoutes, new ArrayList<>()).get(0),
                new ArrayList<>(), false);
        manipulator.startRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        // The route is read again after startRoute, so the caller gets it with its started state.
        return provider.getRoute();
    }

    /** The device reports a GPS fix; the receiver starts the location service with it, which handles it. */
    private ServiceController<LocationService> deliverFix(double latitude, double longitude, float speed) throws Exception {
        // Moves Robolectric's clock forward 31 seconds before each fix, so consecutive fixes are
        // 31 s apart in SystemClock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        LocationManager manager = _app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy 5 and the current wall and elapsed-realtime times give the fix a full set of
        // fields; the elapsed time comes after the clock advance above.
        fix.setAccuracy(5f);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Clearing first makes getNextStartedService return the start caused by this fix and not
        // an older one.
        shadowOf(_app).clearStartedServices();
        shadowOf(manager).simulateLocation(fix);
        // Runs the location listener on the main looper; it starts LocationService with the fix.
        idle();
        Intent start = shadowOf(_app).getNextStartedService();
        assertNotNull("the fix did not start the location service", start);
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // The service is built with the exact intent the receiver started and tracked for
        // tearDown; startCommand(0, 1) delivers it with no flags and start id 1.
        ServiceController<LocationService> service = track(Robolectric.buildService(LocationService.class, start).create());
        service.startCommand(0, 1);
        // Lets the service's worker finish this fix before the next one.
        Thread.sleep(300);
        // Runs whatever the worker posted back to the main looper while the test slept.
        idle();
        return service;
    }

    /**
     * Finds the lock overlay among the views the shadow window manager holds: a ViewGroup whose
     * first child is a TextView showing the user_interaction_disabled text. Returns null if there
     * is none.
     */
    private static View overlay(RouteActivity screen) {
        String text = screen.getString(R.string.user_interaction_disabled);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                    && ((ViewGroup) view).getChildAt(0) instanceof TextView
                    && text.contentEquals(((TextView) ((ViewGroup) view).getChildAt(0)).getText())) {
                return view;
            }
        }
        return null;
    }

    /** Logs on as D1 against the stand-in behind the licence step. */
    private void logOnAsD1() throws Exception {
        licensed();
        ConfigurationManager.getInstance().setClientId(CLIENT_ID);
        new ManifestManipulator().requestLogOn(new UserCredentials("D1", "pw1"));
    }

    /** A new, unread correspondence from the dispatcher, as the server sends it. */
    private static Correspondence incomingCorrespondence(String text) {
        // Built with isNew set, like one just received from the server; each call makes a new
        // object, so each batch entry is separate.
        Correspondence correspondence = new Correspondence("Dispatch", text, new Date(), false, 78L, Correspondence.Priority.Normal);
        correspondence.setIsNew(true);
        return correspondence;
    }

    /** Stores a received batch in one transaction, as the inbox sync does. */
    private static void receiveCorrespondences(Correspondence... correspondences) {
        // Takes a transaction connection; the batch is marked successful only if
        // receiveCorrespondences returns without throwing.
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try {
            new CorrespondenceHelper().receiveCorrespondences(connection, List.of(correspondences), new Date());
            connection.setTransactionSuccessful();
        } finally {
            // The connection goes back to the pool on every path; an exception still reaches the
            // caller after that.
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /** Stores a received correspondence with one attachment not yet downloaded, as the inbox sync does. */
    private static void receiveCorrespondenceWithAttachment() {
        Correspondence correspondence = new Correspondence("Dispatch", "See the attached map", new Date(), false, 77L, Correspondence.Priority.Normal);
        // A random GUID keeps this correspondence distinct from any other in storage.
        correspondence.setGuid(UUID.randomUUID());
        FileAttachment attachment = new FileAttachment();
        // The attachment has a server key and file name only, so the app has to download it when
        // tapped.
        attachment.setServerKey(501L);
        attachment.setFileName("map.pdf");
        correspondence.setAttachments(new ArrayList<>(List.of(attachment)));
        receiveCorrespondences(correspondence);
    }

    /**
     * True if any active status-bar notification carries the route-optimization tag.
     */
    private boolean optimizationShown() {
        for (StatusBarNotification shown : _app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if ("ROUTE_OPTIMIZATION_NOTIFICATION".equals(shown.getTag())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the intents started for the given intent service, as the system would deliver them. */
    private <T extends android.app.IntentService> void runStartedServices(Class<T> cls) {
        Intent started;
        // Drains every started service intent; intents for other services are read and thrown
        // away, not run.
        while ((started = shadowOf(_app).getNextStartedService()) != null) {
            if (cls.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(cls, started).create().handleIntent();
            }
        }
    }

    /** Fires the scheduled alarm with the given action and returns the service its receiver started. */
    private Intent fireAlarm(String action, Class<?> service) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(action);
        assertNotNull("no alarm for " + action, alarm);
        // Clears earlier starts so only the intents the alarm's PendingIntent causes are searched
        // below.
        shadowOf(_app).clearStartedServices();
        // Sends the alarm's PendingIntent the way the alarm manager would when it fires; idle()
        // then runs the receiver.
        alarm.operation.send();
        idle();
        Intent started;
        while ((started = shadowOf(_app).getNextStartedService()) != null) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        // Reached when the alarm started no intent for the requested service, which fails the test
        // here.
        throw new AssertionError("the alarm did not start " + service.getSimpleName());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has the given action,
     * or null. Alarms without an operation are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(_app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Reads the outbound message queue through MessageDataAccess, with both retrieval limits at
     * their largest values; the connection is returned even if the read throws.
     */
    private static List<com.zenverix.mobile.base.messaging.entities.Message> queue() {
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            return new MessageDataAccess(connection).retrieveBlock(Integer.MAX_VALUE, Long.MAX_VALUE);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Counts the queued messages of one type by scanning the whole queue on each call.
     */
    private static int queued(MessageType type) {
        int count = 0;
        for (com.zenverix.mobile.base.messaging.entities.Message message : queue()) {
            if (message.getType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Message.obtain takes a Message from the global pool; replyTo tells the service where to send
     * its answer.
     */
    private static Message request(int what, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        message.replyTo = replyTo;
        return message;
    }

    /**
     * Registers the controller for destroy in tearDown and returns it unchanged, so it can wrap a
     * build expression.
     */
    private <T extends ServiceController<?>> T track(T controller) {
        _services.add(controller);
        return controller;
    }

    private static View find(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Searches depth-first and returns the first TextView's text, or null if the view tree holds
     * no TextView.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file yields an empty string rather than an exception, so
            // polling callers simply try again.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and sleeping 20 ms between checks. It
     * returns without failing on timeout, so the assertion that follows reports the failure.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted while the final check was made.
        idle();
    }

    /** Storage as a passed licence step leaves it: client ID, environment, customer server and region. */
    private void licensed() throws ReflectiveOperationException {
        // Points the stored licence data at the homebase port and messaging URL that the base
        // class set up for this test.
        StartJobsTest.licensed(_homebase.getPort(), _messaging.getUrl());
    }
}
