/*
 * Runs the compliance jobs under Robolectric with the integration switched on, each test starting
 * from freshInstall with location, camera, notification and phone permissions granted. installXrs
 * makes the compliance package present and binds its communicator component to a plain Binder that
 * never answers; callbackBroadcastFromXrs swaps in a communicator stub with a fixed reply instead.
 * Work that ends off the main thread is waited for with waitFor, waitForBackground or a loop that
 * idles the main looper, so that callbacks and dialogs posted there get run. Results are read from
 * what Robolectric records: started activities and services, toasts, dialogs and sent broadcasts.
 */
package com.zenverix.mobile.xrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.TestSupport.freshInstall;
import static com.zenverix.mobile.amx.TestSupport.install;
import static com.zenverix.mobile.amx.TestSupport.internalPreferences;
import static com.zenverix.mobile.amx.TestSupport.launcherFilter;
import static com.zenverix.mobile.amx.TestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.xata.ignition.communicator.IIPCCommunicator;
import com.zenverix.mobile.amx.LogOnActivity;
import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.ComplianceLocationRetrievalService;
import com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService;
import com.zenverix.mobile.amx.tasks.RequestComplianceModuleDutyStatusTask;
import com.zenverix.mobile.amx.ui.actions.StartComplianceModuleAction;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.UserCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Compliance (XRS) jobs with XRS integration switched on. The compliance app is not on this
 * machine: each job runs to what the app shows when it is missing, or when it is installed but its
 * communicator does not answer or cannot be bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceJobsTest {

    /**
     * Package name used both to install the compliance app and to check which package a started
     * activity's component belongs to.
     */
    private static final String XRS = "com.xata.ignition";
    /**
     * The component every test binds a binder to; installXrs and callbackBroadcastFromXrs both
     * register their binder under this exact name, and unbindableCommunicatorEndsInError declares
     * this same name unbindable.
     */
    private static final ComponentName COMMUNICATOR = new ComponentName(XRS, "com.xata.ignition.communicator.IPCCommunicator");

    private Application _app;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        freshInstall();
        // commit() writes synchronously, so both switches are stored before any job in the test
        // reads them; apply() could still be pending.
        internalPreferences().edit().putBoolean("key_integration_override_enabled", true).putBoolean("key_xrs_is_enabled", true).commit();
        // Granting these up front means a denied permission is never the reason a job ends, so
        // each test observes only the effect of XRS being missing or silent.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
    }

    /** The log-on menu offers "Compliance" only when XRS is installed, and it opens XRS. */
    @Test
    public void openComplianceApp() throws Exception {
        // The options menu is built when the activity is set up, so the check without XRS needs
        // its own activity, torn down before a second one is built after installing.
        ActivityController<LogOnActivity> without = Robolectric.buildActivity(LogOnActivity.class).setup();
        assertNull(shadowOf(without.get()).getOptionsMenu().findItem(R.id.compliance));
        without.pause().stop().destroy();

        installXrs();
        ActivityController<LogOnActivity> with = Robolectric.buildActivity(LogOnActivity.class).setup();
        Menu menu = shadowOf(with.get()).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.compliance));
        // Clearing removes anything the set-up itself started, so the next started activity read
        // below can only come from the menu item.
        shadowOf(with.get()).clearNextStartedActivities();
        with.get().onOptionsItemSelected(menu.findItem(R.id.compliance));

        assertEquals(XRS, shadowOf(with.get()).getNextStartedActivity().getComponent().getPackageName());
        with.pause().stop();
    }

    /** At an off-duty stop the duty status is asked of XRS only when installed; an XRS that does not answer gives an error, not a status change. */
    @Test
    public void dutyStatusAtOffDutyStop() throws Exception {
        // Before installXrs the task reports it should not run; after it, the same call gives
        // true, which isolates installation as the deciding condition.
        assertFalse(RequestComplianceModuleDutyStatusTask.shouldExecute(_app));

        installXrs();
        assertTrue(RequestComplianceModuleDutyStatusTask.shouldExecute(_app));
        // A one-element array lets the anonymous listener write the result, since a captured local
        // must be effectively final; null means no callback yet.
        String[] outcome = new String[1];
        new RequestComplianceModuleDutyStatusTask(_app, new RequestComplianceModuleDutyStatusTask.IRequestListener() {
            @Override
            public void onRequestDutyStatusComplete(DutyStatus dutyStatus) {
                outcome[0] = "status " + dutyStatus;
            }

            @Override
            public void onRequestDutyStatusError(String errorMessage) {
                outcome[0] = "error";
            }
        }).execute();
        // Both callbacks set a non-null value, so the wait ends on either outcome and the
        // assertion below tells them apart.
        waitFor(() -> outcome[0] != null);

        assertEquals("error", outcome[0]);
        // No activity was started on the way to the error, so the failed request did not bring XRS
        // forward.
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    /** With XRS not answering, the time off stays at its start value and no co-driver is logged on. */
    @Test
    public void timeOffAndCoDriverWithXrsNotAnswering() throws Exception {
        // The log-on comes before installXrs, so it runs while the compliance app is still
        // missing.
        new ManifestManipulator().requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));
        installXrs();
        ComplianceHelper helper = new ComplianceHelper();

        // The helper calls run on their own thread while this thread idles the main looper; if
        // they wait on anything posted there, such as a service-connection callback, it can run,
        // and join(20) bounds each wait so idling repeats until the thread ends.
        Thread poll = new Thread(() -> {
            helper.updateConsecutiveTimeOff();
            helper.syncWithComplianceApp();
        });
        poll.start();
        while (poll.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            poll.join(20);
        }

        // With no answer from XRS the text stays at its initial "0:00" and no co-driver is stored.
        assertEquals("0:00", helper.getConsecutiveTimeOffText());
        assertNull(new ManifestProvider().getCoDriver());
    }

    /** The pre-trip DVIR button with XRS missing does nothing; with XRS not answering it brings XRS forward for the inspection. */
    @Test
    public void startDvir() throws Exception {
        // One action is built and clicked twice, before and after installXrs, so the only
        // difference between the two clicks is whether the package is present.
        StartComplianceModuleAction dvir = new StartComplianceModuleAction(_app,
                StartComplianceModuleAction.ComplianceModuleAction.PRE_TRIP_DVIR, R.string.compliance_module_association_required);
        dvir.onClick();
        waitForBackground();
        // A null latest toast means the first click showed nothing at all, not even an error.
        assertNull(ShadowToast.getTextOfLatestToast());

        installXrs();
        dvir.onClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first one found is kept in
        // started[0]; the short-circuit stops the condition from polling again and discarding it.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(_app).getNextStartedActivity()) != null);
        assertEquals(XRS, started[0].getComponent().getPackageName());
    }

    /** A communicator that cannot be bound ends the request in an error too. */
    @Test
    public void unbindableCommunicatorEndsInError() throws Exception {
        installXrs();
        // Binding this component now fails, unlike installXrs's binder, which binds but stays
        // silent.
        shadowOf(_app).declareComponentUnbindable(COMMUNICATOR);

        new StartComplianceModuleAction(_app, StartComplianceModuleAction.ComplianceModuleAction.POST_TRIP_DVIR,
                R.string.compliance_module_association_required).onClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The error toast text is only checked for containing "XRS", not matched in full.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("XRS"));
    }

    /** An unresolved UVA from XRS shows the prompt; with XRS missing, its review screen is not opened. */
    @Test
    public void unassignedDrivingPrompt() throws Exception {
        // An activity is created and resumed before the UVA is reported; it is also the context
        // whose started activities are checked after the click.
        LogOnActivity activity = Robolectric.buildActivity(LogOnActivity.class).setup().get();

        new ComplianceHelper().onUVAReceived();
        // The prompt is shown through work posted to the main looper, so it exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(_app.getString(R.string.compliance_unacknowledged_uva_exists_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForBackground();

        // Both the activity and the application are checked, since the review screen could be
        // started from either context.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    /** The XRS event subscription service stops itself when XRS is missing. */
    @Test
    public void subscriptionServiceStopsWithoutXrs() {
        ServiceController<XRSCallbackSubscriptionService> service = Robolectric.buildService(XRSCallbackSubscriptionService.class).create();
        // The start command is delivered by hand; isStoppedBySelf is then true only if the service
        // called stopSelf while handling it.
        service.startCommand(0, 1);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** XRS's callback broadcast to the app's package name changes the duty status, logs the co-driver on and off, and shows the UVA prompt. */
    @Test
    public void callbackBroadcastFromXrs() throws Exception {
        new ManifestManipulator().requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));
        installXrs();
        // The XRS version is asked once a process; this XRS answers: version 5.60, duty status sleeper berth, co-driver CO1.
        java.lang.reflect.Field version = XRSServiceClient.class.getDeclaredField("_currentXRSVersion");
        version.setAccessible(true);
        // Setting the static field to null makes the client ask for the version again; otherwise a
        // value cached by an earlier test in the same JVM would be reused and this stub never
        // asked.
        version.set(null, null);
        // Replaces installXrs's silent Binder; sendCommandToServer returns the same reply to every
        // command, which is why that one reply carries all the fields the events below need.
        shadowOf(_app).setComponentNameAndServiceForBindService(COMMUNICATOR, new IIPCCommunicator.Stub() {
            @Override
            public String sendCommandToServer(String command) {
                return "resp=ack;text=5.60.0.0;hosstatus=SB;did=CO1;name=Ann Lee";
            }
        });
        Robolectric.buildActivity(LogOnActivity.class).setup();

        sendXrsEvent("cmd=dutystatuschange;isprimarydriver=1;dutystatus=1;dt=2030-01-01 08:00:00");
        // waitFor is used because the status change completes after the broadcast's idle returns;
        // the co-driver log-off further down is instead asserted at once.
        waitFor(() -> new ManifestProvider().getEmployee().getDutyStatus() == DutyStatus.SLEEP);
        sendXrsEvent("cmd=driverstatuschange;driverid=CO1;driverstatuschangeaction=4");
        waitFor(() -> new ManifestProvider().getCoDriver() != null);
        sendXrsEvent("cmd=driverstatuschange;driverid=CO1;driverstatuschangeaction=8");
        assertNull(new ManifestProvider().getCoDriver());
        sendXrsEvent("cmd=unhandleduvaentriesretrieved;numentries=2");

        // The UVA event is the last one sent, so the latest dialog is the prompt it raised.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(_app.getString(R.string.compliance_unacknowledged_uva_exists_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    /** Taking the location from XRS with XRS missing broadcasts no location. */
    @Test
    public void locationFromXrsWithoutXrs() throws Exception {
        ComplianceLocationRetrievalService.start("test.ComplianceLocation", LogOnActivity.class);
        // The started service intent can be missing, so an explicit intent for the service is used
        // instead; Robolectric does not run a started service by itself, so it is created and
        // given a start command here.
        Intent started = shadowOf(_app).getNextStartedService();
        Robolectric.buildService(ComplianceLocationRetrievalService.class, started != null ? started
                : new Intent(_app, ComplianceLocationRetrievalService.class)).create().startCommand(0, 1);
        waitForBackground();
        // The service is stopped before the check, and the check covers every broadcast sent
        // during the test.
        ComplianceLocationRetrievalService.stop();

        assertTrue(shadowOf(_app).getBroadcastIntents().stream().noneMatch(i -> "test.ComplianceLocation".equals(i.getAction())));
    }

    /** Installs a compliance app whose communicator binds but does not answer (it speaks a protocol unknown here). */
    private void installXrs() throws Exception {
        install(XRS, launcherFilter());
        // A plain Binder implements no communicator interface, so binding succeeds but no command
        // gets an answer.
        shadowOf(_app).setComponentNameAndServiceForBindService(COMMUNICATOR, new Binder());
    }

    /** Broadcasts a callback event as XRS does: implicitly, to the action the app registered (its package name). */
    private void sendXrsEvent(String data) {
        // The action is the app's own package name and the client ID extra is fixed at 7; the data
        // string is passed through unchanged.
        _app.sendBroadcast(new Intent(_app.getPackageName())
                .putExtra("com.xata.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_CLIENT_ID", 7)
                .putExtra("com.xata.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_DATA", data));
        // Broadcast delivery is posted to the main looper, so idling is what actually runs the
        // app's receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits in two steps: at least 25 rounds of idling with 20 ms sleeps (about half a second),
     * then a marker task on the serial AsyncTask executor.
     */
    private static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The actions' tasks run on the serial AsyncTask executor: wait until those queued have ended.
        java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks in submission order, so countDown runs only after every
        // task queued before it has ended.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        // The 30-second limit turns a hung task into a test failure instead of a blocked run.
        assertTrue(ended.await(30, java.util.concurrent.TimeUnit.SECONDS));
        // A final idle runs the main-thread completions, such as toasts or started activities,
        // that those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
