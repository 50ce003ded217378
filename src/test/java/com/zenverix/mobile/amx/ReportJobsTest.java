/*
 * These Robolectric jobs check a demo stop's delivery receipt: they arrive at the first stop, open
 * its receipt from the stop details menu, wait for the report page, then print or e-mail it. Setup
 * and waiting come from MessagingJobsTest's helpers (app, demoRoute, launch, waitUntil). Printing
 * and e-mailing first need reportHtml, which waits for the page to load, and then
 * renderedPageSize. Two tests feed state answers straight to a PrinterState_ExPCL subclass and
 * start no activity.
 */
package com.zenverix.mobile.amx;

import static com.zenverix.mobile.amx.MessagingJobsTest.app;
import static com.zenverix.mobile.amx.MessagingJobsTest.demoRoute;
import static com.zenverix.mobile.amx.MessagingJobsTest.launch;
import static com.zenverix.mobile.amx.MessagingJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.hardware.print.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

import welvatro.printer.configuration.expcl.PrinterState_ExPCL;

/**
 * Delivery receipt, printing and e-mailing it, in demo mode at an arrived stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    @Test
    public void viewReceiptFromStopMenuShowsThatStopsReceipt() throws Exception {
        // The receipt menu item is offered only at an arrived stop, as the last test checks, so
        // the route is departed and its first stop arrived at first.
        Stop stop = arriveAtFirstStop();

        ReportActivity report = openReceipt(stop);
        String html = reportHtml(report);

        // Any of three markup markers passes, whatever the letter case of the html tag.
        assertTrue(html, html.contains("<html") || html.contains("<HTML") || html.contains("<table"));
        // The page must carry this stop's location ID, so it is this stop's receipt and not
        // another's.
        assertTrue(html, html.contains(stop.getLocation().getId()));
    }

    @Test
    public void printReceiptGoesToSystemPrintingAndReportsPrinted() throws Exception {
        ReportActivity report = openReceipt(arriveAtFirstStop());
        // Wait for the report page and give the WebView a rendered page's size before printing
        // from it.
        reportHtml(report);
        renderedPageSize(report);
        // The success toast names the first template the provider returns, the single demo
        // template.
        PrintTemplate template = new com.zenverix.mobile.amx.businesslogic.ManifestProvider().getPrintTemplates().get(0);

        assertTrue(shadowOf(report).clickMenuItem(R.id.print_report));
        // The assertion after the wait shows the actual toast if the wait ran out.
        waitUntil(() -> app().getString(R.string.print_success, template.getName()).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(app().getString(R.string.print_success, template.getName()), ShadowToast.getTextOfLatestToast());
        // No Bluetooth printer is paired here, so the system print framework is the printer chosen.
        assertEquals("AndroidPrintingFrameworkPrinter", Printer.createPrinter(report, null).getClass().getSimpleName());
    }

    /** A printer's state answer reads a starred counter past the 32-bit range whole. */
    @Test
    public void printerStateReadsACounterPastTheIntRange() {
        // The local subclass reaches the inherited parse_long through count() and registers
        // "*Count" as a name to read.
        class CounterState extends PrinterState_ExPCL {
            CounterState() {
                m_Query = "?";
                addName("*Count", "Count");
            }

            long count() {
                return parse_long("*Count");
            }
        }
        CounterState state = new CounterState();
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so the counter fits only if it is
        // parsed as a long.
        state.update("*Count:5000000000");

        assertEquals(5000000000L, state.count());
    }

    /** A starred line without a colon in a printer's state answer is passed over; the others are read. */
    @Test
    public void printerStateSkipsAStarredLineWithoutAColon() {
        // An instance initializer sets the inherited fields, as the constructor does in the test
        // above.
        PrinterState_ExPCL state = new PrinterState_ExPCL() {
            {
                m_Query = "?";
                addName("*Battery", "Battery");
            }
        };
        // The answer is two CRLF-separated lines, and the second, "*OK", has no colon; the first
        // must still be read as "Good".
        state.update("*Battery:Good\r\n*OK");

        assertEquals("Good", state.queryResult("*Battery"));
    }

    @Test
    public void emailReceiptOpensMailChooserWithAttachment() throws Exception {
        ReportActivity report = openReceipt(arriveAtFirstStop());
        reportHtml(report);
        renderedPageSize(report);

        assertTrue(shadowOf(report).clickMenuItem(R.id.email_report));
        // Wait until the e-mail action has started an activity before taking it.
        waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertNotNull("no chooser; toast: " + ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent, which must send several streams and carry at
        // least one attachment.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 0);
    }

    @Test
    public void receiptIsOfferedOnlyAtAnArrivedStop_andAMissingTemplateShowsTheError() throws Exception {
        demoRoute(true);
        // The route is only loaded, not departed, so this stop is not arrived at and its menu has
        // no receipt item.
        Stop next = new ManifestProvider().getCurrentOrNextStop();
        StopDetailsActivity details = launch(StopDetailsActivity.class, StopDetailsActivity.getIntent(app(), next.getInternalStopId()));
        assertNull(shadowOf(details).getOptionsMenu().findItem(R.id.view_receipt));

        // A template with key 999 is opened directly; an error toast is expected and no page may
        // be loaded.
        PrintTemplate missing = new PrintTemplate(new PrimaryKey(999), "NOPE", new PrimaryKey(999), null);
        ReportActivity report = launch(ReportActivity.class, ReportActivity.getIntent(app(), new StopIdentity(next.getInternalStopId()), missing));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A null last load means the WebView was never given report HTML.
        assertNull(shadowOf(findWebView(report)).getLastLoadDataWithBaseURL());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Stop arriveAtFirstStop() throws Exception {
        Route route = demoRoute(true);
        ManifestManipulator manipulator = new ManifestManipulator();
        // Departing the route makes getCurrentOrNextStop return the first stop to arrive at.
        manipulator.departRoute(route, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        Stop stop = new ManifestProvider().getCurrentOrNextStop();
        manipulator.arriveStop(stop, new Date(), DataQuality.Unknown, ManifestChangeSource.User);
        // The stop is read again after arriving rather than returning the object fetched before
        // the arrival.
        return new ManifestProvider().getStop(stop.getInternalStopId());
    }

    /** Stop details menu "View receipt": one demo template, so the report opens directly. */
    private static ReportActivity openReceipt(Stop stop) {
        StopDetailsActivity details = launch(StopDetailsActivity.class, StopDetailsActivity.getIntent(app(), stop.getInternalStopId()));
        assertTrue(shadowOf(details).clickMenuItem(R.id.view_receipt));
        // The started intent may be recorded on the activity or on the application, so both are
        // checked.
        Intent next = shadowOf(details).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        return launch(ReportActivity.class, next);
    }

    private static String reportHtml(ReportActivity report) {
        ShadowWebView web = shadowOf(findWebView(report));
        // The shadow's last load stays null until the activity hands the WebView its page.
        waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertNotNull("no report loaded; toast: " + ShadowToast.getTextOfLatestToast(), web.getLastLoadDataWithBaseURL());
        // data is the HTML string passed to loadDataWithBaseURL.
        return web.getLastLoadDataWithBaseURL().data;
    }

    /** Robolectric's WebView renders no page and measures 0x0; give it the size a rendered receipt has. */
    private static void renderedPageSize(ReportActivity report) {
        findWebView(report).setMinimumWidth(400);
        findWebView(report).setMinimumHeight(600);
    }

    private static WebView findWebView(ReportActivity report) {
        return report.findViewById(R.id.report_web_view);
    }
}
