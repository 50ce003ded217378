/*
 * Opens reports for a stop. With exactly one print template it goes straight to that report;
 * otherwise it shows the report list.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.ReportActivity;
import com.zenverix.mobile.amx.ReportListActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;

import java.util.List;

public class ViewReportsAction extends Action
{
    private final Stop _stop;

    public ViewReportsAction(Context context)
    {
        // Without a stop argument, the action uses the current or next stop, looked up when it is
        // constructed rather than when it is clicked.
        this(context, new ManifestProvider().getCurrentOrNextStop());
    }

    public ViewReportsAction(Context context, Stop stop)
    {
        super(context, R.string.view_reports);
        _stop = stop;
    }

    @Override
    public void onClick()
    {
        List<PrintTemplate> templates = (new ManifestProvider()).getPrintTemplates();

        // A null stop gives a null identity, so the reports open without a stop.
        StopIdentity stopIdentity = _stop == null ? null : new StopIdentity(_stop.getInternalStopId());
        Intent intent;
        // Exactly one template opens that report directly; zero or several templates show the list
        // instead.
        if(templates.size() == 1)
            intent = ReportActivity.getIntent(getContext(), stopIdentity, templates.get(0));
        else
            intent = ReportListActivity.getIntent(getContext(), stopIdentity);
        getContext().startActivity(intent);
    }
}
