/*
 * Departs the current group stop once the user confirms. The departure is stamped with the
 * confirmation time and marked as auto-captured, and the screen stays as it is.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class DepartGroupStopAction extends ConfirmAction
{
   public DepartGroupStopAction(Context context)
   {
      super(context, R.string.depart_group_stop, R.string.confirm_depart_group_stop);
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      // No stop is passed in, so ManifestManipulator decides which group stop is departed.
      new ManifestManipulator().departGroupStop(invokedTime, DataQuality.AutoCaptured);
   }
}
