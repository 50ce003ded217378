package com.zenverix.mobile.amx.navigation.providers.copilot;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;

/**
 * Reads the CoPilot related navigator options.
 */
public class CopilotOT1NavigatorOptions {
    /**
     * Used as the waypoints-per-stop count when COPILOTROUTESYNCNUMWAYPOINTSPERSTOP is not
     * configured.
     */
    private static final int DEF_ROUTE_SYNC_NUM_WAYPOINTS_PER_STOP = 99;

    public static boolean allowUseCellularDataForCoPilotMapDownloads() {
        // Each option is read fresh from ConfigurationManager on every call, so a changed value
        // takes effect on the next call.
        return ConfigurationManager
                .getInstance()
                .getValue("ALLOWUSECELLULARDATAFORCOPILOTMAPDOWNLOADS", false);
    }

    public static boolean allowTelematicsDeviceHotspotForCoPilotMapDownloads() {
        return ConfigurationManager
                .getInstance()
                .getValue("ALLOWTELEMATICSDEVICEHOTSPOTFORCOPILOTMAPDOWNLOADS", false);
    }

    public static boolean allowAutomaticMapUpgradesForCoPilotMapDownloads() {
        return ConfigurationManager
                .getInstance()
                .getValue("ALLOWAUTOMATICMAPUPGRADESFORCOPILOTMAPDOWNLOADS", false);
    }

    /**
     * An empty string is returned when no regions are configured, so callers must treat "" as "no
     * regions".
     */
    public static String getCoPilotUSACANMapDataRegions() {
        return ConfigurationManager
                .getInstance()
                .getValue("COPILOTUSACANMAPDATAREGIONS", "");
    }

    /**
     * Reads the navigator option to determine if route sync should be enabled
     */
    public static boolean isRouteSyncEnabled() {
        return ConfigurationManager
                .getInstance()
                .getValue("COPILOTENABLEROUTESYNC", false);
    }

    /**
     * Reads the navigator option to gather the number of way points to include for each stop
     */
    public static int getRouteSyncNumOfWaypointsPerStop() {
        return ConfigurationManager
                .getInstance()
                .getValue("COPILOTROUTESYNCNUMWAYPOINTSPERSTOP", DEF_ROUTE_SYNC_NUM_WAYPOINTS_PER_STOP);
    }

    /**
     * Reads the navigator option to determine which routing profile to use (defaults to true)
     */
    public static boolean useOT1RoutingProfile() {
        return ConfigurationManager
                .getInstance()
                .getValue("COPILOTUSEASSIGNEDOT1ROUTINGPROFILE", true);
    }

    /**
     * Reads the navigator option to set the arrived stop distance in hundredths (defaults to 5)
     */
    public static int getArrivedStopDistHundredths() {
        // The default of 5 is in hundredths, which is 0.05 of whatever distance unit the caller
        // applies.
        return ConfigurationManager
                .getInstance()
                .getValue("COPILOTARRIVEDSTOPDISTHUNDREDTHS", 5);
    }
}
