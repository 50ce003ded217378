package com.zenverix.mobile.amx.navigation.providers;

import android.content.ComponentName;
import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/***
 * SDK navigator for CoPilot
 *
 * Navigation requests go through the CoPilot SDK client, other actions fall back to URI navigation
 */
public class CoPilotSDKNavigator extends CoPilotUriNavigator
{
    /***
     * Output package name from method getName
     */
    private static final String NAME = "com.zenverix.mobile.CoPilotSDKNavigator";

    /***
     * Member variable for the client, used for our navigation interaction
     */
    private final CoPilotSDKClient _client;

    /***
     * Member variable for the logger
     */
    private static final ILog _logger = LogManager.getLogger("CoPilotSDKNavigator");

    /***
     * Constructor for co pilot sdk navigator
     * @param context passing in the context
     * @param testOnly set to true to create the client without a context
     */
    public CoPilotSDKNavigator(Context context, boolean testOnly)
    {
        // A null context is treated like test mode, so the client is built without a context
        // instead of failing here.
        if (testOnly || context == null)
        {
            _client = new CoPilotSDKClient();
        }
        else
        {
            // The package and activity names passed here are fixed strings, so renaming the app
            // package or its main activity means changing them too.
            _client = new CoPilotSDKClient(context, "com.zenverix.mobile.amx", "com.zenverix.mobile.amx.Main");
        }
    }

    /***
     * Constructor for co pilot sdk navigator
     */
    public CoPilotSDKNavigator(Context context)
    {
        this(context, false);
    }

    /**
     * Get the name of the navigator
     *
     * @return name
     */
    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Checks to see if the navigator is installed and available for launching
     *
     * @param context Context
     * @return is installed boolean
     */
    @Override
    public boolean isInstalled(Context context)
    {
        // Both the SDK client and the URI navigator's own check must report installed; either one
        // failing hides this navigator.
        return _client.isInstalled() && super.isInstalled(context);
    }

    /**
     * Navigate to the location input.
     *
     * @param context           context
     * @param navigationInformation Information for navigating purposes
     * @return request code reported by the client, or by the URI navigation for non navigate actions
     */
    @Override
    public NavigatorRequestCode navigateToLocation(Context context, NavigationInformation navigationInformation)
    {
        // Only Navigate goes through the SDK client; View and any other action use the CoPilot URI
        // built by the parent class.
        if (NavigatorAction.Navigate == navigationInformation.getAction())
        {
            // The client is started before any version or running check so that those queries ask
            // a started client.
            _client.start(context);

            String productKey;
            // Check the CoPilot Product Version Number
            if(_client.isCoPilot10OrHigher() )
            {
                productKey = ConfigurationManager.getInstance().getCoPilot10ProductKey();
            }
            else
            {
                productKey = ConfigurationManager.getInstance().getVoiceNavigationProductKey();
            }

            // If CoPilot is already running, update its license with the current product key
            if( _client.isRunning() )
            {
                _client.updateLicense(context, productKey, ConfigurationManager.getInstance().getPreviousVoiceNavigationProductKey());
                // The stored previous key is replaced only after the update call, so the next
                // update still sees the key that was in effect before.
                ConfigurationManager.getInstance().setPreviousVoiceNavigationProductKey(productKey);
            }

            // The destination label is the presenter's short name for the location; the coordinate
            // and directions are passed through unchanged.
            return _client.navigateToLocationUsingRouteSync(context, new ServiceLocationPresenter(navigationInformation.getDestination().getLocation()).getShortName().toString(), navigationInformation.getCoordinate(), navigationInformation.getDirections(), null);
        }

        return super.navigateToLocation(context, navigationInformation);
    }

    /***
     * Stop navigation event interaction
     *
     * @param context to ensure we interact with the correct interaction client
     */
    @Override
    public void stopNavigation(Context context)
    {
        // Only the client route is cleared; nothing is sent through the URI path.
        _client.clearRoute();
    }

    /***
     * Retrieve the component name for this client
     *
     * @param context
     *
     * @return ComponentName
     */
    @Override
    protected ComponentName getComponent(Context context)
    {
        // The component comes from the SDK client, not from the URI navigator's lookup.
        return _client.getComponent(context);
    }

    /**
     * Flag determining if the navigation application supports direction by driving
     *
     * @return boolean value saying if it currently supports driving directions
     */
    @Override
    public boolean supportsDrivingDirections()
    {
        // We can always navigate using this
        return true;
    }

}
