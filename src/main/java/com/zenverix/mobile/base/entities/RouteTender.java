/*
 * Pairs a driver id with that driver's tender state for a route; Route.getRouteTender matches the
 * id case-insensitively and Route.isTendered reads the state.
 */
package com.zenverix.mobile.base.entities;

public class RouteTender {
    private String _driverId;
    private RouteTenderState _state;
    
    public RouteTender() { }
    
    public RouteTender(String driverId, RouteTenderState state) {
        _driverId = driverId;
        _state = state;
    }
    
    public String getDriverId() {
        return _driverId;
    }
    
    public void setDriverId(String driverId) {
        _driverId = driverId;
    }
    
    public RouteTenderState getState() {
        return _state;
    }
    
    public void setState(RouteTenderState state) {
        _state = state;
    }
}
