/*
 * Reads the routing options for the navigation URI from the shared ConfigurationManager, with one
 * static getter per setting. Every call looks its key up afresh, with no caching here. The second
 * argument to getValue is the value used when the key is absent: false for each switch and 0 for
 * the ETA threshold.
 */
package com.zenverix.mobile.amx.navigation.providers;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;

public class OmniNavigatorOptions
{
   public static boolean useRealtimeTraffic()
   {
      return ConfigurationManager.getInstance().getValue("USEREALTIMETRAFFIC", false);
   }

   public static int getMinimumEtaImprovementToSuggest()
   {
      // Returns the raw configured integer; OmniUriBuilder divides it by 60 and sends the result
      // as minutes.
      return ConfigurationManager.getInstance().getValue("MINETAIMPROVEMENTTOSUGGEST", 0);
   }

   public static boolean enforceRoutePlan()
   {
      return ConfigurationManager.getInstance().getValue("ENFORCEROUTEPLAN", false);
   }

   public static boolean preferTruckingRoads()
   {
      return ConfigurationManager.getInstance().getValue("PREFERTRUCKINGROADS", false);
   }

   public static boolean useHistoricalTravelSpeeds()
   {
      return ConfigurationManager.getInstance().getValue("USEHISTORICTRAVELSPEEDS", false);
   }

   public static boolean useDirtRoads()
   {
      return ConfigurationManager.getInstance().getValue("USEDIRTROADS", false);
   }

   public static boolean useTollways()
   {
      return ConfigurationManager.getInstance().getValue("USETOLLWAYS", false);
   }

   public static boolean allowUTurns()
   {
      return ConfigurationManager.getInstance().getValue("ALLOWUTURNS", false);
   }

   public static boolean useLocalRoads()
   {
      return ConfigurationManager.getInstance().getValue("USELOCALROADS", false);
   }

   public static boolean shouldObeyLegalRestrictions()
   {
      return ConfigurationManager.getInstance().getValue("OBEYLEGALRESTRICTIONS", false);
   }

   public static boolean useShortestDistance()
   {
      return ConfigurationManager.getInstance().getValue("USESHORTESTDISTANCE", false);
   }
}
