package com.zenverix.mobile.amx.navigation.providers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.entities.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Google Maps intent for navigator.
 */
public class GoogleMapsNavigator extends UriNavigator
{

    /***
     * Name of the Google navigator
     */
    private static final String NAME = "com.zenverix.mobile.GoogleNavigator";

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
     * Initialize App for navigation purposes see {@link NavigatorRequestCode}
     *
     * @param context           used for invocation
     * @param navigationInformation navigation information object
     * @return success of the initialize operation
     */
    @Override
    public NavigatorRequestCode initializeApp(Context context, NavigationInformation navigationInformation)
    {
        // Google Maps needs no initialization, so this always reports an invalid configuration.
        return NavigatorRequestCode.FailureInvalidConfiguration;
    }

    /***
     * Get the instance of the GoogleMapsUriBuilder for this instance
     *
     * @return newly allocated GoogleMapsUriBuilder
     */
    @Override
    public IUriBuilder getUriBuilder()
    {
        return new GoogleMapsUriBuilder();
    }

    /***
     * UriBuilder for Google Maps, handles the conversions for the UriNavigation
     */
    class GoogleMapsUriBuilder extends UriBuilder
    {
        /***
         * Constant string for the GoogleMaps Scheme
         */
        private static final String SCHEME = "http";

        /***
         * Builds the Google Maps navigation URI, using the destination address when the route rules
         * allow it and an address is available, otherwise the destination coordinates
         *
         * @return Fully formed navigation URI
         */
        @Override
        public Uri build()
        {
            String url = String.format(Locale.US, "%s://maps.google.com/", SCHEME);

            List<String> queryParams = new ArrayList<>();
            String param;
            // The address is used only when the route rules allow it and the destination has one;
            // otherwise the coordinates are sent as decimal degrees.
            if (RouteRules.useAddressForUriNavigation() && hasDestinationAddress())
            {
                param = convertAddressToGoogleMapsFormat(getNavigationInformation().getDestination().getLocation().getAddress());
            }
            else
            {
                // The US locale keeps the decimal point a period, so the comma between latitude
                // and longitude stays the only comma; for example "40.500000,-75.250000".
                param = String.format(Locale.US, "%f,%f", getLatitudeInDecimalDegrees(), getLongitudeInDecimalDegrees());
            }

            // For View, the same value centers the map and is the search query, at a fixed zoom of
            // 19.
            if (NavigatorAction.View == getNavigationInformation().getAction())
            {
                queryParams.add(formatParam("center", param));
                queryParams.add(formatParam("q", param));
                queryParams.add(formatParam("zoom", "19"));
            }
            else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
            {
                // For Navigate, the value is the destination address and driving mode is
                // requested.
                queryParams.add(formatParam("daddr", param));
                queryParams.add(formatParam("directionsmode", "driving"));
            }

            // With an action other than View or Navigate the list is empty, and the plain maps URL
            // is returned with no query.
            if (queryParams.size() > 0)
            {
                url += "maps?" + TextUtils.join("&", queryParams);
            }
            return Uri.parse(url);
        }

        /***
         * Convert the address to Google Maps format: line 1, line 2, regions 1 to 3, postal code and country,
         * separated by commas
         *
         * @param address The address to be formatted
         * @return Formatted address string based on the format given
         */
        private String convertAddressToGoogleMapsFormat(Address address)
        {
            StringBuilder formattedAddress = new StringBuilder();

            // Add addressLine 1, only if it isn't empty
            if (!address.getLine1().isEmpty())
            {
                // Each part present is followed by a comma and a space; the country is added
                // without them, so the result ends with a separator whenever the country is empty.
                formattedAddress.append(String.format("%s, ", address.getLine1().trim()));
            }

            // Add addressLine 2
            if (!address.getLine2().isEmpty())
            {
                formattedAddress.append(String.format("%s, ", address.getLine2().trim()));
            }

            // Add addressRegion 1
            if (!address.getRegion1().isEmpty())
            {
                formattedAddress.append(String.format("%s, ", address.getRegion1().trim()));
            }

            // Add addressRegion 2
            if (!address.getRegion2().isEmpty())
            {
                formattedAddress.append(String.format("%s, ", address.getRegion2().trim()));
            }

            // Add addressRegion 3
            if (!address.getRegion3().isEmpty())
            {
                formattedAddress.append(String.format("%s, ", address.getRegion3().trim()));
            }

            // Add Postal Code
            if (!address.getPostalCode().isEmpty())
            {
                // Insert a dash into a 9 digit zip code that has none
                String zipCode = address.getPostalCode().trim();
                // A 9-character code is split after its fifth character, for example 123456789
                // becomes 12345-6789. The dash check uses split, so a code that is exactly 9
                // characters long including a dash also passes the condition.
                if (zipCode.length() == 9 && zipCode.split("-").length != 2)
                {
                    zipCode = String.format("%s-%s", zipCode.substring(0, 5), zipCode.substring(5));
                }
                formattedAddress.append(String.format("%s, ", zipCode));
            }

            // Add Country
            if (!address.getCountry().isEmpty())
            {
                // Unlike the other parts, the country is added without trimming.
                formattedAddress.append(String.format("%s", address.getCountry()));
            }

            return formattedAddress.toString();
        }
    }
}
