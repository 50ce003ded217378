/*
 * Checklist entry for the pre-delivery scan of the stops tied to a primary task. Clicking opens
 * the combined list with the pre-deliver action, rooted at the stop when there is just one.
 * updateCompletionStatus marks the task complete only once ManifestProvider reports every stop
 * scanned, and it pushes any change through TaskHelper.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.QuantityItemListActivity;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;
import java.util.List;

public class PreDeliveryChecklistItem extends IChecklistView.ChecklistItem
{
  private final List<StopIdentity> _stopIdentities = new ArrayList<>();

  public PreDeliveryChecklistItem(Context context, Task primaryTask, List<Stop> relatedStops)
  {
    super(context, primaryTask);
    _stopIdentities.addAll(relatedStops);
  }

  @Override
  public String getName()
  {
    return getContext().getString(R.string.pre_delivery);
  }

  @Override
  public void onClick()
  {
    Context context = getContext();
    // A single stop adds a root identity so the list opens on that stop; zero or several stops
    // open the action unrooted.
    if (_stopIdentities.size() == 1)
    {
      StopIdentity identity = _stopIdentities.get(0);
      getFragment().startActivityForResult(new Intent(context, CombinedListActivity.class)
          .putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, new QuantityItemIdentity(identity))
          .putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue())
          .setAction(CombinedListActivity.ACTION_PRE_DELIVER),
          RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
    }
    else
    {
      getFragment().startActivityForResult(new Intent(context, CombinedListActivity.class)
          .setAction(CombinedListActivity.ACTION_PRE_DELIVER)
          .putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue()),
          RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
    }
  }

  @Override
  public void updateRequiredStatus()
  {
  }

  @Override
  public void updateCompletionStatus()
  {
    boolean newStatus = getCompletionStatus();
    // The task and the row are touched only when the computed status differs from the current one.
    if (isComplete() != newStatus)
    {
      TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), newStatus);
      notifyItemChanged();
    }
  }

  private boolean getCompletionStatus()
  {
    // A fresh provider is built on each check rather than held as a field.
    ManifestProvider manifestProvider = new ManifestProvider();
    // True only if every stop's scan is complete; an empty stop list yields true.
    for (StopIdentity stopIdentity : _stopIdentities)
    {
      if (!manifestProvider.isPreDeliveryScanComplete(stopIdentity))
      {
        return false;
      }
    }

    return true;
  }
}
