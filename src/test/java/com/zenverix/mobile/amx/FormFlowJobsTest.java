/*
 * Tests form features end to end under Robolectric, with each form test opening the stop's first
 * form assignment in SurveyActivity. A test taps a question, builds the screen the form asked for
 * from the request intent, and hands that screen's result intent back with receiveResult. It then
 * saves the form and reads the stored SurveyResponse back through ManifestProvider to check the
 * answer. Other tests cover the read-only form results summary, clearing answers, and the dynamic
 * form service, which adds or removes assignments from SQL rules stored in the database. The rule
 * helpers write rules in one transaction, and runStartedEvaluation then runs the service
 * synchronously so its effect can be counted.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.ItemJobsTest.idle;
import static com.zenverix.mobile.amx.ItemJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.DynamicFormEvaluatorService;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.entities.SurveyResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/** Jobs that run inside a form, in demo mode at the first stop of the demo route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFlowJobsTest {

    /**
     * The demo stop reached in setUp; each test reads assignments and locations for it by its
     * internal stop id.
     */
    private Stop _stop;
    /**
     * The first stop-level assignment of the stop, taken from the list including its forms;
     * savedAnswer and the form intents all go through it.
     */
    private SurveyAssignment _assignment;

    /**
     * Runs before every test, so each test starts at a freshly reached demo stop with its own
     * database state.
     */
    @Before
    public void setUp() throws Exception {
        // Runs before arriving at the stop, so any file provider use from here on reads the roots
        // of this test's files directory rather than a previous test's.
        clearFileProviderRoots();
        // Logs on with demo credentials and arrives at the first stop; the assignment lookup below
        // depends on being at that stop.
        _stop = ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoMobileCastCredentials());
        // The stop's "Delivery setup tasks" form: Q5 is its picture question, Q6 a signature.
        _assignment = new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).get(0);
    }

    /** The form's signature question opens the signing screen; the signature and signee are saved with the answer. */
    @Test
    public void signInsideForm() throws Exception {
        // The same three-argument getIntent is used by every test that opens this form, so they
        // all start from an editable form for the assignment.
        SurveyActivity form = openForm(SurveyActivity.getIntent(RuntimeEnvironment.getApplication(), _assignment, "Delivery setup tasks"));
        // Q6 is the signature question per setUp, so its answer button must start the signing
        // screen for a result.
        Intent request = clickQuestion(form, "Q6");
        assertEquals(SignatureCanvasWithConsigneeActivity.class.getName(), request.getComponent().getClassName());

        // The signing activity is built from the form's own request intent, so it receives
        // whatever extras the form put there.
        Activity signing = Robolectric.buildActivity(SignatureCanvasWithConsigneeActivity.class, request).setup().get();
        idle();
        ((EditText) signing.findViewById(R.id.consignee_name)).setText(" Pat Lee ");
        // A stroke must be on the canvas or there is no signature to save.
        SignatureJobsTest.sign(signing.findViewById(R.id.signature_canvas));
        // Accepting finishes the screen with RESULT_OK and a result intent, which the next
        // assertions check.
        signing.findViewById(R.id.accept_signature).performClick();
        idle();
        assertTrue(signing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());

        // Robolectric does not route results between activities, so the signing result is
        // delivered to the form by hand with the original request.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(signing).getResultIntent());
        // The answer only reaches the database once the form is saved.
        saveAndClose(form);
        QuestionResponse answer = savedAnswer("Q6");
        // The name was typed with surrounding spaces, so an equal value here shows the stored
        // signee is trimmed.
        assertEquals("Pat Lee", answer.getValue());
        assertTrue(new File(answer.getAttachmentPath()).exists());
        // The fully qualified ManifestProvider is the amx one, not the imported base class; it
        // looks the signature up by the Q6 instance's file prefix from the saved response.
        assertTrue(new com.zenverix.mobile.amx.businesslogic.ManifestProvider()
                .getSignature(instance(new ManifestProvider().getSurveyResponseFor(_assignment), "Q6").getFilePrefix()).hasSignature());
    }

    /**
     * The picture question opens the attachment screen. With no camera here, a picture file is
     * chosen as the gallery returns it; it is compressed into Images/ and stored with the comment.
     */
    @Test
    public void attachPictureWithComment() throws Exception {
        // Opens the same form again; this time the Q5 picture question is tapped.
        SurveyActivity form = openForm(SurveyActivity.getIntent(RuntimeEnvironment.getApplication(), _assignment, "Delivery setup tasks"));
        Intent request = clickQuestion(form, "Q5");
        assertEquals(AttachmentWithCommentActivity.class.getName(), request.getComponent().getClassName());

        AttachmentWithCommentActivity screen = Robolectric.buildActivity(AttachmentWithCommentActivity.class, request).setup().get();
        idle();
        screen.findViewById(R.id.attach_image).performClick();
        // The attach button asks for a gallery pick rather than a camera, since the test supplies
        // the file itself.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the pick with a file Uri to a 640 by 480 PNG made by picture(), standing for
        // what a gallery returns.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        idle();
        // The thumbnail only becomes visible once the picked image has been read.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_thumbnail).getVisibility());
        ((EditText) screen.findViewById(R.id.comment)).setText("Left at the back door");

        // Leaving with back is what triggers saving; there is no separate accept button in this
        // flow.
        screen.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The toast confirms compression starts when the screen is left.
        assertEquals(screen.getString(R.string.compressing_image), ShadowToast.getTextOfLatestToast());
        // Compression finishes after the back press returns, so the test polls until the screen is
        // finishing before reading its result.
        waitFor(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        String path = result.getStringExtra(AttachmentWithCommentActivity.EXTRA_ATTACHMENT_FILENAME);
        assertNotNull(path);
        // The returned path must be the file derived from the returned prefix, which is how the
        // form can find it again later.
        assertEquals(AttachmentWithCommentActivity.getFile(result.getStringExtra(AttachmentWithCommentActivity.EXTRA_FILE_PREFIX)).getAbsolutePath(), path);
        // The file starts with the JPEG start-of-image marker, so the PNG from the gallery was
        // re-encoded rather than copied.
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        // The result is handed to the form against the Q5 request, just as the signing result was
        // for Q6.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
        saveAndClose(form);
        QuestionResponse answer = savedAnswer("Q5");
        assertEquals("Left at the back door", answer.getValue());
        // The saved answer points at the compressed file, not at the gallery PNG.
        assertEquals(path, answer.getAttachmentPath());
    }

    /** An attachment screen left with no picture returns the comment only; the form keeps no attachment. */
    @Test
    public void noPictureReturnsCommentOnly() throws Exception {
        SurveyActivity form = openForm(SurveyActivity.getIntent(RuntimeEnvironment.getApplication(), _assignment, "Delivery setup tasks"));
        Intent request = clickQuestion(form, "Q5");
        AttachmentWithCommentActivity screen = Robolectric.buildActivity(AttachmentWithCommentActivity.class, request).setup().get();
        idle();
        ((EditText) screen.findViewById(R.id.comment)).setText("No picture possible");
        // No picture was picked, so back has nothing to compress and the screen finishes at once,
        // without the waitFor used above.
        screen.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // With no picture the attachment extra is absent, while the comment is still returned.
        assertNull(result.getStringExtra(AttachmentWithCommentActivity.EXTRA_ATTACHMENT_FILENAME));

        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
        saveAndClose(form);
        QuestionResponse answer = savedAnswer("Q5");
        assertEquals("No picture possible", answer.getValue());
        // The comment alone becomes the answer value, and no attachment path is stored.
        assertFalse(answer.hasAttachment());
    }

    /** "Show form results" lists the forms sent when the route departed; one opens as a read-only summary. */
    @Test
    public void showFormResults() throws Exception {
        // A bare FragmentActivity is enough to host the action's dialog; no route screen is
        // needed.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new ShowSurveySummaryAction(host).onClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = ItemJobsTest.firstOf(dialog.getWindow().getDecorView(), ListView.class);
        // The expected list comes from the provider's sent assignments for three PerformedAt
        // values, so its size must match the dialog's adapter count.
        List<SurveyAssignment> sent = new ManifestProvider().getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart);
        // An empty list would make the count check pass trivially, so the demo route must already
        // have sent forms.
        assertFalse(sent.isEmpty());
        assertEquals(sent.size(), list.getAdapter().getCount());
        // The first entry's text is kept so the summary screen can be checked for the same title.
        String chosen = list.getAdapter().getItem(0).toString();
        ItemJobsTest.clickListItem(dialog, 0);

        // The summary is started through the application, so it is read from the application
        // shadow and not from the host activity.
        Intent summary = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), summary.getComponent().getClassName());
        SurveyActivity form = openForm(summary);
        List<String> text = StartAppTest.visibleText(form);
        assertTrue(text.toString(), text.contains(chosen));
        // Save and Clear are hidden, which is what makes the summary read-only.
        assertEquals(View.GONE, form.findViewById(R.id.save_survey).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.clear_survey).getVisibility());
        // More than two visible strings shows the summary lists form content, not only its title
        // and one line.
        assertTrue(text.toString(), text.size() > 2);
    }

    /** "Clear" on a started form asks first, then deletes the answers and their attachment files. */
    @Test
    public void clearFormAnswers() throws Exception {
        // Seeds a partly answered form directly in the database, as if the driver had started it
        // earlier.
        SurveyResponse response = new ManifestProvider().getSurveyResponseFor(_assignment);
        instance(response, "Q1").getQuestionResponse().setValue("true");
        instance(response, "Q1").getQuestionResponse().setAnswerTime(new java.util.Date());
        // A three-byte file at the path Q5's file prefix maps to, so the clear step has a real
        // attachment to delete.
        File photo = AttachmentWithCommentActivity.getFile(instance(response, "Q5").getFilePrefix());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        instance(response, "Q5").getQuestionResponse().setAttachmentPath(photo.getAbsolutePath());
        // The seeded answers must be stored before the form opens, or Clear would have nothing to
        // remove.
        new ManifestManipulator().saveSurveyResponse(response);

        SurveyActivity form = openForm(SurveyActivity.getIntent(RuntimeEnvironment.getApplication(), _assignment, "Delivery setup tasks"));
        // Clear does not act at once; it shows a confirmation first.
        form.findViewById(R.id.clear_survey).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation text must be visible, which proves the question was asked before
        // anything was deleted.
        assertTrue(StartAppTest.visibleText(form).contains(form.getString(R.string.confirm_clear_and_exit_survey)));
        ItemJobsTest.clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        // Deleting and finishing happen after the click returns, so the test waits for the form to
        // finish before checking storage.
        waitFor(form::isFinishing);

        // Clearing removes both the stored answer values and the attachment file on disk.
        assertFalse(photo.exists());
        assertNull(savedAnswer("Q1").getValue());
        assertFalse(savedAnswer("Q5").hasAttachment());
    }

    /**
     * The service as the splash starts it evaluates the route's form rules: a rule that matches
     * the stop adds a dynamic assignment, a manifest change runs it again, and once the rule no
     * longer matches the stop the assignment is removed.
     */
    @Test
    public void dynamicFormsFollowTheRules() throws Exception {
        // The stop's assignment count before any rule, so the later counts can be compared as
        // before plus one and back to before.
        int before = new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).size();
        // As a route load stores the rules it brings.
        replaceRules(stopRule(_stop.getInternalStopId()));

        // Starts the service the same way the app does, which only requests a start;
        // runStartedEvaluation then performs it.
        DynamicFormEvaluatorService.start(RuntimeEnvironment.getApplication());
        runStartedEvaluation();
        // The rule's query returns this stop, so exactly one dynamic assignment is added.
        assertEquals(before + 1, new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).size());

        // Points the rule at id -5 instead of this stop's id, so its query no longer returns this
        // stop.
        replaceRules(stopRule(-5));
        // The manifest-changed broadcast is what makes the running service request another
        // evaluation.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.zenverix.mobile.amx.ManifestChanged"));
        runStartedEvaluation();
        // After re-evaluation the dynamic assignment is gone and the count is back to the
        // original.
        assertEquals(before, new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).size());
        // Stops the service so its broadcast receiver does not carry into other tests.
        DynamicFormEvaluatorService.stop(RuntimeEnvironment.getApplication());
    }

    /**
     * A rule's form with a pick list fed by a location field the stop's location leaves unset is
     * not assigned to the stop.
     */
    @Test
    public void dynamicFormFedByAnUnsetLocationFieldIsNotAssigned() throws Exception {
        // The count before, to show the rule below adds nothing.
        int before = new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).size();
        // A pick-list question fed from the stop's service location at property index 3, with
        // sequence 99 so it sorts after the form's existing questions.
        Question dock = new Question();
        dock.setDescriptor("DOCK");
        dock.setText("Dock door");
        dock.setResponseType(Question.ResponseType.DynamicPickList);
        dock.setSourceEntity(Question.DynamicPickListSourceEntity.StopServiceLocation);
        dock.setPropertyIndex(3);
        dock.setSequence(99);
        // Uses a transaction so the question insert is committed only when
        // setTransactionSuccessful is reached.
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try {
            // As a route load stores the form's questions.
            dock.setSurveyCode(new SurveyDataAccess(connection).retrieveSurvey(_assignment.getSurveyKey()).getCode());
            new FormControlDataAccess(connection).insert(dock);
            // Marked successful only after the insert, so a failing lookup or insert leaves
            // nothing half stored.
            connection.setTransactionSuccessful();
        } finally {
            // Returned in finally, so the pooled connection goes back even when the insert throws.
            DatabaseConnectionPool.returnConnection(connection);
        }
        // Confirms that user-defined field 4 of the stop's location is unset before the rule is
        // stored.
        assertNull(new ManifestProvider().getStop(_stop.getInternalStopId()).getLocation().getUserDefined().getField4());
        // The rule matches the stop, so in the test above it added an assignment; here the
        // question's unset source keeps it out.
        replaceRules(stopRule(_stop.getInternalStopId()));

        DynamicFormEvaluatorService.start(RuntimeEnvironment.getApplication());
        runStartedEvaluation();
        // Unchanged count: the rule matched, but the form was not assigned.
        assertEquals(before, new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, _stop, true).size());
        DynamicFormEvaluatorService.stop(RuntimeEnvironment.getApplication());
    }

    /** A shared route's stop form arrives with no order or line item id; it finds the stored assignment. */
    @Test
    public void stopAssignmentFoundWithoutOrderOrLineItem() {
        // A copy of the stored assignment with the order and line item ids cleared, as a shared
        // route sends it.
        SurveyAssignment received = new SurveyAssignment(_assignment);
        received.setOrderId(null);
        received.setLineItemId(null);
        // A plain read connection is enough, since nothing is written here.
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            // The lookup must still match on the remaining keys when both ids are null.
            assertNotNull(new SurveyAssignmentReadDataAccess(connection).retrieveSurveyAssignment(received));
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The file provider keeps the roots it read in a static cache, and each Robolectric test has
     * its own files directory: forget the roots of the test before.
     */
    static void clearFileProviderRoots() throws Exception {
        // Reads the private static field by reflection; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Needed because the field is private; the cache is static, so get(null) reads it without
        // an instance.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Builds the form through create, start and resume, then waits for its list to be filled
     * before any question is looked up.
     */
    private static SurveyActivity openForm(Intent intent) throws Exception {
        SurveyActivity form = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        // The list is filled after setup returns, so both a non-null adapter and at least one row
        // are required.
        waitFor(() -> adapter(form) != null && adapter(form).getCount() > 0);
        return form;
    }

    /**
     * Returns null until the form's list fragment has been added, so the wait above can poll
     * before the fragment exists.
     */
    private static ListAdapter adapter(SurveyActivity form) {
        androidx.fragment.app.ListFragment list = (androidx.fragment.app.ListFragment) form.getSupportFragmentManager().findFragmentById(R.id.survey_content);
        return list == null ? null : list.getListAdapter();
    }

    /** Taps the answer button of the question with this descriptor and returns the screen it asks for. */
    private static Intent clickQuestion(SurveyActivity form, String descriptor) {
        ListAdapter adapter = adapter(form);
        // The ListView is only used as the parent for getView, so rows can be built even if they
        // are not laid out yet.
        ListView list = ((androidx.fragment.app.ListFragment) form.getSupportFragmentManager().findFragmentById(R.id.survey_content)).getListView();
        // Visits adapter positions in order; the first question whose descriptor matches is used.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Other rows, such as headers, are not FormControlInstanceData and are skipped.
            if (item instanceof SurveyActivity.FormControlInstanceData
                    && descriptor.equals(((SurveyActivity.FormControlInstanceData) item).getFormControlInstance().getFormControl().getDescriptor())) {
                // A fresh row view is made for the position instead of using an on-screen child,
                // so questions beyond the visible area can still be tapped.
                adapter.getView(i, null, list).findViewById(R.id.response_value).performClick();
                idle();
                // Returns the intent the tap started for a result, which the caller uses as the
                // request code for the later receiveResult.
                return shadowOf(form).getNextStartedActivityForResult().intent;
            }
        }
        // An unknown descriptor fails the test here rather than with a null later.
        throw new AssertionError("no question " + descriptor);
    }

    /** "Save" on the form, as the driver leaves it. */
    private static void saveAndClose(SurveyActivity form) {
        // Lets pending work from the delivered result reach the form before Save is pressed.
        idle();
        form.findViewById(R.id.save_survey).performClick();
        idle();
        // Save closes the form, so a form still open means saving was refused.
        assertTrue(form.isFinishing());
    }

    /**
     * Reads the response freshly from the database, so it reflects what was saved, not the form's
     * in-memory copy.
     */
    private QuestionResponse savedAnswer(String descriptor) {
        return instance(new ManifestProvider().getSurveyResponseFor(_assignment), descriptor).getQuestionResponse();
    }

    /**
     * Matches on the form control's descriptor and returns the first instance found; a missing
     * descriptor fails the test.
     */
    private static FormControlInstance instance(SurveyResponse response, String descriptor) {
        for (FormControlInstance instance : response.getFormControlInstances()) {
            if (descriptor.equals(instance.getFormControl().getDescriptor())) {
                return instance;
            }
        }
        throw new AssertionError("no answer " + descriptor);
    }

    /**
     * Writes a 640 by 480 solid-colour PNG at quality 100 into the cache directory; each call
     * overwrites the same gallery.png.
     */
    private static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A rule as a route load brings it: the stop form for the stop with this id. */
    private List<SurveyAssignmentRule> stopRule(long internalStopId) {
        // Builds one rule with a new key for stop-level forms whose SQL selects the stop row by
        // id; for id 42 the query ends "InternalStopId = 42", and the rule assigns the setUp
        // form's survey.
        return Collections.singletonList(new SurveyAssignmentRule(new PrimaryKey(), PerformedAt.Stop,
                "SELECT _id FROM Stop WHERE InternalStopId = " + internalStopId, _assignment.getSurveyKey()));
    }

    /**
     * Replaces every stored rule in one transaction, so the service never sees the old and new
     * rules mixed.
     */
    private static void replaceRules(List<SurveyAssignmentRule> rules) {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try {
            SurveyAssignmentRuleDataAccess access = new SurveyAssignmentRuleDataAccess(connection);
            // Deletes first, so the list passed in becomes the whole rule set.
            access.deleteAll();
            access.insertAll(rules);
            // Marked successful only after both steps; if either throws, the connection is
            // returned without this mark.
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /** Runs the evaluation the app asked for with startService. */
    private static void runStartedEvaluation() {
        // Lets the start request be posted before looking for it.
        idle();
        // Takes the next started-service intent; it must be the evaluator, or the start or the
        // rebroadcast did not request it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("evaluation not started", started);
        assertEquals(DynamicFormEvaluatorService.class.getName(), started.getComponent().getClassName());
        // Creates the IntentService from that intent and runs its handler synchronously on the
        // test thread, so the assignment counts are final when this returns.
        Robolectric.buildIntentService(DynamicFormEvaluatorService.class, started).create().handleIntent();
    }
}
