/*
 * Menu action that lists the survey assignments already sent for the pre-route, anytime and
 * pre-start phases, then opens a summary of the one the driver picks. onClick builds the selection
 * dialog with this action as its listener, so a tap in the dialog calls back into
 * onSelectionClicked. That method looks up the survey's description and starts the summary
 * activity.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.SurveyActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.SurveySummarySelectionDialog;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.List;

public class ShowSurveySummaryAction extends Action implements BaseSelectionDialog.OnClickListener<SurveyAssignment> {

    public ShowSurveySummaryAction(Context context) {
        super(context, R.string.show_form_results);
    }

    @Override
    public void onClick() {
        ManifestProvider provider = new ManifestProvider();
        List<SurveyAssignment> assignments = provider.getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart);

        SurveySummarySelectionDialog dialog = new SurveySummarySelectionDialog(getContext(), this, assignments);
        dialog.show();
    }

    @Override
    public void onSelectionClicked(SurveyAssignment assignment) {
        ManifestProvider manifestProvider = new ManifestProvider();
        // The survey returned here is used directly, so the assignment's survey key must resolve
        // to a stored survey.
        String surveyDescription = manifestProvider.getSurvey(assignment.getSurveyKey()).getDescription();
        Intent toStart = SurveyActivity.getSummaryIntent(getContext(), assignment, surveyDescription);
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the held Context is not an
        // Activity.
        toStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(toStart);
    }

}
