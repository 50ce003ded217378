/*
 * Builds deep-link URIs for URI-based navigation with the "copilot" scheme. getUriBuilder returns
 * a new inner builder. Its build method reads the navigation information, label and coordinates
 * inherited from UriBuilder, and appends them as query parameters to a fixed "mydestination" host.
 * initializeApp always reports a failed configuration.
 */
package com.zenverix.mobile.amx.navigation.providers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CoPilot URI intent for navigator.
 */
public class CoPilotUriNavigator extends UriNavigator
{
    /**
     * Returned by getName here; CoPilotSDKNavigator overrides getName with its own constant.
     */
    private static final String NAME = "com.alk.copilot.mapviewer";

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

    @Override
    public NavigatorRequestCode initializeApp(Context context, NavigationInformation navigationInformation) {
        // Fails unconditionally; CoPilotSDKNavigator inherits this because it does not override
        // initializeApp.
        return NavigatorRequestCode.FailureInvalidConfiguration;
    }

    /***
     * Get the UriBuilder instance for CoPilot
     *
     * @return newly allocated CoPilotUriBuilder
     */
    @Override
    public IUriBuilder getUriBuilder() {
        // Each call allocates a fresh builder, so builders are never shared between calls.
        return new CoPilotUriBuilder();
    }

    /***
     * Concrete UriBuilder instance for CoPilot
     */
    class CoPilotUriBuilder extends UriBuilder
    {
        private static final String SCHEME = "copilot";

        @Override
        public Uri build()
        {
            List<String> params = new ArrayList<>();

            params.add(formatParam("type", "LOCATION"));

            // Actions other than View and Navigate get no action parameter; the type and
            // coordinate parameters are still added.
            if (NavigatorAction.View == getNavigationInformation().getAction())
            {
                params.add(formatParam("action", "VIEW"));
            }
            else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                params.add(formatParam("action", "GOTO"));
            }

            // TextUtils.isEmpty covers both null and empty labels, so no blank name parameter is
            // sent.
            if (!TextUtils.isEmpty(getLabel()))
            {
                params.add(formatParam("name", getLabel()));
            }

            // The %d format needs an integral value. Locale.US keeps the digits ASCII whatever the
            // device locale.
            params.add(formatParam("lat", String.format(Locale.US, "%d", getLatitudeInMillionthsOfDegrees())));
            params.add(formatParam("long", String.format(Locale.US, "%d", getLongitudeInMillionthsOfDegrees())));

            String uriStr = String.format(Locale.US, "%s://mydestination", SCHEME);
            if (params.size() > 0)
            {
                // Parameters are joined with "&" in the order they were added: type, action, name,
                // lat, long.
                uriStr += "?" + TextUtils.join("&", params);
            }

            return Uri.parse(uriStr);
        }
    }
}
