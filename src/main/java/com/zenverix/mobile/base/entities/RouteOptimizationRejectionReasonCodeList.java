package com.zenverix.mobile.base.entities;

import java.util.List;

/**
 * Represents the list of RouteOptimizationRejectionReasonCode objects.
 */
public class RouteOptimizationRejectionReasonCodeList extends ReasonCodeList<RouteOptimizationRejectionReasonCode> {
    /** Initializes a new instance of the RouteOptimizationRejectionReasonCodeList class. */
    public RouteOptimizationRejectionReasonCodeList() { }

    /**
     * Initializes a new instance of the RouteOptimizationRejectionReasonCodeList class.
     * @param reasonCodes The list of reason codes.
     * @param isUpdate True if it is an update, false otherwise.
     */
    public RouteOptimizationRejectionReasonCodeList(final List<RouteOptimizationRejectionReasonCode> reasonCodes, boolean isUpdate) {
        // A null list throws here. Entries are added after anything the base list already holds.
        getList().addAll(reasonCodes);
        setUpdate(isUpdate);
    }

    @Override
    public RouteOptimizationRejectionReasonCode getInstanceOfReasonCodeType() {
        return new RouteOptimizationRejectionReasonCode();
    }
}
