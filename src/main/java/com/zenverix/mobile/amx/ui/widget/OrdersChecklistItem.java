/*
 * Checklist entry that tracks order verification across the stops tied to a primary task. Clicking
 * opens either a quantity editor or the combined list, depending on how many stops there are and
 * the route's detail level. Each screen is launched for a result with the shared checklist request
 * code. updateRequiredStatus and updateCompletionStatus ask ManifestProvider about each stop, push
 * any change to the task through TaskHelper, and then refresh the item's row.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.EditQuantityItemActivity;
import com.zenverix.mobile.amx.QuantityItemListActivity;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;
import java.util.List;

public class OrdersChecklistItem extends IChecklistView.ChecklistItem
{
  /**
   * Filled once from the related stops in the constructor; every status check and the single-
   * versus multi-stop choice in onClick read it.
   */
  private final List<StopIdentity> _stopIdentities = new ArrayList<>();

  ManifestProvider _manifestProvider;

  public OrdersChecklistItem(Context context, Task primaryTask, List<Stop> relatedStops)
  {
    super(context, primaryTask);
    _stopIdentities.addAll(relatedStops);
    _manifestProvider = new ManifestProvider();
  }

  @Override
  public String getName()
  {
    // At stop detail level the label becomes verify_quantity, matching the quantity editor that
    // onClick opens at that level.
    int labelId = R.string.verify_orders;
    if (DetailLevel.Stop == RouteRules.getCurrentDetailLevel())
    {
      labelId = R.string.verify_quantity;
    }
    return getContext().getString(labelId);
  }

  @Override
  public void onClick()
  {
    Context context = getContext();
    // Exactly one stop opens that stop directly; zero or several stops fall to the group action
    // below, which carries no root identity.
    if (_stopIdentities.size() == 1)
    {
      StopIdentity identity = _stopIdentities.get(0);
      if (DetailLevel.Stop == RouteRules.getCurrentDetailLevel())
      {
        // At stop detail level, quantities are edited on the stop itself rather than browsed as
        // orders. The request code is shared by every branch and by PreDeliveryChecklistItem.
        getFragment().startActivityForResult(EditQuantityItemActivity.getEditIntent(context, identity, Quantity.ComponentPart.Actual)
            .putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue()), RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
      }
      else
      {
        // Above stop detail level, the single stop's orders are browsed in the combined list,
        // rooted at a QuantityItemIdentity built from the stop.
        getFragment().startActivityForResult(new Intent(context, CombinedListActivity.class)
            .putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, new QuantityItemIdentity(identity))
            .putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue()), RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
      }
    }
    else
    {
      getFragment().startActivityForResult(new Intent(context, CombinedListActivity.class)
          .setAction(CombinedListActivity.ACTION_DELIVER_GROUP)
          .putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue()), RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
    }
  }

  @Override
  public void updateCompletionStatus()
  {
    boolean newStatus = getCompletionStatus();
    // The task is written and the row notified only on a change, so repeated refreshes leave an
    // unchanged row alone.
    if (isComplete() != newStatus)
    {
      TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), newStatus);
      notifyItemChanged();
    }
  }

  @Override
  public void updateRequiredStatus()
  {
    boolean required = false;
    for (StopIdentity stopIdentity : _stopIdentities)
    {
      // Each pass overwrites the flag, but the break keeps the first true, so the result is true
      // if any stop needs verification and false for an empty list.
      required = _manifestProvider.isOrderVerificationRequired(stopIdentity);
      if (required)
      {
        break;
      }
    }

    if (required != isRequired())
    {
      TaskHelper.updateTaskRequiredStatus(getPrimaryTask(), required);
      notifyItemChanged();
    }
  }

  private boolean getCompletionStatus()
  {
    // Fails on the first unverified stop; with no stops the loop is skipped and the item counts as
    // complete.
    for (StopIdentity stopIdentity : _stopIdentities)
    {
      if (!_manifestProvider.isOrderVerificationComplete(stopIdentity))
      {
        return false;
      }
    }

    return true;
  }
}
