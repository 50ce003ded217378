/*
 * Loads, off the UI thread, the quantity item tree that the combined list displays, choosing the
 * ManifestProvider query by list mode. The loader keeps the last delivered tree in _data, so a
 * restart re-delivers it at once and reloads only when content was marked changed or nothing is
 * cached.
 */
package com.zenverix.mobile.amx;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

/**
 * Utility for loading a QuantityItem tree for a CombinedListFragment to display
 */
public class CombinedQuantityListLoader extends AsyncTaskLoader<QuantityItem>
{
    private QuantityItem _data;
    private QuantityItemIdentity _identity;
    private CombinedListFragment.CombinedListMode _mode;
    /**
     * Used only by the Inventory tree query.
     */
    private boolean _shouldConsolidate;

    public CombinedQuantityListLoader(Context context, QuantityItemIdentity identity, CombinedListFragment.CombinedListMode mode, boolean shouldConsolidate)
    {
        super(context);
        _mode = mode;
        _identity = identity;
        _shouldConsolidate = shouldConsolidate;
    }

    @Override
    // Called on a worker thread (not UI thread)
    public QuantityItem loadInBackground()
    {
        ManifestProvider mp = new ManifestProvider();
        // Each load builds a new ManifestProvider; modes without a case here throw
        // UnsupportedOperationException.
        switch (_mode)
        {
            case ScanOn:
            case ScanOnMidRouteDepot:
                return mp.getScanningQuantityItemTree(true);
            case ScanOff:
                return mp.getScanningQuantityItemTree(false);
            case Inventory:
                // Inventory passes two description strings read from resources on the worker
                // thread, along with the consolidate flag.
                String invSourceDescr = getContext().getResources().getString(com.zenverix.mobile.amx.lib.R.string.truck_inventory_deliveries);
                String invOriginDescr = getContext().getResources().getString(com.zenverix.mobile.amx.lib.R.string.truck_inventory_pickups);
                return mp.getTruckInventoryQuantityItemTree(invSourceDescr, invOriginDescr, _shouldConsolidate);
            case DeliverGroup:
                String groupStop = getContext().getString(com.zenverix.mobile.amx.lib.R.string.group_stop);
                // The group-stop query always gets an empty grouping parameter.
                String groupingParameter = "";
                return mp.getQuantityItemTreeForGroupStop(groupStop, groupingParameter);
            case Deliver:
                return mp.getQuantityItemTree(_identity);
            case PreDeliver:
                // PreDeliver builds the group tree when a group stop is current, and otherwise the
                // tree for the loader's identity.
                if (mp.getCurrentGroupStop() != null)
                {
                    return mp.getScanningQuantityItemTreeForGroup(true);
                }
                return mp.getScanningQuantityItemTree(true, _identity);
            default:
                throw new UnsupportedOperationException("Mode not supported");
        }
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();

        // Re-delivers any cached tree right away, so the UI can show it without waiting for a
        // reload.
        if (_data != null)
        {
            deliverResult(_data);
        }

        // takeContentChanged also clears the changed flag; a load is forced when content changed
        // or nothing is cached yet.
        if (!takeContentChanged() && _data != null)
        {
            return;
        }

        forceLoad();
    }

    @Override
    // Called on UI thread once loading completes.
    public void deliverResult(QuantityItem data)
    {
        super.deliverResult(data);
        // Caches the tree after passing it on, so onStartLoading can re-deliver it later.
        _data = data;
    }
}
