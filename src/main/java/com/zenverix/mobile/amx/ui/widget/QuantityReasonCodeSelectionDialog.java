/*
 * Reason-code picker for quantity reason codes; it passes the listener and codes to
 * ReasonCodeSelectionDialog unchanged and supplies only its own label.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.QuantityReasonCode;

import java.util.List;

public class QuantityReasonCodeSelectionDialog extends ReasonCodeSelectionDialog<QuantityReasonCode>
{
  public QuantityReasonCodeSelectionDialog(Context context, BaseSelectionDialog.OnClickListener<QuantityReasonCode> onClickListener, List<QuantityReasonCode> reasonCodes)
  {
    super(context, onClickListener, reasonCodes);
  }

  @Override
  public String getLabel()
  {
    // Resolved from the dialog's context on each call.
    return getContext().getResources().getString(R.string.add_actual_reason_code);
  }
}
