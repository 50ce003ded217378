/*
 * Robolectric tests that check form behaviour: a stop form opening on screen, when a conditional
 * control applies, when a required answer or attachment is missing, the order controls are shown
 * in, photo compression to JPEG, and the date picker's Now button. Most tests build
 * FormControlInstance objects directly from questions made by the question helper, with no screen
 * involved. The photo and date tests drive real Android objects and wait for them through the
 * shared idle and waitFor helpers from ItemJobsTest.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.ItemJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.CompressImageTask;
import com.zenverix.mobile.amx.ui.widget.DateTimePickerDialog;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Jobs on forms, and the form and photo rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormJobsTest {

    /** A stop form row opens the form screen with the demo form's questions. */
    @Test
    public void stopFormOpens() throws Exception {
        // Arrives at a demo stop first, because the stop's survey assignments are looked up for
        // that stop and the first one is opened.
        Stop stop = ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoMobileCastCredentials());
        SurveyAssignment assignment = new ManifestProvider().getSurveyAssignmentsFor(PerformedAt.Stop, stop, true).get(0);
        SurveyActivity form = Robolectric.buildActivity(SurveyActivity.class,
                SurveyActivity.getIntent(RuntimeEnvironment.getApplication(), assignment, "Stop form")).setup().get();
        // The questions appear after the screen is set up, so the test waits until more than three
        // texts are visible before it reads them.
        ItemJobsTest.waitFor(() -> StartAppTest.visibleText(form).size() > 3);
        List<String> text = StartAppTest.visibleText(form);
        assertTrue(text.toString(), text.contains("Stop form") && text.contains("1. Was the product setup completely?"));
    }

    /** A control applies only while its parent's answer meets the condition. */
    @Test
    public void conditionDecidesWhetherAControlIsActive() {
        FormControlInstance parent = new FormControlInstance(question("1", null));
        // An empty condition leaves the child active even when a parent is given.
        assertTrue(new FormControlInstance(question("1.1", "")).isActive(parent));
        FormControlInstance child = new FormControlInstance(question("1.1", "==true"));
        // With no parent to test against, the conditional child counts as active.
        assertTrue(child.isActive(null));
        // The parent has no answer yet, so "==true" fails and the child is inactive.
        assertFalse(child.isActive(parent));
        // The test expects the upper-case answer "TRUE" to meet "==true".
        parent.getQuestionResponse().setValue("TRUE");
        assertTrue(child.isActive(parent));
        parent.getQuestionResponse().setValue("9");
        // The parent's answer 9 does not meet ">= 10", so the child is inactive; "<10" is met on
        // the next line.
        assertTrue(new FormControlInstance(question("1.1", ">= 10")).isActive(parent) == false);
        assertTrue(new FormControlInstance(question("1.1", "<10")).isActive(parent));
        // "!=9.0" fails against the answer "9", so the values are compared as numbers: 9 equals
        // 9.0.
        assertTrue(new FormControlInstance(question("1.1", "!=9.0")).isActive(parent) == false);
        // An operand that is not a number leaves the child inactive rather than failing.
        assertFalse(new FormControlInstance(question("1.1", ">abc")).isActive(parent));
    }

    /** A required answer or a required attachment that is missing blocks the form. */
    @Test
    public void requiredAnswerAndAttachment() {
        Question required = question("1", null);
        required.setResponseRequired(true);
        FormControlInstance answer = new FormControlInstance(required);
        assertTrue(answer.isMissingRequiredData());
        answer.getQuestionResponse().setValue("yes");
        assertFalse(answer.isMissingRequiredData());
        required.setAttachmentRequired(true);
        // Once an attachment is also required, an answer alone is no longer enough.
        assertTrue(answer.isMissingRequiredData());
        answer.getQuestionResponse().setAttachmentPath("/x/photo.jpg");
        assertFalse(answer.isMissingRequiredData());
        // A plain FormControl with no required answer or attachment never blocks the form.
        assertFalse(new FormControlInstance(new FormControl()).isMissingRequiredData());
    }

    /** Controls are shown parent first, then children, repetitions of a group kept together. */
    @Test
    public void controlsAreOrderedAsTheFormShowsThem() {
        FormControlInstance q2 = new FormControlInstance(question("2", null));
        FormControlInstance q10 = new FormControlInstance(question("10", null));
        FormControlInstance g1 = new FormControlInstance(question("1", null));
        FormControlInstance g1c2 = new FormControlInstance(question("1.2", null));
        FormControlInstance g1c1 = new FormControlInstance(question("1.1", null));
        FormControlInstance g1c1r1 = new FormControlInstance(question("1.1", null));
        g1c1r1.setRepetitionNumber(1);
        FormControlInstance g1c2r1 = new FormControlInstance(question("1.2", null));
        g1c2r1.setRepetitionNumber(1);
        // The list starts shuffled, so the sort alone must produce the expected order.
        List<FormControlInstance> list = new ArrayList<>(Arrays.asList(q10, g1c2r1, q2, g1c1r1, g1c2, g1, g1c1));
        Collections.sort(list, FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR);
        // Group 1 and all of its repetitions come before question 2, and 10 sorts after 2 by
        // number rather than as text.
        assertEquals(Arrays.asList(g1, g1c1, g1c2, g1c1r1, g1c2r1, q2, q10), list);
    }

    /** A photo is compressed to a JPEG in Images/ within 3 MB. */
    @Test
    public void photoIsCompressedToJpeg() throws Exception {
        // A 2400 by 1600 gradient is drawn so the image has real content to compress instead of a
        // single flat colour.
        Bitmap photo = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 2400, 1600, Color.BLUE, Color.YELLOW, Shader.TileMode.CLAMP));
        new Canvas(photo).drawRect(0, 0, 2400, 1600, paint);
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // Saved as a lossless PNG, the source is not yet a JPEG, so the JPEG header checked
            // below has to come from the task.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CompressImageTask task = new CompressImageTask(Uri.fromFile(source));
        task.execute();
        // The task runs in the background, so the test waits for FINISHED before calling get().
        ItemJobsTest.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        File result = task.get();
        assertNotNull(result);
        // 3072 * 1024 bytes is 3,145,728, that is 3 MB.
        assertTrue(result.length() > 0 && result.length() <= 3072 * 1024);
        try (FileInputStream in = new FileInputStream(result)) {
            // Every JPEG file starts with the two bytes 0xFF 0xD8.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    /** A date question answered with Now, then a changed minute, keeps today's date and the current hour. */
    @Test
    public void dateAnswerNowThenMinuteKeepsNow() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Date[] answer = new Date[1];
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The old answer is in 2020, 12 hours away from the current hour. If Now were ignored,
        // both the year and the hour asserted below would differ.
        Date old = new GregorianCalendar(2020, Calendar.JANUARY, 1, (hour + 12) % 24, 0).getTime();
        DateTimePickerDialog dialog = new DateTimePickerDialog(host, "When", old, date -> answer[0] = date);
        dialog.show();

        dialog.findViewById(R.id.nowButton).performClick();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // Moves the minute forward one step, wrapping 59 to 0, so the hour set by Now stays as it
        // is.
        picker.setMinute((picker.getMinute() + 1) % 60);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Calendar got = Calendar.getInstance();
        got.setTime(answer[0]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), got.get(Calendar.YEAR));
        assertEquals(hour, got.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Builds a question from a dotted number. For "1.1" the last dot is at index 1, so the parent
     * is "1" and the sequence is 1. For "10" there is no dot, so the parent is null and the
     * sequence is 10. A last part that is not a number makes parseInt throw.
     */
    private static Question question(String fullSequence, String condition) {
        Question question = new Question();
        int dot = fullSequence.lastIndexOf('.');
        question.setParentSequence(dot < 0 ? null : fullSequence.substring(0, dot));
        question.setSequence(Integer.parseInt(fullSequence.substring(dot + 1)));
        question.setCondition(condition);
        question.setType(FormControl.Type.Question);
        return question;
    }
}
