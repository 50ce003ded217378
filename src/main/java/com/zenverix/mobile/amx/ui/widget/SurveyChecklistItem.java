/*
 * A checklist entry for one survey assignment on a stop's primary task. Its label shows the survey
 * description, plus the equipment id and type when an equipment id is present. A click opens the
 * survey activity for a result. When quantity changes need a new signature and the assignment is
 * locked, the user must first confirm clearing signatures, and an unlock task is built with the
 * launch as its callback. Completion and required flags are recomputed from the manifest and
 * written to the primary task only when they differ from the item's current state.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.SurveyActivity;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UnlockQuantityItemTask;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.UsageDetails;

public class SurveyChecklistItem extends IChecklistView.ChecklistItem
{
    private SurveyAssignment _surveyAssignment;
    private String _surveyDescription;

    public SurveyChecklistItem(Context context, Task primaryTask, SurveyAssignment assignment, String surveyDescription)
    {
        super(context, primaryTask);
        _surveyAssignment = assignment;
        _surveyDescription = surveyDescription;
    }

    @Override
    public String getName()
    {
        // The bare description is used when the identity is missing, its id is null, or its id is
        // empty. For example, description "Safety" with id "E12" and type "TRK" gives "Safety
        // (E12/TRK)".
        if (_surveyAssignment.getEquipmentIdentity() == null ||
                _surveyAssignment.getEquipmentIdentity().getId() == null ||
                _surveyAssignment.getEquipmentIdentity().getId().length() <= 0)
        {
            return _surveyDescription;
        }

        return String.format("%s (%s/%s)",
                _surveyDescription,
                _surveyAssignment.getEquipmentIdentity().getId(),
                _surveyAssignment.getEquipmentIdentity().getEquipmentTypeId());
    }

    @Override
    public void onClick()
    {
        // The confirmation is shown only when both conditions hold. Any dialog result other than
        // Positive does nothing, so the survey is not opened.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges() && LockHelper.isLocked(_surveyAssignment))
        {
            DialogHelper.showConfirmationDialog(getContext(),
                    getContext().getString(R.string.clear_signatures_confirmation),
                    result ->
                    {
                        if (result == DialogHelper.DialogResult.Positive)
                        {
                            // The item is identified by internal stop id, order id and line item
                            // id. The launch method is handed to the task as its callback instead
                            // of being called here.
                            new UnlockQuantityItemTask(new QuantityItemIdentity(
                                    _surveyAssignment.getInternalStopId(),
                                    _surveyAssignment.getOrderId(),
                                    _surveyAssignment.getLineItemId()),
                                    this::launchSurveyActivity)
                                    .execute();
                        }
                    });
        }
        else
        {
            launchSurveyActivity();
        }
    }

    @Override
    public void updateCompletionStatus()
    {
        ManifestProvider provider = new ManifestProvider();
        boolean isComplete = provider.isSurveyComplete(_surveyAssignment);
        // The task is updated and the row redrawn only on a real change, so repeated calls with
        // the same manifest state cause no writes.
        if (isComplete() != isComplete)
        {
            TaskHelper.updateTaskCompletionStatus(getPrimaryTask(), isComplete);
            notifyItemChanged();
        }
    }

    @Override
    public void updateRequiredStatus()
    {
        ManifestProvider provider = new ManifestProvider();
        // This follows the same change-only rule as completion, but for the required flag.
        boolean isRequired = provider.isSurveyRequired(_surveyAssignment);
        if (isRequired() != isRequired)
        {
            TaskHelper.updateTaskRequiredStatus(getPrimaryTask(), isRequired);
            notifyItemChanged();
        }
    }

    private void launchSurveyActivity()
    {
        // With a fragment host the result returns to the fragment. Otherwise
        // the context must be an Activity for the cast to hold.
        Fragment fragment = getFragment();
        // Both branches below use the checklist request code, so the result arrives under that
        // code at whichever host started the activity.
        Intent surveyIntent = SurveyActivity.getIntent(getContext(), _surveyAssignment, _surveyDescription, getPrimaryTask().getKey().getValue());
        if (fragment != null)
        {
            fragment.startActivityForResult(surveyIntent, RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
        }
        else
        {
            ((Activity) getContext()).startActivityForResult(surveyIntent, RouteFragment.REQUEST_CODE_CHECKLIST_TASK);
        }
        // Usage is logged on every launch, including a launch that follows an unlock.
        Analytics.getInstance().logUsage(UsageDetails.UsageType.Survey);
    }
}
