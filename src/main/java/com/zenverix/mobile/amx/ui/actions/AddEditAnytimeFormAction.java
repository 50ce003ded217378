/*
 * Lets the user pick one of the anytime survey assignments, then opens SurveyActivity for it. The
 * survey's description is looked up by the assignment's survey key.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.SurveyActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.SurveyAddEditSelectionDialog;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.List;

public class AddEditAnytimeFormAction extends Action implements BaseSelectionDialog.OnClickListener<SurveyAssignment> {
    public AddEditAnytimeFormAction(Context context) {
        super(context, R.string.add_edit_anytime_form);
    }

    @Override
    public void onClick() {
        // Fetches the assignments performed at Anytime. When the list is empty, no dialog is shown
        // and the click does nothing.
        List<SurveyAssignment> surveys = new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Anytime, null, false, true);

        if (surveys.size() > 0) {
            new SurveyAddEditSelectionDialog(getContext(), this, surveys).show();
        }
    }

    @Override
    public void onSelectionClicked(SurveyAssignment surveyAssignment) {
        String description = (new ManifestProvider()).getSurvey(surveyAssignment.getSurveyKey()).getDescription();
        Intent intent = SurveyActivity.getIntent(getContext(), surveyAssignment, description);
        // NEW_TASK lets startActivity succeed even when the action's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
