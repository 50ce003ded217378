/*
 * Display modes for screen components; ScreenComponent's default constructor picks Hidden.
 */
package com.zenverix.mobile.base.entities;

public enum ScreenComponentDisplay
{
	Default,
	Hidden,
	QuickAction,
	TaskList,
	Menu,
}
