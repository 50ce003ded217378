/*
 * An enum with two static converters between a set of classes and its bitmask integer.
 */
package com.zenverix.mobile.base.entities;

import java.util.EnumSet;

/**
 * Hazardous material classes 1 to 9. A set of them is stored as one integer with bit (n - 1) set
 * for class n, so the declaration order must not change.
 */
public enum HazmatType {
	Class1,
	Class2,
	Class3,
	Class4,
	Class5,
	Class6,
	Class7,
	Class8,
	Class9;

	public static int toInt(EnumSet<HazmatType> types) {
		int value = 0;
		for (HazmatType type : types) {
			// E.g. Class1 and Class3 give 1 | 4 = 5, and an empty set gives 0.
			value |= 1 << type.ordinal();
		}
		return value;
	}

	/**
	 * Bits above class 9 are ignored; 0 gives an empty set.
	 */
	public static EnumSet<HazmatType> fromInt(int value) {
		EnumSet<HazmatType> types = EnumSet.noneOf(HazmatType.class);
		for (HazmatType type : values()) {
			// Tests each of the nine bits in turn, so fromInt(toInt(s)) gives back s.
			if ((value & (1 << type.ordinal())) != 0) {
				types.add(type);
			}
		}
		return types;
	}
}
