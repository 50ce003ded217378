/*
 * Carries an UpdateStop message: a list of stops with their orders and line items, plus alerts,
 * survey assignments, a survey list, a notification id, a mobile-generated flag and three updated
 * planned route times. Every constructor delegates to the five-argument one, which sets the
 * message type through the superclass. The single-stop accessors and the list accessors share one
 * list field, so a stop set through either path is read back by both.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents a message containing details for a Stop.
 */
public class UpdateStopMessage extends Message {
    /**
     * Holds every stop in the message; the single-stop accessors read and write element zero of
     * this same list.
     */
    private List<StopWithOrdersWithLineItems> _stopWithDetailsList;

    private List<SurveyAssignment> _surveyAssignments;

    private List<Alert> _alerts;

    private int _notificationId;

    private SurveyList _surveyList;

    /**
     * Stays false unless set through the boolean overload of isMobileGenerated, because no
     * constructor assigns it.
     */
    private boolean _isMobileGenerated;

    /**
     * These three planned route times start null and change only through their setters.
     */
    private Date _updatedPlannedRouteArrivalTime;
    private Date _updatedPlannedRouteDepartureTime;
    private Date _updatedPlannedRouteCompletionTime;

    /**
     * Starts with a null stop list, so getStopsWithDetails and getStopWithDetails both return
     * null. Alerts, survey assignments and the survey list start empty, and the notification id is
     * 0.
     */
    public UpdateStopMessage()
    {
        this(null,  new ArrayList<Alert>(), new ArrayList<SurveyAssignment>(), new SurveyList(), 0);
    }

    /**
     * Wraps the stop in an immutable one-element list, so a later add or remove on the list from
     * getStopsWithDetails throws UnsupportedOperationException. A null argument still gives a list
     * of size one that holds null.
     */
    public UpdateStopMessage(StopWithOrdersWithLineItems stopWithDetails)
    {
        this(Collections.singletonList(stopWithDetails), new ArrayList<Alert>(), new ArrayList<SurveyAssignment>(), new SurveyList(), 0);
    }

    /**
     * Works like the single-stop constructor but stores the given notification id instead of 0.
     */
    public UpdateStopMessage(StopWithOrdersWithLineItems stopWithDetails, int notificationId)
    {
        this(Collections.singletonList(stopWithDetails), new ArrayList<Alert>(), new ArrayList<SurveyAssignment>(), new SurveyList(), notificationId);
    }

    /**
     * Stores each list as passed, without copying, so later changes the caller makes show through
     * the getters; null arguments are kept as null.
     */
    public UpdateStopMessage(List<StopWithOrdersWithLineItems> stopWithDetails, List<Alert> alerts, List<SurveyAssignment> surveyAssignments, SurveyList surveyList, int notificationId)
    {
        super(MessageType.UpdateStop);

        _stopWithDetailsList = stopWithDetails;
        _alerts = alerts;
        _surveyAssignments = surveyAssignments;
        _notificationId = notificationId;
        _surveyList = surveyList;
    }

    public int getNotificationId() {
        return _notificationId;
    }

    public void setNotificationId(int notificationId) {
        _notificationId = notificationId;
    }

    /**
     * Returns the first stop, or null when the list is null or empty; for a list of three stops,
     * only the first is returned.
     */
    public StopWithOrdersWithLineItems getStopWithDetails() {
        return (_stopWithDetailsList != null && _stopWithDetailsList.size() > 0) ? _stopWithDetailsList.get(0) : null;
    }

    /**
     * A null argument sets the whole list to null rather than to an empty list; otherwise any
     * earlier stops are replaced by an immutable one-element list.
     */
    public void setStopWithDetails(StopWithOrdersWithLineItems stopWithDetailsList) {
        _stopWithDetailsList = stopWithDetailsList != null ? Collections.singletonList(stopWithDetailsList) : null;
    }

    public List<StopWithOrdersWithLineItems> getStopsWithDetails() {
        return _stopWithDetailsList;
    }

    public void setStopsWithDetails(List<StopWithOrdersWithLineItems> stopWithDetails) {
        _stopWithDetailsList = stopWithDetails;
    }

    public List<Alert> getStopAlerts() {
        return _alerts;
    }

    public void setStopAlerts(List<Alert> alerts) {
        _alerts = alerts;
    }

    public List<SurveyAssignment> getSurveyAssignments() {
        return _surveyAssignments;
    }

    public void setSurveyAssignments(List<SurveyAssignment> surveyAssignments) {
        _surveyAssignments = surveyAssignments;
    }

    public SurveyList getSurveyList() {
        return _surveyList;
    }

    public void setSurveyList(SurveyList surveyList) {
        _surveyList = surveyList;
    }

    public boolean isMobileGenerated() {
        return _isMobileGenerated;
    }

    /**
     * This overload of isMobileGenerated acts as the setter for the flag.
     */
    public void isMobileGenerated(boolean isMobileGenerated) {
        this._isMobileGenerated = isMobileGenerated;
    }

    public Date getUpdatedRoutePlannedArrivalTime() {
        return _updatedPlannedRouteArrivalTime;
    }

    public void setUpdatedRoutePlannedArrivalTime(Date routePlannedArrivalTime) {
        this._updatedPlannedRouteArrivalTime = routePlannedArrivalTime;
    }

    public Date getUpdatedRoutePlannedDepartureTime() {
        return _updatedPlannedRouteDepartureTime;
    }

    public void setUpdatedRoutePlannedDepartureTime(Date routePlannedDepartureTime) {
        this._updatedPlannedRouteDepartureTime = routePlannedDepartureTime;
    }

    public Date getUpdatedRoutePlannedCompletionTime() {
        return _updatedPlannedRouteCompletionTime;
    }

    public void setUpdatedRoutePlannedCompletionTime(Date routePlannedCompletionTime) {
        this._updatedPlannedRouteCompletionTime = routePlannedCompletionTime;
    }

    @Override
    public String toString() {
        // Includes only the notification id and the stop list; alerts, surveys, the flag and the
        // route times are left out.
        return "UpdateStopMessage ["
                + "_notificationId=" + _notificationId
                + ", _stopWithDetails=" + _stopWithDetailsList
                + "]";
    }
}
