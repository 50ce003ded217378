/*
 * Holds the parameters of a route retrieval request in a message of type RetrieveRoutesRequest. It
 * carries the kind of retrieval, the user, a parent route id, equipment identities, the current
 * position and co-driver logins. Every field starts null and is filled by the setters or, for the
 * retrieval kind, by the one-argument constructor. Nothing here checks which fields a given
 * retrieval kind needs.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.List;

public class RetrieveRoutesRequestMessage extends Message {

   private RetrieveRoutesType _retrieveType;
   private String _userId;
   private String _parentRouteId;
   /**
    * The setter stores the caller's list itself and the getter hands it back, so changes made to
    * that list through either reference show up in this message.
    */
   private List<EquipmentIdentity> _equipmentIds;
   private Coordinate _currentPosition;
   private List<String> _coDriverLoginList;

   public RetrieveRoutesRequestMessage() {
      super(MessageType.RetrieveRoutesRequest);
   }

   /**
    * Calling this() first fixes the message type before the retrieval kind is stored.
    */
   public RetrieveRoutesRequestMessage(RetrieveRoutesType retrieveType) {
      this();

      _retrieveType = retrieveType;
   }

   public RetrieveRoutesType getRetrieveType() {
      return _retrieveType;
   }

   public void setRetrieveType(RetrieveRoutesType retrieveType) {
      _retrieveType = retrieveType;
   }

   public String getUserId() {
      return _userId;
   }

   public void setUserId(String userId) {
      _userId = userId;
   }

   public String getParentRouteId() {
      return _parentRouteId;
   }

   public void setParentRouteId(String parentRouteId) {
      _parentRouteId = parentRouteId;
   }

   public List<EquipmentIdentity> getEquipmentIds() {
      return _equipmentIds;
   }

   public void setEquipmentIds(List<EquipmentIdentity> equipmentIds) {
      _equipmentIds = equipmentIds;
   }

   public void setCurrentPosition(Coordinate currentPosition) {
      _currentPosition = currentPosition;
   }

   public Coordinate getCurrentPosition() {
      return _currentPosition;
   }

   public List<String> getCoDriverLoginList() {
      return _coDriverLoginList;
   }

   public void setCoDriverLoginList( List<String> coDriverLoginList ) {
      _coDriverLoginList = coDriverLoginList;
   }

}
