/*
 * Static helpers that put a Robolectric run's shared app state back to a known start and wait on
 * work the app finishes later. freshInstall reaches the settings through reflection.
 * internalPreferences reads the private _internalConfig field of the ConfigurationManager
 * singleton and hands it to preferences, which calls the private getPreferences of
 * BaseConfigurationManager. install and launcherFilter register other apps with the shadow package
 * manager, so the app's intents resolve to them.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Setup and wait helpers shared by job tests of several packages. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * A fresh install: the settings outlive one test's Application in the app's singletons, and so
     * does the app's data; start from empty settings and an empty session, as a new client id leaves it.
     */
    public static void freshInstall() throws ReflectiveOperationException {
        // commit, unlike apply, writes at once, so both settings stores are empty before the
        // session is ended.
        preferences(ConfigurationManager.getInstance()).edit().clear().commit();
        internalPreferences().edit().clear().commit();
        new ManifestManipulator().terminateSession();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 90000 ms of wall time. Each pass idles the main looper and sleeps 20 ms,
        // so a condition met by a posted task or by another thread is seen on a later pass.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turns true at the
        // deadline still passes. Otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static SharedPreferences internalPreferences() throws ReflectiveOperationException {
        Field field = ConfigurationManager.class.getDeclaredField("_internalConfig");
        field.setAccessible(true);
        return preferences(field.get(ConfigurationManager.getInstance()));
    }

    public static SharedPreferences preferences(Object manager) throws ReflectiveOperationException {
        // invoke needs a BaseConfigurationManager instance, so the object passed must be one.
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }

    /** Installs another app whose one activity takes the given filter. */
    public static void install(String pkg, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages.installPackage(info);
        // The activity is named after the package plus ".MainActivity" and is registered before
        // the filter is attached to it. An intent matching the filter then resolves to this
        // package.
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    public static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
