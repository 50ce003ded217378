package com.zenverix.mobile.amx.navigation;

import android.content.Context;

/**
 * Implemented by navigation providers.  Defines the contract to which all providers must adhere.
 *
 */
public interface INavigator {

    /**
     * @return The provider name.
     */
    public abstract String getName();

    /**
     * Returns true if this navigation provider is installed; otherwise, false.
     */
    public abstract boolean isInstalled(Context context);

    /**
     * Indicates that the current navigation provider should no longer be considered for app functionality.
     */
    public abstract void invalidateNavigator();

    /**
     * initializeApp is being called to perform any initialization tasks that need to be done before navigation support uses may occur.
     *
     * @param context   The current context.
     * @param navigationInformation     Present if the underlying app is starting navigation to a location.
     *
     * @return The outcome.
     */
    public abstract NavigatorRequestCode initializeApp(Context context, NavigationInformation navigationInformation);

    /**
     * Centralized location to perform all navigation to a location behavior
     *
     * @return The outcome.
     */
    public abstract NavigatorRequestCode navigateToLocation(Context context, NavigationInformation navigationInformation);

    /**
     * Stop the current navigation provider from providing navigation services.
     */
    public abstract void stopNavigation(Context context);

    /**
     * @return True if this navigation provider supports driving directions; otherwise, false.
     */
    public boolean supportsDrivingDirections();

    /**
     * @return True if this navigation provider supports route information; otherwise, false.
     */
    public boolean supportsRouteInformation();

    /**
     * @return True if this navigation provider supports vehicle information; otherwise, false.
     */
    public boolean supportsVehicleInformation();

    /**
     * @return True if this navigation provider supports hazmat; otherwise, false.
     */
    public boolean supportsHazmat();

}
