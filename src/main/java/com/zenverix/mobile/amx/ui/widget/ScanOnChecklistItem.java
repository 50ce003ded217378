/*
 * A checklist row for the scan-on step. Tapping it opens CombinedListActivity in scan-on mode for
 * the row's primary task. updateCompletionStatus copies the manifest's scan-on state onto that
 * task.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.CombinedListActivity;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Task;

public class ScanOnChecklistItem extends IChecklistView.ChecklistItem
{
    private final ManifestProvider _provider;

    public ScanOnChecklistItem(Context context, Task task)
    {
        super(context, task);

        _provider = new ManifestProvider();
    }

    @Override
    public String getName()
    {
        return getContext().getString(R.string.scan_on);
    }

    @Override
    public void onClick()
    {
        final Intent intent = new Intent(getContext(), CombinedListActivity.class);

        intent.setAction(CombinedListActivity.ACTION_SCAN_ON);
        // The activity receives the task as the raw value of its key, under this extra name.
        intent.putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue());

        // The request code is shared with the mid-route depot variant, so a result handler cannot
        // tell the two apart by code alone.
        getFragment().startActivityForResult(intent, RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
    }

    @Override
    public void updateCompletionStatus()
    {
        // Completion comes from the manifest as a whole, not from anything stored on the task
        // itself.
        boolean isComplete = _provider.isScanOnComplete();

        // The task is written and the row redrawn only when the stored flag differs from the
        // manifest, so repeated calls with no change do nothing.
        if (isComplete() != isComplete)
        {
            TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), isComplete);

            notifyItemChanged();
        }
    }

    @Override
    public void updateRequiredStatus()
    {
    }
}
