/*
 * Builds one-line, brace-wrapped text descriptions of navigation SDK model objects (status,
 * callback and API results, routing profile, stop and fleet portal config) from their getter
 * values. Each method returns a fixed placeholder such as "{StopInfo null}" instead of throwing
 * when handed null. The callback and API result descriptions call describeCoPilotStatus for their
 * nested status, so a missing status appears inline as "{CoPilotStatus null}". Methods that format
 * numbers pin Locale.US so digits and decimal separators do not follow the device locale.
 */
package com.zenverix.mobile.amx.navigation.providers.copilot;

import com.dalsaza.milesahead.navigator.services.models.ApiResult;
import com.dalsaza.milesahead.navigator.services.models.CallbackResult;
import com.dalsaza.milesahead.navigator.services.models.CopilotStatus;
import com.dalsaza.milesahead.navigator.services.models.FleetPortalConfig;
import com.dalsaza.milesahead.navigator.services.models.RoutingProfile;
import com.dalsaza.milesahead.navigator.services.models.StopInfo;

import java.util.Locale;

/**
 * Contains utility methods for providing a human
 * readable description of NAVIGATOR entity objects.
 */
class CoPilotEntityDescriber {
    static String describeCoPilotStatus(CopilotStatus copilotStatus) {
        if (copilotStatus == null) {
            return "{CoPilotStatus null}";
        }
        // Booleans go through %s and print as "true" or "false", so the default locale does not
        // affect this output.
        return String.format("{CoPilotStatus, isActive=%s, isReadyToAddStops = %s}",
                copilotStatus.isActive(),
                copilotStatus.isReadyToAddStops());
    }

    static String describeCoPilotCallbackResult(CallbackResult result) {
        if (result == null) {
            return "{CallbackResult null}";
        }
        // Text fields are single-quoted, so an empty value shows as '' and a null value as 'null'.
        // The nested status is embedded without quotes.
        return String.format("{CallbackResult, action='%s', extra='%s', stopId='%s', stopName='%s', status=%s}",
                result.getAction(),
                result.getExtra(),
                result.getStopId(),
                result.getStopName(),
                describeCoPilotStatus(result.getCopilotStatus()));
    }

    static String describeCoPilotApiResult(ApiResult result) {
        if (result == null) {
            return "{ApiResult null}";
        }
        return String.format("{ApiResult, isSuccessful=%s, message='%s', status=%s}",
                result.isSuccessful(),
                result.getMessage(),
                describeCoPilotStatus(result.getCopilotStatus()));
    }

    static String describeCoPilotRoutingProfile(RoutingProfile routingProfile) {
        if (routingProfile == null) {
            return "{RoutingProfile: null}";
        }
        // Each %d requires the matching getter to return an integral type; any other type makes
        // String.format throw IllegalFormatConversionException. Locale.US keeps the digits ASCII
        // whatever the device language.
        return String.format(Locale.US, "{RoutingProfile: hazmatType=%s, height=%d, width=%d, " +
                "length=%d, weight=%d, vehicleType=%s, routingType=%s, " +
                "favorStateAndNationalNetwork=%s, tollRoadUsage=%s, avoidFerries=%s, " +
                "internationalBordersOpen=%s, displayRoadRestrictionOnMap=%s, " +
                "elevationDiscouragedAbove=%d, governorSpeedLimit=%d}",
                routingProfile.getHazmatType(), routingProfile.getTruckHeight(),
                routingProfile.getTruckWidth(), routingProfile.getTruckLength(),
                routingProfile.getTruckWeight(), routingProfile.getVehicleType(),
                routingProfile.getRoutingType(), routingProfile.isFavorStateAndNationalNetwork(),
                routingProfile.getTollRoadUsage(), routingProfile.isAvoidFerries(),
                routingProfile.isInternationalBordersOpen(),
                routingProfile.getDisplayRoadRestrictionOnMap(),
                routingProfile.getElevationDiscouragedAbove(),
                routingProfile.getGovernorSpeedLimit());
    }

    static String describeCoPilotStopInfo(StopInfo stopInfo) {
        if (stopInfo == null) {
            return "{StopInfo null}";
        }
        // %f always prints six decimals, so a latitude of 40.5 becomes "40.500000". Locale.US
        // keeps the decimal point a '.', whereas a comma-decimal locale would print "40,500000".
        return String.format(Locale.US, "{StopInfo, lat=%f, lon=%f, stopName=%s}",
                stopInfo.getLat(), stopInfo.getLon(), stopInfo.getStopName());
    }

    static String describeCoPilotFleetPortalConfig(FleetPortalConfig config) {
        if (config == null) {
            return "{FleetPortalConfig null}";
        }
        // Only the driver and truck ids are included; no other fields of the config appear.
        return String.format(Locale.US, "{FleetPortalConfig, driverId='%s', truckId='%s'}",
                config.getDriverId(), config.getTruckId());
    }
}
