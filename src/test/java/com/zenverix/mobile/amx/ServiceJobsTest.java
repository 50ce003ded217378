/*
 * Robolectric tests that fire the app's system entry points the way Android would, then read the
 * results from the shadows. Alarms run by sending the next scheduled PendingIntent, boot and
 * server resets arrive as broadcasts, and a notification action goes through the service's start
 * command. The tests then check for started services, alarms, notifications, toasts and started
 * activities. The app, the homebase and the messaging server come from StandInSetup, and idle and
 * waitForStarted come from StartJobsTest. Several tests first log on through the real log on
 * screen, then drain the services it started, so the checks see only what the job under test
 * started.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.StartJobsTest.idle;
import static com.zenverix.mobile.amx.StartJobsTest.waitForStarted;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.AutoArriveDepartService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.util.Alarm;
import com.zenverix.mobile.base.ZenverixApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Background, service and system entry point jobs, each started as the system or
 * the app starts it: alarms, boot, local broadcasts, notification actions and launch extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends StandInSetup {

    /** The message poll alarm reaches its receiver, which starts the messenger service. */
    @Test
    public void pollAlarmStartsMessenger() throws Exception {
        logOn("d1", "pw1");
        // Turns the ENABLECENTRALIZEDMESSAGING user setting on before the messenger is started.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ENABLECENTRALIZEDMESSAGING", "true"), false);
        // Without this drain, getNextStartedService below could return a service the log on
        // started rather than the one the alarm started.
        drainStartedServices();

        MessengerService.start();
        // The test treats the next scheduled alarm as the poll alarm that MessengerService.start
        // set.
        fireNextAlarm();
        Intent started = shadowOf(_app).getNextStartedService();
        assertNotNull("the alarm's receiver did not start the service", started);
        assertEquals(MessengerService.class.getName(), started.getComponent().getClassName());
    }

    /** In the background the poll alarm starts no service, yet it sets the next poll. */
    @Test
    public void pollAlarmInBackgroundSetsNextPoll() throws Exception {
        logOn("d1", "pw1");
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ENABLECENTRALIZEDMESSAGING", "true"), false);
        drainStartedServices();
        // The shadow ActivityManager then lists only this process, at IMPORTANCE_CACHED, so the
        // app counts as in the background when the alarm fires.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(_app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(_app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        MessengerService.start();
        fireNextAlarm();
        assertNull("the service was started in the background", shadowOf(_app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(_app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("no next poll was set", next);
        // The next alarm's wrapped intent carries ACTION_TRIGGER_SEND, so the poll chain was
        // rescheduled even though no service ran.
        assertEquals(MessengerService.ACTION_TRIGGER_SEND, shadowOf(next.operation).getSavedIntent().getAction());
    }

    /** After a reboot the background work of a logged-on driver resumes. */
    @Test
    public void bootRestartsServices() throws Exception {
        logOn("d1", "pw1");
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ENABLECENTRALIZEDMESSAGING", "true"), false);
        drainStartedServices();
        AlarmManager alarmManager = _app.getSystemService(AlarmManager.class);
        // Cancels every alarm the log on set, so any alarm found after the boot broadcast can only
        // come from the boot handling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        // setPackage makes the broadcast explicit to this app so its boot receiver gets it; idle
        // lets the receiver and its follow-up work run.
        _app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(_app.getPackageName()));
        idle();
        assertFalse(shadowOf(_app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** The break alarm sounds, posts a notification and opens the route screen when touched. */
    @Test
    public void breakAlarmPostsNotification() throws Exception {
        // The alarm is set one second ahead, but fireNextAlarm sends it at once without waiting
        // for that time.
        new Alarm().schedule(System.currentTimeMillis() + 1000, 1, RouteActivity.class, "Break over", "Back to work", false);
        fireNextAlarm();

        NotificationManager manager = _app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Break over", shadowOf(notification).getContentTitle().toString());
        // getSavedIntent reads the intent wrapped in the notification's content PendingIntent,
        // which is what a touch would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RouteActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A server route reset closes the screens; a forced one shows the server's text and logs off. */
    @Test
    public void serverRouteResetLogsOff() throws Exception {
        RouteActivity route = demoRouteScreen();

        // A forced reset carries the server's error text, which is expected as the latest toast,
        // and the route screen is expected to start the log on screen.
        LocalBroadcastManager.getInstance(_app).sendBroadcast(new Intent("com.zenverix.mobile.amx.ServerRouteReset")
                .putExtra("com.zenverix.mobile.amx.ServerRouteResetForceLogOff", true)
                .putExtra("com.zenverix.mobile.amx.ServerRouteResetErrorMessage", "Invalid worker"));
        idle();
        assertEquals("Invalid worker", ShadowToast.getTextOfLatestToast());
        Intent next = waitForStarted(route);
        assertEquals(LogOnActivity.class.getName(), next.getComponent().getClassName());

        // Second case: a reset with no extras, sent while the log on screen is open, only has to
        // finish that screen.
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        LocalBroadcastManager.getInstance(_app).sendBroadcast(new Intent("com.zenverix.mobile.amx.ServerRouteReset"));
        idle();
        assertTrue(logOn.isFinishing());
    }

    /** An app file is shared through the app's own file provider. */
    @Test
    public void fileIsSharedThroughProvider() throws Exception {
        File image = new File(ZenverixApplication.getInstance().getImagesDirectory(), "pod.jpg");
        // mkdirs covers an images directory that does not exist yet; the single byte written makes
        // the file real for the provider.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(1);
        }

        Uri uri = ZenverixFileProvider.getUriForFile(image);
        assertEquals("content", uri.getScheme());
        // The expected authority is the package name followed by ".fileprovider".
        assertEquals(_app.getPackageName() + ".fileprovider", uri.getAuthority());
    }

    /** A host app's padding extras given to Main pad the screens. */
    @Test
    public void hostPaddingReachesScreens() throws Exception {
        licensed();
        Intent launch = new Intent(_app, Main.class).putExtra("TopPadding", 40).putExtra("BottomPadding", 12);
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Main only forwards, so the splash screen is built from the intent Main started; this way
        // the padding extras reach it.
        Intent splashIntent = shadowOf(main).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();

        // The decor view's padding must equal the extras exactly: 40 at the top and 12 at the
        // bottom.
        assertEquals(40, splash.getWindow().getDecorView().getPaddingTop());
        assertEquals(12, splash.getWindow().getDecorView().getPaddingBottom());
    }

    /** The Stop action of the auto arrive / depart notification exits the app. */
    @Test
    public void stopActionExitsApp() throws Exception {
        // create() alone is enough for the service to post its foreground notification, whose
        // first action is expected to be Stop.
        ServiceController<AutoArriveDepartService> controller = Robolectric.buildService(AutoArriveDepartService.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(_app.getString(R.string.stop), notification.actions[0].title.toString());

        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Delivers the Stop action's own intent to the service as a start command, with flags 0
        // and start id 1.
        controller.withIntent(stop).startCommand(0, 1);
        Intent exit = shadowOf(_app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the exit screen replaces the app's task.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, exit).create().get();
        // ExitActivity is expected to be finishing right after create().
        assertTrue(activity.isFinishing());
    }

    /**
     * Takes the earliest scheduled alarm off the shadow's list, fails if there is none, and sends
     * its PendingIntent now; idle then runs the work that the receiver or service posted.
     */
    private void fireNextAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(_app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        idle();
    }

    /**
     * Each call to getNextStartedService removes one intent from the queue, so the empty loop ends
     * once the queue is empty.
     */
    private void drainStartedServices() {
        while (shadowOf(_app).getNextStartedService() != null) {
            // drop the services started before the job under test
        }
    }

    /** Logs on as the log on screen does, against the messaging server. */
    private void logOn(String id, String password) throws Exception {
        licensed();
        // launch has already run setup and idle, so the screen's views exist when the fields are
        // filled in.
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        logOn.findViewById(R.id.logOnButton).performClick();
        // Waits until the log on screen starts its next activity; that intent is not needed here.
        waitForStarted(logOn);
    }

    /** Demo log on as the app enters it, then the route screen it opens. */
    private RouteActivity demoRouteScreen() throws Exception {
        // Same steps as logOn, but with the demo credentials, and then the route screen is built
        // from the intent the log on screen started.
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        ((EditText) logOn.findViewById(R.id.driver_id)).setText("DEMOMOBILECAST");
        ((EditText) logOn.findViewById(R.id.passwordText)).setText("3");
        logOn.findViewById(R.id.logOnButton).performClick();
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, waitForStarted(logOn)).setup().get();
        idle();
        return route;
    }

    // ---------------------------------------------------------------------------------------

    private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // setup() runs create, start and resume with an explicit intent for the class; idle drains
        // work posted during those steps.
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(_app, cls)).setup();
        idle();
        return controller;
    }

    /** Storage as a passed licence step leaves it: customer server and region stored. */
    private void licensed() throws ReflectiveOperationException {
        // Passes the homebase server's port and the messaging server's URL from the shared setup
        // to StartJobsTest's licensed.
        StartJobsTest.licensed(_homebase.getPort(), _messaging.getUrl());
    }

}
