/*
 * Lets code handle any stored entity by its key without knowing its type.
 */
package com.zenverix.mobile.base.entities;

/**
 * An entity stored under a local primary key.
 */
public interface IPrimaryKeyed {
	PrimaryKey getKey();
}
