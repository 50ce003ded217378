/*
 * Robolectric tests for signature capture at the first stop of the demo route, reached in setUp
 * through ItemJobsTest. The signature screen is opened either through SignatureAction, passing
 * item selection when that comes first, or directly from SignatureActivity.getIntent for the stop
 * alone. Strokes are drawn with synthetic touch events. The outcome is then read back through
 * ManifestProvider or from the canvas's own signature data. ItemJobsTest also supplies idle,
 * waitFor and firstOf, so these tests depend on its helpers.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.ItemJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.SignatureAction;
import com.zenverix.mobile.amx.ui.widget.SignatureCanvas;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.entities.Stop;

/** Jobs that capture signatures, in demo mode at the first stop of the demo route. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest {

    /**
     * The stop arrived at in setUp; the tests use its internal id to open the screen and to read
     * back the saved signature and consignee.
     */
    private Stop _stop;

    @Before
    public void setUp() throws Exception {
        _stop = ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoMobileCastCredentials());
    }

    /** The stop menu "Signature" leads to the signature screen; signing and accepting saves it. */
    @Test
    public void captureStopSignature() throws Exception {
        Activity signing = openSignatureScreen();
        ((EditText) signing.findViewById(R.id.consignee_name)).setText("Jane Doe");
        sign(signing.findViewById(R.id.signature_canvas));
        signing.findViewById(R.id.accept_signature).performClick();
        idle();
        assertTrue(signing.isFinishing());
        // Reads from storage rather than from the screen, so this proves that accepting saved the
        // signature.
        Signature signature = new ManifestProvider().getSignature(_stop.getInternalStopId());
        assertNotNull(signature);
        assertTrue(signature.hasSignature());
        assertEquals("Jane Doe", new ManifestProvider().getStop(_stop.getInternalStopId()).getConsignee());
    }

    /**
     * "View receipt" on the signature screen saves the signature and opens the receipt. The
     * screen is opened for the stop alone, as SignatureAction does when the stop is the only item
     * to sign (the receipt button is offered only then).
     */
    @Test
    public void viewReceiptFromSignature() throws Exception {
        // An empty item list and an identity holding only the stop id open the screen for the stop
        // alone, the only case in which the receipt button is offered.
        Intent intent = SignatureActivity.getIntent(RuntimeEnvironment.getApplication(), _stop.getConsignee(),
                new java.util.ArrayList<>(), new QuantityItemIdentity(_stop.getInternalStopId(), null, null));
        Activity signing = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        idle();
        sign(signing.findViewById(R.id.signature_canvas));
        View receipt = signing.findViewById(R.id.view_receipt);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        receipt.performClick();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String target = report.getComponent().getClassName();
        // Either report screen is accepted, so the test does not depend on which one the receipt
        // action chooses.
        assertTrue(target, target.endsWith("ReportActivity") || target.endsWith("ReportListActivity"));
        assertTrue(new ManifestProvider().getSignature(_stop.getInternalStopId()).hasSignature());
    }

    /**
     * A signature stored while the open signature screen is in the background is shown on return
     * scaled to the canvas: a touch at the canvas's centre lands at the signature's centre.
     */
    @Test
    public void storedSignatureLoadedOnResumeFitsTheCanvas() throws Exception {
        QuantityItemIdentity identity = new QuantityItemIdentity(_stop.getInternalStopId(), null, null);
        Intent intent = SignatureActivity.getIntent(RuntimeEnvironment.getApplication(), _stop.getConsignee(),
                new java.util.ArrayList<>(), identity);
        ActivityController<SignatureActivity> signing = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
        idle();
        // Stores the signature directly after the screen is open, so the canvas can show it only
        // if it is reloaded.
        new ManifestManipulator().saveSignature(identity,
                new Signature(SignatureStrokeData.fromString("0 0 100 50|10 10|20 20|30 30|40 40|50 40|60 30|70 20")));
        // pause then resume drives the screen through onResume, where the stored signature is
        // expected to be reloaded.
        signing.pause().resume();
        idle();
        View canvas = signing.get().findViewById(R.id.signature_canvas);
        long t = SystemClock.uptimeMillis();
        // A touch down at the canvas centre, for example 200 by 100 for a 400 by 200 canvas,
        // becomes the last point in signature coordinates.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        Point point = ((SignatureCanvas) canvas).getSignatureData().getLastPoint();
        // The expected point is (50, 25), within one unit either way to allow for rounding in the
        // scaling; the point is in the failure message.
        assertTrue(point.toString(), Math.abs(point.x - 50) <= 1 && Math.abs(point.y - 25) <= 1);
    }

    /** Runs SignatureAction for the stop as the stop menus do, through item selection when it comes first. */
    private Activity openSignatureScreen() throws Exception {
        // A bare FragmentActivity is enough to host SignatureAction, which only needs an activity
        // to start the next screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new SignatureAction(host, _stop.getInternalStopId()).onClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        // When the stop has items to sign, SignatureAction opens item selection first instead of
        // the signature screen.
        if (next.getComponent().getClassName().endsWith("SignatureItemSelectionActivity")) {
            SignatureItemSelectionActivity selection = Robolectric.buildActivity(SignatureItemSelectionActivity.class, next).setup().get();
            idle();
            android.widget.ListView items = ItemJobsTest.firstOf(selection.findViewById(R.id.fragment_container), android.widget.ListView.class);
            // Clicks the first row, which the test expects to enable the forward button checked
            // below.
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
            idle();
            View sign = selection.findViewById(R.id.include_forward_button);
            assertTrue(sign.isEnabled());
            sign.performClick();
            // The forward button may start the signature screen only after posted work has run, so
            // this polls until a started activity is queued.
            ItemJobsTest.waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
            next = shadowOf(selection).getNextStartedActivity();
        }
        Activity signing = Robolectric.buildActivity(SignatureActivity.class, next).setup().get();
        idle();
        return signing;
    }

    /** Draws a stroke across the view as a finger would. */
    static void sign(View canvas) {
        // All events share the same down time t, and event times step by 10 ms so the canvas sees
        // a timed gesture.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten moves, each 15 right and 5 down from (10, 10); for example i = 10 gives (160, 60),
        // where the stroke is lifted at t + 200.
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 60, 0));
        idle();
    }
}
