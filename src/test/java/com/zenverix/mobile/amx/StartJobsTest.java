package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.InternalConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.DisconnectAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.util.AuthStateManager;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.MessagingClientOptions;

import java.lang.reflect.Field;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Start, log on and session jobs, each started as the app starts it: from Main or
 * the screen the splash leads to, with storage as a fresh install or the licence step leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends StandInSetup {

    /**
     * Client ID written by customEnvironment; the unlicensed dialog text is checked against it.
     */
    private static final String CLIENT_ID = "5550000000";

    /** A cold start behind the licence check ends on the log on screen. */
    @Test
    public void coldStartShowsLogOn() throws Exception {
        // Stores valid messaging options, so the splash's licence step has what it needs and moves
        // on to log on.
        licensed();
        Activity splash = startFromMain();

        // Polls, because the splash starts log on only after its request to Homebase completes.
        Intent next = waitForStarted(splash);
        assertEquals(LogOnActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A cold start makes exactly one request to Homebase.
        assertEquals(1, _homebase.getRequests().size());
    }

    /** A fresh start pointed at a refusing Homebase ends in the unlicensed dialog. */
    @Test
    public void refusingHomebaseEndsUnlicensed() throws Exception {
        // The environment is set but no messaging options are stored, so the splash has to ask
        // Homebase, which refuses.
        customEnvironment(_homebase.getPort());
        // Accepted up front, so the first dialog is the licence result and not the privacy notice.
        ConfigurationManager.getInstance().setHasAcceptedPrivacyNotice(true);
        Activity splash = startFromMain();

        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).contains(_app.getString(R.string.invalid_messaging_options, CLIENT_ID)));
        assertFalse(ConfigurationManager.getInstance().getMessagingClientOptions().areValid());
        // While the dialog shows, no next screen has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The same dialog is clicked twice: neutral starts environment settings, then negative
        // finishes the splash.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(EnvironmentSettingsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    /** An unreachable Homebase gives the server error dialog with Retry, Environment settings and Exit. */
    @Test
    public void unreachableHomebaseGivesServerError() throws Exception {
        // The port is read before the server stops, so the environment points at a port where
        // nothing listens.
        int closedPort = _homebase.getPort();
        _homebase.stop();
        customEnvironment(closedPort);
        ConfigurationManager.getInstance().setHasAcceptedPrivacyNotice(true);
        Activity splash = startFromMain();

        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).startsWith(_app.getString(R.string.error_server_exception)));
        assertEquals(_app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(ConfigurationManager.getInstance().getMessagingClientOptions().areValid());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The first start with no environment opens the environment screen; the one picked from its list shows on the splash. */
    @Test
    public void firstStartChoosesEnvironment() throws Exception {
        // Storage is as freshInstall leaves it, with no environment and no accepted notice, so the
        // privacy notice comes first.
        Activity splash = startFromMain();
        AlertDialog notice = waitForDialog();
        click(notice, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EnvironmentSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ConfigurationManager.getInstance().getHasAcceptedPrivacyNotice());

        EnvironmentSettingsActivity settings = Robolectric.buildActivity(EnvironmentSettingsActivity.class, next).setup().get();
        idle();
        // The environment screen hosts a framework PreferenceFragment in R.id.fragment_container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ((CheckBoxPreference) fragment.findPreference("key_custom_homebase_enabled")).setChecked(true);
        // Tapping "Select environment" opens its list, whose rows are built when it is laid out.
        shadowOf((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(0);
        // Lets the list dialog opened by the row click be built and shown.
        idle();
        // This list is a framework android.app.AlertDialog, not the androidx type used elsewhere,
        // so it is cast separately.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two entries, with the custom one second; the click below picks index 0, the first
        // listed, which the splash later shows as Production.
        assertEquals(2, entries.getChildCount());
        assertEquals(_app.getString(R.string.environment_custom), ((TextView) entries.getChildAt(1)).getText().toString());
        shadowOf(entries).performItemClick(0);
        ((EditTextPreference) fragment.findPreference(InternalConfigurationManager.KEY_DEVICE_ID)).setText(CLIENT_ID);
        // Back leaves the settings screen, which then restarts the splash with the chosen
        // environment.
        settings.getOnBackPressedDispatcher().onBackPressed();
        idle();

        Intent restart = shadowOf(settings).getNextStartedActivity();
        // create alone is enough for the environment text to be filled in; no later lifecycle
        // steps run.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class, restart).create().get();
        String environment = ((TextView) again.findViewById(R.id.environment_text)).getText().toString();
        assertTrue(environment, environment.contains("Production"));
    }

    /** Log on with driver ID and password against the messaging server. */
    @Test
    public void logOnWithDriverId() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        // A wrong password leads to an error dialog, and no screen is started.
        type(logOn, "d1", "wrong");
        AlertDialog error = waitForDialog();
        assertNull(shadowOf(logOn).getNextStartedActivity());
        click(error, DialogInterface.BUTTON_POSITIVE);

        type(logOn, "d1", "pw1");
        Intent next = waitForStarted(logOn);
        assertEquals(RouteActivity.class.getName(), next.getComponent().getClassName());
        // The ID was typed as "d1" and comes back as "D1", both as the employee ID and as the
        // stored driver ID.
        assertEquals("D1", new ManifestProvider().getEmployee().getId());
        assertEquals("D1", ConfigurationManager.getInstance().getDriverId());
    }

    /** An empty ID is not sent. */
    @Test
    public void logOnWithoutIdAsksForCredentials() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        // An ID of only spaces counts as empty; the dialog appears during the idle in type, so no
        // waiting is needed.
        type(logOn, "  ", "pw1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(_app.getString(R.string.please_enter_credentials), message(dialog));
        // Nothing reached the messaging server.
        assertTrue(_messaging.getReceived().isEmpty());
    }

    /** Typing a demo ID logs on in demo mode. */
    @Test
    public void demoIdLogsOnInDemo() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        // A demo ID logs on without any message to the messaging server.
        type(logOn, "DEMOMOBILECAST", "3");
        Intent next = waitForStarted(logOn);
        assertEquals(RouteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ConfigurationManager.getInstance().isDemo());
        assertNotNull(new ManifestProvider().getEmployee());
        assertTrue(_messaging.getReceived().isEmpty());
    }

    /** The settings ID resets the configuration and opens the external settings screen. */
    @Test
    public void settingsIdOpensExternalSettings() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        // The settings ID is taken with an empty password, and the next screen is started at once,
        // without waiting.
        type(logOn, "settings", "");
        Intent next = shadowOf(logOn).getNextStartedActivity();
        assertEquals(ExternalSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The external settings screen is started with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The reset has cleared the messaging options stored by licensed.
        assertFalse(ConfigurationManager.getInstance().getMessagingClientOptions().areValid());
        assertTrue(_messaging.getReceived().isEmpty());
    }


    /** A required permission denied for good offers the app settings or exit; exit closes the app. */
    @Test
    public void deniedPermissionOffersSettingsOrExit() throws Exception {
        // Takes back the dangerous permissions that StandInSetup granted.
        for (String permission : BaseActivity.AMX_DANGEROUS_PERMISSIONS) {
            shadowOf(_app).denyPermissions(permission);
        }
        licensed();
        SplashScreenActivity splash = startFromMain();

        // The positive button of the first dialog leads to the permission request.
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The result is handed to the splash directly, denying fine location, because nothing in
        // the test answers the request.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        idle();

        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(_app.getString(R.string.open_settings), denied.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(denied, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // The start stops at permissions, so Homebase is never asked.
        assertTrue(_homebase.getRequests().isEmpty());
    }

    /** Without the overlay permission an MDM device explains it; "do not remind" is stored and the start goes on. */
    @Test
    public void overlayPermissionCanBeSkipped() throws Exception {
        // Overrides the default from StandInSetup so the overlay dialog appears.
        ShadowSettings.setCanDrawOverlays(false);
        licensed();
        SplashScreenActivity splash = startFromMain();

        AlertDialog dialog = waitForDialog();
        assertEquals(_app.getString(R.string.overlay_permission_mdm), message(dialog));
        // Negative is the "do not remind" choice; it is stored and the start goes on to log on.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ConfigurationManager.getInstance().getSkipOverlayPermission());
        assertEquals(LogOnActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    /** Refusing the privacy notice closes the splash before any licence request. */
    @Test
    public void refusingPrivacyNoticeCloses() throws Exception {
        licensed();
        // Overrides the acceptance that licensed stored, so the notice is shown.
        ConfigurationManager.getInstance().setHasAcceptedPrivacyNotice(false);
        SplashScreenActivity splash = startFromMain();

        AlertDialog notice = waitForDialog();
        // The notice dialog holds a web view.
        assertNotNull(notice.findViewById(R.id.web_view));
        click(notice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertFalse(ConfigurationManager.getInstance().getHasAcceptedPrivacyNotice());
        // Homebase receives no request once the notice is refused.
        assertTrue(_homebase.getRequests().isEmpty());
    }

    /** Changed options after a failover are shown; OK resets the route and goes on to log on. */
    @Test
    public void failedOverOptionsAreAcknowledged() throws Exception {
        licensed();
        SplashScreenActivity splash = startFromMain();
        // Lets the splash reach log on first and takes that intent, so the one after OK can be
        // read on its own.
        waitForStarted(splash);

        // Calls the refresh callback directly instead of waiting for a Homebase reply; the
        // resulting dialog names the messaging URL.
        splash.onClientOptionsRefresh(false, true, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).contains(_messaging.getUrl()));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LogOnActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A changed device number with forced sync and no route replaces the client ID, which must be licensed anew. */
    @Test
    public void changedClientIdIsTakenOver() throws Exception {
        licensed();
        // With forced sync on and a different line number on the telephony shadow, the start takes
        // the number as the new client ID.
        ConfigurationManager.getInstance().setForcePhoneNumberSync(true);
        shadowOf(_app.getSystemService(TelephonyManager.class)).setLine1Number("5551112222");
        startFromMain();

        // The configuration was reset for the new ID, so the privacy notice comes again first.
        AlertDialog notice = waitForDialog();
        // The new client ID has been stored in place of the one customEnvironment wrote.
        assertEquals("5551112222", ConfigurationManager.getInstance().getInternalClientId());
        assertNotNull(notice.findViewById(R.id.web_view));
        click(notice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).contains(_app.getString(R.string.invalid_messaging_options, "5551112222")));
        // The Homebase request for the new ID is expected; the recorded request list is printed
        // when it is missing.
        assertTrue(_homebase.getRequests().toString(), _homebase.getRequests().contains("GET /51/5551112222/Android/Config"));
    }

    /** Single sign-on configured but the discovery document unreachable gives Retry / Exit. */
    @Test
    public void singleSignOnDiscoveryFailureOffersRetry() throws Exception {
        // Homebase out of reach: the stored options and the single sign-on settings it gave last stay.
        licensed(closedPort(), _messaging.getUrl());
        // The discovery endpoint also points at a closed port, so fetching the discovery document
        // fails.
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setDiscoveryEndpoint("https://127.0.0.1:" + closedPort() + "/.well-known/openid-configuration");
        config.setSingleSignOnClientId("amx");
        SplashScreenActivity splash = startFromMain();

        AlertDialog dialog = waitForDialog();
        // The message is compared by prefix with the string formatted with an empty argument, so
        // any detail that follows is ignored; the message argument shows the actual text.
        assertTrue(message(dialog), message(dialog).startsWith(_app.getString(R.string.sso_discovery_error, "")));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Negative is the Exit choice and finishes the splash.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    /** Picking a demo mode and Begin logs on with its demo credentials. */
    @Test
    public void demoLauncherBeginsChosenMode() throws Exception {
        licensed();
        DemoLauncher launcher = launch(DemoLauncher.class).get();
        ListView modes = launcher.findViewById(R.id.demo_modes);
        View begin = launcher.findViewById(R.id.begin);
        // Begin stays disabled until a mode is picked.
        assertFalse(begin.isEnabled());

        // Picking the first mode enables Begin, and its demo ID, DEMOMOBILECAST, becomes the
        // employee ID.
        shadowOf(modes).performItemClick(0);
        assertTrue(begin.isEnabled());
        begin.performClick();
        Intent next = waitForStarted(launcher);
        assertEquals(RouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DEMOMOBILECAST", new ManifestProvider().getEmployee().getId());
        assertTrue(ConfigurationManager.getInstance().isDemo());
    }

    /** MCP log on with no MCP in reach hides the credentials and reports the failure. */
    @Test
    public void mcpLogOnWithoutMcpReportsError() throws Exception {
        licensed();
        // Turns on the integration override together with the MCP integration in the internal
        // preferences.
        enableIntegration("key_mcp_is_enabled");
        // Automatic log on from the MCP is turned on as a user setting.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ISAUTOMATICLOGINFROMMCPENABLED", "true"), false);
        // A device address is stored, but nothing answers at it.
        ConfigurationManager.getInstance().setMcpDeviceAddress("00:11:22:33:44:55");
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        assertEquals(View.INVISIBLE, logOn.findViewById(R.id.credentials_container).getVisibility());
        TextView status = logOn.findViewById(R.id.mcp_status_text);
        // waitUntil does not fail on timeout, so the assertion after it gives a readable failure
        // when the error text never appears.
        waitUntil(() -> _app.getString(R.string.error_communicating_with_mcp).contentEquals(status.getText()));
        assertEquals(_app.getString(R.string.error_communicating_with_mcp), status.getText().toString());
        // The failed MCP log on leaves no employee behind.
        assertNull(new ManifestProvider().getEmployee());
    }

    /** Compliance log on with the compliance app installed hides the credentials and waits for its driver. */
    @Test
    public void complianceLogOnWaitsForDriver() throws Exception {
        licensed();
        enableIntegration("key_xrs_is_enabled");
        // Registers the package with a launcher activity, so the package manager reports it as
        // installed.
        PackageInfo xrs = new PackageInfo();
        xrs.packageName = "com.xata.ignition";
        xrs.applicationInfo = new ApplicationInfo();
        xrs.applicationInfo.packageName = xrs.packageName;
        shadowOf(_app.getPackageManager()).installPackage(xrs);
        ComponentName xrsLauncher = new ComponentName(xrs.packageName, xrs.packageName + ".Launcher");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(xrsLauncher);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(xrsLauncher, launcher);
        // Installed, but its communicator service does not answer.
        shadowOf(_app).declareComponentUnbindable(new ComponentName(xrs.packageName, "com.xata.ignition.communicator.IPCCommunicator"));
        // The communicator service cannot be bound, so the screen keeps waiting for a driver.
        LogOnActivity logOn = launch(LogOnActivity.class).get();

        assertEquals(View.INVISIBLE, logOn.findViewById(R.id.credentials_container).getVisibility());
        TextView status = logOn.findViewById(R.id.mcp_status_text);
        assertEquals(_app.getString(R.string.waiting_for_external_login), status.getText().toString());
        // Log On stays disabled while the screen waits for the external driver.
        assertFalse(logOn.findViewById(R.id.logOnButton).isEnabled());
    }

    /** With single sign-on prepared the splash leads to the single sign-on screen, whose Log On opens the provider's page. */
    @Test
    public void singleSignOnOpensProviderPage() throws Exception {
        // Homebase out of reach: the stored options and the single sign-on settings it gave last stay.
        licensed(closedPort(), _messaging.getUrl());
        // Homebase is closed, so only the single sign-on settings stored here are in play.
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setDiscoveryEndpoint("https://idp.example/.well-known/openid-configuration");
        config.setSingleSignOnClientId("amx");
        // The auth state already carries the authorization and token endpoints; with it in place
        // the splash goes to the single sign-on screen.
        AuthStateManager.getInstance().replace(new AuthState(new AuthorizationServiceConfiguration(
                Uri.parse("https://idp.example/authorize"), Uri.parse("https://idp.example/token"))));
        SplashScreenActivity splash = startFromMain();
        Intent next = waitForStarted(splash);
        assertEquals(SingleSignOnActivity.class.getName(), next.getComponent().getClassName());

        // Installed after the splash check and before the click that opens the provider's page.
        installBrowser();
        SingleSignOnActivity sso = Robolectric.buildActivity(SingleSignOnActivity.class, next).setup().get();
        idle();
        sso.findViewById(R.id.logOnButton).performClick();
        Intent auth = waitForStarted(sso);
        // AppAuth opens the provider's page through its AuthorizationManagementActivity.
        assertEquals(AuthorizationManagementActivity.class.getName(), auth.getComponent().getClassName());
    }

    /** The external settings screen stores the client ID and restarts at the splash. */
    @Test
    public void externalSettingsStoresClientId() throws Exception {
        ExternalSettingsActivity settings = launch(ExternalSettingsActivity.class).get();
        EditText clientId = settings.findViewById(R.id.client_id);

        // An empty ID gives the validation dialog and no restart.
        clientId.setText("");
        settings.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals(_app.getString(R.string.enter_valid_device_id), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Surrounding spaces are trimmed before the ID is stored.
        clientId.setText(" 5553334444 ");
        settings.findViewById(R.id.save_button).performClick();
        assertEquals("5553334444", ConfigurationManager.getInstance().getInternalClientId());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Log off from the route screen ends the demo session and returns to log on. */
    @Test
    public void logOffReturnsToLogOn() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        // Logs on in demo mode first, so the route screen has a session to end.
        type(logOn, "DEMOMOBILECAST", "3");
        Intent route = waitForStarted(logOn);
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, route).setup().get();
        idle();

        new LogOffAction(activity, false).perform();
        Intent next = waitForStarted(activity);
        // Log off returns to the log on screen and clears both the employee and the demo flag.
        assertEquals(LogOnActivity.class.getName(), next.getComponent().getClassName());
        assertNull(new ManifestProvider().getEmployee());
        assertFalse(ConfigurationManager.getInstance().isDemo());
    }

    /** Disconnect logs off and forgets the MCP. */
    @Test
    public void disconnectForgetsMcp() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        type(logOn, "DEMOMOBILECAST", "3");
        Intent route = waitForStarted(logOn);
        // The MCP address is stored after log on and before the route screen is built, so
        // disconnect has one to forget.
        ConfigurationManager.getInstance().setMcpDeviceAddress("00:11:22:33:44:55");
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, route).setup().get();
        idle();

        new DisconnectAction(activity).perform();
        // The started screen is not checked; waiting only lets the disconnect finish.
        waitForStarted(activity);
        assertNull(ConfigurationManager.getInstance().getMcpDeviceAddress());
        assertNull(new ManifestProvider().getEmployee());
    }

    // ---------------------------------------------------------------------------------------

    static void type(LogOnActivity logOn, String id, String password) {
        ((EditText) logOn.findViewById(R.id.driver_id)).setText(id);
        ((EditText) logOn.findViewById(R.id.passwordText)).setText(password);
        // Results shown during the idle, such as validation dialogs, can be read right after this
        // returns; results that need a server reply need waitForStarted or waitForDialog.
        logOn.findViewById(R.id.logOnButton).performClick();
        idle();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // An explicit intent for the class; setup takes the activity through creation to a
        // resumed, visible state.
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(_app, cls)).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work and callbacks take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 90 s; on timeout it returns without failing, so callers assert afterwards.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
        // A last idle runs work that was posted just as the condition turned true.
        idle();
    }

    /** Launches Main as the launcher does and starts the splash screen it hands over to. */
    private SplashScreenActivity startFromMain() {
        Main main = launch(Main.class).get();
        // Main hands over to the splash and finishes itself.
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        idle();
        return activity;
    }

    /** Waits for the activity that the given one starts. */
    static Intent waitForStarted(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda can only capture final locals;
        // getNextStartedActivity removes the intent it returns, so the poll stores it while
        // testing it.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        // Only an androidx AlertDialog that is showing counts; a dismissed dialog or a framework
        // dialog does not.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // getButton works on a dialog that has been shown; idle then runs the click's handlers.
        dialog.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        // Reads the standard message view of the dialog, so the dialog must use a plain message
        // rather than a custom body.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fresh install. The settings live in singletons that outlive one test's Application, so
     * they are bound to this test's preferences, as they would be in a new process.
     */
    static void freshInstall(Application app) throws ReflectiveOperationException {
        // An employee left by an earlier test means an open session, which is ended before
        // rebinding so each test starts logged off.
        if (new ManifestProvider().getEmployee() != null) {
            new ManifestManipulator().terminateSession();
        }
        // Each manager is pointed at this Application's preferences file under the given name and
        // at the Application as its context.
        rebind(app, ConfigurationManager.getInstance(), "Configuration");
        rebind(app, internalConfiguration(), InternalConfigurationManager.CONFIGURATION_NAME);
        // The Homebase configuration manager is reached through ConfigurationManager's
        // _homebaseConfig field.
        rebind(app, field(ConfigurationManager.getInstance(), "_homebaseConfig"), "com.zenverix.mobile.amx.businesslogic.HomebaseConfigurationManager");
    }

    static void grantPermissions(Application app) {
        for (String permission : BaseActivity.AMX_DANGEROUS_PERMISSIONS) {
            shadowOf(app).grantPermissions(permission);
        }
        // CALL_PHONE is granted as well, on top of the dangerous permission list.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** As the environment screen leaves it: client ID and the custom Homebase chosen. */
    static void customEnvironment(int port) throws ReflectiveOperationException {
        // commit writes synchronously, so the values are in place before ConfigurationManager
        // reads them below.
        internalPreferences().edit()
                .putString(InternalConfigurationManager.KEY_DEVICE_ID, CLIENT_ID)
                .putBoolean("key_custom_homebase_enabled", true)
                .putString("key_custom_homebase_protocol", "http")
                .putString("key_custom_homebase_host", "127.0.0.1")
                .putString("key_custom_homebase_port", String.valueOf(port))
                .commit();
        ConfigurationManager config = ConfigurationManager.getInstance();
        // The custom environment gets the URL that ConfigurationManager builds from the protocol,
        // host and port just written, so the preferences have to be written first.
        ProductEnvironment custom = ProductEnvironmentHelper.getEnvironment("environment_custom");
        custom.setUrl(config.getCustomHomebaseURL());
        config.setProductEnvironment(custom);
    }

    /** Storage as a passed licence step leaves it: customer server and region stored. */
    private void licensed() throws ReflectiveOperationException {
        licensed(_homebase.getPort(), _messaging.getUrl());
    }

    static void licensed(int homebasePort, String messagingUrl) throws ReflectiveOperationException {
        customEnvironment(homebasePort);
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setHasAcceptedPrivacyNotice(true);
        // Messaging options pointing at the given messaging URL, with region "R1".
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create(messagingUrl), 1, "R1", ApplicationBrand.Zenverix));
    }


    private static int closedPort() throws IOException {
        // Binds a free port and closes it on return, so nothing listens there when the tests use
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A browser, which AppAuth needs for the provider's page. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature("01") };
        shadowOf(_app.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(activity);
        // A VIEW filter with BROWSABLE and DEFAULT on http and https, which an intent opening a
        // web page resolves against.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** As the settings screen switches an integration on. */
    private static void enableIntegration(String key) throws ReflectiveOperationException {
        // The override flag is set along with the integration's own key, so that integration is
        // switched on.
        internalPreferences().edit().putBoolean("key_integration_override_enabled", true).putBoolean(key, true).commit();
    }

    static SharedPreferences internalPreferences() throws ReflectiveOperationException {
        // The internal configuration's own preferences, written directly to set keys as its
        // settings screen would.
        return (SharedPreferences) field(internalConfiguration(), "_preferences");
    }

    static Object internalConfiguration() throws ReflectiveOperationException {
        return field(ConfigurationManager.getInstance(), "_internalConfig");
    }

    private static void rebind(Application app, Object manager, String name) throws ReflectiveOperationException {
        // Mode 0 is Context.MODE_PRIVATE.
        setField(manager, "_preferences", app.getSharedPreferences(name, 0));
        setField(manager, "_context", app);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        return declaredField(owner.getClass(), name).get(owner);
    }

    static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        declaredField(owner.getClass(), name).set(owner, value);
    }

    static Field declaredField(Class<?> cls, String name) throws NoSuchFieldException {
        // Walks up from the runtime class, so fields declared in a superclass are found;
        // setAccessible opens private fields.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field; the exception names the
        // field.
        throw new NoSuchFieldException(name);
    }
}
