/*
 * Route.isTendered counts Tendered and Declined, stops on Accepted, ignores None.
 */
package com.zenverix.mobile.base.entities;

public enum RouteTenderState {
    None,
    Tendered,
    Accepted,
    Declined
}
