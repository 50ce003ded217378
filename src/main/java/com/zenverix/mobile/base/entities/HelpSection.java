/*
 * Three section names, with no values or behaviour attached.
 */
package com.zenverix.mobile.base.entities;

/**
 * The part of the help that a screen opens.
 */
public enum HelpSection {
	Delivery,
	Login,
	Tracking
}
