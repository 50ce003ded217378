/*
 * Lists the available print templates for one stop and opens the chosen one as a report. A phone
 * layout has only the list, and choosing a template starts ReportActivity. A wider layout also has
 * a detail container, and choosing a template swaps a ReportFragment into it. The stop identity
 * comes from the launching intent and is passed along with every selection.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.StopIdentity;

public class ReportListActivity extends BaseActivity
    implements ReportListFragment.ITemplateSelectedListener
{
    /**
     * Same string as ReportFragment's stop-identity argument key, though each class reads only its
     * own bundle.
     */
    private static final String EXTRA_REPORT_STOP_IDENTITY = "com.zenverix.mobile.amx.StopIdentity";

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    /**
     * Set once in onCreate from the layout; false means phone layout, where reports open in their
     * own activity.
     */
    private boolean _twoPane;

    /**
     * Static factory for the launch intent. It is distinct from Activity.getIntent(), which
     * onTemplateSelected uses to read this extra back.
     */
    public static Intent getIntent(Context context, StopIdentity stopIdentity)
    {
        return new Intent(context, ReportListActivity.class).putExtra(EXTRA_REPORT_STOP_IDENTITY, stopIdentity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _toolbarHelper.onCreate(toolbar);

        // The layout chosen for the screen size decides the mode; only the two-pane layout
        // contains this container.
        if (findViewById(R.id.report_detail_container) != null)
        {
            // If the detail container view is present, then the activity is in two-pane mode.
            _twoPane = true;

            // In two-pane mode, list items should be given the 'activated' state when touched.
            ReportListFragment fragment =
                (ReportListFragment)getSupportFragmentManager().findFragmentById(R.id.report_list);
            // The list fragment must be declared in the layout under R.id.report_list, or the
            // lookup returns null before this call.
            fragment.enableActivateOnItemClick();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (_twoPane)
        {
            // In two-pane mode the activity inflates the report's print/email menu, and
            // ReportFragment receives those item clicks through its own options-menu handling.
            getMenuInflater().inflate(R.menu.fragment_report, menu);
            _toolbarHelper.onCreateOptionsMenu(menu);
            return true;
        }
        else
        {
            return _toolbarHelper.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar helper gets the first chance to handle the item.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onTemplateSelected(PrintTemplate template)
    {
        if (_twoPane)
        {
            ReportFragment fragment =
                ReportFragment.create((StopIdentity)getIntent().getParcelableExtra(EXTRA_REPORT_STOP_IDENTITY),
                                      template);
            // Each selection replaces the fragment in the container, so only one report is shown
            // at a time.
            getSupportFragmentManager().beginTransaction().replace(R.id.report_detail_container, fragment).commit();
        }
        else
        {
            // In phone mode the report opens in its own screen, with the same stop and the chosen
            // template.
            startActivity(
                ReportActivity.getIntent(this, (StopIdentity)getIntent().getParcelableExtra(EXTRA_REPORT_STOP_IDENTITY),
                                         template));
        }
    }
}
