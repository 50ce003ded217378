/*
 * A checklist entry that opens the equipment update screen and rechecks completion once the window
 * regains focus afterwards. The item counts as complete when the manifest has assigned equipment;
 * the required status is never changed here.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.UpdateEquipmentActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Task;

public class UpdateEquipmentChecklistItem extends IChecklistView.ChecklistItem
{
    /**
     * Set on click and cleared on the next focus gain, so only a return from the equipment screen
     * triggers the recheck.
     */
    private boolean _editingEquipment;

    public UpdateEquipmentChecklistItem(Context context, Task primaryTask)
    {
        super(context, primaryTask);
    }

    @Override
    public String getName()
    {
        return getContext().getString(R.string.update_equipment);
    }

    @Override
    public void onClick()
    {
        Context context = getContext();
        Intent intent = new Intent(context, UpdateEquipmentActivity.class);
        // The activity is started without a result, so the item learns of changes through the
        // focus callback below.
        context.startActivity(intent);

        _editingEquipment = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && _editingEquipment)
        {
            // When the activity was put in the background we were most likely editing the
            // Update Equipment page. Now that the activity has focus, refresh our status.
            _editingEquipment = false;

            updateCompletionStatus();
        }
    }

    @Override
    public void updateCompletionStatus()
    {
        ManifestManipulator provider = new ManifestManipulator();
        // The result is written to the task and the row refreshed only when it differs from the
        // current state.
        boolean isComplete = provider.hasAssignedEquipment();
        if (isComplete() != isComplete)
        {
            TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), isComplete);
            notifyItemChanged();
        }
    }

    @Override
    public void updateRequiredStatus()
    {
        // Nothing to do for this item.
    }
}
