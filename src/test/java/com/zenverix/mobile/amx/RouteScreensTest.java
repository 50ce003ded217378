/*
 * Walks one demo route through its five main screens in order, saving a PNG of each under
 * target/screens and checking that the toolbar, header, about button, fragment view and primary
 * button are laid out and visible. The screen list and the label list are parallel and read by the
 * same index. Each pass presses the primary button to reach the next screen, so both lists must
 * follow the route's own order. The activity helpers come from RouteJobsTest, and its
 * finishActivities runs after each test.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.RouteJobsTest.clickPrimary;
import static com.zenverix.mobile.amx.RouteJobsTest.fragment;
import static com.zenverix.mobile.amx.RouteJobsTest.startDemo;
import static com.zenverix.mobile.amx.RouteJobsTest.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The route screens show their parts. Walks a demo route through the main route
 * fragments, writes target/screens/&lt;Fragment&gt;.png of each and checks the parts are shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteScreensTest {

    @After
    public void tearDown() {
        // Finishes the activities the demo start opened, so no route screen carries over into the
        // next test.
        RouteJobsTest.finishActivities();
    }

    @Test
    public void routeScreensShowTheirParts() throws Exception {
        RouteActivity route = startDemo("DEMOMOBILECAST", "2");
        List<Class<? extends Fragment>> screens = Arrays.asList(LoadRouteFragment.class, StartRouteFragment.class,
                AtDepotFragment.class, InTransitFragment.class, AtStopFragment.class);
        // Expected primary button text for each screen, matched to screens by index.
        List<String> labels = Arrays.asList("Load route", "Start route", "Depart route", "Arrive stop", "Depart stop");

        for (int i = 0; i < screens.size(); i++) {
            // Blocks until the screen reached by the previous click is the current fragment; the
            // first pass waits for the load screen.
            waitForFragment(route, screens.get(i));
            Fragment screen = fragment(route);
            StartAppTest.writePng(route, new File("target/screens/" + screens.get(i).getSimpleName() + ".png"));

            assertShown(route.findViewById(R.id.toolbar));
            assertShown(route.findViewById(R.id.action_button_header));
            assertShown(route.findViewById(R.id.about));
            assertShown(screen.getView());
            assertTrue(screen.getView().getHeight() > 0);
            // The load screen has its own load button in place of the shared forward button.
            View primary = route.findViewById(i == 0 ? R.id.include_forward_button_loadroute : R.id.include_forward_button);
            assertShown(primary);
            assertEquals(labels.get(i), ((TextView) primary.findViewById(R.id.forward_button_text)).getText().toString());
            // This click is what lets the next waitForFragment succeed; nothing checks the screen
            // reached after the last click.
            clickPrimary(route);
        }
    }

    private static void assertShown(View view) {
        // A null, hidden or zero-sized view fails, and the view's toString goes into the failure
        // message.
        assertTrue(view + " shown", view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }
}
