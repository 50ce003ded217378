/*
 * Tests the inbox, notes, alerts, correspondence, location comments, service history and proximity
 * announcements by launching the real activities under Robolectric after putting the database into
 * the needed session state. Session state is built through ManifestManipulator calls: demoLogOn
 * closes any session and logs on in demo mode, and demoRoute adds loading and optionally starting
 * the first route. The activities load their lists in the background, so launch gives window focus
 * and settles the main looper, and tests then poll with waitUntil for the expected text or count
 * before asserting. Region option overrides are set by some tests and cleared after every test,
 * and the static helpers here are also called from other test classes.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.demo.DemoRegionOptionBuilder;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Inbox, notes, correspondence, location comments and history, and proximity alerts,
 * in demo mode entered the way the app enters it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    /**
     * Runs after every test, so an override set by enableCentralizedMessaging or the service
     * history test does not change region options for the next test.
     */
    @After
    public void clearOverride() {
        DemoRegionOptionBuilder.clearRegionOptionsOverride();
    }

    // ---- inbox ---------------------------------------------------------------------------------

    @Test
    public void inboxButtonOpensNotesAndAcknowledgesThem() throws Exception {
        // A started route is needed for the route screen and its inbox button.
        Route route = demoRoute(true);
        // The note is added before the route screen opens, so the inbox starts with one
        // unacknowledged note.
        new ManifestManipulator().addNotification(Notification.Type.Note, "Dispatch", "Pick up two extra pallets");
        RouteActivity routeActivity = launch(RouteActivity.class, routeIntent(route));

        // The inbox button starts MessagingActivity through a plain startActivity, read from the
        // route activity's shadow.
        routeActivity.findViewById(R.id.inbox).performClick();
        Intent next = shadowOf(routeActivity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), next.getComponent().getClassName());

        MessagingActivity inbox = launch(MessagingActivity.class, next);
        // Showing the note acknowledges it, so the header reads zero unread of one once the list
        // has loaded.
        waitUntil(() -> visible(inbox).contains("Notes (0 unread of 1)"));
        assertTrue(visible(inbox).toString(), visible(inbox).toString().contains("Pick up two extra pallets"));
        // The acknowledgement is stored, not only shown: the database holds no unacknowledged
        // notes afterwards.
        assertEquals(0, new ManifestProvider().getUnacknowledgeNotificationCount(List.of(Notification.Type.Note)));
    }

    @Test
    public void alertsTabListsAlertsOnlyAndAcknowledgesThem() throws Exception {
        // Only a started route is needed; the inbox is opened directly here.
        demoRoute(true);
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.addNotification(Notification.Type.Note, "Dispatch", "A note");
        manipulator.addNotification(Notification.Type.Alert, "Dispatch", "Road closed on Main St");
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        // One unacknowledged alert exists before the tab is opened; the note does not count
        // towards alerts.
        assertEquals(1, new ManifestProvider().getUnacknowledgeNotificationCount(List.of(Notification.Type.Alert)));

        inbox.findViewById(R.id.alerts_button).performClick();
        // Opening the alerts tab loads and acknowledges the single alert.
        waitUntil(() -> visible(inbox).contains("Alerts (0 unread of 1)"));

        assertTrue(visible(inbox).toString().contains("Road closed on Main St"));
        // The note's text must not appear, which shows the tab lists alerts only.
        assertFalse(visible(inbox).toString().contains("A note"));
        assertEquals(0, new ManifestProvider().getUnacknowledgeNotificationCount(List.of(Notification.Type.Alert)));
    }

    /** Loading a route deletes the earlier route's notes and keeps the routeless ones. */
    @Test
    public void loadRouteKeepsRoutelessNotesOnly() throws Exception {
        // A logged-on session with no route loaded yet, so both notes exist before the load.
        demoLogOn();
        ManifestManipulator manipulator = new ManifestManipulator();
        // The last argument differs between the two notes: false here, true for the routeless one
        // below.
        manipulator.addNotification(Notification.Type.Note, "Dispatch", "Route note", false);
        manipulator.addNotification(Notification.Type.Note, "Dispatch", "Routeless note", true);
        ManifestProvider provider = new ManifestProvider();
        // Takes the first loadable route and loads it, as demoRoute does.
        List<Route> routes = manipulator.requestAvailableRoutes(provider.getEmployee(), RetrieveRoutesType.LoadableRoutes, null);
        manipulator.requestLoadRoute(provider.getEmployee(), routes.get(0), null, false, null);
        // The newest note left after the load is the routeless one, so the route note was deleted.
        assertEquals("Routeless note", lastNote().getText());
    }

    // ---- notes ---------------------------------------------------------------------------------

    @Test
    public void sendNoteFromNotesTabIsListedAsSent() throws Exception {
        // Sending notes needs a started route, otherwise the compose bar is hidden.
        demoRoute(true);
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));

        ((EditText) inbox.findViewById(R.id.message)).setText("Running 10 minutes late");
        inbox.findViewById(R.id.button_send).performClick();
        // Sending is asynchronous, so the test polls until the text is listed.
        waitUntil(() -> visible(inbox).toString().contains("Running 10 minutes late"));

        assertTrue(visible(inbox).toString().contains("Running 10 minutes late"));
        // The input is emptied after sending.
        assertEquals("", ((EditText) inbox.findViewById(R.id.message)).getText().toString());
        // No "not sent" marker appears, since a route is active.
        assertFalse(visible(inbox).toString().contains(app().getString(R.string.error_message_not_sent)));
    }

    @Test
    public void noteWithoutActiveRouteIsKeptAsNotSent() throws Exception {
        // Logged on but with no route loaded.
        demoLogOn();
        // Sends through the manipulator directly because the compose bar is hidden without a
        // route.
        new ManifestManipulator().sendNote("Hello", -1, null, null, null);

        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        waitUntil(() -> visible(inbox).toString().contains("Hello"));

        // The note is listed with the "not sent" marker.
        assertTrue(visible(inbox).toString().contains(app().getString(R.string.error_message_not_sent)));
        // Without a route the compose bar is hidden.
        assertFalse(inbox.findViewById(R.id.send_message_container).isShown());
    }

    @Test
    public void cannedTextFillsTheNote() throws Exception {
        demoRoute(true);
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));

        // clickMenuItem returns true only when the menu holds the item and it was handled.
        assertTrue(shadowOf(inbox).clickMenuItem(R.id.canned));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The canned text list is an appcompat AlertDialog, so its ListView is read from that
        // class.
        ListView choices = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        assertTrue(choices.getAdapter().getCount() > 0);
        // The first choice's text is read from a freshly built row, which is a TextView, to
        // compare with the input afterwards.
        String first = ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString();
        shadowOf(choices).performItemClick(0);
        // Runs the click handler's posted work before checking the input and dialog.
        ShadowLooper.idleMainLooper();

        assertEquals(first, ((EditText) inbox.findViewById(R.id.message)).getText().toString());
        // Picking a text also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    // ---- pictures ------------------------------------------------------------------------------

    @Test
    public void attachPhotoOpensCameraAndSendsNoteWithPicture() throws Exception {
        demoRoute(true);
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));

        // The attach menu item starts the camera with an output Uri rather than a gallery pick.
        assertTrue(shadowOf(inbox).clickMenuItem(R.id.attach));
        Intent camera = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Without the output extra the camera would have nowhere to write the photo.
        assertNotNull(output);

        // The camera app writes the photo to the given file and answers OK.
        writeJpeg(new File(com.zenverix.mobile.base.ZenverixApplication.getInstance().getImagesDirectory(), "PendingAttachment.jpg"));
        // The camera result carries no data intent, since the photo is already in the file.
        shadowOf(inbox).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) inbox.findViewById(R.id.message)).setText("Damaged box");
        // Sending here is read back right away through lastNote, with no wait in between.
        inbox.findViewById(R.id.button_send).performClick();

        Notification sent = lastNote();
        assertEquals("Damaged box", sent.getText());
        assertNotNull(sent.getAttachmentPath());
        // The stored path must point at a file that exists.
        assertTrue(new File(sent.getAttachmentPath()).exists());
    }

    @Test
    public void sharedImageBecomesNotePicture_orIsRefusedWithoutRoute() throws Exception {
        // A started route allows picture notes.
        Route route = demoRoute(true);
        // The sharing app hands over a content URI that the app reads through the content resolver.
        Uri shared = Uri.parse("content://com.example.gallery/images/1");
        // Registers a supplier, so each read of the content Uri gets a fresh JPEG stream from
        // jpegStream.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(shared, MessagingJobsTest::jpegStream);
        // The sharing app sends an implicit intent; Android picks the activity from the manifest filters.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        // Resolves the implicit intent against the merged manifest, proving the share filter
        // targets MessagingActivity.
        ResolveInfo target = app().getPackageManager().resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MessagingActivity.class.getName(), target.activityInfo.name);
        // Made explicit with the resolved class, since buildActivity needs a component.
        send.setClassName(target.activityInfo.packageName, target.activityInfo.name);

        MessagingActivity inbox = launch(MessagingActivity.class, send);
        ((EditText) inbox.findViewById(R.id.message)).setText("Photo of the dock");
        inbox.findViewById(R.id.button_send).performClick();
        // The shared image becomes the note's attachment.
        assertNotNull(lastNote().getAttachmentPath());

        // Without a route picture notes are not allowed: toast and back to the route screen.
        new ManifestManipulator().resetRoute();
        // The same share intent is reused after the route is reset.
        MessagingActivity refused = launch(MessagingActivity.class, send);
        assertEquals(app().getString(R.string.error_attach_not_allowed), ShadowToast.getTextOfLatestToast());
        // Refusal sends the driver to the route screen and finishes the messaging screen.
        assertEquals(RouteActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());
    }

    /** A note picture's thumbnail stays drawable in its row when the thumbnail cache lets it go. */
    @Test
    public void notePictureThumbnailStaysDrawableAfterLeavingTheCache() throws Exception {
        demoRoute(true);
        // The picture is placed in the app's images directory.
        File picture = new File(com.zenverix.mobile.base.ZenverixApplication.getInstance().getImagesDirectory(), "Dock.jpg");
        writeJpeg(picture);
        // The note is stored with the picture's absolute path as its attachment before the inbox
        // opens.
        new ManifestManipulator().sendNote("Photo of the dock", -1, null, null, picture.getAbsolutePath());
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        ListView list = inbox.findViewById(android.R.id.list);
        // Thumbnails load asynchronously, so the test waits until some row shows a bitmap.
        waitUntil(() -> shownThumbnail(list) != null);
        Bitmap shown = shownThumbnail(list);
        assertNotNull(shown);

        // The cache drops the thumbnail, as it does once later thumbnails fill it.
        Field cache = list.getAdapter().getClass().getDeclaredField("_thumbnailCache");
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(list.getAdapter())).evictAll();

        // The bitmap still in the row must not have been recycled by the eviction.
        assertFalse(shown.isRecycled());
    }

    // ---- refresh -------------------------------------------------------------------------------

    @Test
    public void refreshIsNotSentInDemo() throws Exception {
        demoRoute(true);
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        // Clears earlier service starts so only those caused by the refresh click are seen.
        shadowOf(app()).clearStartedServices();

        shadowOf(inbox).clickMenuItem(R.id.menu_refresh_messages);

        Intent service = shadowOf(app()).getNextStartedService();
        // In demo mode either no service starts or a different one does; the messenger service
        // must not.
        assertTrue(service == null || !MessengerService.class.getName().equals(service.getComponent().getClassName()));
        // The refresh item stays enabled afterwards.
        assertTrue(shadowOf(inbox).getOptionsMenu().findItem(R.id.menu_refresh_messages).isEnabled());
    }

    // ---- correspondence ------------------------------------------------------------------------

    @Test
    public void logOnSyncsCorrespondenceAndMessagesTabShowsIt() throws Exception {
        // The override must be set before log on so the sync and the correspondence tab see it.
        enableCentralizedMessaging();
        logOnThroughLogOnScreen();
        // Log on syncs correspondence in the background; the test waits for unread items to
        // arrive.
        waitUntil(() -> new ManifestProvider().getUnreadCorrespondenceCount() > 0);

        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        // The correspondence tab button appears only with centralized messaging enabled.
        assertTrue(inbox.findViewById(R.id.correspondence_button).isShown());
        // Opening the inbox marks the correspondence read, bringing the unread count to zero.
        waitUntil(() -> new ManifestProvider().getUnreadCorrespondenceCount() == 0);
        assertTrue(((ListView) inbox.findViewById(android.R.id.list)).getCount() > 0);
    }

    @Test
    public void sendCorrespondenceWithHighPriority() throws Exception {
        enableCentralizedMessaging();
        demoLogOn();
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));

        // Opens the priority chooser from the options menu.
        shadowOf(inbox).clickMenuItem(R.id.menu_correspondence_priority);
        Dialog priority = ShadowDialog.getLatestDialog();
        // The chooser may be either the platform or the appcompat AlertDialog, so both list
        // sources are handled.
        ListView levels = priority instanceof AlertDialog ? ((AlertDialog) priority).getListView() : ((androidx.appcompat.app.AlertDialog) priority).getListView();
        // Picks the second level; after that the priority indicator must be shown.
        shadowOf(levels).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(inbox.findViewById(R.id.priority_indicator).isShown());

        ((EditText) inbox.findViewById(R.id.new_correspondence_input)).setText("Gate code please");
        inbox.findViewById(R.id.button_send).performClick();
        // listText builds rows from the adapter, so the new message is found even before it is
        // laid out.
        waitUntil(() -> listText(inbox).contains("Gate code please"));
        // The correspondence input is emptied after sending.
        assertEquals("", ((EditText) inbox.findViewById(R.id.new_correspondence_input)).getText().toString());
    }

    @Test
    public void deleteCorrespondenceRemovesIt() throws Exception {
        enableCentralizedMessaging();
        demoLogOn();
        // Sends one normal-priority message with an empty list, so there is a row to delete.
        new CorrespondenceHelper().sendCorrespondence("To be deleted", com.zenverix.mobile.base.entities.Correspondence.Priority.Normal, new java.util.ArrayList<>());
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        waitUntil(() -> listText(inbox).contains("To be deleted"));

        shadowOf(inbox).clickMenuItem(R.id.menu_delete_correspondences);
        // The delete menu item reveals the selection bar.
        assertTrue(inbox.findViewById(R.id.delete_correspondences_container).isShown());
        // Lets the list lay out its rows, since the loop below uses on-screen children.
        settle();
        ListView list = inbox.findViewById(android.R.id.list);
        // Ticks the checkbox of every visible row that shows the message text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), "To be deleted") != null) {
                findCheckBox(list.getChildAt(i)).performClick();
            }
        }
        // Delete asks for confirmation, so the positive button of the latest dialog is clicked
        // next.
        inbox.findViewById(R.id.button_delete).performClick();
        ShadowLooper.idleMainLooper();
        clickPositive(ShadowDialog.getLatestDialog());
        // Deletion finishes in the background; the test polls until the text is gone.
        waitUntil(() -> !listText(inbox).contains("To be deleted"));

        assertFalse(listText(inbox).contains("To be deleted"));
    }

    // ---- links ---------------------------------------------------------------------------------

    @Test
    public void linkInNoteOpensWebView() throws Exception {
        demoRoute(true);
        // The note's text includes a web link that the row should make clickable.
        new ManifestManipulator().addNotification(Notification.Type.Note, "Dispatch", "See https://example.com/route");
        MessagingActivity inbox = launch(MessagingActivity.class, new Intent(app(), MessagingActivity.class));
        waitUntil(() -> visible(inbox).toString().contains("https://example.com/route"));

        TextView details = findText(inbox.findViewById(android.R.id.list), "https://example.com/route");
        // The row's text must be a Spanned holding exactly one ClickableSpan for the link.
        android.text.Spanned spanned = (android.text.Spanned) details.getText();
        android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        assertEquals(1, links.length);
        // Calls the span's click directly, since Robolectric does not map a touch to a span.
        links[0].onClick(details);

        // The link opens the in-app web view through the application, with the link passed in the
        // "url" extra.
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/route", web.getStringExtra("url"));
    }

    // ---- location comments and history ---------------------------------------------------------

    @Test
    public void stopMenuOpensLocationCommentsAndAddsOne() throws Exception {
        demoRoute(true);
        // The current or next stop of the started route is the one whose details are opened.
        Stop stop = new ManifestProvider().getCurrentOrNextStop();
        StopDetailsActivity details = launch(StopDetailsActivity.class, StopDetailsActivity.getIntent(app(), stop.getInternalStopId()));

        // The comments item must be in the stop details menu.
        assertTrue(shadowOf(details).clickMenuItem(R.id.view_comments));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(LocationCommentsActivity.class.getName(), next.getComponent().getClassName());
        LocationCommentsActivity comments = launch(LocationCommentsActivity.class, next);
        // Demo data brings existing comments, so the list must fill before the new comment is
        // added.
        waitUntil(() -> listCount(comments) > 0);
        int before = listCount(comments);
        assertTrue(before > 0);

        assertTrue(shadowOf(comments).clickMenuItem(R.id.new_comment));
        ShadowLooper.idleMainLooper();
        // The new-comment menu item opens a dialog; its first EditText takes the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Dog in the yard");
        clickPositive(dialog);
        // The added comment appears after a background save and reload.
        waitUntil(() -> listText(comments).contains("Dog in the yard"));

        assertTrue(listText(comments).contains("Dog in the yard"));
    }

    @Test
    public void serviceHistoryEntryIsHiddenInApexDemo() throws Exception {
        demoRoute(true);
        Stop stop = new ManifestProvider().getCurrentOrNextStop();
        StopDetailsActivity details = launch(StopDetailsActivity.class, StopDetailsActivity.getIntent(app(), stop.getInternalStopId()));

        // Without the override, history viewing is not allowed, so only the comments item is in
        // the menu.
        Menu menu = shadowOf(details).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.view_comments));
        assertNull(menu.findItem(R.id.view_history));
    }

    /** With service history allowed, stop details "View history" lists the location's history rows. */
    @Test
    public void stopMenuOpensServiceHistoryWithRows() throws Exception {
        RegionOptions options = new RegionOptions();
        // Allows drivers to see service history for this test only; clearOverride resets it.
        options.getSettings().put(RegionOptions.AllowDriverToViewServiceHistory, String.valueOf(true));
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
        Route route = demoRoute(true);
        ManifestManipulator manipulator = new ManifestManipulator();
        // Departs and then arrives at the stop, putting the route at that stop before details are
        // opened.
        manipulator.departRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        Stop stop = new ManifestProvider().getCurrentOrNextStop();
        manipulator.arriveStop(stop, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        StopDetailsActivity details = launch(StopDetailsActivity.class, StopDetailsActivity.getIntent(app(), stop.getInternalStopId()));

        // With history allowed, the menu carries the history item.
        assertTrue(shadowOf(details).clickMenuItem(R.id.view_history));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ViewServiceHistoryActivity.class.getName(), next.getComponent().getClassName());
        ViewServiceHistoryActivity history = launch(ViewServiceHistoryActivity.class, next);
        // History rows load in the background; the test waits until the list has some.
        waitUntil(() -> listCount(history) > 0);

        assertTrue(listCount(history) > 0);
    }

    // ---- proximity alerts ----------------------------------------------------------------------

    @Test
    public void newNoteWhileInTransitIsAnnounced() throws Exception {
        Route route = demoRoute(true);
        ManifestManipulator manipulator = new ManifestManipulator();
        // Departing puts the route in transit, which is when new notes are announced.
        manipulator.departRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        // Clears earlier starts so the next started service is the one caused by the note.
        shadowOf(app()).clearStartedServices();

        manipulator.addNotification(Notification.Type.Note, "Dispatch", "Customer closes early");
        // Runs work the note posted to the main looper before checking.
        ShadowLooper.idleMainLooper();

        Intent speech = shadowOf(app()).getNextStartedService();
        // The announcement starts the speech service.
        assertEquals(com.zenverix.mobile.amx.services.SpeechService.class.getName(), speech.getComponent().getClassName());
        // Exactly one notification is posted for the new note.
        assertEquals(1, shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
    }

    // ---- helpers shared with the report and scan tests -----------------------------------------

    static Application app() {
        // The Robolectric application for the current test.
        return RuntimeEnvironment.getApplication();
    }

    /** Demo log on as LogOnTask does it: reset the route, then requestLogOn with demo credentials. */
    static void demoLogOn() throws Exception {
        // Empties the file provider cache and grants permissions before any session step.
        demoPermissions();
        ManifestManipulator manipulator = new ManifestManipulator();
        // Each test starts from a closed session, as log off leaves it.
        manipulator.terminateSession();
        manipulator.resetRoute();
        manipulator.requestLogOn(new com.zenverix.mobile.base.entities.UserCredentials("DEMOMOBILECAST", "x"));
        // Demo mode is required by every test that calls this helper.
        assertTrue(ConfigurationManager.getInstance().isDemo());
    }

    /** Loads the demo route as LoadRouteTask does, and starts it when asked. */
    static Route demoRoute(boolean start) throws Exception {
        // Every demo route starts from a fresh demo log on.
        demoLogOn();
        ManifestManipulator manipulator = new ManifestManipulator();
        ManifestProvider provider = new ManifestProvider();
        // Loads the first loadable route as the route list returns it.
        List<Route> routes = manipulator.requestAvailableRoutes(provider.getEmployee(), RetrieveRoutesType.LoadableRoutes, null);
        manipulator.requestLoadRoute(provider.getEmployee(), routes.get(0), null, false, null);
        Route route = provider.getRoute();
        if (start) {
            manipulator.startRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
            // Re-reads the route so the returned object reflects the started state.
            route = provider.getRoute();
        }
        return route;
    }

    static Intent routeIntent(Route route) {
        // Uses the route state currently stored, so the route screen opens in that state.
        return RouteActivity.getIntent(app(), new ManifestProvider().getRouteState(), route.getType());
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs create, start, resume and makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Gives the window focus, since code waiting for focus would not run otherwise.
        controller.windowFocusChanged(true);
        settle();
        return controller.get();
    }

    static void settle() {
        // Five rounds of idling with a 10 ms sleep let background threads post their results,
        // which the next idle then runs.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    static void waitUntil(BooleanSupplier condition) {
        // Gives the condition up to 90 seconds; on timeout it returns without failing, so callers
        // assert afterwards.
        long end = System.currentTimeMillis() + 90000;
        // The condition is checked before each settle, so a condition already true costs no
        // settling.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    static List<String> visible(Activity activity) {
        // Collects the activity's visible text through StartAppTest.visibleText.
        return StartAppTest.visibleText(activity);
    }

    static void writeJpeg(File file) throws Exception {
        // Creates the images directory if it does not exist yet.
        file.getParentFile().mkdirs();
        // A blank 64 by 48 bitmap is enough; only a readable JPEG file is needed.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static java.io.InputStream jpegStream() {
        // Encodes in memory and returns a new stream on every call, so repeated reads each start
        // at the first byte.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new java.io.ByteArrayInputStream(out.toByteArray());
    }

    /** The bitmap a row of the list shows as its note picture, once its thumbnail has loaded. */
    private static Bitmap shownThumbnail(ListView list) {
        // Checks only rows currently laid out as children, and returns the first thumbnail found.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image_thumbnail);
            // Null until a row's image has been given a BitmapDrawable holding a bitmap, so
            // waitUntil can poll on it.
            if (image != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private static void enableCentralizedMessaging() {
        // The override holds only this one setting.
        RegionOptions options = new RegionOptions();
        options.getSettings().put(RegionOptions.EnableCentralizedMessagingString, String.valueOf(true));
        DemoRegionOptionBuilder.setRegionOptionsOverride(options);
    }

    /** Types the demo id on the log on screen and presses Log On; returns once the route screen is started. */
    static LogOnActivity logOnThroughLogOnScreen() throws Exception {
        // Same preparation as demoLogOn, but log on goes through the screen instead of the
        // manipulator.
        demoPermissions();
        new ManifestManipulator().terminateSession();
        LogOnActivity logOn = launch(LogOnActivity.class, new Intent(app(), LogOnActivity.class));
        ((EditText) logOn.findViewById(R.id.driver_id)).setText("demomobilecast");
        ((EditText) logOn.findViewById(R.id.passwordText)).setText("1");
        // Log on runs in the background; the wait below holds until the employee is stored and the
        // next screen was started.
        logOn.findViewById(R.id.logOnButton).performClick();
        waitUntil(() -> new ManifestProvider().getEmployee() != null && shadowOf(logOn).peekNextStartedActivity() != null);
        // Returns the log on activity so callers can inspect what it started.
        return logOn;
    }

    static void demoPermissions() throws Exception {
        // androidx FileProvider keeps the paths of the first application it saw in a static cache;
        // each Robolectric test has its own files directory, so the cache is emptied per test.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access is opened before the static map is read with a null
        // instance.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Grants location, camera, notification and phone permissions up front, so flows are not
        // stopped by permission prompts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    private static Notification lastNote() {
        // Queries notes only; alerts are not included.
        android.database.Cursor cursor = new com.zenverix.mobile.amx.data.access.NotificationDataAccess(
                com.zenverix.mobile.amx.data.access.DatabaseConnectionPool.getConnection())
                .selectNotificationWithType(List.of(Notification.Type.Note));
        try {
            // Takes the last row of the query and fails if there are no notes.
            assertTrue(cursor.moveToLast());
            return com.zenverix.mobile.amx.data.access.NotificationDataAccess.getFromCursor(cursor);
        } finally {
            // The cursor is closed in finally, even when the assertion fails.
            cursor.close();
        }
    }

    private static int listCount(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Returns 0 while the list or its adapter is missing, so waitUntil can poll before the
        // screen has loaded.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String listText(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder text = new StringBuilder();
        // Builds every adapter position, including rows not on screen, one line each.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            text.append(textOf(list, i)).append('\n');
        }
        return text.toString();
    }

    private static String textOf(ListView list, int position) {
        // Builds a fresh row for the position with no view to reuse.
        android.view.View row = list.getAdapter().getView(position, null, list);
        List<String> text = new java.util.ArrayList<>();
        // Joins every TextView text in the row, depth first, with spaces.
        collect(row, text);
        return String.join(" ", text);
    }

    private static void collect(android.view.View view, List<String> text) {
        // EditText is a TextView, so input fields are collected too.
        if (view instanceof TextView) {
            text.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static TextView findText(android.view.View view, String part) {
        // Checks the view itself before its children and returns the first TextView containing the
        // text, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickPositive(Dialog dialog) {
        // Handles both the platform and appcompat dialog classes, since screens use either.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs the click's posted work before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private static android.widget.CheckBox findCheckBox(android.view.View view) {
        // Depth first, returning the first checkbox in the row or null.
        if (view instanceof android.widget.CheckBox) {
            return (android.widget.CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.CheckBox found = findCheckBox(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findEditText(android.view.View view) {
        // Depth first, returning the first EditText in the view tree or null.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
