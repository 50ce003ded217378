/*
 * Runs an OpenID Connect authorization-code sign-on with AppAuth, then logs the driver on to the
 * app. A button tap builds the authorization request and queues two tasks on one background
 * thread: the first prepares a Custom Tabs intent, and the second waits on a latch for it and then
 * launches the browser. onActivityResult exchanges the returned code for tokens. The ID token's
 * driver ID claim then feeds a LogOnTask, whose result opens the route screen or clears the stored
 * authorization. A user already authorized in AuthStateManager skips the browser, and the _loading
 * flag blocks a second sign-on while one is running.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.auth0.android.jwt.JWT;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LogOnTask;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.amx.ui.ApplicationTheme;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.AuthStateManager;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class SingleSignOnActivity
        extends BaseActivity
        implements LogOnTask.ILogOnListener
{
    /**
     * Request code used when the browser authorization intent is launched for a result.
     */
    private static final int AUTH_REQUEST_CODE = 100;
    private static final ILog _logger = LogManager.getLogger("SingleSignOnActivity");
    /**
     * Requested only for the PingFed provider; other providers get DEFAULT_SCOPE alone.
     */
    private static final String[] PINGFED_SCOPES = {"openid", "profile", "email"};
    private static final String DEFAULT_SCOPE = "openid";
    /**
     * For PingFed this value is appended to the configured PingFed redirect prefix, giving prefix
     * + REDIRECT_URI.
     */
    private static final String REDIRECT_URI = "com.zenverix.mobile.amx://oauth2callback";
    private static final String DRIVER_ID_CLAIM = "dorderix_driver_id"; // The claim key that holds the driver ID in the JWT
    private static final String PINGFED_DRIVER_ID_CLAIM = "preferred_username"; // The claim key that holds the driver ID in the JWT when authenticating with PingFed

    private final IntentFilter _softwareUpgradeFilter = new IntentFilter("com.zenverix.mobile.amx.SoftwareVersionError");
    /**
     * Registered only between onStart and onStop. It reads the mobile and server version extras
     * from the broadcast and starts MobileUpgradeTask with them.
     */
    private final BroadcastReceiver _softwareUpgradeReceiver =
            new BroadcastReceiverExt()
            {
                @Override
                public void onReceived(Context context, Intent intent)
                {
                    String mobileVersion = intent.getStringExtra("com.zenverix.mobile.amx.MobileSoftwareVersion");
                    String serverVersion = intent.getStringExtra("com.zenverix.mobile.amx.ServerSoftwareVersion");
                    new MobileUpgradeTask(SingleSignOnActivity.this, mobileVersion, serverVersion).execute();
                }
            };

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    private Button _logOnButton;
    private View _externalLoginStatusContainer;
    /**
     * Holds doAuth back until warmupBrowser has stored the Custom Tabs intent. A latch cannot be
     * reset, so warmupBrowser replaces it on every attempt.
     */
    private CountDownLatch _authIntentLatch;
    /**
     * Written on the main thread, and both references are read on the executor thread, so they are
     * held atomically.
     */
    private final AtomicReference<AuthorizationRequest> _authRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> _authIntent = new AtomicReference<>();
    /**
     * Set by startAuth or an already-authorized onCreate. Cleared on cancel, on any failure, and
     * on every path of requestZenverixLogonWithIdToken.
     */
    private final AtomicBoolean _loading = new AtomicBoolean();
    private AuthorizationService _authService;
    /**
     * One thread runs tasks in submission order, so the warm-up task always runs before doAuth and
     * the latch wait in doAuth cannot outlast it.
     */
    private ExecutorService _executor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The request builder needs the service configuration, so without it the splash screen is
        // started to fetch it.
        if(AuthStateManager.getInstance().getCurrent().getAuthorizationServiceConfiguration() == null)
        {
            _logger.warn("Cannot perform SSO without auth service config. Restarting app to retrieve config");
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }

        setContentView(R.layout.activity_single_sign_on);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _executor = Executors.newSingleThreadExecutor();
        _authIntentLatch = new CountDownLatch(1);
        _authService = createAuthorizationService();
        _logOnButton = findViewById(R.id.logOnButton);
        _logOnButton.setOnClickListener(v -> startAuth());
        _externalLoginStatusContainer = findViewById(R.id.external_login_status_container);

        // An authorized state goes straight to the app log-on with fresh tokens (refreshed if
        // needed). The button is hidden and the loading view shown meanwhile.
        AuthState current = AuthStateManager.getInstance().getCurrent();
        if(current.isAuthorized())
        {
            _logger.info("User already authenticated and token is valid, retrieving user info");
            current.performActionWithFreshTokens(_authService, this::requestZenverixLogonWithIdToken);
            _logOnButton.setVisibility(View.INVISIBLE);
            setLoading(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
        // With the up button off, the home item is consumed silently in onOptionsItemSelected.
        _toolbarHelper.setUpButtonEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_logon, menu);
        // The menu resource is shared with the log-on screen; items that do not apply to sign-on
        // are removed after inflating.
        menu.removeItem(R.id.select_mcp);
        menu.removeItem(R.id.compliance);
        // Keeps the night-mode checkbox in step with the theme currently applied.
        if(ApplicationTheme.getCurrent() == ApplicationTheme.ZenverixDark)
        {
            MenuItem nightModeToggle = menu.findItem(R.id.toggle_night_mode);
            nightModeToggle.setChecked(true);
        }

        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            // Home is consumed with no action, so the base class never handles it.
            return true;
        }
        if(itemId == R.id.settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if(itemId == R.id.toggle_night_mode)
        {
            toggleNightMode();
            return true;
        }
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Uses the application context so the same LocalBroadcastManager instance is used for
        // register and unregister.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_softwareUpgradeReceiver, _softwareUpgradeFilter);
    }

    @Override
    protected void onStop()
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_softwareUpgradeReceiver);
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // An employee already in the manifest means this screen should not be shown. The splash
        // screen is started in a cleared task so it becomes the only screen.
        Employee employee = new ManifestProvider().getEmployee();

        if(employee != null)
        {
            _logger.warn("Invalid application state. Log on activity requested when an employee is already logged in. Restarting application to restore proper application state.");
            startActivity(new Intent(this, SplashScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(_authService != null)
        {
            // Null-checked because onCreate can finish before the service is created. dispose
            // releases the resources the service holds for the browser.
            _authService.dispose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user left the browser without finishing, so the button is made usable again.
        if(resultCode == Activity.RESULT_CANCELED)
        {
            _logger.debug("Authorization cancelled");
            setLoading(false);
            return;
        }
        // Both are read from the same result intent; an exception takes priority over any
        // response.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);
        if(ex != null)
        {
            _logger.error("Authorization exception returned by browser", ex);
            showErrorToast();
            setLoading(false);
        }
        else if(response != null && response.authorizationCode != null)
        {
            // Stores the authorization response in the shared state before the code is exchanged
            // for tokens.
            AuthStateManager.getInstance().updateAfterAuthorization(response, ex);
            performTokenRequest(response);
        }
        else
        {
            _logger.error("Invalid authorization response returned by browser");
            showErrorToast();
            setLoading(false);
        }
    }

    @Override
    public void onLogOnComplete(ResultTask.AsyncResult<Employee> result)
    {
        if(result.hasError())
        {
            // Clearing the authorization means the next onCreate will not treat the user as
            // authorized and retry the same tokens.
            AuthStateManager.getInstance().clearAuthorization();
            showToast(result.getError().getLocalizedMessage());
        }
        else
        {
            // On success the route screen opens with no route loaded, and this screen closes.
            startActivity(RouteActivity.getIntent(this, Route.State.NoRouteLoaded, Route.Type.Invalid));
            finish();
        }
    }

    private void startAuth()
    {
        // Ignores taps while an attempt is running, such as a second tap before the browser opens.
        if(_loading.get())
        {
            _logger.warn("Attempt to perform authorization when in loading state");
            return;
        }

        setLoading(true);
        // A stale authorization is dropped so the new sign-on replaces it.
        if(AuthStateManager.getInstance().getCurrent().isAuthorized())
        {
            _logger.warn("A User already authenticated, logging out");
            AuthStateManager.getInstance().clearAuthorization();
        }
        // Order matters: the request must be stored before the warm-up task reads it, and doAuth
        // is submitted after the warm-up task on the same single thread.
        createAuthRequest();
        warmupBrowser();
        _executor.submit(this::doAuth);
    }

    private void createAuthRequest()
    {
        _logger.info("Creating auth request");
        String redirectUri = REDIRECT_URI;
        // For PingFed the redirect is the configured prefix followed by REDIRECT_URI; other
        // providers use REDIRECT_URI unchanged.
        if(RouteRules.isSingleSignOnProviderPingFed())
        {
            redirectUri = ConfigurationManager.getInstance().getPingFedRedirect() + REDIRECT_URI;
        }
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                AuthStateManager.getInstance().getCurrent().getAuthorizationServiceConfiguration(),
                ConfigurationManager.getInstance().getSingleSignOnClientId(),
                "code",
                Uri.parse(redirectUri)
        );
        if(RouteRules.isSingleSignOnProviderPingFed())
        {
            // PingFed gets a random PKCE code verifier, its own scopes and a FLOW parameter from
            // configuration. prompt=login asks the server to show its login screen even when a
            // session exists.
            authRequestBuilder.setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier());
            authRequestBuilder.setScopes(PINGFED_SCOPES);
            authRequestBuilder.setAdditionalParameters(Collections.singletonMap("FLOW", ConfigurationManager.getInstance().getPingFedFlowId()));
            authRequestBuilder.setPrompt("login");
        }
        else
        {
            // Other providers request only the openid scope.
            authRequestBuilder.setScope(DEFAULT_SCOPE);
        }
        _authRequest.set(authRequestBuilder.build());
    }

    @SuppressWarnings("UnstableApiUsage")
    private void warmupBrowser()
    {
        // A fresh latch with count 1 is set on each attempt, because the previous one is already
        // at zero.
        _authIntentLatch = new CountDownLatch(1);
        _executor.execute(() -> {
            _logger.info("Warming up browser instance for auth request");
            CustomTabsIntent.Builder intentBuilder =
                    _authService.createCustomTabsIntentBuilder(_authRequest.get().toUri());
            intentBuilder.setToolbarColor(getColorCompat(R.color.gray));
            _authIntent.set(intentBuilder.build());
            _authIntentLatch.countDown();
        });
    }

    private void doAuth()
    {
        try
        {
            // Blocks the executor thread until the intent exists. If interrupted, it only logs and
            // still launches with whatever _authIntent holds.
            _authIntentLatch.await();
        }
        catch(InterruptedException ex)
        {
            _logger.warn("Interrupted while waiting for auth intent to be ready");
        }
        // The browser result comes back through onActivityResult.
        startActivityForResult(
                _authService.getAuthorizationRequestIntent(
                        _authRequest.get(),
                        _authIntent.get()),
                AUTH_REQUEST_CODE);
    }

    private void performTokenRequest(AuthorizationResponse response)
    {
        // Exchanges the authorization code for tokens without client credentials. The outcome goes
        // to handleCodeExchangeResponse.
        _authService.performTokenRequest(response.createTokenExchangeRequest(),
                NoClientAuthentication.INSTANCE, this::handleCodeExchangeResponse);
    }

    private void handleCodeExchangeResponse(@Nullable TokenResponse response, @Nullable AuthorizationException ex)
    {
        // A failed exchange clears the stored authorization and returns the screen to its idle
        // state.
        if(ex != null)
        {
            _logger.error("Authorization exception getting token response", ex);
            showErrorToast();

            AuthStateManager.getInstance().clearAuthorization();

            setLoading(false);
            return;
        }
        AuthState current = AuthStateManager.getInstance().getCurrent();
        AuthStateManager.getInstance().updateAfterTokenResponse(response, ex);
        // The fresh ID token is passed on to requestZenverixLogonWithIdToken through this callback.
        current.performActionWithFreshTokens(_authService, this::requestZenverixLogonWithIdToken);
    }

    private void requestZenverixLogonWithIdToken(
            @Nullable String accessToken,
            @Nullable String idToken,
            @Nullable AuthorizationException ex )
    {
        // Loading is cleared first, so every path below, failure or log-on, leaves the button
        // enabled.
        setLoading(false);
        if(ex != null)
        {
            // Failure to get fresh tokens clears the authorization so the next tap starts a full
            // browser sign-on.
            _logger.error("Token refresh failed when requesting RNA logon");
            showErrorToast();
            AuthStateManager.getInstance().clearAuthorization();
            return;
        }

        // Decodes the ID token so its claims can be read.
        JWT jwt = new JWT(idToken);
        String driverId;
        // The claim holding the driver ID depends on the provider: preferred_username for PingFed,
        // dorderix_driver_id otherwise.
        if(RouteRules.isSingleSignOnProviderPingFed())
        {
            driverId = jwt.getClaim(PINGFED_DRIVER_ID_CLAIM).asString();
        }
        else
        {
            driverId = jwt.getClaim(DRIVER_ID_CLAIM).asString();
        }
        // A missing or empty claim shows a dedicated message, and no log-on is attempted.
        if(driverId == null || driverId.isEmpty())
        {
            _logger.error("Expected driver ID claim not found in id token");
            showToast(getString(R.string.sso_rna_id_missing));
        }
        else
        {
            // Only the driver ID is taken from the token; the second credential value is an empty
            // string.
            UserCredentials credentials = new UserCredentials(driverId, "");
            new LogOnTask(this, credentials).execute();
        }
    }

    private AuthorizationService createAuthorizationService()
    {
        AppAuthConfiguration.Builder configBuilder = new AppAuthConfiguration.Builder();
        // Any installed browser may handle the request, and the library's default HTTP connection
        // builder is used.
        configBuilder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        configBuilder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
        return new AuthorizationService(this, configBuilder.build());
    }

    private void setLoading(boolean loading)
    {
        // Loading disables the button but leaves its visibility unchanged. Idle makes it visible
        // again, since an already-authorized onCreate hides it.
        if(loading)
        {
            _loading.set(true);
            _externalLoginStatusContainer.setVisibility(View.VISIBLE);
            _logOnButton.setEnabled(false);
        }
        else
        {
            _loading.set(false);
            _externalLoginStatusContainer.setVisibility(View.INVISIBLE);
            _logOnButton.setVisibility(View.VISIBLE);
            _logOnButton.setEnabled(true);
        }
    }

    @ColorInt
    private int getColorCompat(@ColorRes int color)
    {
        // Returns the resolved color value for a color resource, used for the Custom Tabs toolbar.
        return getColor(color);
    }

    private void showErrorToast()
    {
        // Shows the generic sign-on error text used by every authorization and token failure path.
        showToast(getText(R.string.sso_error));
    }
}
