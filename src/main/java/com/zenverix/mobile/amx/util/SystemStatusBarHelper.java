/*
 * Matches status bar icon appearance to the app theme on VANILLA_ICE_CREAM and newer; older
 * platform versions are left unchanged.
 */
package com.zenverix.mobile.amx.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsetsController;

import com.zenverix.mobile.amx.ui.ApplicationTheme;

public class SystemStatusBarHelper
{
	public static void recolorByTheme(final Activity activity)
	{
		final Window window = activity.getWindow();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			if (ApplicationTheme.getCurrent() == ApplicationTheme.ZenverixLight)
			{
				// Passing the flag as both value and mask turns on light status bars for the light
				// theme; the value 0 below clears it for every other theme.
				window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
			}
			else
			{
				window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
			}
		}
	}
}
