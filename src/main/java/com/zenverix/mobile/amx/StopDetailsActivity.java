/*
 * Shows the details of one stop, chosen by internal stop ID, and feeds the detail fragment the
 * grouped stop-list data. onCreateFragment builds a manifest holding only the current route and
 * that stop. onCreate then starts a loader for the group stop list. Its result is indexed by
 * internal stop ID and handed to the fragment in the container, which must implement
 * IStopListChangeListener.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.Map;

public class StopDetailsActivity extends SingleFragmentActivity
{
    /**
     * Key for the internal stop ID extra that getIntent writes and onCreateFragment reads.
     */
    private static final String EXTRA_INTERNAL_STOP_ID = StopDetailsActivity.class.getName() + "InternalStopId";
    private StopListActivity.StopListData _data;

    public static Intent getIntent(Context context, long internalStopId)
    {
        Intent intent = new Intent(context, StopDetailsActivity.class);
        intent.putExtra(EXTRA_INTERNAL_STOP_ID, internalStopId);
        return intent;
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        ManifestProvider manifestProvider = new ManifestProvider();
        Manifest manifest = new Manifest(manifestProvider.getRoute(), new ArrayList<Stop>());
        // -1 is passed to getStop when the intent carries no stop ID extra.
        Stop stop = manifestProvider.getStop(getIntent().getLongExtra(EXTRA_INTERNAL_STOP_ID, -1));
        manifest.getStops().add(stop);

        return StopDetailsFragment.create(manifest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The loaded list data is handed to whatever fragment occupies the container when the
        // loader finishes.
        getSupportLoaderManager().initLoader(0, null, _listDataLoaderCallbacks);
    }

    /**
     * _data is cleared first so a null result is passed on as null. Otherwise every stop is put
     * into the data's stop map keyed by internal stop ID, so a later stop with the same ID
     * replaces an earlier one. The fragment is notified in both cases.
     */
    private void changeStopListData(StopListActivity.StopListData data)
    {
        _data = null;
        if (data != null)
        {
            _data = data;
            Map<Long, Stop> map = _data.getStopMap();
            for (Stop stop : _data.getStops())
            {
                map.put(stop.getInternalStopId(), stop);
            }
        }

        StopListActivity.IStopListChangeListener dataReceiver = getDataReceiver();
        dataReceiver.onDataChange(_data);
    }

    private final LoaderManager.LoaderCallbacks<StopListActivity.StopListData> _listDataLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<StopListActivity.StopListData>()
            {
                @Override
                public Loader<StopListActivity.StopListData> onCreateLoader(int id, Bundle args)
                {
                    return new StopListActivity.StopListDataLoader(StopDetailsActivity.this, StopListActivity.Mode.GroupStopList);
                }

                @Override
                public void onLoadFinished(Loader<StopListActivity.StopListData> loader, StopListActivity.StopListData data)
                {
                    changeStopListData(data);
                }

                @Override
                public void onLoaderReset(Loader<StopListActivity.StopListData> loader)
                {
                }
            };

    private StopListActivity.IStopListChangeListener getDataReceiver()
    {
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // instanceof is false for null, so a missing fragment throws just as one of the wrong type
        // does.
        if (!(fragmentById instanceof StopListActivity.IStopListChangeListener))
        {
            throw new java.lang.IllegalArgumentException("Fragment in StopDetailsActivity must implement IStopListChangeListener");
        }
        return (StopListActivity.IStopListChangeListener) fragmentById;
    }
}
