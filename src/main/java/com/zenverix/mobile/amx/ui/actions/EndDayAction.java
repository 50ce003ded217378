/*
 * Ends the working day, completes the current route, then shows the depot screen. Outside passive
 * OnTrack mode, a click first asks the result provider for an end location and carries the click
 * time in a Bundle. When the provider answers through setResult, the location is stored and the
 * click is replayed with that original time. In passive mode the normal confirmation flow runs
 * without asking for a location.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.zenverix.mobile.amx.AtDepotFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public class EndDayAction extends ConfirmAction implements IResultReceiver<ServiceLocationIdentity>
{
   /**
    * Bundle key for the click time in epoch milliseconds, so the recorded time is when the user
    * clicked, not when the location was picked.
    */
   private static final String EXTRA_INVOKED_TIME = "com.zenverix.mobile.amx.ui.actions.EndDayAction.invokedTime";
   /**
    * Set only by setResult. In passive mode it keeps whatever value it already had, which is null
    * if no result ever arrived.
    */
   private ServiceLocationIdentity _locationId;
   private final IResultProvider<ServiceLocationIdentity> _resultProvider;

   public EndDayAction(Context context, IResultProvider<ServiceLocationIdentity> endLocationResultProvider)
   {
      super(context, R.string.end_day, R.string.confirm_end_day);
      _resultProvider = endLocationResultProvider;
   }

   @Override
   public void setResult(ServiceLocationIdentity result, Bundle params)
   {
      _locationId = result;

      // Bundle.getLong returns 0 when the key is absent, which would turn into a Date at the
      // epoch.
      long invokedTimeInMilliseconds = params.getLong(EXTRA_INVOKED_TIME);
      Date invokedTime = new Date(invokedTimeInMilliseconds);

      // This calls the Date overload of onClick, not the no-argument override below, so the
      // location prompt is not triggered again.
      onClick(invokedTime);
   }

   @Override
   public void onClick()
   {
      // in passive OnTrack mode continue directly, otherwise ask for the end location first
      if (RouteRules.isPassiveModeOnTrackEnabled())
      {
         super.onClick();
      }
      else
      {
         Bundle params = new Bundle();
         // Recorded now, before the location prompt, so the time survives however long the user
         // takes to answer.
         params.putLong(EXTRA_INVOKED_TIME, Clock.currentGMT().getTime());

         _resultProvider.getResult(this, params);
      }
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      ManifestProvider provider = new ManifestProvider();
      Route currentRoute = provider.getRoute();

      ManifestManipulator manipulator = new ManifestManipulator();
      // endDay runs before completeRoute, and both use the same invokedTime and end location
      // state.
      manipulator.endDay(currentRoute, invokedTime, _locationId, DataQuality.AutoCaptured, ManifestChangeSource.User);
      manipulator.completeRoute(currentRoute, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

      showNext(AtDepotFragment.class);
   }
}
