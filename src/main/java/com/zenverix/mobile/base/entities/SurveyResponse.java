/*
 * Collects the answers to one survey assignment as one FormControlInstance per form control, and
 * judges whether the survey is started or complete. A control counts only when it is active. That
 * depends on its own rule and on every ancestor found by parent sequence and repetition number, so
 * the started, complete and required checks all walk up that chain.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveyResponse
{
    private final List<FormControlInstance> _formControlInstances = new ArrayList<>();
    private SurveyAssignment _surveyAssignment;
    private String _surveyAssignmentId;

    public SurveyResponse()
    {
    }

    /**
     * Creates the instances in the order of formControls and writes the assignment's key value
     * into each instance's survey assignment key, so the answers point back at it. The assignment
     * must not be null.
     */
    public SurveyResponse(SurveyAssignment surveyAssignment, List<FormControl> formControls)
    {
        _surveyAssignment = surveyAssignment;

        for (FormControl formControl : formControls)
        {
            FormControlInstance formControlInstance = new FormControlInstance(formControl);
            formControlInstance.getSurveyAssignmentKey().setValue(surveyAssignment.getKey().getValue());
            _formControlInstances.add(formControlInstance);
        }
    }

    /**
     * Removes the instances only; the assignment and its id stay.
     */
    public void clear()
    {
        _formControlInstances.clear();
    }

    public void setSurveyAssignment(SurveyAssignment surveyAssignment)
    {
        _surveyAssignment = surveyAssignment;
    }

    public SurveyAssignment getSurveyAssignment()
    {
        return _surveyAssignment;
    }

    public void setSurveyAssignmentId(String surveyAssignmentId)
    {
        _surveyAssignmentId = surveyAssignmentId;
    }

    public String getSurveyAssignmentId()
    {
        return _surveyAssignmentId;
    }

    /**
     * Started means at least one active instance holds a non-empty response; answers on inactive
     * controls do not count.
     */
    public boolean isStarted()
    {
        for (FormControlInstance formControlInstance : getFormControlInstances())
        {
            if (formControlInstance.getQuestionResponse() != null &&
                !formControlInstance.getQuestionResponse().isEmpty() && isFormControlInstanceActive(formControlInstance))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Complete unless an active instance is missing required data, so an empty list counts as
     * complete.
     */
    public boolean isComplete()
    {
        for (FormControlInstance formControlInstance : getFormControlInstances())
        {
            if (formControlInstance.isMissingRequiredData() && isFormControlInstanceActive(formControlInstance))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Only Question controls are checked; true when an active one needs a response or an
     * attachment.
     */
    public boolean hasActiveRequiredQuestions()
    {
        for (FormControlInstance formControlInstance : getFormControlInstances())
        {
            if (formControlInstance.getFormControl() instanceof Question && isFormControlInstanceActive(formControlInstance))
            {
                Question question = (Question)formControlInstance.getFormControl();

                if (question.isResponseRequired() || question.isAttachmentRequired())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the instance whose sequence equals this control's parent sequence within the same
     * repetition number, so each repetition of a group links to its own parent. Returns the first
     * match, or null when there is no parent sequence or none matches.
     */
    public FormControlInstance getParentFormControlInstance(FormControlInstance formControlInstance)
    {
        if (!TextUtils.isEmpty(formControlInstance.getFormControl().getParentSequence()))
        {
            for (FormControlInstance parentFormControlInstance : getFormControlInstances())
            {
                if (parentFormControlInstance.equalsBySequence(formControlInstance.getFormControl().getParentSequence(),
                                                               formControlInstance.getRepetitionNumber()))
                {
                    return parentFormControlInstance;
                }
            }
        }
        return null;
    }

    /**
     * An instance is active only if every ancestor is active and its own isActive check, given its
     * parent, passes. The recursion goes up one level per parent and relies on parent sequences
     * not forming a loop.
     */
    private boolean isFormControlInstanceActive(FormControlInstance formControlInstance)
    {
        FormControlInstance parentFormControlInstance = getParentFormControlInstance(formControlInstance);
        if (parentFormControlInstance != null && !isFormControlInstanceActive(parentFormControlInstance))
        {
            return false;
        }
        return formControlInstance.isActive(parentFormControlInstance);
    }

    public List<FormControlInstance> getFormControlInstances()
    {
        return _formControlInstances;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final SurveyResponse that = (SurveyResponse)o;

        // Compares the instance lists element by element, in order.
        if (_formControlInstances != null ? !_formControlInstances.equals(that._formControlInstances) :
            that._formControlInstances != null)
        {
            return false;
        }
        if (_surveyAssignment != null ? !_surveyAssignment.equals(that._surveyAssignment) :
            that._surveyAssignment != null)
        {
            return false;
        }
        return _surveyAssignmentId != null ? _surveyAssignmentId.equals(that._surveyAssignmentId) :
               that._surveyAssignmentId == null;
    }
}
