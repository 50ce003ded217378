/*
 * Ends service at a stop after a GPS-checked confirmation and returns to the at-stop screen.
 * Unlike most sibling actions, endService here gets only the stop and the time, with no data
 * quality or change source.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class EndServiceAction extends CheckGpsAction
{
   private final Stop _stop;

   public EndServiceAction(Context context, Stop stop)
   {
      super(context, R.string.end_service, R.string.confirm_end_service);
      _stop = stop;
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      new ManifestManipulator().endService(_stop, invokedTime);

      showNext(AtStopFragment.class);
   }
}
