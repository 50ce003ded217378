/*
 * Takes messages through the same writer, reader and processor the transport uses, and drives log
 * on and route load in demo mode through the log on screen and the manipulator. setUp selects the
 * first configured environment and makes AsyncTask work run inline, so the log on click and route
 * load finish before the assertions run; tearDown wipes the session and undoes the executor
 * override. The transport helper writes a single message with Deflate requested and reads it back
 * with the compression the writer reports it used; the result is either compared field by field
 * with the original or handed to MessageProcessor to apply to the loaded route. Hand-written XML
 * fed to MessagingEntityReader covers a reply the writer cannot produce and the reader's handling
 * of timestamps, extra elements and image paths.
 */
package com.zenverix.mobile.base.messaging.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenverix.mobile.amx.LogOnActivity;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.MessagePersister;
import com.zenverix.mobile.amx.messaging.MessageProcessor;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.messaging.InboundMessageStream;
import com.zenverix.mobile.base.messaging.MessageReader;
import com.zenverix.mobile.base.messaging.MessageReaderOptions;
import com.zenverix.mobile.base.messaging.MessageWriter;
import com.zenverix.mobile.base.messaging.MessageWriterOptions;
import com.zenverix.mobile.base.messaging.MessagingCompressionType;
import com.zenverix.mobile.base.messaging.OutboundMessageStream;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.KillRouteMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingStopUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.StopSignatureMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Log on and route load in demo, the message queue, and the server replies the jobs read: each is
 * written as the transport writes it and read back as the transport reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageReadWriteTest {

    @Before
    public void setUp() {
        // As the environment step leaves it; background tasks run at once.
        ConfigurationManager.getInstance().setProductEnvironment(ZenverixApplication.getInstance().getEnvironments()[0]);
        // Runnable::run executes each background task on the calling thread at once instead of
        // queueing it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The app's own wipe: the pool and settings outlive one test.
        new ManifestManipulator().terminateSession();
        // Undoes the executor override so the inline execution does not leak into other test
        // classes.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void demoLogOnOnTheLogOnScreenThenRouteLoadStoresTheRoute() throws Exception {
        LogOnActivity activity = logOnAsDemo();

        // The demo log on switches the configuration into demo mode.
        assertTrue(ConfigurationManager.getInstance().isDemo());
        ManifestProvider provider = new ManifestProvider();
        Employee employee = provider.getEmployee();
        // The id typed in lower case on the screen is stored upper case.
        assertEquals("DEMOMOBILECAST", employee.getId());
        // A successful log on starts the route screen next.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), next.getComponent().getClassName());

        // As LoadRouteAction's task asks for it.
        new ManifestManipulator().requestLoadRoute(employee, null, null, false);

        // The stored route is compared with a fresh demo route load built for the same employee:
        // same route id and the same number of stops.
        Route route = provider.getRoute();
        assertNotNull(route);
        RouteLoadMessage expected = DemoMessenger.createRouteLoad(employee);
        assertEquals(expected.getManifest().getRoute().getId(), route.getId());
        assertEquals(expected.getManifest().getStops().size(), provider.getRemainingStops(true).size());
    }

    @Test
    public void queuedMessageReadsBackAndTheBundleResponseRemovesIt() throws Exception {
        MessagePersister persister = new MessagePersister();
        // Empties the queue first so the counts below start from zero.
        persister.removeAllMessages();
        TextMessage note = new TextMessage("Gate code 4711", "Driver", 0);
        // The stop id is set after construction, so the read-back checks that it is stored as
        // well.
        note.setInternalStopId(12);
        persister.addMessage(note);

        List<Message> queued = persister.getMessages();
        // Exactly one message, so the queue holds no leftovers.
        assertEquals(1, queued.size());
        TextMessage read = (TextMessage) queued.get(0);
        assertEquals("Gate code 4711", read.getText());
        assertEquals("Driver", read.getSenderName());
        assertEquals(12, read.getInternalStopId());

        // The acknowledgement carries the id the queued message was given when stored, read back
        // from the queue rather than taken from the original object.
        BundleResponseMessage ack = new BundleResponseMessage();
        ack.getMessageIds().add(read.getId());
        new MessageProcessor().process(transport(ack));
        // Processing the acknowledgement removes the acknowledged message, which leaves the queue
        // empty.
        assertEquals(0, persister.getMessageCount());
    }

    @Test
    public void logOnRouteLoadErrorAndRouteListRepliesReadBackWithTheirFields() throws Exception {
        LogonResponseMessage logon = DemoMessenger.createLogonResponseMessage(
                com.zenverix.mobile.amx.data.demo.DemoFactory.createDemoMobileCastCredentials());
        LogonResponseMessage logonRead = (LogonResponseMessage) transport(logon);
        assertEquals(logon.getUserId(), logonRead.getUserId());
        assertEquals(logon.getFirstName(), logonRead.getFirstName());
        assertEquals(logon.getLastName(), logonRead.getLastName());
        assertEquals(logon.isDriver(), logonRead.isDriver());
        assertEquals(logon.getOptions(), logonRead.getOptions());
        // Equipment types are compared by count only.
        assertEquals(logon.getEquipmentTypes().getList().size(), logonRead.getEquipmentTypes().getList().size());

        RouteLoadMessage load = DemoMessenger.createRouteLoad();
        RouteLoadMessage loadRead = (RouteLoadMessage) transport(load);
        assertEquals(load.getManifest().getRoute().getId(), loadRead.getManifest().getRoute().getId());
        assertEquals(load.getManifest().getStops().size(), loadRead.getManifest().getStops().size());
        // Stops are paired by position, so this also checks that the reader keeps their order.
        for (int i = 0; i < load.getManifest().getStops().size(); i++) {
            Stop stop = load.getManifest().getStops().get(i).getStop();
            Stop stopRead = loadRead.getManifest().getStops().get(i).getStop();
            assertEquals(stop.getInternalStopId(), stopRead.getInternalStopId());
            assertEquals(stop.getType(), stopRead.getType());
            assertEquals(load.getManifest().getStops().get(i).getOrdersWithLineItems().size(),
                    loadRead.getManifest().getStops().get(i).getOrdersWithLineItems().size());
        }
        // Region settings and survey assignments of the manifest must survive the round trip too.
        assertEquals(load.getManifest().getRegionOptions().getSettings(), loadRead.getManifest().getRegionOptions().getSettings());
        assertEquals(load.getManifest().getSurveyAssignments().size(), loadRead.getManifest().getSurveyAssignments().size());

        // An error reply becomes the exception whose code and text the screens show.
        ManifestRequestException error = new ManifestRequestException(
                (ErrorMessage) transport(new ErrorMessage(ErrorCode.DeviceAlreadyLoaded, "Route 7 is loaded on another device")));
        // The exception keeps the error code from the reply.
        assertEquals(ErrorCode.DeviceAlreadyLoaded, error.getCode());
        // The exception text ends with a colon, a space and the server's text, which comes after
        // whatever prefix the exception adds.
        assertTrue(error.getMessage().endsWith(": Route 7 is loaded on another device"));

        // The writer has no route list reply: read as the server sends it.
        List<Message> routes = new MessagingEntityReader(new ByteArrayInputStream((
                "<Messages><RetrieveRoutesResponse><Id>5</Id><Routes>"
                        + "<Route><Id>R-100</Id></Route><Route><Id>R-200</Id></Route>"
                        + "</Routes></RetrieveRoutesResponse></Messages>").getBytes("UTF-8"))).readMessages();
        // The reader maps the RetrieveRoutesResponse element to its message type.
        RetrieveRoutesResponseMessage list = (RetrieveRoutesResponseMessage) routes.get(0);
        assertEquals(2, list.getRoutes().size());
        // The second Route element comes back second, so list order is kept.
        assertEquals("R-200", list.getRoutes().get(1).getId());
    }

    @Test
    public void serverNoteStopCancelCorrespondenceAndKillRouteApplyToTheLoadedRoute() throws Exception {
        // Needs a logged on demo session and a loaded route for the processor to change.
        logOnAsDemo();
        ManifestProvider provider = new ManifestProvider();
        new ManifestManipulator().requestLoadRoute(provider.getEmployee(), null, null, false);
        MessageProcessor processor = new MessageProcessor();

        // A server text message becomes an unacknowledged note notification with the same text.
        processor.process(transport(new TextMessage("Call dispatch", "Dispatch", 31)));
        List<Notification> notes = provider.getUnacknowledgedNotifications(EnumSet.of(Notification.Type.Note));
        assertTrue(notes.stream().anyMatch(n -> "Call dispatch".equals(n.getText())));

        // The last remaining stop is chosen; the demo route must have at least one stop for size()
        // - 1 to be a valid index.
        Stop last = provider.getRemainingStops(true).get(provider.getRemainingStops(true).size() - 1);
        StopCancelMessage cancel = new StopCancelMessage();
        cancel.setInternalStopId(last.getInternalStopId());
        cancel.setNotificationId(32);
        processor.process(transport(cancel));
        // After the cancel is processed, reading the stop again shows it canceled.
        assertTrue(provider.getStop(last.getInternalStopId()).isCanceled());

        CorrespondenceListMessage correspondence = DemoMessenger.createCorrespondenceListMessage(null);
        processor.process(transport(correspondence));
        // The demo correspondence list leaves at least one unread item.
        assertTrue(provider.getUnreadCorrespondenceCount() > 0);

        KillRouteMessage kill = new KillRouteMessage();
        processor.process(transport(kill));
        // A kill route message removes the loaded route, so the provider has none left.
        assertNull(provider.getRoute());
    }

    @Test
    public void serverTimeWithSevenFractionDigitsReadsAsMilliseconds() throws Exception {
        List<Message> read = new MessagingEntityReader(new ByteArrayInputStream((
                "<Messages><TextMessage><Id>6</Id><MessageText>Hi</MessageText>"
                        + "<EnteredTime>2024-05-01T10:00:00.1234567Z</EnteredTime></TextMessage></Messages>").getBytes("UTF-8"))).readMessages();
        // The seven fraction digits .1234567 are more than a Date holds; the read time keeps 123
        // milliseconds and drops the finer digits.
        assertEquals(1714557600123L, ((TextMessage) read.get(0)).getEnteredTime().getTime());
    }

    @Test
    public void stopSignatureWithAnExtraSignatureChildStillReads() throws Exception {
        List<Message> read = new MessagingEntityReader(new ByteArrayInputStream((
                "<Messages><StopSignatureMessage><Id>7</Id><InternalStopId>3</InternalStopId><Signature>"
                        + "<PrimaryKey>9</PrimaryKey><HelperCaptured>true</HelperCaptured></Signature>"
                        + "</StopSignatureMessage></Messages>").getBytes("UTF-8"))).readMessages();
        StopSignatureMessage signature = (StopSignatureMessage) read.get(0);
        // The unexpected element inside Signature does not stop the reader; the stop id and the
        // HelperCaptured flag still come through.
        assertEquals(3, signature.getInternalStopId());
        assertTrue(signature.getSignature().getHelperCaptured());
    }

    @Test
    public void sharedDeliveryImageIsSavedOnlyInsideTheImagesDirectory() throws Exception {
        File images = ZenverixApplication.getInstance().getImagesDirectory();
        File inside = new File(images, "pod1.jpg");
        // A path one level above the images directory, used to check that nothing is written
        // outside it.
        File outside = new File(images.getParentFile(), "pod2.jpg");
        List<Message> read = new MessagingEntityReader(new ByteArrayInputStream((
                "<Messages><RouteSharingStopUpdateRequestMessage><Id>8</Id><Signatures>"
                        + "<Signature><DeliveryImagePath>" + inside.getPath() + "</DeliveryImagePath><DeliveryImageData>AQI=</DeliveryImageData></Signature>"
                        + "<Signature><DeliveryImagePath>" + images.getPath() + "/../pod2.jpg</DeliveryImagePath><DeliveryImageData>AQI=</DeliveryImageData></Signature>"
                        + "</Signatures></RouteSharingStopUpdateRequestMessage></Messages>").getBytes("UTF-8"))).readMessages();
        List<Signature> signatures = ((RouteSharingStopUpdateRequestMessage) read.get(0)).getSignatures();
        // The path inside the images directory is kept and the image data is written there; the
        // test expects a 2 byte file.
        assertEquals(inside.getPath(), signatures.get(0).getDeliveryImagePath());
        assertEquals(2, inside.length());
        // The climbing path is dropped to null and no file appears above the images directory.
        assertNull(signatures.get(1).getDeliveryImagePath());
        assertFalse(outside.exists());
    }

    @Test
    public void secondBatchThroughTheSameCompressedStreamReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessageWriterOptions options = new MessageWriterOptions();
        options.setCompressionTypeRequested(MessagingCompressionType.Deflate);
        // One outbound stream is used for both batches, so any compression state carries from the
        // first batch to the second.
        OutboundMessageStream out = new OutboundMessageStream(options, bytes);
        out.write(Collections.singletonList(new TextMessage("First", "Driver", 0)));
        out.flush();
        // The byte count after the first flush marks where the second batch starts.
        int firstBatchEnd = bytes.size();
        out.write(Collections.singletonList(new TextMessage("Second", "Driver", 0)));
        out.flush();

        MessageReaderOptions readerOptions = new MessageReaderOptions();
        readerOptions.setCompressionType(MessagingCompressionType.Deflate);
        byte[] all = bytes.toByteArray();
        // Reading starts at the second batch, with none of the first batch's bytes, so it passes
        // only if each flushed batch can be decompressed on its own.
        List<Message> read = new InboundMessageStream(readerOptions,
                new ByteArrayInputStream(all, firstBatchEnd, all.length - firstBatchEnd)).read();
        assertEquals("Second", ((TextMessage) read.get(0)).getText());
    }

    /** Types the demo id on the log on screen and presses Log On. */
    private static LogOnActivity logOnAsDemo() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        LogOnActivity activity = Robolectric.buildActivity(LogOnActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.driver_id)).setText("demomobilecast");
        ((EditText) activity.findViewById(R.id.passwordText)).setText("1");
        // The click starts the log on, and the inline executor from setUp runs its background
        // work.
        activity.findViewById(R.id.logOnButton).performClick();
        // Draining the main looper runs the posted results, including starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Writes the message as the HTTP connection sends it and reads it back as it receives it. */
    private static Message transport(Message message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessageWriterOptions writerOptions = new MessageWriterOptions();
        writerOptions.setCompressionTypeRequested(MessagingCompressionType.Deflate);
        // Deflate is requested, but the writer may use another compression, so the reader below is
        // set up from the compression the writer reports it used.
        new MessageWriter(writerOptions).writeToStream(Collections.singletonList(message), bytes);

        MessageReaderOptions readerOptions = new MessageReaderOptions();
        readerOptions.setCompressionType(writerOptions.getCompressionTypeUsed());
        List<Message> read = new MessageReader(readerOptions).readFromStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The round trip must give back exactly one message of the same type; callers cast the
        // result to that type.
        assertEquals(1, read.size());
        assertEquals(message.getType(), read.get(0).getType());
        return read.get(0);
    }
}
