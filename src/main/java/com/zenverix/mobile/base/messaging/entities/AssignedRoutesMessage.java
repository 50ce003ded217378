/*
 * Carries a list of routes as an AssignedRoutes message.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Route;

import java.util.ArrayList;

public class AssignedRoutesMessage extends Message {

    /**
     * Null until setRoutes; the getter returns the same list instance, not a copy.
     */
    private ArrayList<Route> _routes;

    public AssignedRoutesMessage() {
        super(MessageType.AssignedRoutes);
    }

    public ArrayList<Route> getRoutes() {
        return _routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        _routes = routes;
    }
}
