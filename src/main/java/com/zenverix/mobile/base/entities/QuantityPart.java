/*
 * Holds a quantity split into three size buckets plus a separate count, together with an optional
 * reason code, an input quality and an input timestamp. get and set map each Size to one of four
 * double fields, so loops over Size.values() reach all four while Size.sizes() yields only three.
 * combine and subtract change the receiver in place.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;
import java.util.Locale;

public class QuantityPart {
	
	public enum Size {
		One,
		Two,
		Three,
		Count;
		
		/**
		 * Excludes Count, so callers that iterate this array work on the three size buckets only,
		 * while values() still includes Count.
		 */
		public static Size[] sizes() {
			return new Size[]{One, Two, Three};
		}
		
		private int toIndex() { return ordinal(); }
	}

	public QuantityPart() {
		this(new Double[]{0d, 0d, 0d, 0d}, null);
	}

	/**
	 * The array is read by ordinal, so it needs at least four elements with Count at index 3, and
	 * a null element throws NullPointerException on unboxing.
	 */
	public QuantityPart(Double[] quantity, QuantityReasonCode reasonCode) {
		for(Size size: Size.values()) {
			set(size, quantity[size.toIndex()]);
		}
		_reasonCode = reasonCode;
		_inputQuality = QuantityInputQuality.None;
	}
	
	/**
	 * Constructs a copy of quantity.
	 */
	public QuantityPart(QuantityPart quantity) {
		// The reason code and timestamp objects are shared with the source, not cloned, and only
		// the four numbers are independent.
		for(Size size : Size.values())
			this.set(size, quantity.get(size));

		_reasonCode = quantity.getReasonCode();
		_inputQuality = quantity.getInputQuality();
		_inputTimestamp = quantity.getInputTimestamp();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof QuantityPart))
			return false;
		QuantityPart p = (QuantityPart) obj;

		for(Size size : Size.values()) {
			if (get(size) != p.get(size))
				return false;
		}
		if (_inputQuality != p.getInputQuality())
			return false;

		if (_inputTimestamp == null ? p.getInputTimestamp() != null : !_inputTimestamp.equals(p.getInputTimestamp()))
			return false;

		return _reasonCode == null ? p._reasonCode == null : _reasonCode.equals(p._reasonCode);
	}
	
	@Override
	public int hashCode() {
		int result = Double.valueOf(get(Size.One)).hashCode() ^
				Double.valueOf(get(Size.Two)).hashCode() ^
				Double.valueOf(get(Size.Three)).hashCode() ^
				Double.valueOf(get(Size.Count)).hashCode();
		result ^= _reasonCode == null ? 0 : _reasonCode.hashCode();
		result ^= _inputTimestamp != null ? _inputTimestamp.hashCode() : 0;
		result ^= _inputQuality.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "(%f, %f, %f) rc: %s timestamp: %d quality: %s", get(Size.One), get(Size.Two), get(Size.Three),
				getReasonCode() == null ? "" : getReasonCode().getCode(), getInputTimestamp() == null ? 0 : getInputTimestamp().getTime(), getInputQuality());
	}
	
	/**
	 * Adds each of the four values, Count included, into this object; for example (1, 2, 3, count
	 * 0) combined with (1, 0, 0, count 1) becomes (2, 2, 3, count 1). Reason code, quality and
	 * timestamp stay unchanged.
	 */
	public void combine(QuantityPart quantity) {
		for(Size size : Size.values()) {
			set(size, get(size) + quantity.get(size));
		}
	}
	
	public void subtract(QuantityPart quantity) {
		for(Size size : Size.values()) {
			set(size, get(size) - quantity.get(size));
		}
	}
	
	/**
	 * Unlike equals, checks only the four numeric values and ignores reason code, quality and
	 * timestamp.
	 */
	public boolean areSizesEqual(QuantityPart quantity) {
		for(Size size: Size.values()) {
			if(get(size) != quantity.get(size))
				return false;
		}
		
		return true;
	}
	
	public void set(Size size, Double amount) {
		Double arg = amount;
		switch(size) {
		case One:
			_size1 = arg;
			break;
		case Two:
			_size2 = arg;
			break;
		case Three:
			_size3 = arg;
			break;
		case Count:
			_count = arg;
			break;
		default:
			break;
		}
	}
	
	public void clear(Size size) {
		set(size, 0d);
	}
	
	public void clear(Size[] sizes) {
		for(Size size : sizes) {
			clear(size);
		}
	}
	
	/**
	 * Zeroes all four values but keeps quality and timestamp, and drops the reason code only when
	 * asked.
	 */
	public void clear(boolean clearReasonCode) {
		clear(Size.values());
		if(clearReasonCode) {
			setReasonCode(null);
		}
	}
	
	public double get(Size size) {
		switch(size) {
		case One:
			return _size1;
		case Two:
			return _size2;
		case Three:
			return _size3;
		case Count:
			return _count;
		default:
			return 0d;
		}
	}
	
	private double _size1;
	private double _size2;
	private double _size3;
	private double _count;
	private QuantityReasonCode _reasonCode;
	private QuantityInputQuality _inputQuality;
	private Date _inputTimestamp;

	public QuantityReasonCode getReasonCode() {
		return _reasonCode;
	}

	public void setReasonCode(QuantityReasonCode reasonCode) {
		_reasonCode = reasonCode;
	}
	
	/**
	 * Count is not checked, so an object whose only nonzero value is the count still reports
	 * empty.
	 */
	public boolean isEmpty()
	{
		return _size1 == 0d && _size2 == 0d && _size3 == 0d;
	}

	public QuantityInputQuality getInputQuality() {
		return _inputQuality;
	}

	/**
	 * Sets inputQuality and sets timestamp to now.
	 */
	public void setInputQualityWithTimestamp(QuantityInputQuality inputQuality) {
		_inputQuality = inputQuality;
		setInputTimestamp(new Date());
	}

	/**
	 * Sets inputQuality without setting timestamp.
	 */
	public void setInputQuality(QuantityInputQuality inputQuality) {
		_inputQuality = inputQuality;
	}

	public Date getInputTimestamp() {
		return _inputTimestamp;
	}

	public void setInputTimestamp(Date inputTimestamp) {
		_inputTimestamp = inputTimestamp;
	}
}
