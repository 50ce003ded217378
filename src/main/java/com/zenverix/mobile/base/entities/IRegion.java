/*
 * A region identified both by its text id and by its local key.
 */
package com.zenverix.mobile.base.entities;

public interface IRegion {
	String getId();

	PrimaryKey getKey();
}
