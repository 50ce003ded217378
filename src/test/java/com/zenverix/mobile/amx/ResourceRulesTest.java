/*
 * Checks rules that live in resources rather than code. The first test checks that each route
 * string's trip alias takes the same format arguments and that TextAliasHelper returns it when the
 * alias is Trip. The second checks that the demo launcher lists the available demo modes with
 * names and summaries indexed by DemoMode ordinal, and that Begin opens the route screen in demo
 * mode. The third checks that the night mode menu item switches the theme, seen through a theme
 * attribute that resolves to another resource. setUp and tearDown reset the configuration
 * singletons and make AsyncTask run inline, so one test's settings do not leak into the next.
 */
package com.zenverix.mobile.amx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.DemoMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rules the resources carry: trip aliases, the demo launcher's list and the night theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {

    /**
     * Matches Java format specifiers with an optional argument index, flags, width, precision and
     * a conversion letter. For example, "%1$s of %2$d" yields %1$s and %2$d, and "%.1f" is matched
     * whole.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?([a-zA-Z])");

    @Before
    public void setUp() {
        // An environment is set before each test, taking the first one the application lists,
        // because the configuration singleton outlives the per-test Application.
        ConfigurationManager.getInstance().setProductEnvironment(ZenverixApplication.getInstance().getEnvironments()[0]);
        // AsyncTasks run on the calling thread, so work they start has finished before the next
        // line of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        new ManifestManipulator().terminateSession();
        // Restores the Route alias and the default theme, because the tests change both in the
        // shared ConfigurationManager.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ROUTEALIAS", "Route"), false);
        ConfigurationManager.getInstance().setApplicationTheme(null);
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void everyTripAliasFormatsWithTheArgumentsOfItsRouteString() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TextAliasHelper helper = TextAliasHelper.getInstance();
        // The private route-to-trip map is read by reflection; its keys are route string ids and
        // its values are the matching trip string ids.
        Field field = TextAliasHelper.class.getDeclaredField("_routeResourceMap");
        field.setAccessible(true);
        SparseIntArray map = (SparseIntArray) field.get(helper);
        assertTrue(map.size() > 0);

        // With the alias set to Trip, helper.getString should resolve each route id to its mapped
        // trip id.
        ConfigurationManager.getInstance().updateUserSettings(Collections.singletonMap("ROUTEALIAS", "Trip"), false);
        for (int i = 0; i < map.size(); i++) {
            int routeId = map.keyAt(i);
            int tripId = map.valueAt(i);
            String name = context.getResources().getResourceEntryName(routeId);
            // Arguments are derived from the route string, so the trip string must accept the same
            // kinds in the same order.
            Object[] args = argumentsFor(context.getString(routeId));
            // Compares the placeholder lists exactly, so a reordered, retyped or missing specifier
            // in the trip text fails with the resource name.
            assertEquals(name, placeholders(context.getString(routeId)), placeholders(context.getString(tripId)));
            // Formatting the trip resource directly and through the helper must give the same text
            // with the same arguments.
            assertEquals(name, context.getString(tripId, args), helper.getString(routeId, args));
        }
    }

    @Test
    public void demoLauncherListsTheModesInDemoModeOrderAndBeginLogsOn() throws Exception {
        // Demo entered as the app enters it; the log on screen's onCreate then hands over to the launcher.
        new ManifestManipulator().requestLogOn(DemoFactory.createDemoMobileCastCredentials());
        LogOnActivity logOn = Robolectric.buildActivity(LogOnActivity.class).create().get();
        Intent launcherIntent = shadowOf(logOn).getNextStartedActivity();
        assertEquals(DemoLauncher.class.getName(), launcherIntent.getComponent().getClassName());

        DemoLauncher launcher = Robolectric.buildActivity(DemoLauncher.class, launcherIntent).setup().get();
        ListView list = launcher.findViewById(R.id.demo_modes);
        DemoMode[] modes = ZenverixApplication.getInstance().getProductFamily().getConfiguration().getAvailableDemoModes();
        String[] names = launcher.getResources().getStringArray(R.array.demo_modes);
        String[] summaries = launcher.getResources().getStringArray(R.array.demo_modes_summary);
        // The name and summary arrays are indexed by DemoMode ordinal, so each must have one entry
        // for every enum value, not only for the available modes.
        assertEquals(DemoMode.values().length, names.length);
        assertEquals(DemoMode.values().length, summaries.length);
        // The adapter lists only the modes the product family makes available, in the order that
        // configuration returns them.
        assertEquals(modes.length, list.getAdapter().getCount());
        for (int i = 0; i < modes.length; i++) {
            String shown = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
            // Each row's text must start with the mode's name and end with its summary, both
            // looked up by ordinal.
            assertTrue(shown, shown.startsWith(names[modes[i].ordinal()]));
            assertTrue(shown, shown.endsWith(summaries[modes[i].ordinal()]));
        }

        int finalMile = java.util.Arrays.asList(modes).indexOf(DemoMode.FinalMile);
        // The click goes to the adapter's listener and setItemChecked marks the list's checked
        // position; both are set before Begin reads the choice.
        list.performItemClick(list.getChildAt(finalMile), finalMile, finalMile);
        list.setItemChecked(finalMile, true);
        launcher.findViewById(R.id.begin).performClick();
        // Idling the main looper lets the Begin click's posted work run before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RouteActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ConfigurationManager.getInstance().isDemo());
    }

    @Test
    public void nightModeMenuItemSwitchesToTheDarkTheme() {
        ActivityController<LogOnActivity> controller = Robolectric.buildActivity(LogOnActivity.class).setup();
        // The light theme's resolved icon name is recorded so the dark theme can be shown to
        // resolve the same attribute to a different resource.
        String lightIcon = resolvedName(controller.get(), R.attr.atStopIcon);

        MenuItem nightMode = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.toggle_night_mode);
        controller.get().onOptionsItemSelected(nightMode);
        // Idling lets the theme change and whatever it posts finish before the assertions read the
        // activity the controller now holds.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ZenverixDark", ConfigurationManager.getInstance().getApplicationTheme());
        LogOnActivity recreated = controller.get();
        assertNotEquals(lightIcon, resolvedName(recreated, R.attr.atStopIcon));
        // The menu item must also show as checked once the dark theme is applied.
        assertTrue(shadowOf(recreated).getOptionsMenu().findItem(R.id.toggle_night_mode).isChecked());
    }

    private static String resolvedName(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolves references through to the final resource and asserts the theme defines the
        // attribute at all.
        assertTrue(context.getTheme().resolveAttribute(attr, value, true));
        return context.getResources().getResourceEntryName(value.resourceId);
    }

    private static List<String> placeholders(String text) {
        // Specifiers are returned in the order they appear in the text, and the list is empty for
        // text with none.
        List<String> found = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }

    /** One argument of the kind each placeholder asks for. */
    private static Object[] argumentsFor(String text) {
        List<Object> args = new ArrayList<>();
        for (String p : placeholders(text)) {
            // The conversion letter is lowercased so that upper case forms such as %X or %S are
            // matched the same as %x and %s.
            char kind = Character.toLowerCase(p.charAt(p.length() - 1));
            // Integer conversions get 7, floating ones get 7.5, and every other letter gets a
            // string. For example, "%1$s stops, %2$d left" gives "seven" and 7.
            args.add(kind == 'd' || kind == 'x' ? (Object) 7 : kind == 'f' ? (Object) 7.5 : (Object) "seven");
        }
        return args.toArray();
    }
}
