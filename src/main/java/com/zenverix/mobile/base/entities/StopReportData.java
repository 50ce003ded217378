/*
 * Gathers everything needed to report on one stop: the route, stop details with orders and line
 * items, the employee, signature, and survey data. It has no logic; callers fill it through
 * setters.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

/**
 * With no constructor, every field starts null until its setter is called, so readers must cope
 * with null for any part not set.
 */
public class StopReportData {
    private Route _route;
    private StopWithOrdersWithLineItems _stopDetails;
    private Employee _employee;
    /**
     * Setters store the given list references directly, so later changes by the caller show
     * through these getters.
     */
    private List<FormControlInstance> _surveyResponses;
    private VectorImage _signature;
    private List<SurveyAssignment> _surveyAssignments;
    private List<Survey> _surveys;

    public Route getRoute() {
        return _route;
    }

    public void setRoute(Route route) {
        _route = route;
    }

    public StopWithOrdersWithLineItems getStopDetails() {
        return _stopDetails;
    }

    public void setStopDetails(StopWithOrdersWithLineItems stopDetails) {
        this._stopDetails = stopDetails;
    }

    public Employee getEmployee() {
        return _employee;
    }

    public void setEmployee(Employee employee) {
        this._employee = employee;
    }

    public List<FormControlInstance> getSurveyResponses() {
        return _surveyResponses;
    }

    public void setSurveyResponses(List<FormControlInstance> surveyResponses) {
        this._surveyResponses = surveyResponses;
    }
    
    public VectorImage getSignature() {
    	return _signature;
    }    

	public void setSignature(VectorImage signature) {
		_signature = signature;
	}	

    public List<SurveyAssignment> getSurveyAssignments() {
        return _surveyAssignments;
    }

    public void setSurveyAssignments(List<SurveyAssignment> _surveyAssignments) {
        this._surveyAssignments = _surveyAssignments;
    }

    public List<Survey> getSurveys() {
        return _surveys;
    }

    public void setSurveys(List<Survey> _surveys) {
        this._surveys = _surveys;
    }
}
