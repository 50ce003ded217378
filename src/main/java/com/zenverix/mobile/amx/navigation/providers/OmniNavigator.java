/*
 * Launches an external navigation app through one view-intent URI. The URI carries the stop's
 * location, route and vehicle data, routing options from configuration, and a thinned list of
 * waypoints taken from the driving directions. UriNavigator calls getUriBuilder, passes the
 * NavigationInformation into OmniUriBuilder.build, and starts the intent that getIntent returns.
 * The builder reads everything through getNavigationInformation, so the information must be set
 * before the no-argument build runs; the base build(information) does this. Options are read from
 * OmniNavigatorOptions on each build, so configuration changes apply to the next launch.
 */
package com.zenverix.mobile.amx.navigation.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OmniNavigator extends UriNavigator
{
   /**
    * Sent as the launchedBy query value on every URI this builder produces.
    */
   private static final String KEY_AppName = "rnmobile";
   private static final String NAME = "com.zenverix.mobile.OmniNavigator";
   private static final ILog _logger = LogManager.getLogger("OmniNavigator");

   @Override
   public String getName()
   {
      return NAME;
   }

   @Override
   public NavigatorRequestCode initializeApp(Context context, NavigationInformation info)
   {
      return NavigatorRequestCode.FailureInvalidConfiguration;
   }

   @Override
   public IUriBuilder getUriBuilder()
   {
      return new OmniUriBuilder();
   }

   @Override
   protected Intent getIntent(Uri uri)
   {
      // Replaces the base intent, which adds only NEW_TASK. Pairing NEW_TASK with CLEAR_TASK makes
      // Android clear any existing task of the target activity before starting it, so each launch
      // begins a fresh task.
      return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
   }

   @Override
   public boolean supportsDrivingDirections()
   {
      // The four support flags return true here instead of the base default of false, matching the
      // directions, hazmat, route and vehicle data that build writes.
      return true;
   }

   @Override
   public boolean supportsHazmat()
   {
      return true;
   }

   @Override
   public boolean supportsRouteInformation()
   {
      return true;
   }

   @Override
   public boolean supportsVehicleInformation()
   {
      return true;
   }

   class OmniUriBuilder extends UriNavigator.UriBuilder
   {
      /**
       * Every URI begins with this scheme followed by "://?".
       */
      private static final String SCHEME = "navigation.dorderix.mobile";
      /**
       * Written as a bare first query element with no value, ahead of lat and long.
       */
      private static final String LAT_LONG_ACTION = "geo";

      // Key values for URI query parameters
      private static final String KEY_LaunchedBy = "launchedBy";
      private static final String KEY_Waypoint = "waypoint";
      private static final String KEY_UseRealTimeTrafficData = "useRTTD";
      private static final String KEY_MinETAImprovementMins = "minETAImpForANewRecInMins";
      private static final String KEY_TruckRoadPreferred = "trckRdPrfrd";
      private static final String KEY_UseHistoricSpeed = "useHistSpd";
      private static final String KEY_UseDirtRoad = "useDirtRd";
      private static final String KEY_UseTolls = "useTolls";
      private static final String KEY_UseUTurns = "useUTurns";
      private static final String KEY_UseLocalRoad = "useLocalRd";
      private static final String KEY_UseLegalRestriction = "useLglRestr";
      private static final String KEY_UseShortestDistance = "useShortDistPath";
      private static final String KEY_DorderixRoadPreferred = "omniRdPrfrd";
      private static final String KEY_RouteEntityKey = "routeEntityKey";
      private static final String KEY_DeviceStopId = "routeName";
      private static final String KEY_HazmatClass = "hazmatClass";
      private static final String KEY_EnforceRoutePlan = "enforceRoutePlan";
      private static final String KEY_AutoRoute = "autoRoute";
      private static final String KEY_AddressLine1 = "addressLine1";
      private static final String KEY_AddressRegion1 = "addressRegion1";
      private static final String KEY_AddressRegion3 = "addressRegion3";
      private static final String KEY_AddressCountry = "addressCountry";
      private static final String KEY_AddressPostalCode = "addressPostalCode";

      private static final String KEY_AutoRoute_Default = "true";
      /**
       * Upper bound on waypointN parameters; once this many are written, build stops reading
       * instructions, so at most waypoint1 through waypoint20 appear.
       */
      private static final int OTNAV_MAX_WAYPOINT_COUNT = 20;
      /**
       * A waypoint after the first must be farther than this from both the last written waypoint
       * and the navigation coordinate, as measured by CoordinateUtil.distanceBetween.
       */
      private static final double WAYPOINT_CUTOFF_DISTANCE_IN_MILES = 0.2;

      // Truck parameters
      private static final String KEY_Height = "height";
      private static final String KEY_Width = "width";
      private static final String KEY_Length = "length";
      private static final String KEY_Weight = "weight";
      private static final String KEY_HasCommercialRestrictions = "hasCommercialRestrictions";

      OmniUriBuilder()
      {
      }

      @Override
      public Uri build()
      {
         final String baseUri = String.format(Locale.US, "%s://?", SCHEME);
         List<String> parts = new ArrayList<String>();
         final NavigationInformation navInfo = getNavigationInformation();

         parts.add(LAT_LONG_ACTION);
         // Latitude and longitude come from getEntryPoint, so they may be a service location's
         // entry point rather than the navigation coordinate. They are written as Coordinate's
         // radian values with full double precision.
         parts.add(formatParam("lat", String.valueOf(getEntryPoint().getLatitudeRadians())));
         parts.add(formatParam("long", String.valueOf(getEntryPoint().getLongitudeRadians())));
         parts.add(formatParam("load", "view"));

         PrimaryKey routeEntityKey = navInfo.getRouteKey();
         // The route key is omitted when null; otherwise its long value is written in decimal.
         if (routeEntityKey != null)
         {
            parts.add(formatParam(KEY_RouteEntityKey,
                                  Long.toString(routeEntityKey.getValue())));
         }

         // -1 stands for no destination, so a destination whose internal stop id is itself -1 is
         // also left out.
         long deviceStopId = -1;
         if (navInfo.getDestination() != null)
         {
            deviceStopId = navInfo.getDestination().getInternalStopId();
         }

         if (deviceStopId != -1)
         {
            parts.add(formatParam(KEY_DeviceStopId, Long.toString(deviceStopId)));
         }

         // Dimensions and the commercial-restriction flag are sent only when equipment is present,
         // each written with Double.toString, for example 40000.0.
         if (navInfo.hasEquipment())
         {
            parts.add(formatParam(KEY_Weight, Double.toString(navInfo.getTotalWeight())));
            parts.add(formatParam(KEY_Width, Double.toString(navInfo.getMaxWidth())));
            parts.add(formatParam(KEY_Height, Double.toString(navInfo.getMaxHeight())));
            parts.add(formatParam(KEY_Length, Double.toString(navInfo.getTotalLength())));
            parts.add(formatParam(KEY_HasCommercialRestrictions, Boolean.toString(navInfo.hasCommercialRestrictions())));
         }

         parts.add(formatParam(KEY_LaunchedBy, KEY_AppName));

         // The address block is added only when destination, location and address all exist; see
         // formatParam for what a null field becomes.
         if (navInfo.getDestination() != null
               && navInfo.getDestination().getLocation() != null
               && navInfo.getDestination().getLocation().getAddress() != null)
         {
            Address address = navInfo.getDestination().getLocation().getAddress();
            parts.add(formatParam(KEY_AddressLine1, address.getLine1()));
            parts.add(formatParam(KEY_AddressRegion1, address.getRegion1()));
            parts.add(formatParam(KEY_AddressRegion3, address.getRegion3()));
            parts.add(formatParam(KEY_AddressCountry, address.getCountry()));
            parts.add(formatParam(KEY_AddressPostalCode, address.getPostalCode()));
         }

         // autoRoute is always sent as true.
         parts.add(formatParam(KEY_AutoRoute, KEY_AutoRoute_Default));
         // Each option is read from configuration on every build and written as the text true or
         // false.
         parts.add(formatParam(KEY_UseTolls, Boolean.toString(OmniNavigatorOptions.useTollways())));
         parts.add(formatParam(KEY_UseDirtRoad, Boolean.toString(OmniNavigatorOptions.useDirtRoads())));
         parts.add(formatParam(KEY_UseUTurns, Boolean.toString(OmniNavigatorOptions.allowUTurns())));
         parts.add(formatParam(KEY_UseLocalRoad, Boolean.toString(OmniNavigatorOptions.useLocalRoads())));
         parts.add(formatParam(KEY_TruckRoadPreferred, Boolean.toString(OmniNavigatorOptions.preferTruckingRoads())));
         parts.add(formatParam(KEY_UseHistoricSpeed, Boolean.toString(OmniNavigatorOptions.useHistoricalTravelSpeeds())));
         parts.add(formatParam(KEY_UseLegalRestriction, Boolean.toString(OmniNavigatorOptions.shouldObeyLegalRestrictions())));
         parts.add(formatParam(KEY_UseShortestDistance, Boolean.toString(OmniNavigatorOptions.useShortestDistance())));

         // The set of hazmat types is collapsed into one integer by HazmatType.toInt and sent only
         // when the set is not empty.
         if (!navInfo.getHazmatTypes().isEmpty())
         {
            parts.add(formatParam(KEY_HazmatClass, Integer.toString(HazmatType.toInt(navInfo.getHazmatTypes()))));
         }

         parts.add(formatParam(KEY_EnforceRoutePlan, Boolean.toString(OmniNavigatorOptions.enforceRoutePlan())));
         parts.add(formatParam(KEY_UseRealTimeTrafficData, Boolean.toString(OmniNavigatorOptions.useRealtimeTraffic())));
         // Integer division truncates: a configured 150 becomes 2, and anything under 60 becomes
         // 0.
         parts.add(formatParam(KEY_MinETAImprovementMins, Integer.toString(OmniNavigatorOptions.getMinimumEtaImprovementToSuggest()/60)));

         DrivingDirection directions = navInfo.getDirections();
         // Waypoints are taken from the instruction paths in order; absent or empty directions add
         // none.
         if(directions != null
         && !directions.getInstructions().isEmpty())
         {
            // Number of waypoints which have been parsed
            int parsedWaypointCount = 0;

            // Waypoint count
            int waypointCount = 0;

            // Instruction count
            int instructionCount = 0;

            Coordinate lastWaypoint = null;

            for (DrivingDirection.Instruction instruction: directions.getInstructions())
            {
               List<Coordinate> waypoints = new ArrayList<Coordinate>();

               // For a ramp, only the path's last point is used, and only when the path has more
               // than two points; shorter ramp paths add nothing.
               if (instruction.getIsForARamp())
               {
                  if (instruction.getPath().size() > 2)
                  {
                     waypoints.add(instruction.getPath().get(instruction.getPath().size() - 1));
                  }
               }
               else
               {
                  // For other instructions, the endpoints are dropped when the path has more than
                  // two points, so a five-point path yields its points 1 to 3. A path of one or
                  // two points is used whole. The subList is a view of the path and is only read.
                  if (instruction.getPath().size() > 2)
                  {
                     waypoints = instruction.getPath().subList(1, instruction.getPath().size() - 1);
                  }
                  else
                  {
                     waypoints = instruction.getPath();
                  }
               }

               for (Coordinate waypoint: waypoints)
               {
                  // The first waypoint is written without any distance check and becomes the
                  // reference for the next one.
                  if(lastWaypoint == null)
                  {
                     parts.add(formatParam(String.format(Locale.US, "%s%d", KEY_Waypoint, ++waypointCount),
                           String.format(Locale.US, "geo!%.5f,%.5f", waypoint.getLatitudeRadians(), waypoint.getLongitudeRadians())));
                     lastWaypoint = waypoint;
                     ++parsedWaypointCount;
                  }
                  else
                  {
                     final double waypointToLastWaypointDistance =
                        CoordinateUtil.distanceBetween(lastWaypoint, waypoint);
                     final double waypointToStartCoordinateDistance =
                        CoordinateUtil
                           .distanceBetween(navInfo.getCoordinate(), waypoint);

                     // Skipped points leave lastWaypoint unchanged, so spacing is measured from
                     // the last point actually sent, not from the previous point in the path.
                     if(waypointToLastWaypointDistance > WAYPOINT_CUTOFF_DISTANCE_IN_MILES
                     && waypointToStartCoordinateDistance > WAYPOINT_CUTOFF_DISTANCE_IN_MILES)
                     {
                        parts.add(formatParam(String.format(Locale.US, "%s%d", KEY_Waypoint, ++waypointCount),
                              String.format(Locale.US, "geo!%.5f,%.5f", waypoint.getLatitudeRadians(), waypoint.getLongitudeRadians())));
                        lastWaypoint = waypoint;
                     }

                     // Counts every point examined, whether written or skipped, for the log
                     // message.
                     ++parsedWaypointCount;
                  }

                  // Ends the inner loop at the limit; the check after it then ends the instruction
                  // loop as well and logs how far parsing got.
                  if(waypointCount >= OTNAV_MAX_WAYPOINT_COUNT)
                  {
                     break;
                  }
               }

               // Includes the instruction during which the limit was reached.
               ++instructionCount;

               if(waypointCount >= OTNAV_MAX_WAYPOINT_COUNT)
               {
                  _logger.warnFormat("Reached limit of %d waypoints for OTNav URI. Parsed through %d waypoints. Parsed through %d instructions out of %d.",
                        OTNAV_MAX_WAYPOINT_COUNT, parsedWaypointCount, instructionCount, directions.getInstructions().size());
                  break;
               }
            }
         }

         // Uri.parse does not encode. Values were already encoded by formatParam, but the keys and
         // the bare geo element go in exactly as written.
         return Uri.parse(baseUri + TextUtils.join("&", parts));
      }

      /**
       * Method to return the appropriate coordinate for to use for navigation.
       * If a destination exists, and a valid entry point for the destination exists
       * the entry point is returned.  Otherwise, the coordinate is used.
       */
      private Coordinate getEntryPoint()
      {
         // A destination without a location falls back to the navigation coordinate.
         Coordinate entry;

         if (getNavigationInformation().getDestination() == null)
         {
            entry = getNavigationInformation().getCoordinate();
         }
         else
         {
            ServiceLocation sl = getNavigationInformation().getDestination().getLocation();

            if (sl == null)
            {
               entry = getNavigationInformation().getCoordinate();
            }
            else if (sl.getEntryPoint() == null)
            {
               // A location without an entry point uses its own coordinate, not the navigation
               // coordinate.
               entry = sl.getCoordinate();
            }
            else
            {
               entry = sl.getEntryPoint();
            }
         }

         return entry;
      }
   }
}
