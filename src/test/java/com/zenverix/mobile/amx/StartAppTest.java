/*
 * Launches Main, walks the chain of started activities with follow, then prints the visible text
 * of the last screen and renders it to a PNG before asserting which screen it is. visibleText and
 * writePng both add the latest dialog when it is showing, so a dialog over the screen appears in
 * the output. The native graphics mode makes drawing to a Canvas produce real pixels, which
 * writePng relies on.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches Main as the launcher does on a fresh install, follows the activities it
 * starts, prints the visible text of the screen it reaches and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startFromMainReachesTheSplashFirstStartStep() throws Exception {
        Activity activity = follow(new Intent(Intent.ACTION_MAIN).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), Main.class));
        List<String> text = visibleText(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String line : text) {
            System.out.println("  " + line);
        }
        writePng(activity, new File("target/start.png"));
        assertTrue(activity instanceof SplashScreenActivity || activity instanceof EnvironmentSettingsActivity);
    }

    /** Starts the activity of the intent and each one that it starts in turn; returns the last. */
    static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        // At most ten activities are followed, so a chain of restarts cannot hang the test; the
        // loop ends early once nothing more is started.
        for (int i = 0; i < 10 && intent != null; i++) {
            // The class comes from the intent's component name, so each followed intent has to
            // name its target class.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no component, started by an activity that is still running, is not
            // followed; the current activity is returned as the result.
            if (intent != null && !activity.isFinishing() && intent.getComponent() == null) {
                intent = null;
            }
        }
        return activity;
    }

    static List<String> visibleText(Activity activity) {
        List<String> text = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text);
        // Only the most recent dialog is looked at, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text;
    }

    private static void collect(View view, List<String> text) {
        // A hidden view ends the descent, so nothing inside an INVISIBLE or GONE group is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected; views with empty text add no
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap rejects zero, which a decor view
        // that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // Centres the dialog over the screen image; for example, a 1080-wide bitmap and an
            // 800-wide dialog shift it (1080 - 800) / 2 = 140 px right.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Creates the target directory when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
