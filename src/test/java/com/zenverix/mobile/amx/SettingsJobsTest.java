/*
 * Opens the environment, settings, about, help, licence and privacy screens from the item that
 * opens each in the app. It then checks what they store in configuration, which screen they start
 * next and what they show. Each test builds the first screen with launch, reads the next intent
 * Robolectric recorded, and builds the next screen from that intent, so extras pass on as they do
 * in the app. Preference screens are driven by setting their preferences on the fragment directly,
 * and checks read back through ConfigurationManager. licensed and demoRouteScreen put storage and
 * log on into the state the later screens need.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.StartJobsTest.idle;
import static com.zenverix.mobile.amx.StartJobsTest.waitUntil;
import static com.zenverix.mobile.amx.StartJobsTest.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.InternalConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.PrivacyNoticeActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.ApplicationTheme;
import com.zenverix.mobile.amx.ui.presenters.ConfigurationPresenter;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, about and help jobs and the environment, settings and about screens,
 * each opened from the screen and item that opens it in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends StandInSetup {

    /**
     * Client ID entered in the device ID preference and later read back from the configuration.
     */
    private static final String CLIENT_ID = "5550000000";

    /** The environment screen stores the custom Homebase where the configuration reads it, then restarts at the splash. */
    @Test
    public void environmentScreenStoresCustomHomebase() throws Exception {
        EnvironmentSettingsActivity activity = launch(EnvironmentSettingsActivity.class).get();
        // The preference fragment sits in fragment_container, and its preferences are set directly
        // below instead of through their dialogs.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);

        // Leaving without environment and client ID keeps the screen open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The dialog text must equal the invalid settings message.
        assertEquals(_app.getString(R.string.environment_settings_invalid_message), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());

        ((EditTextPreference) fragment.findPreference(InternalConfigurationManager.KEY_DEVICE_ID)).setText(CLIENT_ID);
        ((CheckBoxPreference) fragment.findPreference("key_custom_homebase_enabled")).setChecked(true);
        ((EditTextPreference) fragment.findPreference("key_custom_homebase_protocol")).setText("http");
        ((EditTextPreference) fragment.findPreference("key_custom_homebase_host")).setText("127.0.0.1");
        ((EditTextPreference) fragment.findPreference("key_custom_homebase_port")).setText("8123");
        // The custom Homebase protocol, host and port set above are what getProductEnvironmentUrl
        // must join into one URI.
        ListPreference environment = (ListPreference) fragment.findPreference("environment");
        // The custom environment must be one of the list's entry values before it can be chosen.
        assertTrue(java.util.Arrays.asList(environment.getEntryValues()).contains("environment_custom"));
        // As the list's dialog does when an entry is picked.
        if (environment.getOnPreferenceChangeListener().onPreferenceChange(environment, "environment_custom")) {
            environment.setValue("environment_custom");
        }
        // The second back press, with the settings now complete, saves them and moves on to the
        // splash screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        ConfigurationManager config = ConfigurationManager.getInstance();
        assertEquals("environment_custom", config.getProductEnvironmentId());
        // The three custom parts set above come back as scheme, host and port of one URI.
        assertEquals(URI.create("http://127.0.0.1:8123"), config.getProductEnvironmentUrl());
        assertEquals(CLIENT_ID, config.getInternalClientId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The log on screen's environment field opens the environment screen; unchanged settings just close it. */
    @Test
    public void environmentFieldOpensEnvironmentScreen() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        EditText field = logOn.findViewById(R.id.environment_id);
        // The field shows the name of the current environment.
        assertEquals(ProductEnvironmentHelper.getCurrentEnvironment().getName(), field.getText().toString());

        field.performClick();
        Intent next = shadowOf(logOn).getNextStartedActivity();
        assertEquals(EnvironmentSettingsActivity.class.getName(), next.getComponent().getClassName());
        EnvironmentSettingsActivity activity = Robolectric.buildActivity(EnvironmentSettingsActivity.class, next).setup().get();
        idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // With nothing changed, back just closes the screen and starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The route screen's About button opens About, which shows version and configuration. */
    @Test
    public void aboutShowsVersion() throws Exception {
        RouteActivity route = demoRouteScreen();
        // The About button on the route screen starts AboutActivity, which is then built from that
        // intent.
        route.findViewById(R.id.about).performClick();
        Intent next = shadowOf(route).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // A new presenter supplies the expected texts, so both sides read the same version and
        // configuration.
        ConfigurationPresenter presenter = new ConfigurationPresenter();
        assertEquals(presenter.getSoftwareVersion().toString(), ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        assertEquals(presenter.getDetails().toString(), ((TextView) about.findViewById(R.id.configuration_content)).getText().toString());
    }

    /** The log on menu opens Settings; switching the MCP integration on there shows the MCP item on log on. */
    @Test
    public void settingsSwitchMcpIntegration() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        // The MCP item is missing before the setting is switched on.
        assertNull(shadowOf(logOn).getOptionsMenu().findItem(R.id.select_mcp));
        logOn.onOptionsItemSelected(shadowOf(logOn).getOptionsMenu().findItem(R.id.settings));
        Intent next = shadowOf(logOn).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ((CheckBoxPreference) fragment.findPreference("key_integration_override_enabled")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("key_mcp_is_enabled")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("key_copilot_set_street_name_with_waypoints")).setChecked(true);

        // Checking the boxes writes straight through to the configuration, with no save step.
        assertTrue(ConfigurationManager.getInstance().isMCPIntegrationEnabled());
        assertTrue(ConfigurationManager.getInstance().isCoPilotSetStreetNameWithWaypointsEnabled());
        // A newly built log on screen builds its menu again and so shows the MCP item.
        LogOnActivity again = launch(LogOnActivity.class).get();
        assertNotNull(shadowOf(again).getOptionsMenu().findItem(R.id.select_mcp));
    }

    /** Night mode from the log on menu is stored and the screen recreated dark. */
    @Test
    public void nightModeToggles() throws Exception {
        licensed();
        ActivityController<LogOnActivity> controller = launch(LogOnActivity.class);
        LogOnActivity logOn = controller.get();
        // Selecting the item stores the dark theme and recreates the activity; idle lets the
        // recreation finish.
        logOn.onOptionsItemSelected(shadowOf(logOn).getOptionsMenu().findItem(R.id.toggle_night_mode));
        idle();

        assertEquals(ApplicationTheme.ZenverixDark, ApplicationTheme.getCurrent());
        // controller.get returns the recreated instance, whose menu must show the item checked.
        LogOnActivity recreated = controller.get();
        assertTrue(shadowOf(recreated).getOptionsMenu().findItem(R.id.toggle_night_mode).isChecked());
    }

    /** The log on screen's help item opens the help page for log on. */
    @Test
    public void helpOpensLogOnHelp() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        Menu menu = shadowOf(logOn).getOptionsMenu();
        // Finds the help item by its title; if several items match, the last one wins.
        MenuItem help = null;
        for (int i = 0; i < menu.size(); i++) {
            if (_app.getString(R.string.help).contentEquals(menu.getItem(i).getTitle())) {
                help = menu.getItem(i);
            }
        }
        logOn.onOptionsItemSelected(help);

        Intent next = shadowOf(logOn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The view intent's data must be the help URI for the log on section.
        assertEquals(ConfigurationManager.getInstance().getHelpURI(com.zenverix.mobile.base.entities.HelpSection.Login).toString(), next.getData().toString());
    }

    /** About opens the third party licences page. */
    @Test
    public void aboutOpensThirdPartyLicences() throws Exception {
        AboutActivity about = launch(AboutActivity.class).get();
        about.findViewById(R.id.third_party_attribution).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(ThirdPartyAttributionActivity.class.getName(), next.getComponent().getClassName());

        ThirdPartyAttributionActivity page = Robolectric.buildActivity(ThirdPartyAttributionActivity.class, next).setup().get();
        WebView webView = page.findViewById(R.id.web_view);
        // The licences page is loaded from the app's assets.
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** About opens the privacy notice, whose mail links go to an e-mail app. */
    @Test
    public void aboutOpensPrivacyNotice() throws Exception {
        AboutActivity about = launch(AboutActivity.class).get();
        about.findViewById(R.id.privacy_notice).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyNoticeActivity.class.getName(), next.getComponent().getClassName());

        PrivacyNoticeActivity page = Robolectric.buildActivity(PrivacyNoticeActivity.class, next).setup().get();
        WebView webView = page.findViewById(R.id.web_view);
        // Any loaded URL is enough here; the check that matters is how the client handles links.
        assertNotNull(shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A mail link is taken out of the web view and started as ACTION_SENDTO with the same
        // address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:privacy@vendor.example"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:privacy@vendor.example", mail.getData().toString());
        // Other links are not overridden and stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://vendor.example/other"));
    }

    /** Demo log on as the app enters it, then the route screen it opens. */
    private RouteActivity demoRouteScreen() throws Exception {
        licensed();
        LogOnActivity logOn = launch(LogOnActivity.class).get();
        ((EditText) logOn.findViewById(R.id.driver_id)).setText("DEMOMOBILECAST");
        ((EditText) logOn.findViewById(R.id.passwordText)).setText("3");
        logOn.findViewById(R.id.logOnButton).performClick();
        // The lambda cannot assign a local variable, so a one-element array carries the intent out
        // of waitUntil.
        Intent[] next = new Intent[1];
        // Each poll pops the next recorded intent, and the wait ends at the first one, which is
        // the route screen's intent.
        waitUntil(() -> (next[0] = shadowOf(logOn).getNextStartedActivity()) != null);
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, next[0]).setup().get();
        idle();
        return route;
    }

    // ---------------------------------------------------------------------------------------


    private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // Builds through setup and then idles, so work posted during start up has run before the
        // caller uses the screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(_app, cls)).setup();
        idle();
        return controller;
    }

    /** Storage as a passed licence step leaves it: customer server and region stored. */
    private void licensed() throws ReflectiveOperationException {
        // Passes the servers' port and URL from the base class to StartJobsTest's licence storage.
        StartJobsTest.licensed(_homebase.getPort(), _messaging.getUrl());
    }

}
