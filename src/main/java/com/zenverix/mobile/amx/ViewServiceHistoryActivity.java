/*
 * Shows the service history of one service location in a list, reading rows from the local
 * database through a background cursor loader and asking a LocationServiceHistoryRequestTask for
 * more entries in pages of LIMIT. The location identity comes from the launching intent, which
 * getIntent(context, identity) builds. When the first load returns no rows, one full request is
 * started. When a request completes, the loader is restarted, and onLoadFinished either installs
 * the list adapter or swaps its cursor. A footer button asks for the next page starting from the
 * arrival of the last shown row, and the toolbar reload item repeats the request from the current
 * time with old history cleared.
 */
package com.zenverix.mobile.amx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ServiceHistoryDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LocationServiceHistoryRequestTask;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SimpleCursorLoader;
import com.zenverix.mobile.base.entities.LocationServiceHistory;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.text.DateFormat;
import java.util.Date;

public class ViewServiceHistoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Intent extra key under which the ServiceLocationIdentity parcelable is passed; the same key
     * is reused for the loader's argument bundle.
     */
    public static final String EXTRA_LOCATION_IDENTITY = "com.zenverix.mobile.amx.ViewServiceHistoryActivity.ServiceLocationIdentity";

    private static final int _LOADER_SERV_HISTORY = 0;

    /**
     * Page size handed to each request task and shown in the load-more button text.
     */
    private static final int LIMIT = 10;
    private static final String PROGRESS_FRAGMENT_TAG = "progress";

    private static final int MSG_SHOW_DIALOG = 1;

    private ServiceLocationIdentity _serviceLocationIdentity;

    private ListFragment _fragment;
    private View _footer;
    /**
     * Stays true until the first empty load has started one full request, so later empty results
     * do not start requests again.
     */
    private boolean _isFirstReload;

    /**
     * The newest request; a new call to reloadHistories cancels it before replacing it.
     */
    private LocationServiceHistoryRequestTask _locationHistoryUpdateTask;
    private final ToolbarHelper _toolbarHelper;

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity. reloadHistories posts MSG_SHOW_DIALOG here, so the progress dialog is shown from a
     * later message rather than inside the calling click or loader callback.
     */
    @SuppressLint("HandlerLeak")
    private final Handler _handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.what == MSG_SHOW_DIALOG)
            {
                showProgress(R.string.updating_locations_history, false);
            }
        }
    };

    private final ILog _logger;

    @NonNull
    public static final Intent getIntent(@NonNull final Context context, @NonNull final ServiceLocationIdentity serviceLocationIdentity)
    {
        return new Intent(context, ViewServiceHistoryActivity.class)
                .putExtra(EXTRA_LOCATION_IDENTITY, serviceLocationIdentity);
    }

    public ViewServiceHistoryActivity()
    {
        _toolbarHelper = ToolbarHelper.getInstance(this);
        _logger = LogManager.getLogger(ViewServiceHistoryActivity.class.getSimpleName());
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        // Reuses a ListFragment already restored in the container, so recreating the activity does
        // not add a second one.
        _fragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (_fragment == null)
        {
            _fragment = new ListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, _fragment)
                    .commit();
        }

        if (_serviceLocationIdentity == null)
        {
            // Read from the launching intent; onCreateLoader reads the same extra again for the
            // query.
            _serviceLocationIdentity = getIntent().getParcelableExtra(EXTRA_LOCATION_IDENTITY);
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; it is attached to the list only once rows are shown or a
        // request is started (see reloadHistories and onLoadFinished).
        _footer = inflater.inflate(R.layout.service_history_footer_layout, null, false);
        final Button loadMoreButton = _footer.findViewById(R.id.button_loading_more);
        loadMoreButton.setText(getResources().getString(R.string.history_load_next, LIMIT));
        loadMoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Requests the next page and keeps the rows already shown.
                reloadHistories(false);
            }
        });

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOCATION_IDENTITY, _serviceLocationIdentity);
        // Starts or reattaches loader 0; its result arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(_LOADER_SERV_HISTORY, args, this);

        _isFirstReload = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);

        _fragment.setEmptyText(getString(R.string.no_location_histories));
    }

    @Override
    protected void onDestroy()
    {
        // The adapter's cursor is closed before the loader is destroyed, then any running request
        // is cancelled with interruption allowed.
        removeLocationHistoryListCursorAdapter();
        getSupportLoaderManager().destroyLoader(_LOADER_SERV_HISTORY);

        if (_locationHistoryUpdateTask != null && !_locationHistoryUpdateTask.isCancelled())
        {
            _locationHistoryUpdateTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.locations_history_list, menu);

        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Full reload: starts from the current time and clears the old history.
        if (item.getItemId() == R.id.reload_history)
        {
            reloadHistories(true);
            return true;
        }

        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void removeLocationHistoryListCursorAdapter()
    {
        if(_fragment != null)
        {
            ListAdapter listAdapter =  _fragment.getListAdapter();

            // changeCursor(null) closes the current cursor and leaves the adapter attached but
            // empty.
            if((listAdapter) != null)
            {
                ((CursorAdapter) _fragment.getListAdapter()).changeCursor(null);
            }
            else
            {
                _logger.error("Could not remove location history cursor adapter from fragment because cursor adapter is null.");
            }
        }
        else
        {
            _logger.error("Could not remove location history cursor adapter from fragment because fragment is null.");
        }
    }

    private void reloadHistories(final boolean clearOldHistory)
    {
        final Date currentDate = new Date();
        // Starts from now when there is no adapter, when it has no rows, or when history is being
        // cleared; otherwise starts from the arrival of the last shown row. For example, a footer
        // click with ten rows loaded starts at the tenth row's arrival, while the toolbar reload
        // always starts at the current time.
        final Date startDate = _fragment.getListAdapter() == null || _fragment.getListAdapter().isEmpty() || clearOldHistory ? currentDate : selectMinimumDate();

        // Adds the load-more footer only when none is attached, so it is never added twice.
        if (_fragment.getListView().getFooterViewsCount() == 0)
        {
            _fragment.getListView().addFooterView(_footer);
        }
        _handler.sendEmptyMessage(MSG_SHOW_DIALOG);

        // Cancels any earlier request that is still running before the new one is created.
        stopLocationUpdateTask();

        _locationHistoryUpdateTask = new LocationServiceHistoryRequestTask(new LocationServiceHistoryRequestTask.ILocationServiceHistoryRequestListener()
            {
                @Override
                public void onLocationsHistoryRequestComplete()
                {
                        dismissProgress();

                        // Dropping the cursor first makes the adapter count zero, so
                        // onLoadFinished compares the next loader result against an empty list.
                        if (clearOldHistory && _fragment.getListAdapter() != null)
                        {
                            ((CursorAdapter) _fragment.getListAdapter()).changeCursor(null);
                        }

                        // Restarts the loader so the list is re-read from the local database.
                        reload();
                }

                @Override
                public void onLocationsHistoryRequestError(String errorMessage)
                {
                    dismissProgress();
                    // The task's error text is shown centred for a long duration, and the list is
                    // left as it was.
                    final Toast toast = Toast.makeText(ViewServiceHistoryActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            },
            LIMIT,
            _serviceLocationIdentity,
            clearOldHistory,
            startDate);

        _locationHistoryUpdateTask.execute();
    }

    private void stopLocationUpdateTask()
    {
        if (_locationHistoryUpdateTask != null && !_locationHistoryUpdateTask.isCancelled())
        {
            _locationHistoryUpdateTask.cancel(true);
        }
    }

    private void reload()
    {
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOCATION_IDENTITY, _serviceLocationIdentity);
        getSupportLoaderManager().restartLoader(_LOADER_SERV_HISTORY, args, this);
    }

    private void showProgress(int message, boolean withCancel)
    {
        // Removes any dialog already shown under the same tag, so repeated requests do not stack
        // dialogs.
        dismissProgress();

        ProgressDialogFragment.newInstance(getString(message))
                .show(getSupportFragmentManager(), PROGRESS_FRAGMENT_TAG);
    }

    private void dismissProgress()
    {
        final ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_FRAGMENT_TAG);

        if (progressDialogFragment != null)
        {
            progressDialogFragment.dismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args)
    {
        // Takes the identity from the intent, not from args.
        final ServiceLocationIdentity serviceLocationIdentity = getIntent().getParcelableExtra(EXTRA_LOCATION_IDENTITY);
        return new SimpleCursorLoader(ViewServiceHistoryActivity.this)
        {
            @Override
            public Cursor loadInBackground()
            {
                // Runs on the loader's background thread and returns the stored history rows for
                // the location as a cursor.
                final ServiceHistoryDataAccess dataAccess = new ServiceHistoryDataAccess(DatabaseConnectionPool.getConnection());
                return dataAccess.retrieveAllForServiceLocation(serviceLocationIdentity);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (_fragment.getListAdapter() == null)
        {
            // An empty first load starts one full request. Its completion restarts the loader,
            // which arrives here again with the flag now false and falls through to installing the
            // adapter.
            if ((data == null || data.getCount() == 0) && _isFirstReload)
            {
                reloadHistories(true);
                _isFirstReload = false;
            }
            else
            {
                // Any later result, even an empty one, installs the adapter with the footer
                // attached.
                if (_fragment.getListView().getFooterViewsCount() == 0)
                {
                    _fragment.getListView().addFooterView(_footer);
                }
                _fragment.setListAdapter(new ServiceHistoryListCursorAdapter(this, data));
            }
        }
        else
        {
            // If the reloaded row count equals the count shown, the last request added nothing, so
            // the load-more footer is removed. For example, 10 shown and 10 loaded removes it,
            // while 10 shown and 20 loaded keeps it.
            if (data.getCount() == ((CursorAdapter) _fragment.getListAdapter()).getCount())
            {
                _fragment.getListView().removeFooterView(_footer);
            }

            ((CursorAdapter) _fragment.getListAdapter()).changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Releases the cursor that the loader is about to invalidate.
        if (_fragment.getListAdapter() != null)
        {
            ((CursorAdapter) _fragment.getListAdapter()).changeCursor(null);
        }
    }

    public Date selectMinimumDate()
    {
        // reloadHistories calls this only when the adapter exists and has rows.
        final Cursor data = ((ServiceHistoryListCursorAdapter) _fragment.getListAdapter()).getCursor();

        // The last row's arrival becomes the start of the next page; with no rows it falls back to
        // the current time.
        if (data.moveToLast())
        {
            return ServiceHistoryDataAccess.getFromCursor(data).getActualArrival();
        }

        return new Date();
    }

    /**
     * Binds each history row to a title (delivery or visit) and its arrival time.
     */
    private static class ServiceHistoryListCursorAdapter extends CursorAdapter
    {
        private LayoutInflater _inflator;
        private Resources _resources;

        public ServiceHistoryListCursorAdapter(Context context, Cursor cursor)
        {
            // Flags 0 means no auto-requery and no content observer registration; the activity
            // swaps cursors itself.
            super(context, cursor, 0);

            _inflator = LayoutInflater.from(context);
            _resources = context.getResources();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return _inflator.inflate(R.layout.service_history_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final TextView title = view.findViewById(R.id.history_title);
            final TextView date = view.findViewById(R.id.history_date);

            final LocationServiceHistory history = ServiceHistoryDataAccess.getFromCursor(cursor);

            title.setText(history.isDeliveryRoute() ? _resources.getString(R.string.service_history_delivery) : _resources.getString(R.string.service_history_visit));

            final Date actualArrivalDate = history.getActualArrival();
            // Short date and short time, formatted for the device's default locale.
            date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(actualArrivalDate));
        }
    }
}
