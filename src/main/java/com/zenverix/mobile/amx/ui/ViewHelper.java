/*
 * A single static helper that walks a view tree depth first, setting the enabled state on the view
 * itself and then on each child and every descendant.
 */
package com.zenverix.mobile.amx.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for views.
 */
public class ViewHelper
{
	/**
	 * Enables or disables a view and, when it is a view group, every view inside it, so a button
	 * made of several views looks and acts disabled as a whole.
	 */
	public static void setViewGroupEnabled(View view, boolean enabled)
	{
		view.setEnabled(enabled);

		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				// The recursion reaches nested groups at any depth, and a leaf view stops at the
				// instanceof test.
				setViewGroupEnabled(group.getChildAt(i), enabled);
			}
		}
	}
}
