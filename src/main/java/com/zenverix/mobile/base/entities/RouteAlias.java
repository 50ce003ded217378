package com.zenverix.mobile.base.entities;

/**
 * Represents the possible aliases for routes.
 */
public enum RouteAlias {
    /**
     * These constants name the two labels a route can take.
     */
    Route,
    Trip
}
