/*
 * Outcomes of location validation; only Valid counts as accepted, and None means no verdict.
 */
package com.zenverix.mobile.base.spatial;

public enum LocationValidity {
	None,
	Valid,
	InvalidHDOP,
	InvalidFixQuality,
	@Deprecated
	InvalidSatellites,
	InvalidPDOP,
	InvalidVDOP,
	NullPosition,
	InvalidPositionTime,
	NotEnoughSatellites,
	InvalidSpeed,
	OutsideBoundingBoxForKnownCoordinates,
	InvalidCalculatedSpeed,
	InvalidAccuracy,
	ProviderDowngrade;
	
	public boolean isValid() {
		return this == Valid;
	}

	/**
	 * Reasons found by comparing with the previous fix; these rejections are buffered for chain
	 * validation.
	 */
	public boolean isValidityBasedOnPreviousPosition() {
		return this == InvalidCalculatedSpeed || this == InvalidPositionTime || this == ProviderDowngrade;
	}
}
