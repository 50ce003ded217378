/*
 * Null-object provider returned when no navigation app is installed: it reports itself not
 * installed, supports no features, and ignores stop and invalidate calls.
 */
package com.zenverix.mobile.amx.navigation;

import android.content.Context;

public class NoNavigator implements INavigator {
    /**
     * Name logged by Navigator when this fallback is chosen.
     */
    private static final String NAME = "com.zenverix.mobile.NoNavigator";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidateNavigator() {
        // No implementation needed
    }

    @Override
    public boolean isInstalled(Context context) {
        return false;
    }

    /**
     * Initialization fails as an invalid configuration, which maps to its own message, while
     * navigateToLocation fails as not installed and gets the generic one.
     */
    @Override
    public NavigatorRequestCode initializeApp(Context context, NavigationInformation navigationInformation) {
        return NavigatorRequestCode.FailureInvalidConfiguration;
    }

    @Override
    public NavigatorRequestCode navigateToLocation(Context context, NavigationInformation navigationInformation) {
        return NavigatorRequestCode.FailureNotInstalled;
    }

    @Override
    public void stopNavigation(Context context) {
        // No implementation needed
    }

    @Override
    public boolean supportsDrivingDirections() {
        return false;
    }

    @Override
    public boolean supportsRouteInformation() {
        return false;
    }

    @Override
    public boolean supportsVehicleInformation() {
        return false;
    }

    @Override
    public boolean supportsHazmat() {
        return false;
    }
}
