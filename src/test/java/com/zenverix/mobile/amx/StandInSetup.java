/*
 * Shared JUnit base that starts HomebaseStandIn and MessagingStandIn before each test, resets
 * storage and grants permissions, and stops both servers afterwards. Subclasses read the servers'
 * ports and URLs from these fields.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.StartJobsTest.grantPermissions;

import android.app.Application;

import com.zenverix.mobile.amx.util.AuthStateManager;
import com.zenverix.standin.HomebaseStandIn;
import com.zenverix.standin.MessagingStandIn;

import net.openid.appauth.AuthState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Setup of the job tests that run against the Homebase and messaging stand-ins: both started on
 * free ports, a fresh install with the app's permissions granted, and both stopped after each test.
 */
public abstract class StandInSetup {

    protected Application _app;
    protected HomebaseStandIn _homebase;
    protected MessagingStandIn _messaging;

    @Before
    public void startStandIns() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Port 0 lets each server take whatever port is free; tests ask the server for its port or
        // URL afterwards.
        _homebase = new HomebaseStandIn(0);
        _messaging = new MessagingStandIn(0);
        _homebase.start();
        _messaging.start();
        // Needs _app set first, because it rebinds the configuration singletons to this
        // Application's preferences.
        StartJobsTest.freshInstall(_app);
        grantPermissions(_app);
        // Overlays are allowed by default; a test that needs the overlay dialog turns this off
        // again.
        ShadowSettings.setCanDrawOverlays(true);
        // Replaces any auth state that an earlier test left in the singleton.
        AuthStateManager.getInstance().replace(new AuthState());
    }

    @After
    public void stopStandIns() {
        _homebase.stop();
        _messaging.stop();
    }
}
