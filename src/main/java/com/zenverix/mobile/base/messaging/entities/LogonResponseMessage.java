/*
 * Holds the server's reply to a logon: who the user is, whether they drive, their assigned
 * regions, option key-value pairs, user-defined field metadata, and routeless survey and
 * equipment-type data. The constructor fills every field except the assigned regions and the UDF
 * metadata, which stay null until set, so readers of those two must handle null. Options is the
 * only collection with no setter, and it is filled through getOptions.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogonResponseMessage extends Message {
  public static final String START_TAG = "LogonReponseMessage";

  private String _userId;
  private String _workerId;
  private String _lastName;
  private String _firstName;
  private boolean _isDriver;
  private List<Region> _assignedRegions;
  /**
   * Final and created once, so getOptions hands out the live map and callers add entries to it
   * directly.
   */
  private final Map<String, String> _options;
  private UserDefinedFieldsMetadataSettings _udfMetadata;

  private List<SurveyAssignment> _routelessSurveyAssignments;
  private SurveyList _routelessSurveys;
  private EquipmentTypeList _equipmentTypes;

  public LogonResponseMessage() {
    super(MessageType.LogonResponse);

    _userId = "";
    _workerId = "";
    _lastName = "";
    _firstName = "";
    // Defaults to true, so a response counts as a driver's unless setDriver(false) is called.
    _isDriver = true;
    _options = new HashMap<String, String>();
    // Routeless surveys, their assignments and equipment types start as empty containers. Their
    // setters replace them by reference and will also store null.
    _routelessSurveyAssignments = new ArrayList<SurveyAssignment>();
    _routelessSurveys = new SurveyList();
    _equipmentTypes = new EquipmentTypeList();
  }

  @Override
  public String toString() {
    // Prints names, user id and the driver flag after the base text. Worker id, regions and
    // options are not included.
    return super.toString() + " LogonResponseMessage [_userId=" + _userId + ", _lastName=" + _lastName + ", _firstName=" + _firstName
        + ", _isDriver=" + _isDriver + "]";
  }

  public String getUserId() {
    return _userId;
  }

  public void setUserId(String userId) {
    _userId = userId;
  }

  public String getWorkerId() {
    return _workerId;
  }

  public void setWorkerId(String workerId) {
    _workerId = workerId;
  }

  public String getLastName() {
    return _lastName;
  }

  public void setLastName(String lastName) {
    _lastName = lastName;
  }

  public String getFirstName() {
    return _firstName;
  }

  public void setFirstName(String firstName) {
    _firstName = firstName;
  }

  public boolean isDriver() {
    return _isDriver;
  }

  public void setDriver(boolean isDriver) {
    _isDriver = isDriver;
  }

  public List<Region> getAssignedRegions() {
    return _assignedRegions;
  }

  public void setAssignedRegions(List<Region> assignedRegions) {
    _assignedRegions = assignedRegions;
  }

  public SurveyList getRoutelessSurveys() {
    return _routelessSurveys;
  }

  public void setRoutelessSurveys(SurveyList routelessSurveys) {
    _routelessSurveys = routelessSurveys;
  }

  public List<SurveyAssignment> getRoutelessSurveyAssignments() {
    return _routelessSurveyAssignments;
  }

  public void setRoutelessSurveyAssignments(List<SurveyAssignment> routelessSurveyAssignments) {
    _routelessSurveyAssignments = routelessSurveyAssignments;
  }

  public EquipmentTypeList getEquipmentTypes() {
    return _equipmentTypes;
  }

  public void setEquipmentTypes(EquipmentTypeList equipmentTypes) {
    _equipmentTypes = equipmentTypes;
  }

  public Map<String, String> getOptions() {
    return _options;
  }

  public UserDefinedFieldsMetadataSettings getUdfMetadata() {
    return _udfMetadata;
  }

  public void setUdfMetadata(UserDefinedFieldsMetadataSettings udfMetadata) {
    _udfMetadata = udfMetadata;
  }
}
