/*
 * Specialises the reason code list for delay codes, seeding it from a given list with an update
 * flag and supplying blank instances on request.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class DelayReasonCodeList extends ReasonCodeList<DelayReasonCode> {
	public DelayReasonCodeList() {

	}

	public DelayReasonCodeList(final List<DelayReasonCode> reasonCodes, final boolean update) {
		getList().addAll(reasonCodes);
		setUpdate(update);
	}

	@Override
	public DelayReasonCode getInstanceOfReasonCodeType() {
		return new DelayReasonCode();
	}
}
