/*
 * Picks one navigation provider for the app and caches it in a static field shared by all callers.
 * getPreferredNavigator returns the cached provider. On first use, or after
 * invalidatePreferredNavigator, it probes the installed providers in a fixed priority order and
 * falls back to NoNavigator, so it never returns null. Invalidation lets the provider release
 * itself and clears the cache, so the next lookup probes again.
 */
package com.zenverix.mobile.amx.navigation;

import android.content.Context;

import com.zenverix.mobile.amx.navigation.providers.CoPilotSDKNavigator;
import com.zenverix.mobile.amx.navigation.providers.CoPilotUriNavigator;
import com.zenverix.mobile.amx.navigation.providers.GoogleMapsNavigator;
import com.zenverix.mobile.amx.navigation.providers.NavGeNavigator;
import com.zenverix.mobile.amx.navigation.providers.OmniNavigator;
import com.zenverix.mobile.amx.navigation.providers.SygicNavigator;
import com.zenverix.mobile.amx.navigation.providers.WazeNavigator;
import com.zenverix.mobile.amx.navigation.providers.copilot.CoPilotOT1Navigator;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class Navigator {
    /**
     * Lock guarding both the probe-and-assign and the invalidate-and-clear steps on _navigator.
     */
    private final static Object _navigatorSyncObject = new Object();
    private final static ILog _logger = LogManager.getLogger("Navigator");
    private static INavigator _navigator;

    private Navigator() {
    }

    public static INavigator getPreferredNavigator(Context context) {
        if (_navigator != null) {
            return _navigator;
        }

        synchronized (_navigatorSyncObject) {
            _logger.info("No preferred navigator found.");

            _navigator = determineNavigator(context);

            _logger.infoFormat("Preferred navigator set to %s", _navigator.getName());
        }

        return _navigator;
    }

    public static void invalidatePreferredNavigator() {
        _logger.info("Invalidating preferred navigator");

        synchronized (_navigatorSyncObject) {
            if (_navigator != null) {
                // The old provider is told it is no longer in use before the reference is dropped;
                // after this, getPreferredNavigator runs determineNavigator again.
                _navigator.invalidateNavigator();
            }

            _navigator = null;

            _logger.info("Preferred navigator invalidated");
        }
    }

    /**
     * The first installed provider wins: with both the NavGe and Waze providers present, NavGe is
     * returned because it is checked earlier. Each candidate is a fresh instance, and only the
     * returned one is kept.
     */
    private static INavigator determineNavigator(Context context) {
        INavigator copilotOT1Navigator = new CoPilotOT1Navigator();
        if (copilotOT1Navigator.isInstalled(context))
            return copilotOT1Navigator;

        INavigator navGeNavigator = new NavGeNavigator();
        if (navGeNavigator.isInstalled(context))
            return navGeNavigator;

        INavigator omniNavigator = new OmniNavigator();
        if (omniNavigator.isInstalled(context))
            return omniNavigator;

        INavigator copilotSDKNavigator = new CoPilotSDKNavigator(context);
        if (copilotSDKNavigator.isInstalled(context))
            return copilotSDKNavigator;

        INavigator copilotUriNav = new CoPilotUriNavigator();
        if (copilotUriNav.isInstalled(context))
            return copilotUriNav;

        INavigator sygicNavigator = new SygicNavigator();
        if (sygicNavigator.isInstalled(context))
            return sygicNavigator;

        INavigator wazeNavigator = new WazeNavigator();
        if (wazeNavigator.isInstalled(context))
            return wazeNavigator;

        INavigator googleMapsNavigator = new GoogleMapsNavigator();
        if (googleMapsNavigator.isInstalled(context))
            return googleMapsNavigator;

        // Reached only when no provider reports itself installed.
        return new NoNavigator();
    }
}
