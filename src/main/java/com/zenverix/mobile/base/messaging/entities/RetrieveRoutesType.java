package com.zenverix.mobile.base.messaging.entities;

/**
 * Tells the server which group of routes a RetrieveRoutesRequestMessage asks for.
 */
public enum RetrieveRoutesType {
	
	/**
	 * Load any routes currently assigned
	 */
	LoadableRoutes,
	
	/**
	 * Retrieve any routes that are split from the parent route
	 */
	ChildRoutes,
	
	/**
	 * Retrieve any routes that have been tendered and are waiting for acceptance
	 */
	TenderedRoutes

}
