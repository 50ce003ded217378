/*
 * Opens the location list screen with a plain intent that carries no extras. The constructor
 * supplies a label and a list icon.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.LocationListActivity;
import com.zenverix.mobile.amx.lib.R;

/**
 * Navigates to the location list
 */
public class ListLocationsAction extends Action
{
   public ListLocationsAction(Context context)
   {
      super(context, R.string.locations, R.drawable.ic_numbered_list);
   }

   @Override
   public void onClick()
   {
      getContext().startActivity(new Intent(getContext(), LocationListActivity.class));
   }
}
