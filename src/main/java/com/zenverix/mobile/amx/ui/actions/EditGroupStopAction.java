/*
 * Opens the stop list screen in group-stop editing mode, with the mode passed in an intent extra.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.lib.R;

public class EditGroupStopAction extends Action
{
   public EditGroupStopAction(Context context)
   {
      super(context, R.string.edit_group_stop);
   }

   @Override
   public void onClick()
   {
      Intent intent = new Intent(getContext(), StopListActivity.class);
      // The mode goes in as its enum name under the StopListMode key. GroupStopSelectionAction
      // uses the same key with a different mode.
      intent.putExtra("com.zenverix.mobile.amx.StopListMode", StopListActivity.Mode.EditGroupStop.toString());
      getContext().startActivity(intent);
   }
}
