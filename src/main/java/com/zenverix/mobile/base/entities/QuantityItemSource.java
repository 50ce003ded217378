/*
 * An enum whose constants carry fixed integers kept apart from their declaration order, so the
 * constants can be reordered without changing stored values.
 */
package com.zenverix.mobile.base.entities;

/**
 * Who added a stop, order or line item. toInteger is the value stored in the Source column, and
 * fromInteger reads it back.
 */
public enum QuantityItemSource {
	NONE(0),
	PLANNED(1),
	DRIVER_ADDED(2),
	HELPER_ADDED(3),
	DISPATCHER_ADDED(4);

	private final int _value;

	QuantityItemSource(int value) {
		_value = value;
	}

	public int toInteger() {
		return _value;
	}

	/**
	 * Any value not listed reads back as NONE.
	 */
	public static QuantityItemSource fromInteger(int value) {
		for (QuantityItemSource source : values()) {
			// A linear search over the five constants, e.g. 3 gives HELPER_ADDED and 7 gives NONE.
			if (source._value == value) {
				return source;
			}
		}
		return NONE;
	}
}
