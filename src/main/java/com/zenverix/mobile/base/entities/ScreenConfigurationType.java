/*
 * Screen configuration states; Unknown is ScreenComponent's default configuration.
 */
package com.zenverix.mobile.base.entities;

public enum ScreenConfigurationType
{
	Unknown,
	AtDepot,
	InTransit,
	AtStop,
}
