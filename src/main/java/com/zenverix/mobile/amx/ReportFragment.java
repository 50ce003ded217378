/*
 * Shows one generated report (a print template applied to a stop) in a WebView, and from the
 * options menu either prints it or sends it by email. On first creation the arguments hold only
 * the stop and the template, so onViewCreated starts a GenerateReportTask; its onReportCreated
 * callback loads the HTML and copies it into the arguments, so a later view creation shows it
 * without generating again. For print and email, the WebView is measured to its full content size
 * and drawn into a bitmap, which is handed to the matching task together with a print adapter or
 * the HTML. The task callbacks report progress and failures as toasts naming the template.
 */
package com.zenverix.mobile.amx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.GenerateReportTask;
import com.zenverix.mobile.amx.tasks.PrintReportTask;
import com.zenverix.mobile.amx.tasks.SendReportTask;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.StopIdentity;

/**
 * Acts as the listener for all three report tasks it starts, so each task reports back through the
 * callbacks below.
 */
public class ReportFragment extends Fragment
    implements GenerateReportTask.IGenerateReportListener,
               PrintReportTask.IPrintReportListener,
               SendReportTask.ISendReportListener
{
    private static final String ARG_STOP_IDENTITY = "com.zenverix.mobile.amx.StopIdentity";
    /**
     * Filled only after a report is generated, so a recreated fragment can reuse the HTML rather
     * than generating it again.
     */
    private static final String ARG_HTML = "com.zenverix.mobile.amx.html";
    private static final String ARG_TEMPLATE = "com.zenverix.mobile.amx.Template";

    private StopIdentity _stopIdentity;
    private PrintTemplate _template;
    private WebView _webView;
    /**
     * Null or empty means no report is available yet and onViewCreated will start generation;
     * after a failure it holds the escaped error text instead.
     */
    private String _html;

    public static ReportFragment create(StopIdentity stopIdentity, PrintTemplate template)
    {
        ReportFragment fragment = new ReportFragment();

        Bundle args = new Bundle();
        // Both values are parcelled into the arguments bundle, which the framework keeps across
        // recreation, and onCreate reads them back from there.
        args.putParcelable(ARG_STOP_IDENTITY, stopIdentity);
        args.putParcelable(ARG_TEMPLATE, template);
        fragment.setArguments(args);
        return fragment;
    }

    public ReportFragment()
    {
    }

    @Override
    public void onReportCreated(String html)
    {
        // Copying the HTML into the arguments lets onCreate restore it from the bundle if the
        // fragment is rebuilt, avoiding a second generation task.
        getArguments().putString(ARG_HTML, html);
        _html = html;

        // A null base URL with about:blank as the history URL loads the string directly, decoding
        // it as UTF-8 HTML.
        _webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
    }

    @Override
    public void onReportError(String message)
    {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // The message is HTML-escaped but not loaded now; because the instance is retained, a
        // later onViewCreated finds this non-empty _html and shows it instead of retrying
        // generation.
        _html = TextUtils
            .htmlEncode(getActivity().getString(R.string.failed_to_generate_report, _template.getName(), message));
    }

    @Override
    public void onPrintReportStarted()
    {
        Toast.makeText(getActivity(), getActivity().getString(R.string.printing, _template.getName()),
                       Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReportPrinted()
    {
        Toast.makeText(getActivity(), getActivity().getString(R.string.print_success, _template.getName()),
                       Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPrintReportError(String message)
    {
        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_to_print, _template.getName(), message),
                       Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSendReportError(String message)
    {
        Toast.makeText(getActivity(),
                       getActivity().getString(R.string.failed_to_send_report, _template.getName(), message),
                       Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This must run before any WebView is created, so that draw() in onOptionsItemSelected
        // renders the whole document rather than only the visible part.
        WebView.enableSlowWholeDocumentDraw();

        _stopIdentity = getArguments().getParcelable(ARG_STOP_IDENTITY);
        _template = getArguments().getParcelable(ARG_TEMPLATE);
        // Null on first creation, because create() does not store any HTML.
        _html = getArguments().getString(ARG_HTML);

        // Without this, the print and email menu items would never be routed to
        // onOptionsItemSelected here.
        setHasOptionsMenu(true);

        // Hold onto this fragment instance even when the activity is destroyed/recreated
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

       _webView = view.findViewById(R.id.report_web_view);
       WebSettings settings = _webView.getSettings();
       // The generated report page may rely on scripts, so JavaScript is switched on before any
       // HTML is loaded.
       settings.setJavaScriptEnabled(true);
       if (TextUtils.isEmpty(_html))
       {
           new GenerateReportTask(getActivity(), this, _stopIdentity, _template).execute();
       }
       else
       {
           _webView.loadDataWithBaseURL(null, _html, "text/html", "utf-8", "about:blank");
       }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.print_report || itemId == R.id.email_report)
        {
            // An UNSPECIFIED spec with size 0 lets the WebView report its full content size rather
            // than the size of its container.
            _webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Laying the view out at its measured size keeps the top-left corner where it is and
            // grows it to the full content, so draw() covers every part.
            _webView.layout(_webView.getLeft(), _webView.getTop(), _webView.getLeft() + _webView.getMeasuredWidth(),
                            _webView.getTop() + _webView.getMeasuredHeight());

            _webView.setDrawingCacheEnabled(true);
            _webView.buildDrawingCache();
            // ARGB_8888 uses 4 bytes per pixel, so for example a 1080 x 6000 page needs about 25.9
            // MB.
            Bitmap b = Bitmap.createBitmap(_webView.getMeasuredWidth(), _webView.getMeasuredHeight(),
                                           Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);
            _webView.draw(c);

            if (itemId == R.id.print_report)
            {
                // The job name shown by the system print service is the app name followed by "
                // Document".
                String jobName = getString(com.zenverix.mobile.base.logging.R.string.app_name) + " Document";
                PrintDocumentAdapter printAdapter = _webView.createPrintDocumentAdapter(jobName);
                new PrintReportTask(getActivity(), this, _template.getName(), b, printAdapter).execute();
                return true;
            }
            else if (itemId == R.id.email_report)
            {
                // The email path gets both the rendered bitmap and the HTML text.
                new SendReportTask(getActivity(), this, b, _html).execute();
                return true;
            }
        }

        // Any other item is left to the activity or other fragments.
        return false;
    }
}
