/*
 * Logs the driver off after confirmation, but first sends them to a task list if pre-logout
 * surveys are pending. onClick checks for those surveys unless told to skip them and only
 * otherwise falls through to the confirmation flow. onConfirmed starts LogOffTask for the current
 * employee, passing the compliance flag.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Intent;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.LogOffTaskListActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LogOffTask;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Asks the user if they really want to log off, and if so runs a {@link LogOffTask}.
 * Pending pre-logout surveys are shown first unless they are skipped.
 */
public class LogOffAction extends ConfirmAction
{
    private final boolean _skipSurveys;
    private final boolean _complianceTriggered;

    public LogOffAction(final BaseActivity activity, final boolean skipSurveys)
    {
        this(activity, skipSurveys, false);
    }

    public LogOffAction(final BaseActivity activity, final boolean skipSurveys, final boolean complianceTriggered)
    {
        super(activity, R.string.log_off, activity.getString(R.string.confirm_log_off), R.drawable.ic_log_out);
        _skipSurveys = skipSurveys;
        _complianceTriggered = complianceTriggered;
    }

    @Override
    public void onClick()
    {
        if (!_skipSurveys)
        {
            // Check for pre-log off surveys.
            final ArrayList<SurveyAssignment> assignments = new ArrayList<>(
                    new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.PreLogout, null, false));

            // If any surveys are pending, the task list activity opens and no confirmation is
            // shown. The log-off itself is not started on this path.
            if (!assignments.isEmpty())
            {
                final Intent nextActivity =
                        LogOffTaskListActivity.getIntent(getContext(), assignments);
                getContext().startActivity(nextActivity);
                return;
            }
        }

        super.onClick();
    }

    @Override
    public void onConfirmed(final Date from)
    {
        // The cast holds because both constructors accept only a BaseActivity as the context.
        new LogOffTask((BaseActivity)getContext(), new ManifestProvider().getEmployee(), _complianceTriggered).execute();
    }
}
