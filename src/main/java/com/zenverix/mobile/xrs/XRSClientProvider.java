/*
 * Adapts the compliance application to the module-provider interface: it reports whether the
 * application is installed, starts it, and hands out or closes an XRSServiceClient. A null context
 * falls back to the application context. The instance obtain and release methods share one
 * class-wide lock, so creating and closing clients through them never overlap, even across
 * provider instances.
 */
package com.zenverix.mobile.xrs;

import android.content.Context;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.io.IOException;

public class XRSClientProvider implements IModuleProvider<IComplianceModule> {
    private static final Object _syncObject = new Object();

    @Override
    public boolean isModuleInstalled(Context context) {
        if (context == null) {
            context = ZenverixApplication.getInstance().getApplicationContext();
        }

        return isInstalled(context);
    }

    @Override
    public IComplianceModule obtainModule(Context context) {
        if (context == null) {
            context = ZenverixApplication.getInstance().getApplicationContext();
        }

        synchronized (_syncObject) {
            // Returns null when the application is not installed.
            return obtain(context);
        }
    }

    @Override
    public void releaseModule(IComplianceModule module) {
        synchronized (_syncObject) {
            release(module);
        }
    }

    @Override
    public void startModule(Context context) {
        start(context);
    }

    public static boolean isInstalled(final Context context) {
        return XRSApplication.isInstalled(context);
    }

    public static void start(final Context context) {
        // Does nothing when the application is missing, so no launch is tried without an intent.
        if (isInstalled(context) == false) {
            return;
        }

        XRSApplication.start(context);
    }

    public static IXRSClient obtain(final Context context) {
        try {
            boolean isInstalled = isInstalled(context);

            if (isInstalled == false) {
                return null;
            }

            // The client constructor can throw InterruptedException; that case also ends in null.
            return new XRSServiceClient(context);
        } catch (InterruptedException e) {

        }

        return null;
    }

    public static void release(final IComplianceModule client) {
        if (client == null) {
            return;
        }

        try {
            // An IOException from close is discarded, so release never reports a failure.
            client.close();
        } catch (IOException ignored) {

        }
    }
}
