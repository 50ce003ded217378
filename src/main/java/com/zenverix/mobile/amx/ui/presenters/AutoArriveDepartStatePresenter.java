/*
 * Turns the current auto arrive/depart state into notification text. The title names the state.
 * The content reports when the last arrival or departure happened and whether it was captured
 * automatically or manually. Those lookups go through a fresh ManifestProvider for the previous
 * stop, route and stationary point, while the state supplies its stop list with the current stop
 * first. The ticker reuses the title.
 */
package com.zenverix.mobile.amx.ui.presenters;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.autoarrivedepart.AutoArriveDepartState;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class AutoArriveDepartStatePresenter extends Presenter {

   private final AutoArriveDepartState _state;

   public AutoArriveDepartStatePresenter(AutoArriveDepartState state) {
      _state = state;
   }

   public String getNotificationTicker() {

      return getNotificationTitle();

   }

   public String getNotificationTitle() {
      switch (_state.getState()) {

         case InTransitToDepot:
         case InTransitToStop:

            return getContext().getString(R.string.aad_in_transit);

         case AtStop:

            // Reads the first stop directly, so the AtStop state needs a non-empty stop list here.
            StopPresenter stopPresenter = new StopPresenter(_state.getStopList().get(0));

            return String.format(getContext().getString(R.string.aad_at_stop), stopPresenter.getLongName());

         case AtUnknownStop:

            return getContext().getString(R.string.aad_at_unknown_stop);

         case AtOrigin:

            return getContext().getString(R.string.aad_at_origin);

         case AtDestination:

            return getContext().getString(R.string.aad_at_destination);

         default:

            // Any state not listed reads as having no route when the manifest has an employee, and
            // as having no driver otherwise; only the no-route text goes through TextAliasHelper.
            if (new ManifestProvider().getEmployee() != null) {

               return TextAliasHelper.getInstance().getString(R.string.aad_no_route);

            } else {

               return getContext().getString(R.string.aad_no_driver);

            }
      }

   }

   public String getNotificationContent() {

      ManifestProvider manifestProvider = new ManifestProvider();

      switch (_state.getState()) {

         case InTransitToDepot:
         case InTransitToStop:

            // While in transit, the departure shown is the previous stop's, or the route's own
            // departure when there is no previous stop and the route has departed.
            Stop previousStop = manifestProvider.getPreviousStop();

            if (previousStop != null) {

               return format(isNonInteractive(previousStop.getDepart().getQuality()) ? R.string.aad_auto_departure : R.string.aad_manual_departure,
                  previousStop.getDepart().getActual());

            } else {

               Route myRoute = manifestProvider.getRoute();
               if (myRoute != null && myRoute.isDeparted()) {

                  return format(isNonInteractive(myRoute.getDepart().getQuality()) ? R.string.aad_auto_departure : R.string.aad_manual_departure,
                     myRoute.getDepart().getActual());

               }
            }

         // These cases have no break: an in-transit state that returned nothing continues here,
         // and AtStop without a current stop continues into AtDestination.
         case AtStop:

            Stop currentStop = getCurrentStop();

            if (currentStop != null) {

               return format(isNonInteractive(currentStop.getArrive().getQuality()) ? R.string.aad_auto_arrival : R.string.aad_manual_arrival,
                  currentStop.getArrive().getActual());

            }

         case AtDestination:

            Route myRoute = manifestProvider.getRoute();
            // Shows the route's arrival time once the route has arrived; before that, a generic
            // at-destination text.
            if (myRoute != null && myRoute.isArrived()) {

               return format(isNonInteractive(myRoute.getArrive().getQuality()) ? R.string.aad_auto_arrival : R.string.aad_manual_arrival,
                  myRoute.getArrive().getActual());

            } else {

               return getContext().getString(R.string.aad_at_destination);

            }

         case AtUnknownStop:

            StationaryPoint currentStationaryPoint = manifestProvider.getCurrentStationaryPoint();

            if (currentStationaryPoint != null) {

               // An unknown stop is described by when the current stationary point began; with
               // none, empty text is returned, and only unlisted states return null.
               return format(R.string.aad_stationary_point_start, currentStationaryPoint.getStartTime());

            } else {

               return "";

            }

         default:
            return null;

      }
   }


   /**
    * Fills the resource's format with the time as rendered by formatRelativeTimeString.
    */
   private String format(int resourceId, Date when) {

      return String.format(getContext().getString(resourceId), formatRelativeTimeString(when));

   }

   /**
    * GeoComputed, GeoComputedCluster and TimeCaptured count as automatic captures and select the
    * auto wording; every other quality selects the manual wording.
    */
   private boolean isNonInteractive(DataQuality dataQuality) {

      switch (dataQuality) {

         case GeoComputed:
         case GeoComputedCluster:
         case TimeCaptured:
            return true;

         default:
            return false;

      }
   }

   /**
    * Returns null for an empty stop list instead of throwing, which lets getNotificationContent
    * test for a current stop.
    */
   private Stop getCurrentStop() {
      if (!_state.getStopList().isEmpty()) {
         return _state.getStopList().get(0);
      }
      return null;

   }
}
