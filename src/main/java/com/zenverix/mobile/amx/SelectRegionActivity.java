/*
 * Shows a region picker fragment, pre-selecting the region key passed in, and returns the chosen
 * region's server key to the caller with RESULT_OK.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Region;

public class SelectRegionActivity extends SingleFragmentActivity
    implements SelectRegionFragment.OnRegionSelectedListener
{
    /**
     * One key serves both ways: the starting region goes in the launch intent and the chosen
     * region's key comes back in the result.
     */
    public static String EXTRA_REGION_KEY = SelectRegionActivity.class.getName() + ".RegionKey";

    public static Intent getIntent(Context context, PrimaryKey currentRegionKey)
    {
        return new Intent(context, SelectRegionActivity.class)
            .putExtra(EXTRA_REGION_KEY, currentRegionKey);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        Bundle args = new Bundle();
        PrimaryKey currentRegionKey = getIntent().getParcelableExtra(EXTRA_REGION_KEY);
        // Without a starting key the arguments stay empty and the fragment opens with nothing
        // pre-selected.
        if (currentRegionKey != null)
        {
            args.putParcelable(SelectRegionFragment.ARG_SELECTED_REGION_KEY, currentRegionKey);
        }
        SelectRegionFragment fragment = new SelectRegionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRegionSelected(Region region)
    {
        Intent result = new Intent();
        // A null region still returns RESULT_OK, but without the extra, so callers must check
        // whether the key is present.
        if (region != null)
        {
            result.putExtra(EXTRA_REGION_KEY, region.getServerKey());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
