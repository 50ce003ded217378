/*
 * Opens the stop list screen in group-stop selection mode. The mode is passed as its enum name
 * under the same extra key that EditGroupStopAction uses.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.lib.R;

public class GroupStopSelectionAction extends Action
{
   public GroupStopSelectionAction(Context context)
   {
      super(context, R.string.create_group_stop);
   }

   @Override
   public void onClick()
   {
      Intent intent = new Intent(getContext(), StopListActivity.class);
      // Only the Mode value differs from EditGroupStopAction; the key string must match in both
      // places.
      intent.putExtra("com.zenverix.mobile.amx.StopListMode", StopListActivity.Mode.SelectGroupStops.toString());
      getContext().startActivity(intent);
   }
}
