package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Reports the route departure time together with a quality flag for that time.
 */
public class RouteDepartMessage extends Message {
	private Date _depart;
	/**
	 * The flag starts as Unknown until it is set.
	 */
	private com.zenverix.mobile.base.entities.DataQuality _timeQuality = DataQuality.Unknown;
	
	public RouteDepartMessage() {
		super(MessageType.RouteDepart);
	}
		
	public Date getDepart() {
		return _depart;
	}
	public void setDepart(Date depart) {
		_depart = depart;
	}
	
	/**
	 * @return The quality of the time information.
	 */
	public com.zenverix.mobile.base.entities.DataQuality getDepartTimeDataQuality() {
		return _timeQuality;
	}
	/**
	 * Set the quality flag for the time information.
	 * @param quality The data quality flag for <i>all</i> time information in the status message.
	 */
	public void setDepartTimeDataQuality(com.zenverix.mobile.base.entities.DataQuality quality) {
		_timeQuality = quality;
	}

}
