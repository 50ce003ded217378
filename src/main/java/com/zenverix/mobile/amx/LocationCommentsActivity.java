/*
 * Shows the comments for one service location and lets the user page through them, refresh them,
 * add them and delete them. Rows are always read from the local database through a cursor loader.
 * LocationCommentsRequestTask fetches batches from the server, and when it finishes the listener
 * reloads the local rows and decides whether to show the load-more footer. The first load after
 * creation decides how that first fetch runs. _route gates adding and deleting comments. It is
 * read in onCreate and read again whenever the manifest-changed broadcast arrives. Progress and
 * load-more views are list headers and footers that are added and removed around each request.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LocationCommentsDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LocationCommentsRequestTask;
import com.zenverix.mobile.amx.ui.presenters.Presenter;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.EditTextDialogFragment;
import com.zenverix.mobile.amx.util.SimpleCursorLoader;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.Date;

public class LocationCommentsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, DialogHelper.IDialogResultListener
{
    private final ManifestProvider _manifestProvider = new ManifestProvider();
    /**
     * Field initializers run in textual order, so _manifestProvider already exists when the
     * employee is read from it at construction time.
     */
    private final Employee _employee = _manifestProvider.getEmployee();
    private final ManifestManipulator _manifestManipulator = new ManifestManipulator();

	/**
	 * Binds each local comment row to its list item and tags the item view with the parsed
	 * LocationComment. The context menu later reads that tag.
	 */
	private static class LocationCommentsCursorAdapter extends CursorAdapter
    {
        private final LayoutInflater _inflater;

        public LocationCommentsCursorAdapter(Context context, Cursor cursor)
        {
            // Flags 0 registers no auto-requery or content observer, so new data only appears when
            // the loader delivers a new cursor and a new adapter is set.
            super(context, cursor, 0);
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
        {
            return _inflater.inflate(R.layout.view_location_comment_item, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final TextView commentHeader = view.findViewById(R.id.comment_header);
            final TextView commentContent = view.findViewById(R.id.comment_content);

            final LocationComment comment = LocationCommentsDataAccess.getLocationCommentFromCursor(cursor);
            // The header joins the relative time of the comment and the sender name, and
            // Html.fromHtml renders the name in bold.
            commentHeader.setText(Html.fromHtml(String.format("%s - <b>%s</b>", Presenter.formatRelativeTimeString(comment.getTimestamp()), comment.getSenderName())));
            commentContent.setText(comment.getContent());

            // onCreateContextMenu casts this tag back to LocationComment to decide whether the
            // long-pressed comment can be deleted.
            view.setTag(comment);
        }
    }

	private static final String DIALOG_TAG = "AddLocationCommentDialog";
	/**
	 * The maximum and minimum lengths are handed to the add-comment dialog, which bounds the
	 * entered text.
	 */
	private static final int COMMENT_MAX_LIMIT = 1024;
	private static final int COMMENT_MIN_LIMIT = 1;
	/**
	 * Batch size for server requests. It is also formatted into the load-more button label, so the
	 * button reads as loading the next 50.
	 */
	private static final int LIMIT = 50;

    private EditTextDialogFragment _addCommentDialogFragment;
    private LocationCommentsRequestTask _locationCommentsRequestTask;

    ///< list settings
	private ListFragment _fragment;
	private View _loadMoreFooter;
	private View _loadingFooter;
	private View _loadingHeader;
	private View _dummyFooter;

    ///< comment that was selected via long press, used in context menu to act on
	private LocationComment _selectedComment;
    /**
     * Set on the first load when local rows already exist, so the load-more footer appears after
     * that fetch even if the server reports nothing more. It is cleared once used.
     */
    private boolean _forceLoadMore;
    private Route _route;

    public static final String EXTRA_LOCATION_IDENTITY = "com.zenverix.mobile.amx.LocationCommentsActivity.ServiceLocationIdentity";

	private ServiceLocationIdentity _serviceLocationIdentity;

	private final static int LOADER_ID = 0;

	/**
	 * Builds the intent that starts this screen. The location identity extra is the only input
	 * that onCreate and onCreateLoader read.
	 */
	public static final Intent getIntent(final Context context, final ServiceLocationIdentity locationIdentity)
	{
		return new Intent(context, LocationCommentsActivity.class)
				.putExtra(EXTRA_LOCATION_IDENTITY, locationIdentity);
	}

	/// <summary>
	/// Callback made when data retrieval finishes either successfully or with error.
	/// Dismisses progress view when done and displays message in case of error.
	/// </summary>
    private final LocationCommentsRequestTask.ILocationCommentsRequestListener _requestListener = new LocationCommentsRequestTask.ILocationCommentsRequestListener()
    {
        @Override
        public void onLocationCommentsRequestError(final String errorMessage)
        {
            showMessage(errorMessage);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLocationCommentsRequestComplete(boolean needsFetchMore)
        {
            // The task's results are not handed over directly; the screen re-queries the local
            // database, which holds whatever the task stored.
            reloadFromLocalStorage();

            hideProgress();
            hideLoadMore();

            // The load-more footer returns only when the server reports more comments or the
            // first-load flag forces it.
            if(needsFetchMore || _forceLoadMore)
            {
                showLoadMore();
                _forceLoadMore = false;
            }
        }
    };

    @Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_with_toolbar);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // _toolbarHelper is declared at the end of the class, but instance initializers run before
        // onCreate, so it already exists here.
        _toolbarHelper.onCreate(toolbar);

        updateRoute();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);

        // After recreation the fragment manager may already hold the list fragment, so a new one
        // is added only when none is found.
        _fragment = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (_fragment == null)
        {
            _fragment = new ListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, _fragment)
                    .commit();
        }

        if (_serviceLocationIdentity == null)
        {
            // The location identity comes from the launching intent's extra. Later requests, new
            // comments and loader reloads all use it.
            _serviceLocationIdentity = getIntent().getParcelableExtra(EXTRA_LOCATION_IDENTITY);
        }

		// create footer and header views
        _dummyFooter = new View(this);
		// Separate progress views for top and bottom, because a view can be attached as only one
		// header or footer at a time.
		_loadingHeader = LayoutInflater.from(this).inflate(R.layout.view_location_comments_progress, null);
		_loadingFooter = LayoutInflater.from(this).inflate(R.layout.view_location_comments_progress, null);
		_loadMoreFooter = LayoutInflater.from(this).inflate(R.layout.view_location_comments_more, null);

		final Button loadMore = _loadMoreFooter.findViewById(R.id.load_more_button);

		loadMore.setText(getResources().getString(R.string.location_comments_load_next, LIMIT));
		loadMore.setOnClickListener(new View.OnClickListener()
        {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onClick(View view)
			{
                // Load more asks for the next 50-comment batch and shows progress as a bottom
                // footer.
                loadCommentsBatch(true, true, false, false);
			}
		});

        // The dialog is built once and reused by the new-comment menu item. Its text is read back
        // in onDialogResult.
        _addCommentDialogFragment = EditTextDialogFragment.getNewInstance(this,
				R.string.add_location_comment,
        		R.string.enter_comment_message,
				android.R.string.ok,
				android.R.string.cancel,
                COMMENT_MAX_LIMIT,
                COMMENT_MIN_LIMIT);
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Cancels the in-flight request so its listener does not touch the list while the screen
		// is stopped.
		if(_locationCommentsRequestTask != null)
			_locationCommentsRequestTask.cancel(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Detaches the cursor from the wrapped CursorAdapter before the activity is torn down.
		// Both instanceof checks skip this when no adapter has been set yet.
		if (_fragment != null && _fragment.getListAdapter() instanceof HeaderViewListAdapter)
		{
			HeaderViewListAdapter wrappedAdapter = (HeaderViewListAdapter)_fragment.getListAdapter();

			if (wrappedAdapter.getWrappedAdapter() instanceof CursorAdapter)
			{
				((CursorAdapter)wrappedAdapter.getWrappedAdapter()).swapCursor(null);
			}
		}

		super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(_manifestChangedReceiver);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);

        // Relies on the fragment's list view existing by now, which is why this runs here rather
        // than in onCreate.
        registerForContextMenu(_fragment.getListView());

        _fragment.setEmptyText(getString(R.string.no_location_comments));

        // A non-selectable footer is added before any adapter is set, so the list supports the
        // loading and load-more footers and headers that are added and removed later.
        _fragment.getListView().addFooterView(_dummyFooter, null, false);

        // Starts the first local load. onLoadFinished treats its result as the initial load and
        // triggers the first server fetch.
        reloadFromLocalStorage();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
        // A long press offers deletion only when the route allows modifying comments and the
        // comment has a server key. Unsynced comments and a disallowed route each get a toast
        // instead.
        if(view == _fragment.getListView())
		{
            if(RouteRules.isModifyLocationCommentAllowed(_route))
            {
                View currentElement = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                Object tag = currentElement.getTag();
                if(tag != null)
                {
                    LocationComment comment = (LocationComment) tag;
                    if(comment.hasServerKey())
                    {
                        _selectedComment = comment;
                        this.getMenuInflater().inflate(R.menu.location_comment_context_menu, menu);
                    }
                    else
                    {
                        showMessage(getResources().getString(R.string.location_comments_should_sync));
                    }
                }
            }
            else
            {
                showMessage(getStringAlias(R.string.location_comments_should_start_route));
            }
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.delete_item)
        {
            // Deletes through the manifest manipulator, then re-queries so the row disappears from
            // the list.
            _manifestManipulator.deleteLocationComment(_selectedComment);
            reloadFromLocalStorage();
        }

        // Returns true for every item, so the selection is always treated as handled here.
        return true;
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.location_comments_list, menu);

        // comments can only be added when the route allows modifying them
        if(!RouteRules.isModifyLocationCommentAllowed(_route))
            menu.removeItem(R.id.new_comment);

		return _toolbarHelper.onCreateOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if (id == R.id.reload_comments)
		{
			// A refresh asks for a 50-comment batch with no header or footer progress.
			// showProgress therefore hides the whole list until the task completes.
			loadCommentsBatch(true, false, false, true);
			return true;
		}
		else if (id == R.id.new_comment)
		{
            _addCommentDialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
			return true;
		}

		return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The args bundle is ignored and the identity is read again from the intent. This gives
		// the same value as _serviceLocationIdentity because both come from the same extra.
		final ServiceLocationIdentity serviceLocationIdentity = getIntent().getParcelableExtra(LocationCommentsActivity.EXTRA_LOCATION_IDENTITY);

		final SimpleCursorLoader loader = new SimpleCursorLoader(this)
		{
			@Override
			public Cursor loadInBackground()
			{
				DatabaseConnection databaseConnection = null;
				try
				{
					// The connection is returned in finally, so it goes back to the pool even if
					// the query throws.
					databaseConnection = DatabaseConnectionPool.getConnection();

					final LocationCommentsDataAccess locationCommentsDataAccess = new LocationCommentsDataAccess(databaseConnection);

					return (locationCommentsDataAccess.retrieveCommentsForLocation(serviceLocationIdentity));
				}
				finally
				{
					DatabaseConnectionPool.returnConnection(databaseConnection);
				}
			}
		};

		return (loader);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
	{
		// On the first result with local rows, those rows show at once while newer comments are
		// fetched with no limit and a top progress header. _forceLoadMore then makes load-more
		// appear afterwards. With no local rows, the first 50-comment batch is fetched and the
		// whole list shows progress. Later results just install a new adapter over the new cursor.
		if(!_initialLoadHappened)
		{
			_initialLoadHappened = true;

			if(cursor.getCount() > 0)
			{
				_forceLoadMore = true;
				loadCommentsBatch(false, false, true, false);

				_fragment.setListAdapter(new HeaderViewListAdapter(null, null, new LocationCommentsCursorAdapter(this, cursor)));
			}
			else
			    loadCommentsBatch(true, false, false, false);
		}
		else
			_fragment.setListAdapter(new HeaderViewListAdapter(null, null, new LocationCommentsCursorAdapter(this, cursor)));
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clears the cursor in the wrapped adapter when the loader resets. This relies on the list
		// adapter always being the HeaderViewListAdapter installed in onLoadFinished.
		if (_fragment.getListAdapter() != null)
			((CursorAdapter) ((HeaderViewListAdapter)_fragment.getListAdapter()).getWrappedAdapter()).changeCursor(null);
	}

    @Override
    public void onDialogResult(DialogHelper.DialogResult dialogResult)
	{
		if (DialogHelper.DialogResult.Positive == dialogResult)
		{
            // The new comment is stored locally with the entered text, this location, the
            // employee's name, the current time and a fresh PrimaryKey, then shown through a
            // reload.
            final LocationComment comment = new LocationComment();

            comment.setContent(_addCommentDialogFragment.getText());
            comment.setLocationIdentity(_serviceLocationIdentity);
            comment.setSenderName(_employee.getName());
            comment.setTimestamp(new Date());
            comment.setServerKey(new PrimaryKey());

			_manifestManipulator.addLocationComment(comment);
            reloadFromLocalStorage();
		}
	}

    /**
     * Called from onCreate and from the manifest-changed receiver, so the menu checks use the
     * latest route.
     */
    private void updateRoute()
    {
        _route = _manifestProvider.getRoute();
    }

    private void reloadFromLocalStorage()
    {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(LocationCommentsActivity.EXTRA_LOCATION_IDENTITY, _serviceLocationIdentity);
        // restartLoader drops the previous query and runs a new one, so every call ends in
        // onLoadFinished with a fresh cursor.
        getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

	private void showMessage(final String message)
	{
		final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showProgress(boolean isLoadingBottom, boolean isLoadingTop)
	{
		if (isLoadingBottom)
        {
			_fragment.getListView().addFooterView(_loadingFooter, null, false);
        }
		if(isLoadingTop)
        {
			_fragment.getListView().addHeaderView(_loadingHeader, null, false);
        }

        // With no top or bottom progress, the whole list is swapped for the fragment's progress
        // indicator.
        if(!isLoadingBottom && !isLoadingTop)
            _fragment.setListShownNoAnimation(false);
	}

	private void hideProgress()
	{
		// Both loading views are removed whichever one was added, and the list is shown again.
		// This undoes any of the three showProgress modes.
		_fragment.getListView().removeFooterView(_loadingFooter);
		_fragment.getListView().removeHeaderView(_loadingHeader);
        _fragment.setListShownNoAnimation(true);
	}

	private void showLoadMore()
	{
		_fragment.getListView().addFooterView(_loadMoreFooter, null, false);
	}

	private void hideLoadMore()
	{
		_fragment.getListView().removeFooterView(_loadMoreFooter);
	}

    private void loadCommentsBatch(boolean useLimit, boolean isLoadingBottom, boolean isLoadingTop, boolean isRefresh)
    {
        // The load-more footer is removed first so it is not visible during the request and is not
        // added twice when the task completes.
        hideLoadMore();

        // Only one request runs at a time. A running one is cancelled and its progress views
        // removed before the new ones are added.
        if(_locationCommentsRequestTask != null)
        {
            _locationCommentsRequestTask.cancel(true);
            hideProgress();
        }

        showProgress(isLoadingBottom, isLoadingTop);
        // When useLimit is false, null is passed in place of LIMIT, as on the first load when
        // local rows exist.
        _locationCommentsRequestTask = new LocationCommentsRequestTask(_serviceLocationIdentity, useLimit ? LIMIT : null, isLoadingBottom, isLoadingTop, isRefresh, _requestListener);
        _locationCommentsRequestTask.execute();
    }

    private IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");

    private BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            // Only the route is refreshed. The context menu check uses the new route the next time
            // it runs.
            updateRoute();
        }
    };

    ///< whether the first load from local storage has finished
    private boolean _initialLoadHappened;

	/**
	 * The helper receives this activity during construction and is used from onCreate through the
	 * menu callbacks.
	 */
	private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
}
