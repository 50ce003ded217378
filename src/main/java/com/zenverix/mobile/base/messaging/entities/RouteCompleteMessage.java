package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Reports route completion with a time and a distance. Each value has its own quality flag.
 */
public class RouteCompleteMessage extends Message {
	private Date _complete;
	/**
	 * The distance defaults to 0.0, which cannot be told apart from a real zero except by its
	 * quality flag.
	 */
	private double _distance;
	/**
	 * Both flags start as Unknown and are set independently. Setting one leaves the other
	 * unchanged.
	 */
	private com.zenverix.mobile.base.entities.DataQuality _timeQuality = DataQuality.Unknown;
	private com.zenverix.mobile.base.entities.DataQuality _distanceQuality = DataQuality.Unknown;

	public RouteCompleteMessage() {
		super(MessageType.RouteComplete);
	}
		
	
	public Date getComplete() {
		return _complete;
	}
	public void setComplete(Date complete) {
		_complete = complete;
	}
	
	/**
	 * @return The quality of the time information.
	 */
	public com.zenverix.mobile.base.entities.DataQuality getCompleteTimeDataQuality() {
		return _timeQuality;
	}
	/**
	 * Set the quality flag for the time information.
	 * @param quality The data quality flag for <i>all</i> time information in the status message.
	 */
	public void setCompleteTimeDataQuality(com.zenverix.mobile.base.entities.DataQuality quality) {
		_timeQuality = quality;
	}
	
	/**
	 * @return The quality of the distance information.
	 */
	public com.zenverix.mobile.base.entities.DataQuality getDistanceDataQuality() {
		return _distanceQuality;
	}
	/**
	 * Set the quality flag for the distance information.
	 * @param quality The data quality flag for <i>all</i> distance information in the status message.
	 */
	public void setDistanceDataQuality(com.zenverix.mobile.base.entities.DataQuality quality) {
		_distanceQuality = quality;
	}
	
	public double getDistance() {
		return _distance;
	}
	public void setDistance(double distance) {
		_distance = distance;
	}
}
