/*
 * Drives the app's server jobs against two local servers, _homebase and _messaging, started fresh
 * before each test and stopped after it. setUp wipes both preference stores that the
 * ConfigurationManager singleton holds, reaching them by reflection, because the singleton
 * outlives each test's Application. licenceCheckIsRefused configures a custom environment by hand;
 * the other tests call behindTheLicenceCheck to store the client ID and messaging options
 * directly. Each test checks both what the app reports and what the servers recorded through
 * getRequests and getReceived. logOn must run before routes are requested or loaded, and a route
 * must be loaded before its stop events.
 */
package com.zenverix.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.InternalConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.tasks.RefreshClientOptionsTask;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs that need the Homebase or the customer messaging server, run against the loopback
 * stand-ins. The licence test starts from a fresh install; the others start behind the licence
 * check, from storage as a successful licence step leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Stored as the device ID or client ID; expected back in the licence request paths and as the
     * log-on message's "ID" header.
     */
    private static final String CLIENT_ID = "5550000000";
    /**
     * Passed into the messaging options and into the RouteIdentity of the unknown route.
     */
    private static final String REGION = "R1";

    private HomebaseStandIn _homebase;
    private MessagingStandIn _messaging;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed; the tests read the real port and URL back through getPort and getUrl.
        _homebase = new HomebaseStandIn(0);
        _messaging = new MessagingStandIn(0);
        _homebase.start();
        _messaging.start();

        // Fresh install. The app keeps its settings in singletons that outlive one test's
        // Application, so they are cleared through the singletons' own preferences.
        configurationPreferences().edit().clear().commit();
        // The internal configuration has its own store, reached through ConfigurationManager's
        // private _internalConfig field.
        internalPreferences().edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Stopping both servers here lets the next test's setUp start new ones with empty request
        // logs.
        _homebase.stop();
        _messaging.stop();
    }

    /** The start-up licence check against a Homebase that refuses ends unlicensed. */
    @Test
    public void licenceCheckIsRefused() throws Exception {
        // As the environment screen stores them: client ID and custom Homebase in the internal
        // configuration, then the custom environment chosen.
        internalPreferences().edit()
                .putString(InternalConfigurationManager.KEY_DEVICE_ID, CLIENT_ID)
                .putBoolean("key_custom_homebase_enabled", true)
                .putString("key_custom_homebase_protocol", "http")
                .putString("key_custom_homebase_host", "127.0.0.1")
                .putString("key_custom_homebase_port", String.valueOf(_homebase.getPort()))
                .commit();
        // The custom environment takes its URL from getCustomHomebaseURL, so the internal
        // preferences must be written first; setting the environment afterwards makes the task use
        // that URL.
        ConfigurationManager config = ConfigurationManager.getInstance();
        ProductEnvironment custom = ProductEnvironmentHelper.getEnvironment("environment_custom");
        custom.setUrl(config.getCustomHomebaseURL());
        config.setProductEnvironment(custom);

        // Started as the splash screen starts it.
        Listener listener = new Listener();
        new RefreshClientOptionsTask(listener, true).execute();
        // Polls for up to 90 seconds, idling the main looper so that callbacks posted there run;
        // the loop ends as soon as any listener method has been called.
        long end = System.currentTimeMillis() + 90000;
        while (listener._calls == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Exactly one callback, onClientIsUnlicensed, with a null server error.
        assertEquals("unlicensed", listener._outcome);
        assertNull(listener._serverError);
        assertEquals(1, listener._calls);
        // Two Config requests are expected in order: the client ID as given, then with "%2B1" (a
        // URL-encoded "+1") in front.
        assertEquals(Arrays.asList("GET /51/" + CLIENT_ID + "/Android/Config", "GET /51/%2B1" + CLIENT_ID + "/Android/Config"),
                _homebase.getRequests());
        // The refused check leaves the messaging options invalid, and the messaging server
        // receives nothing.
        assertFalse(config.getMessagingClientOptions().areValid());
        assertTrue(_messaging.getReceived().isEmpty());
    }

    /** Log on with a driver ID outside demo. */
    @Test
    public void logOn() throws Exception {
        behindTheLicenceCheck();
        ManifestManipulator manipulator = new ManifestManipulator();

        try {
            manipulator.requestLogOn(new UserCredentials("D1", "wrong"));
            fail("a wrong password logged on");
        } catch (ManifestRequestException e) {
            // The refusal surfaces as a ManifestRequestException whose code tells wrong
            // credentials apart from other failures.
            assertEquals(ErrorCode.InvalidLogonCredentials, e.getCode());
        }

        Employee employee = logOn(manipulator);
        assertEquals("D1", employee.getId());
        assertEquals("Dana", employee.getFirstName());
        // Index 1 is read because the wrong-password attempt above is the first message the server
        // received.
        MessagingStandIn.Received logon = _messaging.getReceived().get(1);
        assertEquals(MessageType.Logon, logon.getType());
        assertEquals("F", logon.getHeaders().get("AS"));
        assertEquals(CLIENT_ID, logon.getHeaders().get("ID"));
        assertEquals("1", logon.getHeaders().get("CT"));
    }

    /** List the loadable routes and load one. */
    @Test
    public void listAndLoadRoute() throws Exception {
        behindTheLicenceCheck();
        ManifestManipulator manipulator = new ManifestManipulator();
        Employee employee = logOn(manipulator);

        // The passed list and the LoadableRoutes type select what is asked for; the server offers
        // exactly one route, RT100.
        List<Route> routes = manipulator.requestAvailableRoutes(employee, RetrieveRoutesType.LoadableRoutes, new ArrayList<>());
        assertEquals(1, routes.size());
        assertEquals("RT100", routes.get(0).getId());

        try {
            // An identity the server does not know fails with NoRouteForCredentials and leaves no
            // route loaded for the successful load below.
            manipulator.requestLoadRoute(employee, new RouteIdentity(REGION, "UNKNOWN", new Date()), new ArrayList<>(), false);
            fail("an unknown route loaded");
        } catch (ManifestRequestException e) {
            assertEquals(ErrorCode.NoRouteForCredentials, e.getCode());
        }

        manipulator.requestLoadRoute(employee, routes.get(0), new ArrayList<>(), false);
        ManifestProvider provider = new ManifestProvider();
        assertEquals("RT100", provider.getRoute().getId());
        // Both stops of the served route count as remaining before any stop is arrived at.
        assertEquals(2, provider.getRemainingStops(true).size());
    }

    /** Stop events, queue drain and log off: queued messages reach the server and leave the queue. */
    @Test
    public void stopEventsAndLogOffDrainTheQueue() throws Exception {
        behindTheLicenceCheck();
        ManifestManipulator manipulator = new ManifestManipulator();
        Employee employee = logOn(manipulator);
        manipulator.requestLoadRoute(employee, manipulator.requestAvailableRoutes(employee, RetrieveRoutesType.LoadableRoutes, new ArrayList<>()).get(0),
                new ArrayList<>(), false);

        ManifestProvider provider = new ManifestProvider();
        // The events go in route order (start route, depart route, arrive at the next stop, depart
        // that stop); getCurrentStop is read only after the arrival, which makes the stop current.
        manipulator.startRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        manipulator.departRoute(provider.getRoute(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        manipulator.arriveStop(provider.getCurrentOrNextStop(), new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        Stop stop = provider.getCurrentStop();
        manipulator.departStop(stop, new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        // At least one queued message per event; more may be queued.
        assertTrue(queueCount() >= 4);

        // The queue count is checked right after logOff with no waiting, so the queued messages
        // must have been sent by the time it returns.
        manipulator.logOff(false);

        assertEquals(0, queueCount());
        // Messages with an "AS" header, such as the log-on checked in logOn, are left out, so the
        // set holds the types sent from the queue.
        Set<MessageType> queued = _messaging.getReceived().stream()
                .filter(received -> !received.getHeaders().containsKey("AS"))
                .map(MessagingStandIn.Received::getType)
                .collect(Collectors.toSet());
        assertTrue(queued.toString(), queued.containsAll(Arrays.asList(MessageType.RouteStart, MessageType.RouteDepart,
                MessageType.StopArrive, MessageType.StopDepart, MessageType.LogOff)));
    }

    /**
     * Storage as a successful licence step leaves it: client ID, customer server and region.
     */
    private void behindTheLicenceCheck() {
        // Leaves the stored state a successful licence step would: the client ID plus messaging
        // options pointing at _messaging's URL with region REGION.
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId(CLIENT_ID);
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create(_messaging.getUrl()), 1, REGION, ApplicationBrand.Zenverix));
    }

    /**
     * As LogOnTask logs on, with centralized messaging off (the stand-in's options).
     */
    private static Employee logOn(ManifestManipulator manipulator) throws Exception {
        // The route is reset before logging on, and the driver ID is stored only after
        // requestLogOn returns without throwing.
        manipulator.resetRoute();
        manipulator.requestLogOn(new UserCredentials("D1", "pw1"));
        ConfigurationManager.getInstance().setDriverId("D1");
        return new ManifestProvider().getEmployee();
    }

    private static long queueCount() {
        // The connection goes back to the pool in finally, including when the count query throws.
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            return new MessageDataAccess(connection).queryNumEntries();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    private static SharedPreferences configurationPreferences() throws ReflectiveOperationException {
        return preferencesOf(ConfigurationManager.getInstance());
    }

    private static SharedPreferences internalPreferences() throws ReflectiveOperationException {
        // _internalConfig is a private field of the singleton, so reflection is the only way to
        // reach its preferences.
        Field field = ConfigurationManager.class.getDeclaredField("_internalConfig");
        field.setAccessible(true);
        return preferencesOf(field.get(ConfigurationManager.getInstance()));
    }

    private static SharedPreferences preferencesOf(Object manager) throws ReflectiveOperationException {
        // getPreferences is declared on BaseConfigurationManager, so it is looked up there and
        // invoked on whichever manager is passed.
        Method method = BaseConfigurationManager.class.getDeclaredMethod("getPreferences");
        method.setAccessible(true);
        return (SharedPreferences) method.invoke(manager);
    }

    /**
     * Each callback records its outcome and bumps _calls, so a second callback of any kind shows
     * up as a count above 1.
     */
    private static class Listener implements RefreshClientOptionsTask.IRefreshClientOptionsListener {
        /**
         * volatile, so an increment made by a callback on another thread is seen by the polling
         * loop.
         */
        private volatile int _calls;
        private String _outcome;
        private Throwable _serverError;

        @Override
        public void onClientOptionsRefresh(boolean isInitialConfiguration, boolean configurationHasChanged, boolean hasToReset) {
            _outcome = "refreshed";
            _calls++;
        }

        @Override
        public void onClientIdChanged(String newClientId) {
            _outcome = "client id changed";
            _calls++;
        }

        @Override
        public void onClientIsUnlicensed(Throwable serverError) {
            _outcome = "unlicensed";
            _serverError = serverError;
            _calls++;
        }
    }
}
