package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.base.entities.DriverStats;

public class DriverStatsActivity extends SingleFragmentActivity {
    /**
     * The key is prefixed with the class name so this extra cannot clash with extras from other
     * activities.
     */
    private static final String EXTRA_DRIVER_STATS = DriverStatsActivity.class.getName() + ".DriverStats";

    /**
     * Creates an intent that shows the given driver stats.
     * @param context The context starting the activity
     * @param stats Driver stats
     * @return Intent
     */
    public static Intent getIntent(Context context, DriverStats stats) {
        Intent intent = new Intent(context, DriverStatsActivity.class);
        intent.putExtra(EXTRA_DRIVER_STATS, stats);
        return intent;
    }

    /**
     * Our UI is a single fragment.
     * @param ignored Bundle passed in from onCreate that we do nothing with here.
     * @return Fragment to display
     */
    @Override
    protected Fragment onCreateFragment(Bundle ignored) {
        Intent intent = getIntent();
        // Reads the DriverStats that getIntent put under this key; the value is null if the
        // activity was started without that extra.
        DriverStats stats = intent.getParcelableExtra(EXTRA_DRIVER_STATS);
        return DriverStatsFragment.create(stats);
    }
}
