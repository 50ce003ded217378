/*
 * Ends a break, delay or layover at a stop on confirmation by departing the stop. The label and
 * confirmation text are picked from the stop's type inside the super call. That is why both
 * helpers are static: they run before the object is built.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class EndGroupStopBreakDelayAction extends ConfirmAction
{
   private final Stop _stop;

   public EndGroupStopBreakDelayAction(Context context, Stop stop)
   {
      super(context, getLabelForStop(stop), getConfirmationForStop(stop));
      _stop = stop;
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      // Departure uses the confirmation time, auto-captured quality and the user as the change
      // source.
      new ManifestManipulator().departGroupStopBreakDelay(_stop, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);
   }

   /**
    * The break check comes before the delay check, so a type reporting both gets the break text.
    * Any type that is neither falls through to the layover text.
    */
   private static int getConfirmationForStop(Stop stop)
   {
      if (stop.getType().isABreak())
      {
         return R.string.confirm_end_break;
      }
      else if (stop.getType().isDelay())
      {
         return R.string.confirm_end_delay;
      }
      else
      {
         return R.string.confirm_end_layover;
      }
   }

   /**
    * Uses the same check order as getConfirmationForStop, so the label and the confirmation text
    * always refer to the same kind of pause.
    */
   private static int getLabelForStop(Stop stop)
   {
      if (stop.getType().isABreak())
      {
         return R.string.end_break;
      }
      else if (stop.getType().isDelay())
      {
         return R.string.end_delay;
      }
      else
      {
         return R.string.end_layover;
      }
   }
}
