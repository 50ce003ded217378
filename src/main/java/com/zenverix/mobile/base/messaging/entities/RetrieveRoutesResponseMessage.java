/*
 * Reply of type RetrieveRoutesResponse that carries a list of routes; the list is null until
 * setRoutes stores the caller's reference.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Route;

import java.util.List;

public class RetrieveRoutesResponseMessage extends Message {

   private List<Route> _routes;
   
   public RetrieveRoutesResponseMessage() {
      super(MessageType.RetrieveRoutesResponse);
   }

   public List<Route> getRoutes() {
      return _routes;
   }

   public void setRoutes(List<Route> routes) {
      _routes = routes;
   }
}
