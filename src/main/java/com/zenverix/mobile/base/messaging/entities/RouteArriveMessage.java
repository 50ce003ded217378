package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Reports the route arrival time together with a quality flag for that time.
 */
public class RouteArriveMessage extends Message {
	private Date _arrive;
	/**
	 * The flag starts as Unknown, so a message sent without setting it still carries a value.
	 */
	private com.zenverix.mobile.base.entities.DataQuality _timeQuality = DataQuality.Unknown;
	
	public RouteArriveMessage() {
		super(MessageType.RouteArrive);
	}
		
	public Date getArrive() {
		return _arrive;
	}
	public void setArrive(Date arrive) {
		_arrive = arrive;
	}
	
	/**
	 * @return The quality of the time information.
	 */
	public com.zenverix.mobile.base.entities.DataQuality getArriveTimeDataQuality() {
		return _timeQuality;
	}
	/**
	 * Set the quality flag for the time information.
	 * @param quality The data quality flag for <i>all</i> time information in the status message.
	 */
	public void setArriveTimeDataQuality(com.zenverix.mobile.base.entities.DataQuality quality) {
		_timeQuality = quality;
	}

}
