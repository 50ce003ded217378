/*
 * Reuses the log-off flow with a disconnect label. After the inherited confirmation handling
 * finishes, it wipes the stored MCP device address.
 */
package com.zenverix.mobile.amx.ui.actions;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.lib.R;

import java.util.Date;

/**
 * Logs off and clears the existing MCP endpoint address.
 */
public class DisconnectAction extends LogOffAction
{
   public DisconnectAction(BaseActivity context)
   {
      super(context, true);
   }

   @Override
   public String getLabel()
   {
      return getContext().getString(R.string.disconnect);
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      super.onConfirmed(invokedTime);

      // This runs after super.onConfirmed, so the log-off completes while the address is still
      // stored.
      ConfigurationManager.getInstance().setMcpDeviceAddress(null);
   }
}
