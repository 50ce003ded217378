/*
 * Robolectric tests check that two equipment actions, "Update equipment" and "Drop/hook trailer",
 * open their screens in the long-haul demo. setUp places the app at the demo route's first stop
 * and makes a bare FragmentActivity to click the actions on. The start helper takes the activity
 * intent the host recorded, asserts its target class and builds that screen from it, so each
 * screen runs with the extras the action gave it.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.ItemJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.TrailerDropHookAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;

import java.util.List;

/** Equipment jobs in the long-haul demo, at the first stop of its route. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobsTest {

    /**
     * The host that each action is clicked on; its shadow records the activity the action starts.
     */
    private FragmentActivity _host;

    @Before
    public void setUp() throws Exception {
        // Every test needs a trip at a stop, so arrival happens before the host is created.
        ItemJobsTest.arriveAtDemoStop(DemoFactory.createDemoLongHaulCredentials());
        _host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** "Update equipment" opens the equipment list; "New item" offers the add dialog with the demo's equipment types. */
    @Test
    public void updateEquipmentAddsEquipment() throws Exception {
        // The action only records a start intent; start() turns it into a running screen.
        new UpdateEquipmentAction(_host).onClick();
        Activity screen = start(UpdateEquipmentActivity.class);
        shadowOf(screen).clickMenuItem(R.id.menu_new_item);
        idle();
        // "EQ_TYPE1 - TYPE1" is how the demo's equipment type is listed in the add dialog.
        assertTrue(StartAppTest.visibleText(screen).contains("EQ_TYPE1 - TYPE1"));
        // The add dialog is a fragment found by its "ADDEQUIPMENTDIALOG" tag.
        assertNotNull(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("ADDEQUIPMENTDIALOG"));
    }

    /** "Drop/hook trailer" opens the drop/hook screen with the trip's (empty) trailer list. */
    @Test
    public void dropHookTrailer() throws Exception {
        new TrailerDropHookAction(_host).onClick();
        Activity screen = start(EquipmentDropHookActivity.class);
        List<String> text = StartAppTest.visibleText(screen);
        // text.toString() is the failure message, so a failed match prints everything that was
        // visible; "No trailers are assigned" shows that the trip has no trailers at the start.
        assertTrue(text.toString(), text.contains("Drop/hook trailer") && text.contains("No trailers are assigned to this trip."));
    }

    private <T extends Activity> T start(Class<T> type) {
        // getNextStartedActivity takes the oldest recorded intent, so it is the one started by the
        // action just clicked.
        Intent intent = shadowOf(_host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // idle lets the screen's startup work finish before the test reads its text.
        idle();
        return screen;
    }
}
