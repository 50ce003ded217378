/*
 * Tests the in-cab unit (MCP) jobs under Robolectric, with Bluetooth switched off in every test.
 * The Thrift tests never open a connection. Each builds a GrantService.Client over in-memory
 * streams. The input stream is filled ahead of time with a frame from reply(), or one built by
 * hand, and the output stream captures what the client writes. The screen tests follow one order.
 * setUp's freshInstall and grants run first, then settings (often through mcpAutomaticLogOn), then
 * the activity is built. After each click that may raise a dialog, confirm() runs.
 */
package com.zenverix.mobile.base.grant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.zenverix.mobile.amx.TestSupport.freshInstall;
import static com.zenverix.mobile.amx.TestSupport.internalPreferences;
import static com.zenverix.mobile.amx.TestSupport.preferences;
import static com.zenverix.mobile.amx.TestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.amx.LogOnActivity;
import com.zenverix.mobile.amx.ManageMCPActivity;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.McpConnectionHistoryDatabase;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.DisconnectAction;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.McpConnectionInfo;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.grant.generated.GrantService;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.grant.generated.ProxyWebRequest;
import com.zenverix.mobile.base.grant.generated.ServiceException;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Date;

/**
 * The in-cab unit (MCP) jobs: the Thrift calls on the wire, and on a machine with Bluetooth off
 * pairing, server traffic through the unit, log on from the unit and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class GrantJobsTest {

    /**
     * Bluetooth address of the unit in every test; the same string is stored in the configuration
     * and the connection history, so lookups by address find the entries the tests write.
     */
    private static final String MCP = "00:11:22:33:44:55";

    private Application _app;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Runs first, so the Bluetooth and permission steps below act on the state it leaves.
        freshInstall();
        // Every attempt to reach the unit fails because Bluetooth is off; the "did not respond",
        // "not enabled" and "unreachable" outcomes the tests assert all depend on this.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Granted before any activity is built, so the screens under test already hold location,
        // camera, notification, phone and Bluetooth permissions when they start.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** A GrantService call goes onto the transport as Thrift binary, and the reply is read back. */
    @Test
    public void getDriverIdOnTheWire() throws Exception {
        // Captures every byte the client writes, so the request can be compared exactly.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The input holds only a reply frame with seqid 1 and the success field "D7", so the first
        // call reads it as its answer.
        GrantService.Client client = new GrantService.Client(new TBinaryProtocol(new TIOStreamTransport(
                new ByteArrayInputStream(reply("getDriverId", 1, new GrantService.getDriverId_result().setSuccess("D7"))), sent)));

        // getDriverId first writes the request into sent, then reads the prepared reply and
        // returns its success value.
        assertEquals("D7", client.getDriverId("tok"));
        // The exact request bytes as lowercase hex from hex(); changing the method name, the
        // argument or the framing changes this string.
        assertEquals("800100010000000b6765744472697665724964000000010b000100000003746f6b00", hex(sent.toByteArray()));
    }

    /** A declared exception in the reply is thrown as itself; an unknown method comes back as TApplicationException. */
    @Test
    public void failedRepliesThrow() throws Exception {
        // This reply carries only the ServiceException field and no success value, so the client
        // has to throw.
        GrantService.Client client = new GrantService.Client(new TBinaryProtocol(new TIOStreamTransport(
                new ByteArrayInputStream(reply("executeWebRequest", 1, new GrantService.executeWebRequest_result()
                        .setServiceException(new ServiceException().setServerMessage("proxy down")))), new ByteArrayOutputStream())));
        try {
            // The arguments do not matter here, because the prepared reply alone decides the
            // outcome.
            client.executeWebRequest("", new ProxyWebRequest());
            fail("no exception");
        } catch (ServiceException e) {
            assertEquals("proxy down", e.getServerMessage());
        }

        // reply() writes only REPLY frames, so the EXCEPTION frame is built by hand: a message
        // header, the TApplicationException struct, then the message end.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TBinaryProtocol out = new TBinaryProtocol(new TIOStreamTransport(bytes));
        out.writeMessageBegin(new TMessage("ping", TMessageType.EXCEPTION, 1));
        new TApplicationException(TApplicationException.UNKNOWN_METHOD, "ping").write(out);
        out.writeMessageEnd();
        // A new client is needed, because the first one's input stream has already been read to
        // the end.
        client = new GrantService.Client(new TBinaryProtocol(new TIOStreamTransport(
                new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayOutputStream())));
        try {
            client.ping();
            fail("no exception");
        } catch (TApplicationException e) {
            // The exception type written into the frame survives the round trip.
            assertEquals(TApplicationException.UNKNOWN_METHOD, e.getType());
        }
    }

    /** Picking a unit pings it first; with Bluetooth off it does not answer and nothing is stored. */
    @Test
    public void pairWithUnitThatDoesNotAnswer() throws Exception {
        // setup() takes the activity through create, start and resume before the selection is
        // made.
        ManageMCPActivity activity = Robolectric.buildActivity(ManageMCPActivity.class).setup().get();

        // Acts as if the user picked this device; the unit is pinged before anything is stored.
        activity.onBluetoothDeviceSelected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MCP));
        // The failure shows up later than the call, so the test waits until some toast exists
        // before it checks the toast's text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.device_did_not_respond), ShadowToast.getTextOfLatestToast());
        // A unit that does not answer is never saved as the paired address.
        assertNull(ConfigurationManager.getInstance().getMcpDeviceAddress());
        assertFalse(activity.isFinishing());
    }

    /** The paired unit is listed; choosing it and confirming forgets it. */
    @Test
    public void forgetPairedUnit() throws Exception {
        // Both the configured address and a usage record are written, so the list built at setup
        // has a row for the unit.
        ConfigurationManager.getInstance().setMcpDeviceAddress(MCP);
        new McpConnectionHistoryDatabase(_app).logUsage(MCP);
        ManageMCPActivity activity = Robolectric.buildActivity(ManageMCPActivity.class).setup().get();
        // The list belongs to the ListFragment in fragment_container.
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();

        // Finds the first row whose view type differs from row 0. For view types [0, 1, 1] the
        // result is 1. The loop stops at the first match because of entry < 0, and entry stays -1
        // if every row shares a type.
        int entry = -1;
        for (int i = 0; i < list.getAdapter().getCount() && entry < 0; i++) {
            if (list.getAdapter().getItemViewType(i) != list.getAdapter().getItemViewType(0)) {
                entry = i;
            }
        }
        // entry > 0 also fails when the list has only row 0.
        assertTrue("the paired unit is not listed", entry > 0);
        // performItemClick needs a view, so one is built with no recycled view; entry serves as
        // both the position and the id.
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
        confirm();

        // After confirming, the address is cleared and the screen closes with RESULT_OK.
        assertNull(ConfigurationManager.getInstance().getMcpDeviceAddress());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Off Wi-Fi with a unit paired, a server request goes to the unit; with Bluetooth off it fails as unreachable. */
    @Test
    public void serverTrafficThroughUnitFailsWithBluetoothOff() throws Exception {
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.setClientId("5550000000");
        // Messaging points at a loopback port; the test expects the request to go through the unit
        // and not reach this address.
        config.setMessagingClientOptions(new MessagingClientOptions(URI.create("http://127.0.0.1:9/"), 1, "R1", ApplicationBrand.Zenverix));
        config.setMcpDeviceAddress(MCP);
        // Clearing every network in the shadow ConnectivityManager leaves no connection, so with a
        // unit paired the log-on request is sent through Bluetooth.
        shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();

        try {
            new ManifestManipulator().requestLogOn(new UserCredentials("D1", "pw1"));
            fail("logged on without a connection");
        } catch (MessagingClientException e) {
            // The exception text is also the assertion message, so a failure prints what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("Bluetooth is not enabled"));
        }

        // The history records the attempt but no success for the same address.
        McpConnectionInfo history = new McpConnectionHistoryDatabase(_app).getByAddress(MCP);
        assertNotNull(history.getLastConnectionAttempt());
        assertNull(history.getLastConnectionSuccess());
        // A failed log on leaves no employee stored.
        assertNull(new ManifestProvider().getEmployee());
    }

    /** With automatic log on from the unit, the log-on screen hides the credentials and reports the unit unreachable. */
    @Test
    public void logOnFromUnitReportsUnitUnreachable() throws Exception {
        // Settings are written before the screen is built, so they are already in place when it
        // sets up.
        mcpAutomaticLogOn();
        ActivityController<LogOnActivity> controller = Robolectric.buildActivity(LogOnActivity.class).setup();
        LogOnActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.mcp_status_text);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.credentials_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.external_login_status_container).getVisibility());
        String unreachable = activity.getString(R.string.error_communicating_with_mcp);
        // The status text changes some time after setup, so the test polls; contentEquals compares
        // the view's CharSequence with the expected String.
        waitFor(() -> unreachable.contentEquals(status.getText()));
        // The screen is paused and stopped before the final check that no employee was stored.
        controller.pause().stop();
        assertNull(new ManifestProvider().getEmployee());
    }

    /** Disconnect on the load-route screen logs off and forgets the unit. */
    @Test
    public void disconnectLogsOffAndForgetsUnit() throws Exception {
        // Logs on with the demo credentials first, so there is an employee for Disconnect to log
        // off.
        new ManifestManipulator().requestLogOn(new UserCredentials("DEMOMOBILECAST", "1"));
        mcpAutomaticLogOn();
        // The intent opens the route screen in the no-route-loaded state, where the secondary
        // button is expected to hold the disconnect action.
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class,
                RouteActivity.getIntent(_app, Route.State.NoRouteLoaded, Route.Type.Invalid)).setup();
        RouteActivity activity = controller.get();
        // Runs the work posted to the main looper during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View secondary = activity.findViewById(R.id.route_action_secondary);
        // The button's tag is the action object it runs, checked before clicking.
        assertTrue(secondary.getTag() instanceof DisconnectAction);
        secondary.performClick();
        confirm();
        // Waits until both the log off and the forgetting of the unit have happened.
        waitFor(() -> new ManifestProvider().getEmployee() == null && ConfigurationManager.getInstance().getMcpDeviceAddress() == null);

        // getNextStartedActivity hands back each started intent once, in order. The loop skips
        // intents until one names LogOnActivity, counts an intent with no component as no match,
        // and ends with null if none is found.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !LogOnActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("log-on screen not shown", next);
        controller.pause().stop();
    }

    /** MCP integration switched on in the internal configuration, the rule on, and a unit paired. */
    private void mcpAutomaticLogOn() throws Exception {
        // commit() writes synchronously, so the values are stored before the screen reads them.
        internalPreferences().edit().putBoolean("key_integration_override_enabled", true).putBoolean("key_mcp_is_enabled", true).commit();
        // The rule is stored as the string "true" in the ConfigurationManager's own preferences,
        // not as a boolean.
        preferences(ConfigurationManager.getInstance()).edit().putString("ISAUTOMATICLOGINFROMMCPENABLED", "true").commit();
        ConfigurationManager.getInstance().setMcpDeviceAddress(MCP);
    }

    /** Answers Yes when the screen asks for confirmation. */
    private static void confirm() {
        // Idles first so that a dialog posted by the click is shown. If no AlertDialog is showing,
        // nothing happens, and the caller's later asserts catch that.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idles again so the work started by the Yes button runs before the caller checks the
            // results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Wraps a result struct in a REPLY frame with the given method name and seqid, as a server
     * would answer; the tests always pass seqid 1.
     */
    private static byte[] reply(String name, int seqid, TBase<?, ?> result) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TBinaryProtocol out = new TBinaryProtocol(new TIOStreamTransport(bytes));
        out.writeMessageBegin(new TMessage(name, TMessageType.REPLY, seqid));
        result.write(out);
        out.writeMessageEnd();
        return bytes.toByteArray();
    }

    /**
     * Formats each byte as two lowercase hex digits. A Byte formats at byte width, so -128 gives
     * "80" and not a longer sign-extended value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
