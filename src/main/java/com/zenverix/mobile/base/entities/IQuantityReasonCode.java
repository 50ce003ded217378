/*
 * A reason code that also carries a set of code types, so one code can belong to several types.
 */
package com.zenverix.mobile.base.entities;

import java.util.EnumSet;

public interface IQuantityReasonCode extends IReasonCode {
	EnumSet<QuantityReasonCode.CodeType> getType();

	void setType(EnumSet<QuantityReasonCode.CodeType> type);
}
