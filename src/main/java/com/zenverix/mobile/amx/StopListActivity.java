/*
 * Hosts the stop list fragment and keeps one StopListData that is shared with whichever fragment
 * is in the container. A background loader reads the manifest and filters stops by the mode taken
 * from the launching intent. Each result is indexed by internal stop id and pushed to the
 * container fragment through IStopListChangeListener. Manifest-changed and stationary-point
 * broadcasts first send null, then restart the loader. Every back-stack change re-sends the
 * current data, so the fragment that becomes visible gets it.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopListActivity extends SingleFragmentActivity implements FragmentManager.OnBackStackChangedListener
{
    /**
     * Holds the exact name of a Mode constant, because it is parsed with Mode.valueOf.
     */
    public static final String EXTRA_STOP_LIST_MODE = "com.zenverix.mobile.amx.StopListMode";

    /**
     * A RESULT_OK for this request closes the list.
     */
    public static final int REQUEST_CODE_STOP_TRANSFER_COMPLETE = 1;

    private Mode _mode;

    public enum Mode
    {
        Standard,
        StopTransfer, GroupStopList, SelectGroupStops, EditGroupStop
    }

    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            if(fragment instanceof StopListFragment)
            {
                if(((StopListFragment)fragment).onBackPressed())
                {
                    return;
                }
            }

            // Before falling back to the default behaviour, the callback is disabled. Otherwise
            // the dispatcher would call this same callback again. It is enabled again afterwards.
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            onBackPressedCallback.setEnabled(true);
        }
    };

    /**
     * Groups the route, stops and stationary points from one load with a map from internal stop id
     * to those same Stop objects. The map starts empty and is filled in changeStopListData. The
     * lists are held by reference, so edits made by fragments are seen by every holder.
     */
    public static class StopListData
    {
        private final Route _route;
        private final List<Stop> _stops;
        private final List<StationaryPoint> _stationaryPoints;
        private final Map<Long, Stop> _stopMap;

        public StopListData(Route route, List<Stop> stops, List<StationaryPoint> stationaryPoints)
        {
            _route = route;
            _stops = stops;
            _stationaryPoints = stationaryPoints;

            _stopMap = new HashMap<>();
        }

        public Route getRoute() { return _route; }
        public List<StationaryPoint> getStationaryPoints() { return _stationaryPoints; }
        public List<Stop> getStops() { return _stops; }
        public Map<Long, Stop> getStopMap() { return _stopMap; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Standard stays the mode when the extra is missing or empty.
        _mode = Mode.Standard;

        Intent intent = getIntent();

        if (intent != null)
        {
            String modeName = intent.getStringExtra(EXTRA_STOP_LIST_MODE);

            if (!TextUtils.isEmpty(modeName))
            {
                // An unknown name makes valueOf throw IllegalArgumentException. Standard and
                // GroupStopList keep the default title.
                _mode = Mode.valueOf(modeName);

                switch (_mode)
                {
                    case StopTransfer:
                        getToolbarHelper().setTitle(getString(R.string.select_stops_to_transfer));
                        break;
                    case SelectGroupStops:
                        getToolbarHelper().setTitle(getString(R.string.select_stops_in_group));
                        break;
                    case EditGroupStop:
                        getToolbarHelper().setTitle(getString(R.string.edit_group_stop));
                        break;
                }
            }
        }

        // Loader id 0 is the same id both broadcast receivers restart.
        getSupportLoaderManager().initLoader(0, null, _listDataLoaderCallbacks);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Both receivers are registered here and unregistered in onDestroy, so they stay
        // registered for the activity's whole life.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_stationaryPointsChangedReceiver, _stationaryPointsChangedFilter);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_STOP_TRANSFER_COMPLETE && resultCode == RESULT_OK)
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_manifestChangedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_stationaryPointsChangedReceiver);

        // This removes the callback from the dispatcher.
        onBackPressedCallback.remove();
    }

    public static class StopListDataLoader extends AsyncTaskLoader<StopListData>
    {
        /**
         * Fixed when the loader is created. onCreateLoader passes getMode(), which is set in
         * onCreate.
         */
        Mode _mode;

        public StopListDataLoader(Context context, Mode mode)
        {
            super(context);

            _mode = mode;
        }

        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();

            // Every start forces a new load instead of reusing a cached result.
            forceLoad();
        }

        @Override
        public StopListData loadInBackground()
        {
            // Only GroupStopList limits the query to current stops; every other mode loads all
            // stops.
            Stop.Status status = (_mode == Mode.GroupStopList) ? Stop.Status.Current : Stop.Status.All;

            ManifestProvider manifestProvider = new ManifestProvider();

            Manifest manifest = manifestProvider.getManifest(status);
            List<Stop> stops = manifest.getStops();
            List<StationaryPoint> stationaryPoints;

            // Every non-Standard mode drops canceled, depot and maintenance stops and gets an
            // empty stationary-point list. A completed stop is dropped only in SelectGroupStops;
            // in StopTransfer, for example, it stays.
            if (_mode != Mode.Standard)
            {
                // This edits the manifest's stop list in place, and that list becomes the data's
                // list.
                stops.removeIf(stop -> stop.isCanceled()
                        || (stop.getType().isADepot())
                        || (stop.getType().isMaintenance())
                        || (_mode == Mode.SelectGroupStops && stop.isCompleted()));

                stationaryPoints = new ArrayList<>();
            }
            else
            {
                stationaryPoints = manifestProvider.getStationaryPoints();
            }

            return new StopListData(manifest.getRoute(), stops, stationaryPoints);
        }

        @Override
        public void deliverResult(StopListData data)
        {
            // A result that arrives while the loader is stopped is discarded. Because
            // onStartLoading forces a load, the next start produces fresh data.
            if (isStarted())
            {
                super.deliverResult(data);
            }
        }
    }

    /**
     * Interface that notifies consumer of changes to the stop list
     */
    public interface IStopListChangeListener
    {
        void onDataChange(StopListData data);
    }

    private final LoaderManager.LoaderCallbacks<StopListData> _listDataLoaderCallbacks = new LoaderManager.LoaderCallbacks<StopListData>()
    {
        @Override
        public Loader<StopListData> onCreateLoader(int id, Bundle args)
        {
            return new StopListDataLoader(StopListActivity.this, getMode());
        }

        @Override
        public void onLoadFinished(Loader<StopListData> loader, StopListData data)
        {
            changeStopListData(data);
        }

        @Override
        public void onLoaderReset(Loader<StopListData> loader)
        {
        }
    };

    @Override
    public void onBackStackChanged()
    {
        // For example, after a details fragment pops, the list fragment now in the container
        // receives the current data, including any edits the details callbacks made.
        getDataReceiver().onDataChange(_data);
    }


    private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");

    private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            ManifestChangeSource manifestChangeSource = (ManifestChangeSource) intent.getSerializableExtra("com.zenverix.mobile.amx.ManifestChangeSource");
            // Changes whose source is User are ignored here. Every other source, or a missing
            // extra, clears the data and reloads.
            if (manifestChangeSource != ManifestChangeSource.User)
            {
                // Sending null first tells the fragment a reload is under way before the new
                // result arrives.
                changeStopListData(null);
                getSupportLoaderManager().restartLoader(0, null, _listDataLoaderCallbacks);
            }
        }
    };

    private final IntentFilter _stationaryPointsChangedFilter = new IntentFilter("com.zenverix.mobile.amx.StationaryPointsUpdated");

    private final BroadcastReceiver _stationaryPointsChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            changeStopListData(null);
            getSupportLoaderManager().restartLoader(0, null, _listDataLoaderCallbacks);
        }
    };

    @Override
    protected Fragment onCreateFragment(Bundle args)
    {
        Fragment fragment = new StopListFragment();
        // Not retained, so the list fragment is recreated along with the activity.
        fragment.setRetainInstance(false);
        return fragment;
    }

    /**
     * Notify the current fragment of stop list data updates
     *
     * @param data Stop list data, or null while it is being reloaded.
     */
    private void changeStopListData(StopListData data)
    {
        // Cleared first, so a null argument leaves no stale data behind.
        _data = null;

        if (data != null)
        {
            _data = data;

            Map<Long, Stop> stopMap = data.getStopMap();

            // The map points at the same objects as the list. If two stops share an id, the later
            // one wins.
            for (Stop stop : _data.getStops())
            {
                stopMap.put(stop.getInternalStopId(), stop);
            }
        }

        // Called for null too, so the listener can react to the start of a reload.
        getDataReceiver().onDataChange(_data);
    }

    private StopListData _data;

    /**
     * Retrieves the current fragment registered as a stop list consumer
     *
     * @return The fragment in the container; throws if it does not implement IStopListChangeListener.
     */
    private IStopListChangeListener getDataReceiver()
    {
        // The fragment is looked up on each call, so updates always go to whatever fragment
        // currently fills the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if(!(fragment instanceof IStopListChangeListener))
        {
            throw new IllegalArgumentException("Fragment in StopListActivity must implement IStopListChangeListener");
        }

        return (IStopListChangeListener)fragment;
    }

    public Mode getMode()
    {
        return _mode;
    }
}
