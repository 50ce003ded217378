/*
 * Shows service locations from the local database in a list and, when opened for modal selection,
 * returns the tapped location to the caller as the activity result. onCreate reads the sort, type
 * filter, query and update type from saved state or the launching intent, then starts two loaders:
 * one fills the type-filter choices and one queries the locations into a cursor that
 * LocationListCursorAdapter binds into ServiceLocationDetailsView rows. When the first load finds
 * nothing, or smart search is on, ServiceLocationsUpdateTask fetches locations, and its completion
 * callback restarts both loaders. The fields _sortBy, _locationType, _query and
 * _locationUpdateType are shared by the loaders, the options menu and the search handlers, and
 * reload() is the one path that re-queries the list with them.
 */
package com.zenverix.mobile.amx;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.tasks.ServiceLocationsUpdateTask;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.IDataEntityView;
import com.zenverix.mobile.amx.ui.widget.ServiceLocationDetailsView;
import com.zenverix.mobile.amx.util.SimpleCursorLoader;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives row edits from the detail views (each triggers a re-query) and the success or error
 * callbacks of the background location update task.
 */
public class LocationListActivity
	extends BaseActivity
	implements IDataEntityView.IDataEntityChangeListener<ServiceLocation>, ServiceLocationsUpdateTask.IServiceLocationsUpdateListener
{
	/**
	 * Platform view id looked up by name at runtime so the SearchView's magnifier icon can be
	 * replaced.
	 */
	private static final String ANDROID_ID_SEARCH_BUTTON = "android:id/search_button";
	/**
	 * Result extra key; the caller reads the chosen ServiceLocation from it after RESULT_OK.
	 */
	public static final String EXTRA_SELECTED_LOCATION = "com.zenverix.mobile.amx.LocationListFragment.SelectedLocation";
	/**
	 * When true, a row tap ends the activity with the tapped location instead of just selecting
	 * the row.
	 */
	private static final String EXTRA_FOR_MODAL_SELECTION = "com.zenverix.mobile.amx.LocationListFragment.ForModalSelection";
	private static final String EXTRA_IS_INITIAL_LOAD = "com.zenverix.mobile.amx.LocationListFragment.IsInitialLoad";
	private static final String EXTRA_SORT_BY = "com.zenverix.mobile.amx.LocationListFragment.SortBy";
	private static final String EXTRA_LOCATION_TYPE = "com.zenverix.mobile.amx.LocationListFragment.LocationType";
    private static final String EXTRA_LOCATION_UPDATE_TYPE = "com.zenverix.mobile.amx.LocationListFragment.LocationUpdateType";
	private static final String EXTRA_QUERY = "com.zenverix.mobile.amx.LocationListFragment.Query";
	/**
	 * When true, a visible button lets the user finish with RESULT_OK and an intent carrying no
	 * selected location.
	 */
	private static final String EXTRA_ALLOW_NO_RESPONSE = "EXTRA_ALLOW_NO_RESPONSE";

	/**
	 * Message code handled by ReloadLocationsHandler to start a location update from the server.
	 */
	private static final int MSG_RELOAD_LOCATIONS = 1;

	/**
	 * The two loader ids must differ so the location cursor and the type list load independently
	 * under one LoaderManager.
	 */
	private static final int LOADER_ID_LOCATIONS = 0;
	private static final int LOADER_ID_TYPES = 1;

	/**
	 * Read once in onCreate from the launching intent; it also controls the top margin of the list
	 * in onLoadFinished.
	 */
	private boolean _allowNoResponse;

	private Button _noResponseButton;

	/**
	 * Plain ListFragment that also forwards item clicks to an optional listener, so the activity
	 * can react to taps without subclassing per use.
	 */
	public static class LocationListFragment
		extends ListFragment
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			// The listener is only set in modal selection mode; otherwise taps fall through to the
			// default ListFragment handling alone.
			if (_listener != null)
			{
				_listener.onItemClick(l, v, position, id);
			}

			super.onListItemClick(l, v, position, id);
		}

		public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
		{
			_listener = listener;
		}

		/**
		 * Null until setOnItemClickListener is called from onPostCreate.
		 */
		private AdapterView.OnItemClickListener _listener;
	}

	/**
	 * CursorAdapter to bind a cursor to a list view.
	 */
	private static class LocationListCursorAdapter
		extends CursorAdapter
	{
		private boolean _forModalSelection;
		private boolean _allowNavigation;
		private boolean _isOnTrack;

		/**
		 * Constructs an instance.
		 *
		 * @param c               The cursor.
		 * @param showGotoLocation True if the user is in transit and passive mode is off.
         */
		public LocationListCursorAdapter(
			Context context, Cursor c, boolean showGotoLocation, IDataEntityView.IDataEntityChangeListener<ServiceLocation> listener, boolean forModalSelection, boolean allowNavigation, boolean isOnTrack)
		{
			// Flag 0 turns off auto-requery; new data arrives only through changeCursor from the
			// loader callbacks.
			super(context, c, 0);

			_changeListener = listener;
			_showGotoLocation = showGotoLocation;
			_forModalSelection = forModalSelection;
			_allowNavigation = allowNavigation;
			_isOnTrack = isOnTrack;
		}

		/**
		 * Creates a new view for each item in the list.
		 *
		 * @param context The context in which the view is created.
		 * @param cursor  The cursor.
		 * @param parent  The parent view group.
		 * @return A new view.
         */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// A null attribute set is passed, so the view is built entirely in code with the modal
			// flag set up front.
			ServiceLocationDetailsView locationCardView =new ServiceLocationDetailsView(context, null, _forModalSelection);
			locationCardView.setIsNavigationAllowed(_allowNavigation);
            // Geocoding is disabled for every list row.
            locationCardView.setIsGeocodeEnabled(false);
			locationCardView.setIsOnTrack(_isOnTrack);
			locationCardView.setDataEntityChangeListener(_changeListener);
			return locationCardView;
		}

		/**
		 * Binds the view with data from the current row in the cursor.
		 *
		 * @param view    The view in the list to bind to.
		 * @param context The context.
		 * @param cursor  The cursor.
         */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ServiceLocationDetailsView cardView = (ServiceLocationDetailsView)view;

			// Cleared on every bind because views are recycled and may still carry a header from
			// an earlier row.
			cardView.setHeaderText(null);

			// The entity and its distance both come from the current cursor row; the distance
			// column is only meaningful when the query supplied a reference position.
			ServiceLocation location = ServiceLocationDataAccess.getFromCursor(cursor);
			cardView.setDataEntity(location);

			cardView.setDistance(ServiceLocationDataAccess.getDistanceFromCursor(cursor));
			// The tag is the link from a view back to its data: the item-click listener and both
			// context-menu methods read the location from here.
			cardView.setTag(location);

			cardView.showGotoLocation(_showGotoLocation);

			// Blocks focus on child controls so the list row itself still receives clicks and long
			// presses.
			cardView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		private final IDataEntityView.IDataEntityChangeListener<ServiceLocation> _changeListener;

		private final boolean _showGotoLocation;
	}

	/**
	 * Loader callbacks for the location cursor; each restart passes sort, type and query in the
	 * args bundle, and the callbacks also retry without a type filter and trigger a server update.
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> _locationLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(
			int id,
			Bundle args)
		{
			final ServiceLocationDataAccess.LocationSortOption sort;

			// Arguments without a sort key fall back to alphabetical order, unlike the activity's
			// own default of proximity.
			if (args.containsKey(EXTRA_SORT_BY))
			{
				sort = (ServiceLocationDataAccess.LocationSortOption)args.getSerializable(EXTRA_SORT_BY);
			}
			else
			{
				sort = ServiceLocationDataAccess.LocationSortOption.Alphabetically;
			}

			final String locationType = args.getString(EXTRA_LOCATION_TYPE);
			final String query = args.getString(EXTRA_QUERY);
			// Only the args from onCreate set this to true; reload() omits the key, so later
			// re-queries never trigger an automatic server update.
			_isInitialLoad = args.getBoolean(EXTRA_IS_INITIAL_LOAD, false);

			return new SimpleCursorLoader(LocationListActivity.this)
			{
				@Override
				public Cursor loadInBackground()
				{
					// Types to exclude from the query; stays empty unless smart search is on.
					List<String> locationTypes = new ArrayList<>();
					String chosenLocationType = locationType;

					// With smart search, depots are either excluded or the only type shown
					if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
					{
						// Read at load time, not capture time, so it reflects the activity's
						// current update type. Example: in ServiceLocation mode "DPT" is excluded
						// from results; in Depot mode the type filter is forced to "DPT" whatever
						// the user chose.
						switch(_locationUpdateType)
						{
							case ServiceLocation:
								locationTypes.add("DPT");
								break;
							case Depot:
								chosenLocationType = "DPT";
								break;
							default:
								break;
						}
					}

					ServiceLocationDataAccess dataAccess =
						new ServiceLocationDataAccess(DatabaseConnectionPool.getConnection());
					// The last known position is only fetched when sorting by proximity; the other
					// sorts pass null.
					return dataAccess.selectAllForList(
						chosenLocationType,
                        locationTypes,
						ServiceLocationDataAccess.LocationSortOption.Proximity == sort ? new ManifestProvider().getLastKnownLocation() : null,
						query,
						sort);
				}
			};
		}

		@Override
		public void onLoadFinished(
			Loader<Cursor> cursorLoader,
			Cursor cursor)
		{
            // The button height is read after layout, and the list is pushed down by that height
            // so the button does not cover the first rows.
            if(_allowNoResponse)
            {
                // Align the list view with the 'no response' button
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_fragment.getView().getLayoutParams();
                layoutParams.setMargins(0, _noResponseButton.getHeight(), 0, 0);
                _fragment.getView().setLayoutParams(layoutParams);
            }

			// A null adapter means this is the first finished load for this fragment; later loads
			// only swap the cursor.
			if (_fragment.getListAdapter() == null)
			{
				// Without smart search, an empty first result with no query but a type filter is
				// retried with no filter. Example: intent asks for type "X", the database has no
				// "X" rows, so the filter is dropped and all locations load.
				if(!ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported() &&
						(cursor == null || cursor.getCount() == 0) &&
						TextUtils.isEmpty(_query) && !TextUtils.isEmpty(_locationType))
				{
					// Cleared on the activity itself, so the menu, the saved state and later
					// reloads also see no filter.
					_locationType = null;
					Bundle args = new Bundle();
					args.putSerializable(EXTRA_SORT_BY, _sortBy);
					args.putString(EXTRA_LOCATION_TYPE, _locationType);
					args.putBoolean(EXTRA_IS_INITIAL_LOAD, _isInitialLoad);

					// Restarting with the same callbacks runs onLoadFinished again; the adapter is
					// still null, so this branch runs again only if the unfiltered result is also
					// empty, and then the type is already empty and the else branch creates the
					// adapter.
					getSupportLoaderManager().restartLoader(cursorLoader.getId(), args, this);
				}
				else
				{

					//if in transit and not passive mode then show the go to location view action
					boolean showGotoLocation = !_forModalSelection && _onTrackInTransit && !RouteRules.isPassiveModeOnTrackEnabled();

					_fragment.setListAdapter(
						new LocationListCursorAdapter(
							LocationListActivity.this,
							cursor,
							showGotoLocation,
							LocationListActivity.this,
							_forModalSelection,
							_allowNavigation,
							_isOnTrack));

							// Shown by the ListFragment whenever the adapter's cursor has no rows.
							_fragment.setEmptyText(getString(R.string.no_loaded_locations));
				}
			}
			else
			{
				CursorAdapter adapter =
					(CursorAdapter)_fragment.getListAdapter();
				// changeCursor also closes the previous cursor held by the adapter.
				adapter.changeCursor(cursor);
			}

			// Only the first load can trigger this; with smart search on, a server update runs
			// even when local rows exist.
			if ( _isInitialLoad && (cursor == null || cursor.getCount() == 0 ||
			        ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
			) {
				// If there are no locations loaded, or smart search is supported, get a new set of locations
				_reloadLocationsHandler.sendEmptyMessage(MSG_RELOAD_LOCATIONS);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader)
		{
			// Drops the cursor held by the adapter so it is not used after the loader releases it.
			removeLocationListCursorAdapter();
		}

		private boolean _isInitialLoad = false;
	};

	/**
	 * Loads the distinct location types for the filter dialog; restarted after each successful
	 * server update so new types appear.
	 */
	private final LoaderManager.LoaderCallbacks<ArrayList<String>> _locationTypeLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<ArrayList<String>>()
	{
		@Override
		public Loader<ArrayList<String>> onCreateLoader(
			int id,
			Bundle args)
		{
			return new AsyncTaskLoader<ArrayList<String>>(LocationListActivity.this)
			{
				@Override
				public void onStartLoading()
				{
					super.onStartLoading();
					// forceLoad is needed because the loader caches nothing; without it
					// loadInBackground would never run.
					forceLoad();
				}

				@Override
				public ArrayList<String> loadInBackground()
				{
					ServiceLocationDataAccess dataAccess =
						new ServiceLocationDataAccess(DatabaseConnectionPool.getConnection());
					return dataAccess.getLocationTypes();
				}
			};
		}

		@Override
		public void onLoadFinished(
			Loader<ArrayList<String>> loader,
			ArrayList<String> data)
		{
			// Rebuilt each time; entry 0 is always the "show all" label, which
			// onFilterByTypeSelected maps back to a null filter.
			_knownLocationTypes = new ArrayList<>();
			_knownLocationTypes.add(getString(R.string.show_all));
			_knownLocationTypes.addAll(data);

			// Mirrors the exclusion in the location query, so in ServiceLocation mode with smart
			// search the user cannot pick "DPT".
			if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported() && _locationUpdateType == LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation)
			{
				_knownLocationTypes.remove("DPT");
			}

			// Rebuilds the options menu so the filter item is enabled now that types are known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<String>> loader)
		{
		}
	};

	/**
	 * Listener for list item clicks that handles location selection.
	 * Passes a ServiceLocation object into an intent and completes the requesting activity.
	 */
	private final AdapterView.OnItemClickListener _locationSelectedListener = (parent, view, position, id) ->
	{
		// Relies on bindView having set the row's tag to its ServiceLocation.
		ServiceLocation location = (ServiceLocation)view.getTag();

		Intent result = new Intent();
		result.putExtra(EXTRA_SELECTED_LOCATION, location);
		setResult(RESULT_OK, result);
		finish();
	};

	/**
	 * Default sort when there is no saved state and no launching extras; otherwise onCreate
	 * overwrites it.
	 */
	private ServiceLocationDataAccess.LocationSortOption _sortBy =
		ServiceLocationDataAccess.LocationSortOption.Proximity;
	private AlertDialog _filterDialog;

	private String _query;
	private String _locationType;
	private ArrayList<String> _knownLocationTypes;

	/**
	 * Chooses which kind of locations the update task requests and how the smart-search filters
	 * behave.
	 */
	private LocationsUpdateRequestMessage.LocationUpdateType _locationUpdateType = LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation;

	private LocationListFragment _fragment;
	private ServiceLocationsUpdateTask _locationUpdateTask;
	private boolean _forModalSelection = false;

	private boolean _isOnTrack;
	private boolean _onTrackInTransit;
	private boolean _allowNavigation;

	/**
	 * The handler holds the activity only through a weak reference, so a queued reload message
	 * does not keep a finished activity alive.
	 */
	private ReloadLocationsHandler _reloadLocationsHandler
        = new ReloadLocationsHandler(new WeakReference<>(this));

	private static class ReloadLocationsHandler extends Handler
	{
		WeakReference<LocationListActivity> _activity;

		public ReloadLocationsHandler(WeakReference<LocationListActivity> activity)
		{
			_activity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_RELOAD_LOCATIONS:
					// The referent may already be collected; in that case the message is ignored.
					if (_activity.get() != null)
					{
						_activity.get().reloadLocations(null);
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Created during field initialisation with this activity; its lifecycle hooks are called from
	 * onCreate, onPostCreate, and the menu methods.
	 */
	private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

	/**
	 * Convenience overload: no "no response" button and the ServiceLocation update type.
	 */
	public static final Intent getSelectLocationIntent(Context context, String locationType)
	{
		return getSelectLocationIntent(context, locationType, false, LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation);
	}

	/**
	 * Every intent built here asks for modal selection and proximity sort; an empty or null type
	 * leaves the filter extra absent, so onCreate reads null.
	 */
	public static final Intent getSelectLocationIntent(Context context, String locationType, boolean allowNoResponse, LocationsUpdateRequestMessage.LocationUpdateType locationUpdateType)
	{
        Intent intent = new Intent(context, LocationListActivity.class)
                .putExtra(
                        EXTRA_SORT_BY,
                        ServiceLocationDataAccess.LocationSortOption.Proximity)
                .putExtra(
                        EXTRA_FOR_MODAL_SELECTION,
                        true);
		if (!TextUtils.isEmpty(locationType))
		{
			intent.putExtra(EXTRA_LOCATION_TYPE, locationType);
		}

        intent.putExtra(EXTRA_ALLOW_NO_RESPONSE, allowNoResponse);
        // Stored as an ordinal and mapped back with values() in onCreate, so the int only stays
        // valid while the enum's constant order is unchanged.
        intent.putExtra(EXTRA_LOCATION_UPDATE_TYPE, locationUpdateType.ordinal());

        return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_locationlist);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		_toolbarHelper.onCreate(toolbar);

		// Fetch extras to see if we need to make adjustments to the activity (Eg. add 'no response' button)
		Bundle extras = getIntent().getExtras();

		if(extras != null)
		{
			_allowNoResponse = extras.getBoolean(EXTRA_ALLOW_NO_RESPONSE, false);
		}

		// The button exists in the layout for every launch and is only made visible and wired when
		// requested.
		if(_allowNoResponse)
		{
			_noResponseButton = (Button)findViewById(R.id.no_response_button);
			_noResponseButton.setVisibility(View.VISIBLE);
			_noResponseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty result intent signals that no location was chosen while still
					// returning RESULT_OK.
					setResult(RESULT_OK, new Intent());
					finish();
				}
			});
		}

		// After a configuration change the fragment manager restores the fragment, so a new one is
		// added only on first creation.
		_fragment = (LocationListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_locations);
		if (_fragment == null)
		{
			_fragment = new LocationListFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_locations, _fragment)
				.commit();
		}

		if (savedInstanceState == null)
		{
			// A fresh launch reads the same keys from the intent extras, so intent and saved state
			// share one parsing path.
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(EXTRA_SORT_BY))
			{
				_sortBy = (ServiceLocationDataAccess.LocationSortOption)savedInstanceState.getSerializable(EXTRA_SORT_BY);
			}
			else
			{
				_sortBy = ServiceLocationDataAccess.LocationSortOption.Proximity;
			}

			// Missing keys give null here, meaning no type filter and no search query.
			_locationType = savedInstanceState.getString(EXTRA_LOCATION_TYPE);
			_query = savedInstanceState.getString(EXTRA_QUERY);
			_forModalSelection = savedInstanceState.getBoolean(EXTRA_FOR_MODAL_SELECTION);
            // A missing key maps to index 0, the first constant of the enum.
            _locationUpdateType = LocationsUpdateRequestMessage.LocationUpdateType.values()[savedInstanceState.getInt(EXTRA_LOCATION_UPDATE_TYPE, 0)];
		}

		com.zenverix.mobile.base.businesslogic.ManifestProvider provider =
			new com.zenverix.mobile.base.businesslogic.ManifestProvider();

		Route route = provider.getRoute();

		// True only when the computed route state is InTransitToDepot; this feeds the
		// go-to-location option on each row.
		_onTrackInTransit = ManifestHelper.currentState(route, provider.getCurrentOrNextStop(route), provider.getCurrentStationaryPoint()) ==
			Route.State.InTransitToDepot;
		_isOnTrack = (route!=null && route.isOnTrackRoute());
		// Navigation actions in the rows are allowed only when the preferred navigator app is
		// installed.
		_allowNavigation = Navigator.getPreferredNavigator(this).isInstalled(this);

		// Null args are fine: the type loader ignores its bundle.
		getSupportLoaderManager().initLoader(LOADER_ID_TYPES, null, _locationTypeLoaderCallbacks);

		// Unlike reload(), these args omit the query and set the initial-load flag that may start
		// a server update.
		final Bundle initialLoaderArgs = new Bundle();
		initialLoaderArgs.putSerializable(EXTRA_SORT_BY, _sortBy);
		initialLoaderArgs.putString(EXTRA_LOCATION_TYPE, _locationType);
		initialLoaderArgs.putBoolean(EXTRA_IS_INITIAL_LOAD, true);

		// On initial load, always go for the list from the database.  If it's empty, issue a request for more locations.
		getSupportLoaderManager().initLoader(LOADER_ID_LOCATIONS, initialLoaderArgs, _locationLoaderCallbacks);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		_toolbarHelper.onPostCreate(savedInstanceState);

		// Only modal selection wires the click listener, so outside that mode a tap does not
		// finish the activity.
		if (_forModalSelection)
		{
			_fragment.setOnItemClickListener(_locationSelectedListener);
		}

		// Long-pressing a row opens the per-location context menu built in onCreateContextMenu.
		registerForContextMenu(_fragment.getListView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.activity_locationlist, menu);

		configureSearchView(menu);

		// Checks the item for the current sort; refreshing the position is only enabled for
		// proximity sort, the only one that uses it.
		switch (_sortBy)
		{
			case Alphabetically:
			{
				menu.findItem(R.id.sort_alphabetically).setChecked(true);
				menu.findItem(R.id.refresh_position).setEnabled(false);
				break;
			}
			case Proximity:
			{
				menu.findItem(R.id.sort_proximity).setChecked(true);
				menu.findItem(R.id.refresh_position).setEnabled(true);
				break;
			}
			case LastOrderDate:
			{
				menu.findItem(R.id.sort_last_order_date).setChecked(true);
				menu.findItem(R.id.refresh_position).setEnabled(false);
				break;
			}
		}

		// Disabled until the type loader has delivered at least the "show all" entry.
		if (_knownLocationTypes == null || _knownLocationTypes.size() == 0)
		{
			menu.findItem(R.id.filter_type).setEnabled(false);
		}

		// In Depot mode with smart search the type is forced to "DPT", so the filter item is
		// removed altogether.
		if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported() && _locationUpdateType == LocationsUpdateRequestMessage.LocationUpdateType.Depot)
		{
			menu.removeItem(R.id.filter_type);
		}

		return _toolbarHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.filter_type)
		{
			onFilterByTypeSelected();
			return true;
		}
		else if (id == R.id.sort_alphabetically)
		{
			onSortOptionSelected(item, ServiceLocationDataAccess.LocationSortOption.Alphabetically);
			return true;
		}
		else if (id == R.id.sort_proximity)
		{
			onSortOptionSelected(item, ServiceLocationDataAccess.LocationSortOption.Proximity);
			return true;
		}
		else if (id == R.id.sort_last_order_date)
		{
			onSortOptionSelected(item, ServiceLocationDataAccess.LocationSortOption.LastOrderDate);
			return true;
		}
		else if (id == R.id.refresh_position)
		{
			reload();
			return true;
		}
		else if (id == R.id.search)
		{
			onSearchRequested();
			return true;
		}
		else if (id == R.id.reload_locations)
		{
			reloadLocations(null);
			return true;
		}

		// Items not handled above go to the toolbar helper first, then to the default handling.
		return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reads the ServiceLocation stored as the long-pressed row's tag.
		ServiceLocation location = (ServiceLocation)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag();

		// Create menu only if a location is associated with the view.
		if (location != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.location_list, menu);
			menu.setHeaderTitle(new ServiceLocationPresenter(location).getLongName());

			// Remove features that configuration or route rules have disabled.
			if (!RouteRules.isViewLocationServiceHistoryEnabled())
			{
				menu.removeItem(R.id.view_history);
			}
			if (!RouteRules.isViewLocationCommentsEnabled())
			{
				menu.removeItem(R.id.view_comments);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Uses the same tag as the context menu, so the action opens screens for the long-pressed
		// row.
		ServiceLocation location = (ServiceLocation)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView.getTag();

		int id = item.getItemId();
		if (id == R.id.view_history)
		{
			startActivity(ViewServiceHistoryActivity.getIntent(this, location));
			return true;
		}
		else if (id == R.id.view_comments)
		{
			startActivity(LocationCommentsActivity.getIntent(this, location));
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Asks the server for locations via the update task; a null query requests without a search
	 * term, while smart search passes the typed text.
	 */
	void reloadLocations(String query)
	{
		Employee employee = new com.zenverix.mobile.base.businesslogic.ManifestProvider().getEmployee();

		// Hides the list behind a progress indicator until one of the task callbacks shows it
		// again.
		_fragment.setListShown(false);
		// Cancels any running update first, so only the newest request reports back.
		stopLocationUpdateTask();
		_locationUpdateTask = new ServiceLocationsUpdateTask(
			LocationListActivity.this,
			employee,
			query,
            _locationUpdateType);
		_locationUpdateTask.execute();
	}


	@Override
	public void onLocationsUpdateComplete()
	{
		// Shows the list again, then re-queries the database with current settings and reloads the
		// type list.
		_fragment.setListShown(true);

		reload();
		getSupportLoaderManager().restartLoader(LOADER_ID_TYPES, null, _locationTypeLoaderCallbacks);

	}

	@Override
	public void onLocationsUpdateError(String reason)
	{
		// The list is shown again with whatever rows it already had.
		_fragment.setListShown(true);
		showToast(reason, true);
	}

	private void showToast(String message, boolean longDuration)
	{
		// Toasts appear centred; longDuration picks LENGTH_LONG over LENGTH_SHORT.
		int duration = Toast.LENGTH_SHORT;
		if (longDuration)
		{
			duration = Toast.LENGTH_LONG;
		}

		Toast toast = Toast.makeText(LocationListActivity.this, message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Search intents delivered to the running activity replace the query and re-query the
		// local database.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && _fragment != null)
		{
			_query = intent.getStringExtra(SearchManager.QUERY);
			reload();
		}
	}

	private void configureSearchView(Menu menu)
	{
		// The search view is reconfigured every time the options menu is rebuilt, including after
		// supportInvalidateOptionsMenu.
		final SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s)
			{
				if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported())
				{
					return handleSmartSearch(searchView, s);
				}
				else
				{
					return handleLocalSearch(searchView, s);
				}
			}
		});

		// The icon is found by resource name; if the platform does not provide that id, the
		// default icon stays.
		ImageView searchIcon = searchView.findViewById(getResources().getIdentifier(ANDROID_ID_SEARCH_BUTTON, null, null));
		if (searchIcon != null)
		{
			searchIcon.setImageResource(R.drawable.ic_search_white_24dp);
		}

		searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		// Starts expanded when a query is already set, such as after a restore.
		searchView.setIconified(TextUtils.isEmpty(_query));
		searchView.clearFocus();
	}

	@Override
	protected void onDestroy()
	{
		// Drops any pending delayed smart-search request so it cannot run after destruction.
		_handler.removeCallbacksAndMessages(null);
		// Releases the adapter's cursor before the loaders are destroyed.
		removeLocationListCursorAdapter();
		getSupportLoaderManager().destroyLoader(LOADER_ID_TYPES);
		getSupportLoaderManager().destroyLoader(LOADER_ID_LOCATIONS);

		// Cancels the update task so its callbacks do not arrive on a destroyed activity.
		if (_locationUpdateTask != null && !_locationUpdateTask.isCancelled())
		{
			_locationUpdateTask.cancel(true);
		}

		if (_filterDialog != null)
		{
			_filterDialog.dismiss();
			_filterDialog = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys match those read in onCreate, so a restored activity rebuilds the same sort,
		// filter, query, mode and update type.
		outState.putSerializable(EXTRA_SORT_BY, _sortBy);
		outState.putString(EXTRA_LOCATION_TYPE, _locationType);
		outState.putString(EXTRA_QUERY, _query);
		outState.putBoolean(EXTRA_FOR_MODAL_SELECTION, _forModalSelection);
		outState.putInt(EXTRA_LOCATION_UPDATE_TYPE, _locationUpdateType.ordinal());
	}

	/**
	 * Main-thread handler used only to delay smart-search server requests.
	 */
	final Handler _handler = new Handler();

	/**
	 * Debounces typing: each change cancels the pending request, and only a query of at least 3
	 * characters that differs, ignoring case, from the last one schedules a server request 3000 ms
	 * later.
	 */
	private boolean handleSmartSearch(final SearchView searchView, String s)
	{
		// Removes other callbacks that are queued in the message thread
		_handler.removeCallbacksAndMessages(null);
		// Request locations after a delay if the search is 3 characters and above,
		// or reload the list if the search query has been cleared
		String oldQuery = _query;
		// Stored before the checks so the delayed runnable reads the latest text when it runs.
		_query = s;

		// Short queries cannot trigger a request, so any hidden-list state from an earlier long
		// query is undone.
		if (s != null && s.length() < 3)
		{
			_fragment.setListShown(true);
		}

		// Example: old "abc", new "" re-queries the local database without a search term; going
		// from "" to "" does nothing.
		if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(oldQuery))
		{
			reload();

		}

		// Example: old "ab", new "abc" hides the list and schedules reloadLocations; changing
		// "abc" to "ABC" schedules nothing.
		if (_query != null && _query.length() >= 3 && !_query.equalsIgnoreCase(oldQuery))
		{
			_fragment.setListShown(false);
			_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					reloadLocations(_query);

				}
			}, 3000);
		}

		// Clearing the text also drops keyboard focus from the search field.
		if (TextUtils.isEmpty(s))
		{
			searchView.clearFocus();
		}
		return true;
	}

	/**
	 * Without smart search each keystroke re-queries the local database at once; no server request
	 * is made.
	 */
	private boolean handleLocalSearch(final SearchView searchView, String s)
	{
		_query = s;
		reload();

		if (TextUtils.isEmpty(s))
		{
			searchView.clearFocus();
		}
		return true;
	}



	/**
	 * Selecting the already-checked sort does nothing; otherwise the list is re-queried and the
	 * menu rebuilt to update the checks and the refresh item.
	 */
	private void onSortOptionSelected(
		MenuItem item,
		ServiceLocationDataAccess.LocationSortOption locationSortOption)
	{
		if (!item.isChecked())
		{
			_sortBy = locationSortOption;
			item.setChecked(true);
			reload();
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the known types as a single-choice dialog preselecting the current filter, or "show
	 * all" at index 0 when no filter is set.
	 */
	private void onFilterByTypeSelected()
	{
		final String[] items = new String[_knownLocationTypes.size()];
		_knownLocationTypes.toArray(items);
		int sel = 0;
		if (_locationType != null)
		{
			sel = _knownLocationTypes.indexOf(_locationType);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
				DialogInterface dialog,
				int which)
			{
				// Choice 0 is the "show all" entry, which clears the filter; any other index
				// stores that type string.
				_locationType = (which == 0 ? null : items[which]);
				dialog.dismiss();
				_filterDialog = null;
				reload();
			}
		};

		_filterDialog = new AlertDialog.Builder(LocationListActivity.this)
			.setTitle(getString(R.string.select_location_type))
			.setSingleChoiceItems(items, sel, listener)
			.create();

		_filterDialog.show();
	}

	/**
	 * Restarts the location loader with the current sort, type and query; because the initial-load
	 * flag is omitted, it never starts a server update.
	 */
	private void reload()
	{
		Bundle locationArgs = new Bundle();
		locationArgs.putSerializable(EXTRA_SORT_BY, _sortBy);
		locationArgs.putString(EXTRA_LOCATION_TYPE, _locationType);
		// Example: _query "oak" becomes "oak*"; null or empty text sends no query.
		String query = (TextUtils.isEmpty(_query) ? null : _query + '*');
		locationArgs.putString(EXTRA_QUERY, query);
		getSupportLoaderManager().restartLoader(LOADER_ID_LOCATIONS, locationArgs, _locationLoaderCallbacks);
	}

	/**
	 * A task already cancelled is left alone; a finished task can also receive cancel here.
	 */
	private void stopLocationUpdateTask()
	{
		if (_locationUpdateTask != null && !_locationUpdateTask.isCancelled())
		{
			_locationUpdateTask.cancel(true);
		}
	}

	/**
	 * Any edit made through a row's detail view re-queries the list so it shows the change.
	 */
	@Override
	public void onDataEntityChanged(ServiceLocation location)
	{
		reload();
	}

	/**
	 * Detaches the cursor from the fragment's adapter and logs, rather than throws, when the
	 * fragment or adapter does not exist.
	 */
	private void removeLocationListCursorAdapter()
	{
		String error = null;
		CursorAdapter locationListCursorAdapter = null;

		if (_fragment != null)
		{
			locationListCursorAdapter = (CursorAdapter)_fragment.getListAdapter();
			if (locationListCursorAdapter != null)
			{
				// Passing null makes the adapter close its current cursor and show no rows.
				locationListCursorAdapter.changeCursor(null);
			}
			else
			{
				error = "Could not remove location list cursor adapter from fragment because cursor adapter is null.";
			}
		}
		else
		{
			error = "Could not remove location list cursor adapter from fragment because fragment is null.";
		}

		if (error != null)
		{
			_logger.error(error);
		}
	}

	/**
	 * Logger tagged with the activity's simple class name, used for the adapter removal errors.
	 */
	private final ILog _logger = LogManager.getLogger(LocationListActivity.class.getSimpleName());
}
