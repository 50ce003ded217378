/*
 * A keyed reason code with a region, a code and a description, each of which can be read and set.
 */
package com.zenverix.mobile.base.entities;

public interface IReasonCode extends IPrimaryKeyed {
	Region getRegion();

	void setRegion(Region region);

	String getCode();

	void setCode(String code);

	String getDescription();

	void setDescription(String description);
}
