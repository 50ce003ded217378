package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.VerificationDetailItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a message containing verification details.
 */
public class VerificationDetailMessage extends Message 
{
	private long _internalStopId;
	private List<VerificationDetailItem> _detailItems;
	private VerificationType _verificationType;
	private VerificationLocationType _verificationLocationType;
	public VerificationDetailMessage()
	{
		// Defaults to a Delivery verification with no location, a stop id of -1 and an empty item
		// list.
		this(VerificationType.Delivery, VerificationLocationType.None, -1, new ArrayList<VerificationDetailItem>());
	}
	/**
	 * The item list is kept by reference, not copied.
	 */
	public VerificationDetailMessage(VerificationType verificationType, VerificationLocationType verificationLocationType, long internalStopId, List<VerificationDetailItem> detailItems)
	{
		super(MessageType.VerificationDetail);
		
		_internalStopId = internalStopId;
		_detailItems = detailItems;
		_verificationType = verificationType;
		_verificationLocationType = verificationLocationType;
	}
	public long getInternalStopId() {
		return _internalStopId;
	}
	public void setInternalStopId(long internalStopId) {
		_internalStopId = internalStopId;
	}
	public List<VerificationDetailItem> getDetailItems() {
		return _detailItems;
	}
	public void setDetailItems(List<VerificationDetailItem> detailItems) {
		_detailItems = detailItems;
	}
	public VerificationLocationType getVerificationLocationType() {
		return _verificationLocationType;
	}
	public void setVerificationLocationType(VerificationLocationType verificationLocationType) {
		_verificationLocationType = verificationLocationType;
	}
	
	public VerificationType getVerificationType() {
		return _verificationType;
	}
	public void setVerificationType(VerificationType verificationType) {
		_verificationType = verificationType;
	}
	
	/**
	 * Type for Verification (i.e. ScanOn, Delivery, Pickup, ScanOff).
	 */
	public static enum VerificationType
	{
		/**
		 * Indicates a Scan on of all the orders.
		 */
		ScanOn,
		/**
		 * Indicates a verification of all the orders delivered.
		 */
		Delivery,
		/**
		 * Indicates a verification of all the orders picked up.
		 */
		Pickup,
		/**
		 * Indicates a Scan off of all the orders.
		 */
		ScanOff
	}

	/**
	 * Where the verification took place; None is the default used by the no-argument constructor.
	 */
	public static enum VerificationLocationType
	{
		None,
		Origin,
		Stop,
		MidrouteDepot,
		Destination
	}
}
