/*
 * A read-only view shared by the four levels, so one detail screen can show any of them. Every
 * member is a getter.
 */
package com.zenverix.mobile.base.entities;

/**
 * The details shown for a route, stop, order or line item.
 */
public interface IItemDetail {
	String getIdentifier();

	String getDescriptor();

	String getInstructions();

	String getPackageTypeId();

	String getSkuId();

	String getSkuDescription();

	String getConsignee();

	Quantity getQuantity();

	UserDefined getUserDefined();

	PrimaryKey getSignatureKey();
}
