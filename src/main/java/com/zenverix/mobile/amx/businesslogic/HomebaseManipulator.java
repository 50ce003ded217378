/*
 * Talks to Homebase through one client picked once from the configured URI's scheme, and
 * identifies itself with a client id fixed at construction. requestUpdatedMessagingClientOptions
 * pulls the server's config options and writes them into ConfigurationManager, discarding the SSO
 * auth state when the SSO settings change. The other two methods pass route usage data or version
 * strings through the same client and id.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.text.TextUtils;

import com.zenverix.mobile.amx.util.AuthStateManager;
import com.zenverix.mobile.base.entities.ConfigOptions;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.homebase.HTTPHomebaseClient;
import com.zenverix.mobile.base.messaging.homebase.HomebaseException;
import com.zenverix.mobile.base.messaging.homebase.IHomebaseClient;
import com.zenverix.mobile.base.messaging.homebase.TCPHomebaseClient;

import java.net.URI;
import java.util.Date;

import net.openid.appauth.AuthState;

/**
 * Controls Homebase communication
 */
public class HomebaseManipulator
{
    /**
     * The log source
     */
    private final ILog _logger = LogManager.getLogger(
            "HomebaseManipulator");

    /**
     * The Homebase client
     */
    private final IHomebaseClient _client;
    /**
     * Sent with every request; set once and never changed, so all calls on an instance use the
     * same id.
     */
    private final String _clientId;

    /**
     * Uses the internal client id from ConfigurationManager.
     */
    public HomebaseManipulator()
    {
        this(ConfigurationManager.getInstance().getInternalClientId());
    }

    public HomebaseManipulator(String clientId)
    {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        URI homebaseUri = configurationManager.getHomebaseURI();
        int version = configurationManager.getProductFamily().getConfiguration().getHomebaseProtocolVersion();
        // The scheme test ignores case, so "tcp" and "TCP" both get the TCP client; any other
        // scheme, such as "https", gets the HTTP client. Both receive the protocol version read
        // from the product family's configuration.
        _client = (homebaseUri.getScheme().equalsIgnoreCase("tcp")) ?
                    new TCPHomebaseClient(homebaseUri, version) :
                    new HTTPHomebaseClient(homebaseUri, version);

        _clientId = clientId;
    }

    /**
     * Returns a MessagingClientOptions populated with the current MessagingClientOptions from
     * Homebase
     * @return The most current MessagingClientOptions from Homebase.
     */
    public MessagingClientOptions requestUpdatedMessagingClientOptions() throws HomebaseException
    {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();

        // An empty id fails here with a HomebaseException, before any request is sent.
        if (_clientId.isEmpty())
        {
            _logger.error("unable to retrieve client id");
            throw new HomebaseException("Unable to retrieve Client ID");
        }

        ConfigOptions configOptions = _client.getConfigOptions(_clientId);

        // With no options returned, nothing is written and the method returns the options already
        // stored.
        if (configOptions != null)
        {
            // Invalid or missing messaging options are skipped, so the stored ones stay in force,
            // while the remaining settings below are still applied.
            if (configOptions.getMessagingClientOptions() != null &&
                    configOptions.getMessagingClientOptions().areValid())
            {
                // Update the current setting
                _logger.debug("requestUpdatedMessagingClientOptions setting " +
                        "current messaging options to " + configOptions.getMessagingClientOptions());
                configurationManager.setMessagingClientOptions(configOptions.getMessagingClientOptions());
            }

            configurationManager.setVoiceNavigationEnabled(configOptions.isVoiceNavigationEnabled());
            configurationManager.setTracingEnabled(configOptions.isTracingEnabled());
            configurationManager.setCustomerIdentifier(configOptions.getCustomerIdentifier());

            String currentNavKey = configurationManager.getVoiceNavigationProductKey();
            // The previous key is overwritten unless it is already set and the current key is
            // empty. For example, previous "A" with current "" keeps "A"; previous "A" with
            // current "B" becomes "B".
            if (TextUtils.isEmpty(configurationManager.getPreviousVoiceNavigationProductKey()) ||
                    !TextUtils.isEmpty(currentNavKey))
            {
                configurationManager.setPreviousVoiceNavigationProductKey(currentNavKey);
            }

            // Runs after the previous key is saved, so the value being replaced is never lost.
            configurationManager.setVoiceNavigationProductKey(configOptions.getVoiceNavigationProductKey());
            configurationManager.setCoPilot10ProductKey(configOptions.getCoPilot10ProductKey());

            configurationManager.updateHomebaseSettings(configOptions.getHomebaseSettings());

            if (RouteRules.isSingleSignOnEnabled())
            {
                // Compares the stored SSO values with the server's before the setters below
                // overwrite them; moving those setters above this check would make every
                // comparison match.
                if (!configurationManager.getSingleSignOnClientId().equals(configOptions.getSingleSignOnClientId())         ||
                    !configurationManager.getDiscoveryEndpoint().equals(configOptions.getDiscoveryEndpoint())               ||
                    !configurationManager.getPingFedFlowId().equals(configOptions.getPingFedFlowId())                       ||
                    !configurationManager.getPingFedRedirect().equals(configOptions.getPingFedRedirect()))
                {
                    _logger.debug("SSO configuration has changed, discarding current SSO auth state");
                    // A fresh AuthState drops any existing tokens, so the next sign-in starts from
                    // scratch against the new settings.
                    AuthStateManager.getInstance().replace(new AuthState());    // allow re-authentication
                }
            }

            // Stored whether or not single sign-on is enabled, so a later check compares against
            // these values.
            configurationManager.setDiscoveryEndpoint(configOptions.getDiscoveryEndpoint());
            configurationManager.setSingleSignOnClientId(configOptions.getSingleSignOnClientId());
            configurationManager.setPingFedFlowId(configOptions.getPingFedFlowId());
            configurationManager.setPingFedRedirect(configOptions.getPingFedRedirect());
        }

        // Returns the stored options, which are the server's only if they passed the validity
        // check above.
        return configurationManager.getMessagingClientOptions();
    }

    /**
     * Sends Usage notification to Homebase.
     *
     * @param route The route to build the notification for
     * @param date  The date to notify
     */
    public void sendUsageNotification(Route route, Date date)
    {
        // The third argument is the negation of isDeliveryRoute; the start and completion times
        // are the actual times taken from the route.
        boolean success = _client.sendUsageNotification(route.getId(),
                route.getDate(),
                !(route.isDeliveryRoute()),
                1,
                date,
                route.getStart().getActual(),
                route.getComplete().getActual(),
                _clientId);

        // A failed send is only logged; the caller gets no error or return value.
        _logger.debugFormat("sendUsageNotification usage notification %s",
                (success) ? "sent" : "failed");
    }

    /**
     * Gets the URL for the upgrade page on Homebase
     * @param currentVersion The version currently installed
     * @param upgradeVersion The version available to install
     * @return URL for the upgrade page on Homebase
     */
    public String getMobileUpgradeLink(String currentVersion, String upgradeVersion)
    {
        // The URL is built by the client from this instance's id and the two versions as given.
        return _client.getMobileUpgradeUrl(_clientId, currentVersion, upgradeVersion);
    }
}
