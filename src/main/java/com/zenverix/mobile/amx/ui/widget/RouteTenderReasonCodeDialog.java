package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;

import java.util.List;

/**
 * Dialog which allows a user to select a reason for declining a tendered route.
 */
public class RouteTenderReasonCodeDialog extends ReasonCodeSelectionDialog<RouteTenderReasonCode>
{
  /**
   * Initializes a new instance.
   *
   * @param context Interface to application context.
   * @param listener Listener for user selection notification.
   * @param reasonCodes List of reason codes to display.
   */
  public RouteTenderReasonCodeDialog(final Context context, final OnClickListener<RouteTenderReasonCode> listener, final List<RouteTenderReasonCode> reasonCodes)
  {
    // All display and selection behavior comes from the base dialog. This class only supplies the
    // prompt text.
    super(context, listener, reasonCodes);
  }

  /**
   * Gets the text used as the "title" of the dialog.
   *
   * @return The text to display on the dialog.
   */
  @Override
  public String getLabel()
  {
    // The prompt goes through the alias helper, so wording changes made there also apply to this
    // title.
    return TextAliasHelper.getInstance().getString(R.string.decline_route_reason_code_prompt);
  }
}
