/*
 * Finds and launches the compliance application by package name through the PackageManager launch
 * intent; the application counts as installed exactly when such an intent exists.
 */
package com.zenverix.mobile.xrs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenverix.mobile.base.ZenverixApplication;

public class XRSApplication {
    public static final int REQUEST_CODE_START_XRS = 31;
    /**
     * Read once when the class loads, so ZenverixApplication must be set up before this class is
     * first used.
     */
    public static final String XRS_PACKAGE_NAME = ZenverixApplication.getInstance().getCompliancePackageName();
    private static final String EXTRA_DEVICE_ID = "KEY_DEVICE_ID";

    public static boolean isInstalled(final Context context) {
        return getLaunchIntent(context) != null;
    }

    public static void start(final Context context) {
        // XRSClientProvider.start checks isInstalled before calling this.
        context.startActivity(getLaunchIntent(context));
    }

    private static Intent getLaunchIntent(final Context context) {
        PackageManager pm = context.getPackageManager();

        return pm.getLaunchIntentForPackage(XRS_PACKAGE_NAME);
    }
}
