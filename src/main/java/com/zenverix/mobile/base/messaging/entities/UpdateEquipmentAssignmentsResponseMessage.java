/*
 * Returns the result of an equipment assignment update: new surveys with their questions and the
 * survey assignments. Both lists are stored by reference and stay null until set; toString prints
 * both.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;

import java.util.List;

public class UpdateEquipmentAssignmentsResponseMessage extends Message{
    /**
     * Surveys come with their questions, while _surveyAssignments holds the assignment records;
     * the two lists are set separately and are not tied to each other here.
     */
    private List<SurveyWithQuestions> _newSurveys;
    private List<SurveyAssignment> _surveyAssignments;

    public UpdateEquipmentAssignmentsResponseMessage(){
        super(MessageType.UpdateEquipmentAssignmentsResponse);
    }

    public List<SurveyWithQuestions> getNewSurveys(){ return _newSurveys; }
    public void setNewSurveys(List<SurveyWithQuestions> newSurveys){ this._newSurveys = newSurveys; }

    public List<SurveyAssignment> getSurveyAssignments(){ return _surveyAssignments; }
    public void setSurveyAssignments(List<SurveyAssignment> surveyAssignments){ this._surveyAssignments = surveyAssignments; }


    @Override
	public String toString() {
		return "UpdateEquipmentAssignmentsResponseMessage [_newSurveys="
				+ _newSurveys + ", _surveyAssignments=" + _surveyAssignments
				+ "]";
	}
}
