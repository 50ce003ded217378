/*
 * A selection dialog listing survey assignments under the forms label. The constructor sorts the
 * given list in place. That one order backs both the displayed strings and getItem, so a chosen
 * position maps back to the matching assignment. Started assignments show how long ago they were
 * updated after their description.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.Presenter;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SurveySummarySelectionDialog extends BaseSelectionDialog<SurveyAssignment>
{
    private final List<SurveyAssignment> _surveyAssignments;

    public SurveySummarySelectionDialog(Context context, final BaseSelectionDialog.OnClickListener<SurveyAssignment> listener, List<SurveyAssignment> surveyAssignments)
    {
        super(context, listener);

        _surveyAssignments = surveyAssignments;
        // Collections.sort reorders the caller's list itself, since the field holds the same
        // reference. The order is by survey description, then assignment key, then update time.
        // Each comparison creates a provider and looks up both surveys.
        Collections.sort(_surveyAssignments, new Comparator<SurveyAssignment>()
        {

            @Override
            public int compare(SurveyAssignment lhs, SurveyAssignment rhs)
            {
                ManifestProvider manifestProvider = new ManifestProvider();
                int result = manifestProvider.getSurvey(lhs.getSurveyKey()).getDescription()
                        .compareTo(manifestProvider.getSurvey(rhs.getSurveyKey()).getDescription());
                if (result != 0)
                {
                    return result;
                }

                // The left key is boxed so Long.compareTo can order keys when the descriptions
                // tie.
                result = new Long(lhs.getKey().getValue()).compareTo(rhs.getKey().getValue());
                if (result != 0)
                {
                    return result;
                }

                // Update time is compared only when both description and key are equal.
                return lhs.getTimeUpdated().compareTo(rhs.getTimeUpdated());
            }
        });
    }

    @Override
    public String getLabel()
    {
        return getContext().getResources().getString(R.string.forms);
    }

    @Override
    public List<String> getSelectionItemStrings()
    {
        List<String> items = new ArrayList<>();
        ManifestProvider manifestProvider = new ManifestProvider();
        // One string is built per assignment, in sorted order, so index i here matches getItem(i).
        for (SurveyAssignment surveyAssignment : _surveyAssignments)
        {
            items.add(formatDescription(surveyAssignment, manifestProvider));
        }

        return items;
    }

    private String formatDescription(SurveyAssignment surveyAssignment, ManifestProvider manifestProvider)
    {
        String surveyDescription = manifestProvider.getSurvey(surveyAssignment.getSurveyKey()).getDescription();

        // A started assignment shows its description with a relative update time; one not yet
        // started shows the description alone.
        if (surveyAssignment.isStarted())
        {
            return getContext().getResources().getString(R.string.survey_updated_at, surveyDescription,
                    Presenter.formatRelativeTimeString(surveyAssignment.getTimeUpdated()));
        }
        else
        {
            return surveyDescription;
        }
    }

    @Override
    public SurveyAssignment getItem(int position)
    {
        // The position indexes the sorted list directly.
        return _surveyAssignments.get(position);
    }
}
