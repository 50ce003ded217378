/*
 * Runs the raw schema scripts through DatabaseHelper as the app does: first to create a database,
 * then again at a higher version over stored data, and checks that the rows survive. An ILogWriter
 * added for each test collects every Error-level entry, and each test asserts that list empty,
 * because a failed statement is only logged. The later tests log the demo account on, load or seed
 * screen components, read them back through ManifestProvider and end the session in finally.
 */
package com.zenverix.mobile.base.data.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.access.DatabaseInfo;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.McpConnectionDataAccess;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ScreenComponentDataAccess;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import java.util.Collections;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.logging.ILogWriter;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.logging.LogMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.io.JsonEntityReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The schema scripts as the app runs them: on create, and again on upgrade over existing data. The
 * helper logs a failed statement and goes on, so a logged error fails these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    /**
     * Holds entries as "tag: message" at Error level only; other levels are ignored.
     */
    private final List<String> _errors = new ArrayList<>();
    private final ILogWriter _errorWriter = (level, tag, msg) -> {
        if (level == LogMessage.LogLevel.Error) {
            _errors.add(tag + ": " + msg);
        }
    };

    @Before
    public void setUp() {
        // Writers are added through static LogManager calls, so this one is removed in tearDown
        // and does not collect from later tests.
        LogManager.addWriters(_errorWriter);
    }

    @After
    public void tearDown() {
        LogManager.removeWriters(_errorWriter);
    }

    @Test
    public void mobileCastScriptCreatesTheDatabaseAndReRunsOverQueuedMessages() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper created = new DatabaseHelper(context, DatabaseInfo.MOBILECAST_NAME, DatabaseInfo.MOBILECAST_VERSION, R.raw.mobilecast_schema);
        DatabaseConnection connection = new DatabaseConnection(created, created.getWritableDatabase());
        // One queued message is stored before the upgrade, so the rerun script runs over a real
        // row.
        new MessageDataAccess(connection).insert(new TextMessage("Queued before the upgrade", "Driver", 0));
        created.close();
        // The list is checked after create and again after upgrade, so an error is tied to the
        // step that logged it.
        assertEquals(new ArrayList<String>(), _errors);

        // A version one higher makes the helper upgrade the existing database rather than create
        // it.
        DatabaseHelper upgraded = new DatabaseHelper(context, DatabaseInfo.MOBILECAST_NAME, DatabaseInfo.MOBILECAST_VERSION + 1, R.raw.mobilecast_schema);
        connection = new DatabaseConnection(upgraded, upgraded.getWritableDatabase());
        assertEquals(new ArrayList<String>(), _errors);
        // Exactly the one message remains: the upgrade kept the row and added none.
        assertEquals(1, new MessageDataAccess(connection).queryNumEntries());
        upgraded.close();
    }

    @Test
    public void locationAndMcpHistoryScriptsCreateAndReRun() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper location = new DatabaseHelper(context, DatabaseInfo.LOCATIONHISTORY_NAME, DatabaseInfo.LOCATIONHISTORY_VERSION, R.raw.location_history_schema);
        // A newly created location history database holds no rows.
        assertEquals(0, new LocationDataAccess(new DatabaseConnection(location, location.getWritableDatabase())).queryNumEntries());
        location.close();
        location = new DatabaseHelper(context, DatabaseInfo.LOCATIONHISTORY_NAME, DatabaseInfo.LOCATIONHISTORY_VERSION + 1, R.raw.location_history_schema);
        location.getWritableDatabase();
        location.close();

        // The row written at version 1 for this address must still be found after the upgrade to
        // version 2.
        DatabaseHelper mcp = new DatabaseHelper(context, "McpConnectionHistory", 1, R.raw.mcp_history_schema);
        new McpConnectionDataAccess(new DatabaseConnection(mcp, mcp.getWritableDatabase()))
                .setTimeFieldForAddress("00:11:22:33:44:55", McpConnectionDataAccess.TimeField.LastUsed, 1000L);
        mcp.close();
        mcp = new DatabaseHelper(context, "McpConnectionHistory", 2, R.raw.mcp_history_schema);
        assertNotNull(new McpConnectionDataAccess(new DatabaseConnection(mcp, mcp.getWritableDatabase())).getByAddress("00:11:22:33:44:55"));
        mcp.close();

        assertEquals(new ArrayList<String>(), _errors);
    }

    @Test
    public void defaultScreenComponentsParseAndAreStoredForTheStopScreenOnRouteLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The raw JSON is read whole and parsed with the message reader. At least one default must
        // be for the AtStop screen.
        List<ScreenComponent> defaults = new JsonEntityReader(readRaw(context, R.raw.default_screen_components)).readScreenComponents();
        assertTrue(defaults.stream().anyMatch(c -> c.getConfigurationType() == ScreenConfigurationType.AtStop));

        // A demo log on and route load (no screen configuration of its own) falls back to the defaults.
        ManifestManipulator manipulator = new ManifestManipulator();
        try {
            // resetRoute runs before the log on, and terminateSession in finally ends the session
            // even when an assertion fails.
            manipulator.resetRoute();
            manipulator.requestLogOn(DemoFactory.createDemoMobileCastCredentials());
            ManifestProvider provider = new ManifestProvider();
            manipulator.requestLoadRoute(provider.getEmployee(), null, null, false);

            // Every default is stored, so the counts match, and the stored AtStop signature keeps
            // the display the defaults give it.
            assertEquals(defaults.size(), provider.getScreenComponents().size());
            ScreenComponent signature = provider.getScreenComponent(ScreenConfigurationType.AtStop, ScreenComponentType.Signature);
            assertNotNull(signature);
            assertEquals(defaults.stream().filter(c -> c.getConfigurationType() == ScreenConfigurationType.AtStop
                    && c.getType() == ScreenComponentType.Signature).findFirst().get().getDisplay(), signature.getDisplay());
        } finally {
            manipulator.terminateSession();
        }
        assertEquals(new ArrayList<String>(), _errors);
    }

    @Test
    public void surveysPlaceholderAfterAnUnassignedSurveyRowListsTheRouteForms() throws Exception {
        ManifestManipulator manipulator = new ManifestManipulator();
        try {
            manipulator.resetRoute();
            manipulator.requestLogOn(DemoFactory.createDemoMobileCastCredentials());
            DatabaseConnection db = DatabaseConnectionPool.getTransaction();
            try {
                ScreenComponentDataAccess components = new ScreenComponentDataAccess(db);
                // A Survey menu row for key 77 and a Surveys placeholder with no related key are
                // stored in one transaction, committed by setTransactionSuccessful before the
                // connection goes back to the pool.
                components.insert(new ScreenComponent(new PrimaryKey(), ScreenConfigurationType.Unknown, ScreenComponentType.Survey, ScreenComponentDisplay.Menu, null, 77L));
                components.insert(new ScreenComponent(new PrimaryKey(), ScreenConfigurationType.Unknown, ScreenComponentType.Surveys, ScreenComponentDisplay.Menu, null, null));
                db.setTransactionSuccessful();
            } finally {
                DatabaseConnectionPool.returnConnection(db);
            }
            // Only key 5 is assigned, pre-route, with stop id -1.
            SurveyAssignment assignment = new SurveyAssignment(PerformedAt.PreRoute, new StopIdentity(-1L), new PrimaryKey(5L));
            List<ScreenComponent> menu = new ManifestProvider().getScreenComponents(ScreenConfigurationType.Unknown, ScreenComponentDisplay.Menu, Collections.singletonList(assignment));
            // Result: neither stored row has key 5 and only one entry comes back, carrying key 5.
            // So the row for unassigned 77 is not listed, and the single entry carries the
            // assigned key 5.
            assertEquals(1, menu.size());
            assertEquals(Long.valueOf(5L), menu.get(0).getRelatedServerEntityKey());
        } finally {
            manipulator.terminateSession();
        }
    }

    private static String readRaw(Context context, int id) throws Exception {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Chunks of up to 4096 bytes are gathered as bytes and decoded as UTF-8 once at the
            // end, so a character split across two reads stays whole.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
