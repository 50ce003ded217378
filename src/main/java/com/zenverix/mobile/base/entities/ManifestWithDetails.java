/*
 * Holds a route whose stops carry their orders and line items, together with region options,
 * survey data, equipment, signatures and user-defined-field metadata. Alert texts are stored once
 * in a list, and a map from internal stop id to StopAlertAssignment entries points into it by
 * index. getAlertsFor turns a stop's entries into Alert objects carrying text and trigger
 * proximity, and getAlerts does this for every stop. The constructors set only the route, stop
 * list, region options and survey assignments; group stops, survey rules, equipment, survey
 * responses, metadata and signatures stay null until their setters run.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestWithDetails
{
	/**
	 * This field is not final but is never reassigned. setAlerts clears and refills it in place,
	 * so a list obtained from getAlertStrings sees later changes.
	 */
	private List<String> _alerts = new ArrayList<String>();
	private final HashMap<Long,List<StopAlertAssignment>> _stopAlerts = new HashMap<Long,List<StopAlertAssignment>>();
	private Route _route;
	private List<StopWithOrdersWithLineItems> _stopsWithOrdersWithLineItems;
    private List<GroupStop> _groupStops;
	private RegionOptions _regionOptions;
	private List<SurveyAssignment> _surveyAssignments;
    private List<SurveyAssignmentRule> _surveyAssignmentRules;
    private List<EquipmentIdentity> _equipmentAssignments;
    private List<SurveyResponse> _surveyResponses;
    private UserDefinedFieldsMetadataSettings _udfMetadata;
    private List<Signature> _signatures;

	public ManifestWithDetails()
	{
		this(new Route(), new ArrayList<StopWithOrdersWithLineItems>());
	}

	public ManifestWithDetails(Route route, List<StopWithOrdersWithLineItems> stopsWithOrdersWithLineItems)
	{
		_route = route;
		_stopsWithOrdersWithLineItems = stopsWithOrdersWithLineItems;
		_regionOptions = new RegionOptions();
		_surveyAssignments = new ArrayList<SurveyAssignment>();
	}
	
	public Route getRoute()
	{
		return _route;
	}

	public void setRoute(Route route)
	{
		_route = route;
	}
	
	public List<StopWithOrdersWithLineItems> getStops()
	{
		return _stopsWithOrdersWithLineItems;
	}

	public void setStops(List<StopWithOrdersWithLineItems> stopsWithOrdersWithLineItems)
	{
		_stopsWithOrdersWithLineItems = stopsWithOrdersWithLineItems;
	}

    public List<GroupStop> getGroupStops()
    {
        return _groupStops;
    }

    public void setGroupStops(List<GroupStop> groupStops)
    {
        _groupStops = groupStops;
    }

	public void setAlerts(List<String> alerts)
	{
		_alerts.clear();
		if(alerts != null)
		{
			_alerts.addAll(alerts);
		}
	}
	
	public void setStopAlerts(HashMap<Long,List<StopAlertAssignment>> stopAlerts)
	{
		_stopAlerts.clear();
		
		if(stopAlerts != null)
		{
			// Each assignment list is copied shallowly: the new ArrayList holds the same
			// StopAlertAssignment objects. Changes to the caller's list therefore do not reach
			// this map, but changes made to the assignment objects themselves do.
			for(Map.Entry<Long,List<StopAlertAssignment>> entry : stopAlerts.entrySet())
			{
				List<StopAlertAssignment> indexes = new ArrayList<StopAlertAssignment>();
				indexes.addAll(entry.getValue());
				_stopAlerts.put(entry.getKey(),indexes);
			}
		}
	}
	
	public List<Alert> getAlertsFor(Stop stop)
	{
		List<Alert> stopAlerts = new ArrayList<Alert>();
		List<StopAlertAssignment> stopAlertAssignment = _stopAlerts.get(stop.getInternalStopId());
		
		if(stopAlertAssignment != null)
		{
			for(StopAlertAssignment alertAssignment : stopAlertAssignment)
			{
				Alert alert = new Alert();
				alert.setInternalStopId(stop.getInternalStopId());
				// The assignment's alert index must be a valid position in the texts given to
				// setAlerts, otherwise get throws IndexOutOfBoundsException.
				alert.setText(_alerts.get(alertAssignment.getAlertIndex()));
                alert.setTriggerProximity(alertAssignment.getTriggerProximity());

				stopAlerts.add(alert);
			}
		}
		
		return stopAlerts;
	}
	
	/**
	 * Returns the internal map itself, not a copy, so callers can change the stored assignments
	 * directly.
	 */
	public HashMap<Long,List<StopAlertAssignment>> getStopAlerts()
	{
		return _stopAlerts;
	}
	
	public List<Alert> getAlerts()
	{
		List<Alert> alerts = new ArrayList<Alert>();
		
		// Stops are visited in list order, and each contributes its alerts in assignment order. A
		// stop list set to null makes this loop throw NullPointerException.
		for(StopWithOrdersWithLineItems stopWithOrders : _stopsWithOrdersWithLineItems)
		{
			alerts.addAll(getAlertsFor(stopWithOrders.getStop()));
		}
		
		return alerts;
	}
	
	public List<String> getAlertStrings()
	{
		return _alerts;
	}
	
	public RegionOptions getRegionOptions()
	{
		return _regionOptions;
	}
	
	public void setRegionOptions(RegionOptions regionOptions)
	{
		_regionOptions = regionOptions;
	}
	
	public void setSurveyAssignments(List<SurveyAssignment> surveyAssignments)
	{
		_surveyAssignments = surveyAssignments;
	}
	
	public List<SurveyAssignment> getSurveyAssignments()
	{
		return _surveyAssignments;
	}

    public void setSurveyAssignmentRules(List<SurveyAssignmentRule> surveyAssignmentRules)
    {
        _surveyAssignmentRules = surveyAssignmentRules;
    }

    public List<SurveyAssignmentRule> getSurveyAssignmentRules()
    {
        return _surveyAssignmentRules;
    }

    public void setEquipmentAssignments(List<EquipmentIdentity> equipmentAssignments)
    {
        _equipmentAssignments = equipmentAssignments;
    }

    public List<EquipmentIdentity> getEquipmentAssignments()
    {
        return _equipmentAssignments;
    }

    public void setSurveyResponses(List<SurveyResponse> surveyResponses)
    {
        _surveyResponses = surveyResponses;
    }

    public List<SurveyResponse> getSurveyResponses()
    {
        return _surveyResponses;
    }

    public UserDefinedFieldsMetadataSettings getUdfMetadata()
    {
        return _udfMetadata;
    }

    public void setUdfMetadata(UserDefinedFieldsMetadataSettings udfMetadata)
    {
        _udfMetadata = udfMetadata;
    }

    public List<Signature> getSignatures()
    {
        return _signatures;
    }

    public void setSignatures(List<Signature> signatures)
    {
        _signatures = signatures;
    }
}
