/*
 * Reply of type RouteOptimizationResponse to a route optimization. It reports a status, the
 * server's optimization key, a rejection reason code and the time of the response. The constructor
 * stamps the response time with the moment of creation. The fields are public, so they can be
 * changed through the setters or directly.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;

import java.util.Date;

public class RouteOptimizationResponseMessage extends Message {

    public RouteOptimizationResponseMessage() {
        super(MessageType.RouteOptimizationResponse);

        // Defaults the response time to the instant the message is built; setResponseTime can
        // replace it, including with null.
        setResponseTime(new Date());
    }

    public RouteOptimization.Status getResponseStatus() {
        return _responseStatus;
    }

    public void setResponseStatus(RouteOptimization.Status responseStatus) {
        this._responseStatus = responseStatus;
    }

    public long getServerOptimizationKey() {
        return _serverOptimizationKey;
    }

    public void setServerOptimizationKey(long serverOptimizationKey) {
        this._serverOptimizationKey = serverOptimizationKey;
    }

    public RouteOptimizationRejectionReasonCode getRejectionReasonCode() {
        return _rejectionReasonCode;
    }

    public void setRejectionReasonCode(RouteOptimizationRejectionReasonCode rejectionReason) {
        this._rejectionReasonCode = rejectionReason;
    }

    public Date getResponseTime() {
        return _responseTime;
    }

    public void setResponseTime(Date responseTime) {
        this._responseTime = responseTime;
    }

    /**
     * These fields are public, so direct writes and the setters change the same values; the key is
     * zero and the others null until set.
     */
    public RouteOptimizationRejectionReasonCode _rejectionReasonCode;
    public RouteOptimization.Status _responseStatus;
    public long _serverOptimizationKey;
    public Date _responseTime;
}
