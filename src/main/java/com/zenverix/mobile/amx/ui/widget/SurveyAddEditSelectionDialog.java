/*
 * Lists survey assignments for adding or editing anytime forms. Each label is the description of
 * the survey found by the assignment's key, and started assignments are wrapped in the "started"
 * format. Labels follow the order of the list, so a position maps directly to getItem.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.List;

public class SurveyAddEditSelectionDialog extends BaseSelectionDialog<SurveyAssignment> {
    private final List<SurveyAssignment> _surveyAssignments;

    public SurveyAddEditSelectionDialog(Context context, OnClickListener<SurveyAssignment> onClickReceiver,
                                        List<SurveyAssignment> surveyAssignments) {
        super(context, onClickReceiver);
        _surveyAssignments = surveyAssignments;
    }

    @Override
    public String getLabel() {
        return getContext().getResources().getString(R.string.add_edit_anytime_form);
    }

    @Override
    public List<String> getSelectionItemStrings() {
        List<String> surveyAssignmentTitles = new ArrayList<String>();
        // A new ManifestProvider looks up each survey on every call, so the labels reflect the
        // current descriptions. The result of getSurvey is used without a null check.
        ManifestProvider manifestProvider = new ManifestProvider();
        for (SurveyAssignment surveyAssignment : _surveyAssignments) {
            Survey survey = manifestProvider.getSurvey(surveyAssignment.getSurveyKey());
            if (surveyAssignment.isStarted()) {
                String titleFormat = getContext().getString(R.string.started_survey_description_format);
                // The format string is expected to take the survey description as its single
                // argument.
                surveyAssignmentTitles.add(String.format(titleFormat, survey.getDescription()));
            } else {
                surveyAssignmentTitles.add(survey.getDescription());
            }
        }

        return surveyAssignmentTitles;
    }

    @Override
    public SurveyAssignment getItem(int index) {
        return _surveyAssignments.get(index);
    }
}
