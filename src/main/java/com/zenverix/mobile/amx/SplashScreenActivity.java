/*
 * Runs app startup: it shows the version and environment, then, once the base activity reports
 * permissions resolved, starts background services, may ask for the overlay permission, requires
 * privacy-notice acceptance and starts a RefreshClientOptionsTask. The task answers through the
 * listener callbacks here, which show dialogs for first-launch or changed messaging options, a
 * changed client ID or an unlicensed client, and the success paths end in onAcknowledgeOptions.
 * With single sign-on enabled and no stored authorization service configuration, the OpenID
 * discovery document is fetched first. After that, startMainActivity picks the login or route
 * screen and finishes the splash. The _loading flag and the static _refreshTask are shared across
 * these steps.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.AutoArriveDepartService;
import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.DynamicFormEvaluatorService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.services.ProximityAlertService;
import com.zenverix.mobile.amx.services.RouteOptimizationMonitorService;
import com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService;
import com.zenverix.mobile.amx.tasks.RefreshClientOptionsTask;
import com.zenverix.mobile.amx.ui.presenters.ConfigurationPresenter;
import com.zenverix.mobile.amx.ui.presenters.Presenter;
import com.zenverix.mobile.amx.util.AuthStateManager;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class SplashScreenActivity extends BaseActivity implements RefreshClientOptionsTask.IRefreshClientOptionsListener
{
    /**
     * Request code for the system overlay-permission screen; onActivityResult matches it to pick
     * that result out before passing every result on to the base class.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 7;

    private final ILog _logger = LogManager.getLogger("SplashScreenActivity");
    /**
     * Bound to the thread that creates the activity; it runs the 2000 ms overlay-permission polls,
     * and its queue is cleared both on destroy and when the overlay result arrives.
     */
    private final Handler _handler = new Handler();
    /**
     * Assigned only in newClientID, so code that shows or hides it depends on newClientID having
     * run first.
     */
    private ProgressBar _progress;
    /**
     * Single worker thread, so discovery fetches and compliance syncs run off the UI thread and in
     * the order they are submitted.
     */
    private ExecutorService _executor;
    /**
     * Mirrors whether the progress spinner is shown; newClientID will not start a refresh task
     * while this is true.
     */
    private boolean _loading;
    /**
     * Set by whichever overlay path acts first, the activity result or the poll, so the other path
     * stops and refreshClientOptions(true) runs once per prompt; cleared just before the settings
     * screen opens.
     */
    private boolean _overlayPermissionHandled;
    /**
     * Static, so the reference outlives a single instance; each task callback drops it, and
     * onDestroy detaches its listener first.
     */
    private static RefreshClientOptionsTask _refreshTask;

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        // Created before any callback can submit single sign-on or compliance work to it.
        _executor = Executors.newSingleThreadExecutor();

        TextView versionText = findViewById(R.id.version_text);
        TextView environmentText = findViewById(R.id.environment_text);
        ConfigurationPresenter configurationPresenter = new ConfigurationPresenter();
        versionText.setText(configurationPresenter.getSoftwareVersion());
        environmentText.setText(configurationPresenter.getEnvironment());

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        // A client ID without a product environment opens the environment settings screen on top
        // of the splash, which stays underneath in the back stack.
        if (!TextUtils.isEmpty(configManager.getInternalClientId()) && TextUtils.isEmpty(configManager.getProductEnvironmentId()))
        {
            _logger.info("No production environment is set, but client id is present. Launching an environment settings screen.");
            startActivity(EnvironmentSettingsActivity.getIntent(this));
        }
    }

    @Override
    public boolean allowNotificationDialogs()
    {
        return false;
    }

    @Override
    public void onClientOptionsRefresh(boolean firstLaunch, boolean changed, boolean isFailover)
    {
        // The task has reported back, so the static reference is dropped and the spinner hidden
        // before any dialog appears.
        _refreshTask = null;
        setLoading(false);

        // A repeat launch with unchanged options has nothing to show, so startup continues at
        // once; firstLaunch=false with changed=false skips the dialog entirely.
        if (!firstLaunch && !changed)
        {
            onAcknowledgeOptions();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessagingClientOptions options = ConfigurationManager.getInstance().getMessagingClientOptions();

        if (firstLaunch)
        {
            builder.setMessage(getString(R.string.initial_messaging_options, options.getUri(), options.getRegion()));
        }
        else
        {
            // A failover change uses the wording that also announces the route reset done when OK
            // is pressed.
            int message = isFailover ? R.string.updated_messaging_options_reset : R.string.updated_messaging_options;
            builder.setMessage(getStringAlias(message, options.getUri(), options.getRegion()));
        }

        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Only a changed failover resets the route; for example firstLaunch=true with
            // changed=false, or changed=true with isFailover=false, just acknowledges.
            if (changed && isFailover)
            {
                ManifestManipulator manifestMgr = new ManifestManipulator();
                manifestMgr.resetRoute();
            }

            onAcknowledgeOptions();
        });
        builder.show();
    }

    @Override
    protected boolean showInMotionOverlay()
    {
        return false;
    }

    @Override
    public void onClientIdChanged(final String clientId)
    {
        _logger.infoFormat("onClientIdChanged Client ID changed to %s.", clientId);
        _refreshTask = null;
        setLoading(false);

        // With forced phone-number sync on and no route loaded, the new ID is applied without
        // asking; with a route loaded, or with the flag off, the user must confirm.
        if (ConfigurationManager.getInstance().getForcePhoneNumberSync())
        {
            _logger.warn("onClientIdChanged force phone number sync is enabled.");

            ManifestProvider manifestProvider = new ManifestProvider();
            Route route = manifestProvider.getRoute();

            if (route == null)
            {
                _logger.warn("onClientIdChanged there's no route loaded, client ID will be updated immediately.");
                updateClientId(clientId);
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_client_id_changed_format, clientId));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            _logger.info("Client ID change confirmed.");
            updateClientId(clientId);
        });

        builder.setNegativeButton(R.string.keep, (dialog, which) -> {
            _logger.info("Client ID change rejected.");
            // Keeping the old ID resets the external client ID and refreshes with
            // checkClientId=false passed on to the new task.
            ConfigurationManager.getInstance().resetExternalClientId();
            refreshClientOptions(false);
        });
        builder.show();
    }

    @Override
    public void onClientIsUnlicensed(Throwable exception)
    {
        _refreshTask = null;
        setLoading(false);

        // A non-null exception goes to the server-error dialog with retry, settings and exit; only
        // a null exception means the client is unlicensed.
        if (exception != null)
        {
            onServerError(exception);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.invalid_messaging_options, ClientIdProvider.getExternalClientId());
        ProductEnvironment environment = ProductEnvironmentHelper.getCurrentEnvironment();
        // When an environment is known, its labeled name is put before the message with a blank
        // line between them.
        if (environment != null)
        {
            CharSequence label = Presenter.formatLabelAndData(R.string.environment_label, environment.getName(), false);
            message = String.format(Locale.getDefault(),"%s\n\n%s", label, message);
        }

        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.exit, (dialog, which) -> finish());
        builder.setNeutralButton(R.string.environment_settings_button, (dialog, which) -> startActivity(EnvironmentSettingsActivity.getIntent(this)));
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            // Retry shows the spinner itself and starts a fresh task whose callbacks return to
            // this listener.
            _progress.setIndeterminate(true);
            _progress.setVisibility(View.VISIBLE);

            new RefreshClientOptionsTask(this).execute();
        });

        builder.show();
    }

    public void onAcknowledgeOptions()
    {
        // With single sign-on enabled but no discovery configuration stored yet, discovery runs on
        // the executor and startMainActivity is called later from
        // handleSingleSignOnConfigRetrievalResult; in every other case the main screen opens now.
        if (RouteRules.isSingleSignOnEnabled())
        {
            AuthState currentAuthState = AuthStateManager.getInstance().getCurrent();

            if (currentAuthState.getAuthorizationServiceConfiguration() == null)
            {
                _executor.submit(this::initSingleSignOn);
                return;
            }
        }

        startMainActivity();
    }

    @Override
    protected void onDestroy()
    {
        // Detaching the listener keeps a task that is still running from calling back into this
        // destroyed instance; the handler queue is cleared so no overlay poll fires afterwards.
        if (_refreshTask != null)
        {
            _refreshTask.setListener(null);
            _refreshTask = null;
        }

        _handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPermissionsResolved()
    {
        // Services are started before the optional overlay and privacy steps, so their launch does
        // not wait on those dialogs.
        startZenverixAppServices();
        resolveOptionalPermissions();
    }

    private void startZenverixAppServices()
    {
        // Create a separate executor to poll for deviceInteractive event to prevent service launch when screen and phone are off.
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
        // First run is immediate, then every 1000 ms; services start only once the device is
        // interactive, after which shutdownNow stops further runs. While the screen stays off,
        // polling simply continues.
        pool.scheduleWithFixedDelay(() -> {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager.isInteractive())
            {
                _logger.debug("Starting Zenverix services...");

                Context context = ZenverixApplication.getInstance().getApplicationContext();

                Intent intent = new Intent(context, AutoArriveDepartService.class);
                // From Android O (API 26) on, a service launched this way must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(intent);
                }
                else
                {
                    context.startService(intent);
                }

                ProximityAlertService.start(context);
                DynamicFormEvaluatorService.start(context);
                RouteOptimizationMonitorService.start(context);
                XRSCallbackSubscriptionService.start(context);

                pool.shutdownNow();
                boolean wasShutdown = pool.isShutdown();
                _logger.debug("deviceInteractive pool check was shutdown: " + wasShutdown);
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the first overlay outcome is acted on: if the 2000 ms poll already saw the grant,
        // this result is ignored. The pending poll is cancelled here.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION && !_overlayPermissionHandled)
        {
            _overlayPermissionHandled = true;
            _handler.removeCallbacksAndMessages(null);
            // On Q and later without the grant, the user can choose do-not-remind, which sets the
            // skip flag; either button continues with refreshClientOptions(true).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this))
            {
                DialogHelper.showConfirmationDialog(this, getString(R.string.overlay_permission_not_given), false, android.R.string.ok, R.string.do_not_remind, result -> {
                    if (result == DialogHelper.DialogResult.Negative)
                    {
                        ConfigurationManager.getInstance().setSkipOverlayPermission(true);
                    }

                    refreshClientOptions(true);
                });
            }
            else
            {
                refreshClientOptions(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resolveOptionalPermissions()
    {
        // Demo mode and devices below Q skip the overlay check and go straight to
        // refreshClientOptions(true).
        if (!ConfigurationManager.getInstance().isDemo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            boolean canDrawOverlays = android.provider.Settings.canDrawOverlays(this);

            if (!canDrawOverlays)
            {
                _logger.debug("canDrawOverlays is false");
            }

            // The prompt appears only when the permission is missing and the user has not opted
            // out. Managed (MDM) devices get an explanation with a do-not-remind choice; other
            // devices are sent to the system settings screen.
            if (!canDrawOverlays && !ConfigurationManager.getInstance().getSkipOverlayPermission())
            {
                if (ZenverixApplication.getInstance().isMdm())
                {
                    DialogHelper.showConfirmationDialog(this, getString(R.string.overlay_permission_mdm), false, android.R.string.ok, R.string.do_not_remind, result -> {
                        if (result == DialogHelper.DialogResult.Negative)
                        {
                            ConfigurationManager.getInstance().setSkipOverlayPermission(true);
                        }

                        refreshClientOptions(true);
                    });
                }
                else
                {
                    DialogHelper.showMessageBox(this,  getString(R.string.overlay_permission), result -> {
                        // Cleared before leaving for settings so both the activity result and the
                        // first poll, 2000 ms later, are allowed to act.
                        _overlayPermissionHandled = false;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
                        _handler.postDelayed(this::bringToFrontIfOverlayPermissionGiven, 2000);
                    });
                }
            }
            else
            {
                refreshClientOptions(true);
            }
        }
        else
        {
            refreshClientOptions(true);
        }
    }

    private void handleSingleSignOnConfigRetrievalResult(AuthorizationServiceConfiguration config, AuthorizationException exception)
    {
        setLoading(false);

        // A null configuration shows the fetch error's message; retry resubmits initSingleSignOn
        // to the executor and exit closes the app.
        if (config == null)
        {
            _logger.error("Failed to retrieve OIDC discovery document", exception);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.sso_discovery_error, exception.getMessage()))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.exit), (dialog, which) -> finish())
                    .setPositiveButton(getString(R.string.retry), (dialog, which) -> _executor.submit(this::initSingleSignOn));
            builder.show();
            return;
        }

        AuthStateManager authStateManager = AuthStateManager.getInstance();
        // The fetched configuration becomes the new current AuthState, so a later
        // onAcknowledgeOptions call skips discovery.
        AuthState state = new AuthState(config);
        authStateManager.replace(state);
        startMainActivity();
    }

    private void startMainActivity()
    {
        Intent activityIntent = determineIntent();
        // finish runs even when no intent or component was found, so the splash always closes
        // here.
        if (activityIntent != null && activityIntent.getComponent() != null)
        {
            _logger.infoFormat("Starting %s", activityIntent.getComponent().getClassName());
            startActivity(activityIntent);
        }

        finish();
    }

    private void setLoading(boolean set)
    {
        // _loading starts false, so setLoading(false) returns here before touching _progress even
        // if it was never looked up.
        if (set == _loading)
        {
            return;
        }

        if (set)
        {
            _loading = true;
            _progress.setVisibility(View.VISIBLE);
            _progress.setIndeterminate(true);
        }
        else
        {
            _loading = false;
            _progress.setVisibility(View.INVISIBLE);
            _progress.setIndeterminate(false);
        }
    }

    private void initSingleSignOn()
    {
        String uri = ConfigurationManager.getInstance().getDiscoveryEndpoint();
        Uri discoveryEndpoint = Uri.parse(uri);
        if (discoveryEndpoint == null)
        {
            _logger.errorFormat("Invalid OpenID discovery endpoint uri %s", uri);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.sso_invalid_discovery_uri, uri))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.exit), (dialog, which) -> finish());
            builder.show();
            return;
        }

        // This method runs on the executor thread, so the spinner change is posted to the UI
        // thread.
        runOnUiThread(() -> setLoading(true));

        _logger.debug("Retrieving OpenID discovery doc");

        // The fetch runs asynchronously and hands either a configuration or an exception to
        // handleSingleSignOnConfigRetrievalResult.
        AuthorizationServiceConfiguration.fetchFromUrl(discoveryEndpoint, this::handleSingleSignOnConfigRetrievalResult, DefaultConnectionBuilder.INSTANCE);
    }

    private Intent determineIntent()
    {
        ManifestProvider manifestProvider = new ManifestProvider();

        // With no stored employee the login screen is chosen, and neither the compliance sync nor
        // the persistent services start.
        if (manifestProvider.getEmployee() == null)
        {
            _logger.info("No credentials stored, showing logon screen.");
            return getLoginIntent();
        }

        // The compliance sync is only submitted to the executor; choosing the intent does not wait
        // for it.
        if (RouteRules.isComplianceModuleEnabled())
        {
            _logger.info("Syncing with compliance.");
            _executor.submit(() -> {
                ComplianceHelper.getInstance().syncWithComplianceApp();
            });
        }

        Manifest manifest = manifestProvider.getManifest(Stop.Status.Current);

        // State and route come from the manifest for the current stop; a missing route maps to
        // Route.Type.Invalid for the route screen.
        Route.State state = ManifestHelper.currentState(manifest);
        Route route = manifest.getRoute();

        // Begin persistent services
        MessengerService.start();
        LocationService.start();
        DeviceStatusService.start();

        return RouteActivity.getIntent(this, state, route == null ? Route.Type.Invalid : route.getType());
    }

    private void refreshClientOptions(boolean checkClientId)
    {
        _logger.infoFormat("refreshClientOptions checkClientId %s", checkClientId);
        // Until the notice is accepted (demo mode excepted), it is shown in a web view;
        // disagreeing closes the activity, and agreeing stores the flag so it is not shown again.
        if (!ConfigurationManager.getInstance().getHasAcceptedPrivacyNotice() && !ConfigurationManager.getInstance().isDemo())
        {
            String notice = "    <script src=\"https://privacyportal-cdn.onetrust.com/privacy-notice-scripts/otnotice-1.0.min.js\" type=\"text/javascript\" charset=\"UTF-8\" id=\"otprivacy-notice-script\">"+
                    "\t \tsettings=\"eyJjYWxsYmFja1VybCI6Imh0dHBzOi8vZ2xvYmFsZHNhci5zb2xlcmEuY29tL3JlcXVlc3QvdjEvcHJpdmFjeU5vdGljZXMvc3RhdHMvdmlld3MiLCJjb250ZW50QXBpVXJsIjoiaHR0cHM6Ly9nbG9iYWxkc2FyLnNvbGVyYS5jb20vcmVxdWVzdC92MS9lbnRlcnByaXNlcG9saWN5L2RpZ2l0YWxwb2xpY3kvY29udGVudCIsIm1ldGFkYXRhQXBpVXJsIjoiaHR0cHM6Ly9nbG9iYWxkc2FyLnNvbGVyYS5jb20vcmVxdWVzdC92MS9lbnRlcnByaXNlcG9saWN5L2RpZ2l0YWxwb2xpY3kvbWV0YS1kYXRhIn0=\"" +
                    "\t </script>" +
                    "    <script type=\"text/javascript\" charset=\"UTF-8\">" +
                    "\t\tOneTrust.NoticeApi.Initialized.then(function() {" +
                    "\t\t\tOneTrust.NoticeApi.LoadNotices([\"https://privacyportal-cdn.onetrust.com/storage-container/20bbc57b-6134-4535-8062-a1745b771851/privacy-notices/cc750e57-6f09-4f54-8e25-716d6b97bc29/published/privacynotice.json\"]);" +
                    "\t\t}); \t " +
                    "</script>";

            // Minimal page: a mobile-width viewport meta, the notice scripts in the head, and two
            // empty containers in the body for the notice content.
            String htmlPage = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "    <meta charset=\"utf-8\">\n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1\">\n" +
                    notice +
                    "    <title></title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "\t <div class=\"ot-privacy-notice-language-dropdown-container\"></div>" +
                    "\t <div id=\"otnotice-cc750e57-6f09-4f54-8e25-716d6b97bc29\" class=\"otnotice\"></div>" +
                    "</body>\n" +
                    "</html>";

            DialogHelper.showWebViewConfirmationDialog(this, htmlPage, false, R.string.privacy_notice, R.string.agree, R.string.not_agree, result -> {
                if (result == DialogHelper.DialogResult.Negative)
                {
                    this.finish();
                }
                else if (result == DialogHelper.DialogResult.Positive)
                {
                    ConfigurationManager.getInstance().setHasAcceptedPrivacyNotice(true);
                    newClientID(checkClientId);
                }
            });
        }
        else
        {
            newClientID(checkClientId);
        }
    }

    private void newClientID(boolean checkClientId)
    {
        String clientID = ClientIdProvider.getExternalClientId();
        String environmentID = ConfigurationManager.getInstance().getProductEnvironmentId();

        // A missing client or environment ID opens environment settings and stops here; in demo
        // mode the refresh goes ahead anyway.
        if (TextUtils.isEmpty(clientID) || TextUtils.isEmpty(environmentID))
        {
            if (!ConfigurationManager.getInstance().isDemo())
            {
                _logger.warn("refreshClientOptions client or environment ID not present, launching environment settings.");
                startActivity(EnvironmentSettingsActivity.getIntent(this));
                return;
            }
        }

        // First lookup of the spinner; later setLoading calls and retry buttons use this
        // reference.
        _progress = findViewById(R.id.splash_screen_progress);
        // Prevents a second task while one is loading, for example when refreshClientOptions is
        // reached twice in a row.
        if (!_loading)
        {
            setLoading(true);

            _refreshTask = new RefreshClientOptionsTask(this, checkClientId);
            _refreshTask.execute();
        }
    }

    private void onServerError(Throwable exception)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_server_exception) + ": " + exception.getLocalizedMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, which) ->
                {
                    // Retry replaces the static task reference so onDestroy can still detach the
                    // new task.
                    _refreshTask = new RefreshClientOptionsTask(this);
                    _refreshTask.execute();
                    dialog.cancel();
                })
                .setNeutralButton(R.string.environment_settings_button, (dialog, which) -> startActivity(EnvironmentSettingsActivity.getIntent(this)))
                .setNegativeButton(R.string.exit, (dialog, which) -> finish());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateClientId(final String clientId)
    {
        _logger.infoFormat("updateClientId Updating client ID with %s", clientId);

        ManifestProvider manifestProvider = new ManifestProvider();
        // An active session is terminated only when an employee is logged in, before the
        // configuration is wiped.
        if (manifestProvider.getEmployee() != null)
        {
            ManifestManipulator manifestManipulator = new ManifestManipulator();
            manifestManipulator.terminateSession();
        }

        // resetAll must come before setClientId, or the reset would clear the newly stored ID; the
        // refresh then checks the client ID again.
        ConfigurationManager.getInstance().resetAll();
        ConfigurationManager.getInstance().setClientId(clientId);
        refreshClientOptions(true);
    }

    private void bringToFrontIfOverlayPermissionGiven()
    {
        // Stops polling once onActivityResult has already handled the outcome.
        if (_overlayPermissionHandled)
        {
            return;
        }

        if (Settings.canDrawOverlays(this))
        {
            _overlayPermissionHandled = true;
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings this existing instance back over the settings
            // screen instead of creating a new one, and startup continues.
            startActivity(new Intent(SplashScreenActivity.this, getClass())
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            refreshClientOptions(true);
            return;
        }

        // Keeps polling every 2000 ms while the overlay permission is missing and no result was handled.
        _handler.postDelayed(this::bringToFrontIfOverlayPermissionGiven, 2000);
    }
}
