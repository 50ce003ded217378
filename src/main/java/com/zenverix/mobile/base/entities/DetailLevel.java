/*
 * An enum of four ordered levels, with parsing from text, a step to the next lower level, and
 * three checks that each hold for the named level and every level after it.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.EnumParser;

/**
 * How deep a route's detail goes. The constants are in order from the route down, so compareTo
 * and the is*DetailAvailable checks rely on this declaration order.
 */
public enum DetailLevel {
	Route,
	Stop,
	Order,
	LineItem;

	/**
	 * Reads a configured level by name; an unknown or missing name gives Stop.
	 */
	public static DetailLevel convertFromString(String value) {
		return EnumParser.readEnum(value, Stop);
	}

	/**
	 * @return the level just below this one; LineItem, the lowest, returns itself
	 */
	public DetailLevel getChildDetailLevel() {
		switch (this) {
			case Route:
				return Stop;
			case Stop:
				return Order;
			default:
				return LineItem;
		}
	}

	public boolean isStopLevelDetailAvailable() {
		// E.g. Route gives false, because its ordinal 0 is below Stop's 1, while Stop, Order and
		// LineItem give true.
		return compareTo(Stop) >= 0;
	}

	public boolean isOrderLevelDetailAvailable() {
		return compareTo(Order) >= 0;
	}

	public boolean isLineItemDetailAvailable() {
		return compareTo(LineItem) >= 0;
	}
}
