/*
 * Gives each input-quality value a fixed integer; fromInteger maps 1 to 5 back to their values,
 * and any other number, including 0, yields None.
 */
package com.zenverix.mobile.base.entities;

public enum QuantityInputQuality {
	None(0),
	Scanned(1),
	Checked(2),
	Entered(3),
	GroupScanned(4),
	GroupChecked(5);
	
	private final int _value;
	
	public static QuantityInputQuality fromInteger(int intValue)
	{
		switch (intValue)
		{
			case 1:
				return Scanned;
				
			case 2:
				return Checked;
			
			case 3:
				return Entered;
			
			case 4:
				return GroupScanned;
			
			case 5:
				return GroupChecked;
				
			default:
				return None; 
		}
	}
	
	/**
	 * Returns the stored code, which fromInteger turns back into this same value.
	 */
	public int toInteger()
	{
		return _value;
	}
	
	QuantityInputQuality(int value)
	{
		_value = value;
	}
}
