/*
 * Fetches configuration and upgrade information from the homebase service over plain HTTP. Each
 * public call goes through sendAndReceiveMessage, which builds a URL from the base URI, protocol
 * version, client id, application type and action. It then opens a connection with fixed timeouts
 * and hands the response body to a shared HomebaseMessageReader. The caller checks the decoded
 * message's class and maps it to a result; a message of any other class yields null. Transport and
 * parsing failures are wrapped in HomebaseException, which the upgrade call logs and swallows
 * while the config call passes it on.
 */
package com.zenverix.mobile.base.messaging.homebase;

import android.net.Uri;

import com.zenverix.mobile.base.entities.ConfigOptions;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingApplicationType;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseConfigResponse;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessage;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMobileUpgradeResponse;
import com.zenverix.mobile.base.messaging.homebase.io.HomebaseMessageReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HTTPHomebaseClient implements IHomebaseClient
{
    private enum HomebaseActionType
    {
        Config,
        Upgrade,
        Usage
    }

    private static final MessagingApplicationType APPLICATION_TYPE = MessagingApplicationType.Android;
    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 10,000 to connect and 5,000 for
     * each read.
     */
    private static final int HOMEBASE_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int HOMEBASE_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    private final HomebaseMessageReader _reader = new HomebaseMessageReader();
    private final Uri _uri;
    private final int _protocolVersion;
    private final ILog _logger = LogManager.getLogger("HTTPHomebaseClient");

    public HTTPHomebaseClient(URI uri, int protocolVersion)
    {
        // The base is re-parsed as an Android Uri so that getHomebaseURL can use buildUpon to
        // append path segments; only its string form carries over.
        this._uri = Uri.parse(uri.toString());
        this._protocolVersion = protocolVersion;
    }

    @Override
    public String getMobileUpgradeUrl(String clientId, String mobileSoftwareVersion, String serverSoftwareVersion)
    {
        try
        {
            // The request is built from clientId and the Upgrade action alone; the two version
            // arguments do not reach the URL.
            HomebaseMessage response = sendAndReceiveMessage(clientId, HomebaseActionType.Upgrade);

            if (response instanceof HomebaseMobileUpgradeResponse)
            {
                return ((HomebaseMobileUpgradeResponse)response).getMobileUpgradeUrl();
            }
        }
        catch (HomebaseException e)
        {
            // A failure is logged and then falls through to the null return, which is the same
            // result as a response of another type.
            _logger.error("error communicating with homebase", e);
        }

        return null;
    }

    @Override
    public ConfigOptions getConfigOptions(String clientId) throws HomebaseException
    {
        // Unlike the upgrade call, transport failures propagate here as HomebaseException, while a
        // decoded message that is not a HomebaseConfigResponse returns null.
        HomebaseMessage response = sendAndReceiveMessage(clientId, HomebaseActionType.Config);

        if (response instanceof HomebaseConfigResponse)
        {
            HomebaseConfigResponse configResponse = (HomebaseConfigResponse)response;

            // The messaging options are assembled from the response's URI, customer entity key,
            // region and brand; every other field is copied one to one onto ConfigOptions.
            MessagingClientOptions messagingOptions =
                    new MessagingClientOptions(configResponse.getURI(), configResponse.getCustomerEntityKey(),
                            configResponse.getRegionId(), configResponse.getBrand());

            ConfigOptions configOptions = new ConfigOptions();
            configOptions.setMessagingClientOptions(messagingOptions);
            configOptions.setTracingEnabled(configResponse.isTracing());
            configOptions.setVoiceNavigationProductKey(configResponse.getVoiceNavigationProductKey());
            configOptions.setHomebaseSettings(configResponse.getHomebaseSettings());
            configOptions.setCoPilot10ProductKey(configResponse.getCoPilot10ProductKey());
            configOptions.setSingleSignOnClientId(configResponse.getSingleSignOnClientId());
            configOptions.setDiscoveryEndpoint(configResponse.getDiscoveryEndpoint());
            configOptions.setPingFedFlowId(configResponse.getPingFedFlowId());
            configOptions.setPingFedRedirect(configResponse.getPingFedRedirect());
            configOptions.setCustomerIdentifier(configResponse.getCustomerIdentifier());
            configOptions.setVoiceNavigationEnabled(configResponse.isVoiceNavigationEnabled());
            return configOptions;
        }

        return null;
    }

    /**
     * No request method or body is set, so the connection issues the default GET and sends it when
     * getInputStream is first called. An HTTP error status makes getInputStream throw, and that,
     * like any reader exception, is rethrown as HomebaseException with the original as cause.
     */
    private HomebaseMessage sendAndReceiveMessage(String clientId, HomebaseActionType actionType)
            throws HomebaseException
    {
        HttpURLConnection connection = null;

        try
        {
            URL url = getHomebaseURL(clientId, actionType);
            _logger.infoFormat("Sending homebase command: %s", url);
            connection = createConnection(url);
            // The buffered stream is closed before the connection is disconnected, whether reading
            // succeeds or throws.
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            try
            {
                return _reader.readMessage(inputStream);
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (Exception e)
        {
            throw new HomebaseException(e.getLocalizedMessage(), e);
        }
        finally
        {
			try
			{
				// connection stays null when building the URL or opening the connection fails, so
				// there is nothing to disconnect.
				if(connection != null)
				{
					connection.disconnect();
				}	
			}catch(Exception e)
			{
				throw new HomebaseException(e.getLocalizedMessage(), e);
			}
		}
	}

    private HttpURLConnection createConnection(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HOMEBASE_CONNECT_TIMEOUT);
        connection.setReadTimeout(HOMEBASE_READ_TIMEOUT);
        return connection;
    }

    private URL getHomebaseURL(String clientId, HomebaseActionType actionType) throws MalformedURLException
    {
        // Uri.Builder encodes each appended segment, so a clientId containing a slash stays one
        // segment. With protocol version 3 and client id abc, a config call adds
        // /3/abc/<application type>/Config to the base path. URI.create throws
        // IllegalArgumentException on syntax it rejects, which the caller's catch also wraps.
        return URI.create(_uri.buildUpon()
                .appendPath(String.valueOf(_protocolVersion))
                .appendPath(clientId)
                .appendPath(APPLICATION_TYPE.toString())
                .appendPath(actionType.name())
                .build()
                .toString()).toURL();
    }

    @Override
    public boolean sendUsageNotification(String routeId, Date routeDate, boolean adminRoute, int usageType,
                                         Date usageTime, Date routeStartTime, Date routeCompleteTime, String phoneNumber)
    {
        // We don't support yet
        return false;
    }
}
