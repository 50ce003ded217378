package com.zenverix.mobile.base.entities;

import java.util.List;

/** Represents a list of RouteTenderReasonCode objects. */
public class RouteTenderReasonCodeList extends ReasonCodeList<RouteTenderReasonCode> {

	/** Initializes a new instance of the RouteTenderReasonCodeList class. */
	public RouteTenderReasonCodeList() { }

	/**
	 * Initializes a new instance of the RouteTenderReasonCodeList class.
	 * @param reasonCodes The list of reason codes.
	 * @param isUpdate True if it is an update, false otherwise.
	 */
	public RouteTenderReasonCodeList(final List<RouteTenderReasonCode> reasonCodes, boolean isUpdate) {
		// A null list throws here. Entries are added after anything the base list already holds.
		getList().addAll(reasonCodes);
		setUpdate(isUpdate);
	}

	@Override
	public RouteTenderReasonCode getInstanceOfReasonCodeType() {
		return new RouteTenderReasonCode();
	}
}
