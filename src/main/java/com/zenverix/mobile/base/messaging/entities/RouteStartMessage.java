package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Reports the route start time together with a quality flag for that time.
 */
public class RouteStartMessage extends Message {
	private Date _start;
	/**
	 * The flag starts as Unknown until it is set.
	 */
	private com.zenverix.mobile.base.entities.DataQuality _timeQuality = DataQuality.Unknown;
	
	public RouteStartMessage() {
		super(MessageType.RouteStart);
	}
	
	public Date getStart() {
		return _start;
	}
	public void setStart(Date start) {
		_start = start;
	}
	
	/**
	 * @return The quality of the time information.
	 */
	public com.zenverix.mobile.base.entities.DataQuality getStartTimeDataQuality() {
		return _timeQuality;
	}
	/**
	 * Set the quality flag for the time information.
	 * @param quality The data quality flag for <i>all</i> time information in the status message.
	 */
	public void setStartTimeDataQuality(com.zenverix.mobile.base.entities.DataQuality quality) {
		_timeQuality = quality;
	}
	
	
}
