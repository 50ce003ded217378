/*
 * The root of the identity chain, in which a stop is named by one internal number.
 */
package com.zenverix.mobile.base.entities;

public interface IStopIdentity {
	long getInternalStopId();
}
