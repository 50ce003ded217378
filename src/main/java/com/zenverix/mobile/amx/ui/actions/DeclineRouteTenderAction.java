/*
 * Declines a route tender once the user confirms. The update task is built in the constructor from
 * the tender id, reason code and comments, and it runs only after confirmation arrives.
 */
package com.zenverix.mobile.amx.ui.actions;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UpdateRouteTenderTask;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;

import java.util.Date;

public class DeclineRouteTenderAction extends ConfirmAction
{
   private UpdateRouteTenderTask _task;

   public DeclineRouteTenderAction(Fragment context, long routeTenderId, RouteTenderReasonCode routeTenderReasonCode, String comments)
   {
      super(context.getContext(), R.string.decline_route, R.string.decline_route_confirmation, true);
      _task = new UpdateRouteTenderTask(context, false, routeTenderId, routeTenderReasonCode, comments);
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      // The task object is made once per action, so every confirmation of this instance calls
      // execute on that same object.
      _task.execute();
   }
}
