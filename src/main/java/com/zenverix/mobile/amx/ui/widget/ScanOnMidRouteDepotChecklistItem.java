/*
 * A checklist row for scan-on at a mid-route depot. It shows the same label as the plain scan-on
 * row but opens CombinedListActivity with the depot action. It keeps the primary task's completion
 * flag in step with the manifest's scan-on state.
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

public class ScanOnMidRouteDepotChecklistItem extends IChecklistView.ChecklistItem
{
    private final ManifestProvider _provider;

    public ScanOnMidRouteDepotChecklistItem(Context context, Task task)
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

        intent.setAction(CombinedListActivity.ACTION_SCAN_ON_MID_ROUTE_DEPOT);
        // The task is identified by the raw value of its key, under the same extra name the plain
        // scan-on row uses.
        intent.putExtra("com.zenverix.mobile.amx.TaskKey", getPrimaryTask().getKey().getValue());

        // Uses the same request code as the plain scan-on item.
        getFragment().startActivityForResult(intent, RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
    }

    @Override
    public void updateCompletionStatus()
    {
        // Completion uses the same isScanOnComplete check as the plain scan-on row, so both rows
        // read one shared manifest state.
        boolean isComplete = _provider.isScanOnComplete();

        // Writing and redrawing happen only on a real change in completion.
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
