package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Task;

/**
 * Checklist entry that opens the scan-off screen. It is complete once anything has been unloaded
 * or nothing is eligible for unload.
 */
public class ScanOffChecklistItem extends IChecklistView.ChecklistItem
{
  private final ManifestProvider _provider = new ManifestProvider();

  private boolean _isChecked = false;
  private boolean _treeLoaded = false;

  public ScanOffChecklistItem(Context context, Task task)
  {
    super(context, task);
  }

  @Override
  public String getName()
  {
    return getContext().getString(R.string.scan_off);
  }

  @Override
  public void updateRequiredStatus()
  {
    // Not required or optional.
  }

  @Override
  public void onClick()
  {
    Intent scanOffIntent = new Intent(getContext(), CombinedListActivity.class);
    scanOffIntent.setAction(CombinedListActivity.ACTION_SCAN_OFF);
    scanOffIntent.putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue());
    // The fragment receives the result in onActivityResult under the checklist task request code.
    getFragment().startActivityForResult(scanOffIntent, RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
  }

  @Override
  public void updateCompletionStatus()
  {
    boolean completed = getCompletionStatus();
    // The task is only written and the item redrawn when the status actually changes.
    if (isComplete() != completed)
    {
      TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), completed);
      notifyItemChanged();
    }
  }

  /**
   * Gets whether the checklist item is completed.
   *
   * @return True if the checklist item is completed. False otherwise.
   */
  private boolean getCompletionStatus()
  {
    // Short circuit if anything on the manifest has been unloaded.
    if (_provider.isAnyManifestItemNonzero(Quantity.ComponentPart.Unloaded, false, false))
    {
      // Once set, the flag is never reset, so the item stays complete for the life of this object.
      _isChecked = true;
    }

    if (!_isChecked && !_treeLoaded)
    {
      // Find out whether there is anything eligible from the ManifestProvider.
      QuantityItem quantityItem = _provider.getScanningQuantityItemTree(false);
      if (quantityItem == null)
      {
        // With no tree, the item is reported incomplete and _treeLoaded stays false, so the next
        // call queries again.
        return false;
      }
      _isChecked = !quantityItem.isEligibleForUnload();
      // The tree is checked only once. Later calls rely on the cached result unless an unloaded
      // quantity shows up.
      _treeLoaded = true;
    }
    return _isChecked;
  }
}
