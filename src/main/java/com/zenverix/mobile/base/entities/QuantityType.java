/*
 * Maps quantity direction to fixed integers 0 to 3, and fromInteger turns any value outside 1 to 3
 * into None.
 */
package com.zenverix.mobile.base.entities;

public enum QuantityType {
	None(0),
	Pickup(1),
	Delivery(2),
	Both(3);
	
	public static QuantityType fromInteger(int value) {
		switch(value) {
		case 1:
			return Pickup;
		case 2:
			return Delivery;
		case 3:
			return Both;
		}
		
		return None;
	}
	
	public int toInteger() {
		return _value;
	}
	
	private final int _value;
	
	private QuantityType(int value) {
		_value = value;
	}
}
