/*
 * Departs a route after a GPS-checked confirmation and then picks the next screen. If the current
 * route ends at a destination and it has no last stop, arrival is also recorded at once and the
 * depot screen is shown; otherwise the in-transit screen is shown. The class also receives
 * navigation request results: it shows a short toast on error and does nothing on completion.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.AtDepotFragment;
import com.zenverix.mobile.amx.InTransitFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RequestNavigationTask;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class DepartRouteAction extends CheckGpsAction implements RequestNavigationTask.INavigationRequestListener
{
   private final Route _route;

   public DepartRouteAction(Context context, Route route)
   {
      super(context, R.string.depart_route, R.string.confirm_depart_route);
      _route = route;
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      ManifestProvider provider = new ManifestProvider();
      ManifestManipulator manipulator = new ManifestManipulator();

      // The current route and its last stop are read before departRoute runs, so the destination
      // check below uses the manifest as it stood before departure.
      Route currentRoute = provider.getRoute();
      Stop lastStop = provider.getLastStop(currentRoute);

      manipulator.departRoute(_route, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

      // If the last stop is a destination, and there are no more stops, arrive at destination and complete the route.
      if (currentRoute.getLastStopIsDestination() && lastStop == null)
      {
         // Arrival reuses the confirmation time, so in this case departure and arrival carry the
         // same timestamp.
         manipulator.arriveRoute(_route, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

         showNext(AtDepotFragment.class);
      }
      else
      {
         showNext(InTransitFragment.class);
      }
   }

   @Override
   public void onNavigateError(String errorMessage)
   {
      // The errorMessage text is not shown; the toast always uses the same string resource.
      Context context = getContext();
      Toast.makeText(context, R.string.unable_to_handle_navigation_request, Toast.LENGTH_SHORT).show();
   }

   /**
    * A navigation request that succeeds needs no follow-up here.
    */
   @Override
   public void onNavigateComplete()
   {
   }
}
