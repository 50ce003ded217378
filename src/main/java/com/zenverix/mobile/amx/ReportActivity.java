/*
 * Shows a report for one stop and print template, both passed as parcelable extras that getIntent
 * writes and onCreateFragment reads back under the same keys before handing them to
 * ReportFragment. The options menu drops its email entry when route rules turn email reports off.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.StopIdentity;

/**
 * Activity for generating a report for a stop with a template.
 */
public class ReportActivity extends SingleFragmentActivity {

    /**
     * Both keys are shared by getIntent and onCreateFragment, so changing one string without the
     * other loses that extra.
     */
    private static final String EXTRA_REPORT_STOP_IDENTITY = "com.zenverix.mobile.amx.StopIdentity";
    private static final String EXTRA_TEMPLATE = "com.zenverix.mobile.amx.Template";

    public static Intent getIntent(Context context, StopIdentity stopIdentity, PrintTemplate template) {

        return new Intent(context, ReportActivity.class)
                .putExtra(EXTRA_REPORT_STOP_IDENTITY, stopIdentity)
                .putExtra(EXTRA_TEMPLATE, template);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState) {

        // An extra that was never put reads back as null and is passed on as null.
        return ReportFragment.create((StopIdentity) getIntent().getParcelableExtra(EXTRA_REPORT_STOP_IDENTITY),
                (PrintTemplate) getIntent().getParcelableExtra(EXTRA_TEMPLATE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(com.zenverix.mobile.amx.lib.R.menu.fragment_report, menu);

        // The menu is inflated fresh on each call, so the email item is removed again each time
        // the rule is off.
        if (!RouteRules.isEmailReportEnabled()) {
            menu.removeItem(com.zenverix.mobile.amx.lib.R.id.email_report);
        }

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
