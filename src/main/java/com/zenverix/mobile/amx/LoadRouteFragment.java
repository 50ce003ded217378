/*
 * Lets a signed-in employee pick or receive a route and load it. A non-driver instead starts the
 * day at a chosen depot. Available routes come from a loader whose callbacks fill the route
 * selection list. The loader runs again when a route-list-changed local broadcast arrives, when
 * the region changes, or when the list is more than fifteen minutes old on resume. The equipment
 * list, the loading flag, the checklist state and the compliance-equipment flags all feed
 * refreshButtons, which rebuilds the primary action and sets which buttons show and are enabled.
 * onActivityCreated must run first, because it sets the employee and binds the views that every
 * later method reads.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.providers.NavGeNavigator;
import com.zenverix.mobile.amx.navigation.providers.copilot.CoPilotOT1Navigator;
import com.zenverix.mobile.amx.tasks.MonitorExternalLoginTask;
import com.zenverix.mobile.amx.tasks.RequestComplianceModuleDVIRInformationTask;
import com.zenverix.mobile.amx.tasks.RequestInitializeNavigationAppTask;
import com.zenverix.mobile.amx.tasks.RoutesLoader;
import com.zenverix.mobile.amx.ui.ViewHelper;
import com.zenverix.mobile.amx.ui.actions.AcceptDeclineRouteAction;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.actions.AddEditAnytimeFormAction;
import com.zenverix.mobile.amx.ui.actions.DisconnectAction;
import com.zenverix.mobile.amx.ui.actions.ListLocationsAction;
import com.zenverix.mobile.amx.ui.actions.LoadRouteAction;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.ui.actions.RouteSharingAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.actions.StartComplianceModuleAction;
import com.zenverix.mobile.amx.ui.actions.StartDayAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;
import com.zenverix.mobile.amx.ui.presenters.EmployeePresenter;
import com.zenverix.mobile.amx.ui.presenters.RoutePresenter;
import com.zenverix.mobile.amx.ui.widget.ChecklistView;
import com.zenverix.mobile.amx.ui.widget.ExpandableListOnClickListener;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.RouteSelectionListView;
import com.zenverix.mobile.amx.ui.widget.SurveyChecklistItem;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment displaying option for loading an assigned route or choosing one as a driver
 */
public class LoadRouteFragment extends RouteFragment implements MonitorExternalLoginTask.IExternalLoginChangedListener,
		RequestComplianceModuleDVIRInformationTask.IRequestListener, RouteSelectionListView.IRoutePresenter,
		RouteSelectionListView.IRouteSelectionViewListener, IChecklistView.IChecklistStatusObserver
{
	/**
	 * Static so the static nested RetrieveActiveEquipmentTask, which has no fragment instance of
	 * its own, can log through it too.
	 */
	private final static ILog _logger = LogManager.getLogger(LoadRouteFragment.class.getSimpleName());

	/**
	 * 15 * 60 * 1000 = 900000 ms. onResume compares the time since the last loader result against
	 * this, so a list older than fifteen minutes is reloaded.
	 */
	private final static long STALE_ROUTE_LIST_UPDATE_TIMEOUT_IN_MILLISECONDS = 15 * (60 * 1000); // 15 minutes

	/**
	 * Bundle keys shared by onSaveInstanceState and onActivityCreated. The class-name prefix keeps
	 * them distinct from other keys in the same Bundle.
	 */
	private static final String EXTRA_REQUEST_ARGS = LoadRouteFragment.class.getName() + ".RequestArgs";
	private static final String EXTRA_PREVIEW = LoadRouteFragment.class.getName() + ".Preview";
	private static final String EXTRA_COMPLIANT_EQUIPMENT_MENU_OPTION_VISIBLE = LoadRouteFragment.class.getName() + ".CompliantEquipmentMenuOptionVisible";
	/**
	 * Stores _isCompliantEquipmentUnavailable, whatever the suffix of the key says.
	 */
	private static final String EXTRA_COMPLIANT_EQUIPMENT_UNAVAILABLE = LoadRouteFragment.class.getName() + ".CompliantEquipmentAvailable";

	/**
	 * Read from the manifest in onActivityCreated. It stays null when no one is logged in, and
	 * onResume returns early in that case.
	 */
	private Employee _employee;
	/**
	 * May be null. It is reloaded in refreshRoutes and used for route labels, the driver list and
	 * the co-driver ids passed to LoadRouteAction.
	 */
	private Employee _coDriver;
	private TextView _employeeDetails;
	RouteSelectionListView _routeSelectionListView;
	private CheckBox _previewRouteLoadCheckbox;
	private TextView _assignedRouteInfoView;
	private View _assignedRouteRefreshButton;
	private View _forwardButtonLoadAssignedRoute;
	private View _forwardButtonPreviewAssignedRoute;
	private View _taskListLayout;
	private ChecklistView _checklist;
	Button _complianceModuleButton;

	private int _alertColor;
	private int _warningColor;

	/**
	 * Replaced by the DVIR result or by the assigned-equipment task. It is sent with each route
	 * request and handed to LoadRouteAction. When compliance equipment is required, an empty list
	 * blocks loading.
	 */
	private List<EquipmentIdentity> _equipmentList;
	/**
	 * Filled by the StartDayAction callback and handed back to that action when the depot picker
	 * returns.
	 */
	private Bundle _requestArgs;

	/**
	 * Only one monitor runs at a time. onResume starts it, while onPause and onLoginChanged drop
	 * it.
	 */
	private MonitorExternalLoginTask _monitorLoginTask;

	/**
	 * Read by onPrepareOptionsMenu to add or remove the no-compliant-equipment menu item.
	 */
	private boolean _isNoCompliantEquipmentMenuOptionVisible;
	/**
	 * Set to true once the driver chooses that menu item. After that, onResume skips the DVIR
	 * request, and isRouteLoadAllowed counts equipment as available.
	 */
	private boolean _isCompliantEquipmentUnavailable;

	/**
	 * Wall-clock time of the last loader result, stamped even when the load failed. Before any
	 * result it is 0, so the first stale check counts as stale.
	 */
	private long _lastRouteListUpdate;
	/**
	 * True from loadRouteList until onLoadFinished. While true, loading and preview are disabled
	 * and onResume does not start scanning.
	 */
	private boolean _isLoading;

	/**
	 * Success needs no handling here. On error, the toast shows the task's description when there
	 * is one, or a default message otherwise.
	 */
	private RequestInitializeNavigationAppTask.IInitializationRequestListener onInitializeNavigationAppComplete = new RequestInitializeNavigationAppTask.IInitializationRequestListener()
	{
		@Override
		public void onInitializationComplete()
		{
		}

		@Override
		public void onInitializationError(String failureDescription)
		{
			String message = "Error initializing the navigation app";
			if (!TextUtils.isEmpty(failureDescription))
			{
				message = failureDescription;
			}
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Only local broadcasts with this action reach _routesChangedReceiver.
	 */
	private final IntentFilter _routesChangedFilter = new IntentFilter("com.zenverix.mobile.amx.RouteListChanged");
	private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();

	private final BroadcastReceiver _routesChangedReceiver = new BroadcastReceiverExt()
	{
		@Override
		public void onReceived(Context context, Intent intent)
		{
			// Broadcasts that arrive while the fragment is detached are ignored, because
			// refreshRoutes needs views and a host activity.
			if (isAdded())
			{
				refreshRoutes();
			}
		}
	};

	/**
	 * Creates a new instance of LoadRouteFragment
	 */
	public LoadRouteFragment()
	{
		super(R.layout.fragment_loadroute);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A restored instance keeps its request arguments and both compliance flags. A fresh start
		// clears both flags.
		if (savedInstanceState != null)
		{
			_requestArgs = savedInstanceState.getBundle(EXTRA_REQUEST_ARGS);
			_isNoCompliantEquipmentMenuOptionVisible = savedInstanceState.getBoolean(EXTRA_COMPLIANT_EQUIPMENT_MENU_OPTION_VISIBLE);
			_isCompliantEquipmentUnavailable = savedInstanceState.getBoolean(EXTRA_COMPLIANT_EQUIPMENT_UNAVAILABLE);
		}
		else
		{
			_isCompliantEquipmentUnavailable = false;
			_isNoCompliantEquipmentMenuOptionVisible = false;
		}

		getRouteActivity().setDriverStatsVisible(false);

		ManifestProvider manifestProvider = new ManifestProvider();
		_employee = manifestProvider.getEmployee();
		// With no employee in the manifest, the fragment sends the user to login and finishes the
		// activity. It returns before any view is bound, and onResume then returns at its own null
		// check.
		if (_employee == null)
		{
			Intent intent = getRouteActivity().getLoginIntent();
			startActivity(intent);
			getActivity().finish();
			return;
		}

		// Can be null when there is no co-driver.
		_coDriver = new ManifestProvider().getCoDriver();

		// Title
		getToolbarHelper().setTitle(getStringAlias(_employee.isDriver() ? R.string.load_route : R.string.tracking));

		// Subscribe to notifications that may affect our active route selection
		LocalBroadcastManager.getInstance(getRouteActivity().getApplicationContext()).
				registerReceiver(_routesChangedReceiver, _routesChangedFilter);
		// Starts empty, so the first route request goes out without equipment until a compliance
		// or equipment task fills this list.
		_equipmentList = new ArrayList<>();

		// If the color resources are missing, fixed fallback colors are used for the compliance
		// button.
		try
		{
			_alertColor = ContextCompat.getColor(getContext(), R.color.red);
			_warningColor = ContextCompat.getColor(getContext(), R.color.omni_orange);
		}
		catch (Resources.NotFoundException exception)
		{
			_alertColor = 0xffff0000;
			_warningColor = 0xffffff00;
		}

		View rootView = getView();
		_employeeDetails = (TextView) rootView.findViewById(R.id.loadroute_employee_details);
		// Looked up through the activity, not the fragment's root view.
		_complianceModuleButton = (Button) getActivity().findViewById(R.id.loadroute_compliance_module_message_button);
		_routeSelectionListView = (RouteSelectionListView) rootView.findViewById(R.id.route_load_route_selection_list_view);
		// This fragment serves both as the label presenter and as the selection listener for the
		// list.
		_routeSelectionListView.initialize(_employee, _coDriver, getFragmentManager(), this, this);

		_previewRouteLoadCheckbox = (CheckBox) rootView.findViewById(R.id.loadroute_select_route_preview);
		_assignedRouteInfoView = (TextView) rootView.findViewById(R.id.loadroute_assigned_route_info);
		_assignedRouteInfoView.setText("");
		_assignedRouteRefreshButton = rootView.findViewById(R.id.loadroute_assigned_route_refresh_routes);
		_assignedRouteRefreshButton.setOnClickListener(view -> refreshAssignedRoute());
		_forwardButtonLoadAssignedRoute = rootView.findViewById(R.id.include_forward_button_loadroute);
		((TextView) _forwardButtonLoadAssignedRoute.findViewById(R.id.forward_button_text)).setText(getStringAlias(R.string.load_route));
				// Unchecking preview first fires the checkbox listener, which rebuilds the primary
				// action. The click then runs a LoadRouteAction whose isReadOnly reads false.
				_forwardButtonLoadAssignedRoute.setOnClickListener(v ->
		{
			_previewRouteLoadCheckbox.setChecked(false);
			getPrimaryAction().onClick();
		});
		// Each toggle rebuilds the primary action and the buttons, because both depend on whether
		// the route is loaded read-only.
		_previewRouteLoadCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			refreshPrimaryAction();
			refreshButtons();
		});

		_checklist = (ChecklistView) rootView.findViewById(R.id.checklist);
		_taskListLayout = rootView.findViewById(R.id.task_list_layout);
		ImageView taskListHeader = rootView.findViewById(R.id.task_list_expander);
		View headerBar = rootView.findViewById(R.id.task_list_header_bar);
		// Tapping the header bar expands or collapses only the checklist.
		List<View> list = Collections.singletonList(_checklist);
		headerBar.setOnClickListener(new ExpandableListOnClickListener(getContext(), taskListHeader, list));

		_forwardButtonPreviewAssignedRoute = rootView.findViewById(R.id.include_forward_button_preview);
		TextView text = _forwardButtonPreviewAssignedRoute.findViewById(R.id.forward_button_text);
		if (text != null)
		{
			text.setText(getStringAlias(R.string.load_readonly_route));
		}
		// Works like the load button but checks preview first, so the action loads the route
		// read-only.
		_forwardButtonPreviewAssignedRoute.setOnClickListener(v ->
		{
			_previewRouteLoadCheckbox.setChecked(true);
			getPrimaryAction().onClick();
		});

		// The primary action has to exist before anything calls getPrimaryAction.
		refreshPrimaryAction();

		// When external login monitoring applies, the secondary action disconnects. Otherwise it
		// logs off.
		if (RouteRules.isAutomaticLoginFromMcpEnabled() && shouldMonitorExternalLogin())
		{
			setSecondaryAction(new DisconnectAction(getRouteActivity()));
		}
		else
		{
			setSecondaryAction(new LogOffAction(getRouteActivity(), false));
		}

		// There are three modes. A driver allowed to select sees the route list. Any other driver
		// sees the single assigned route and its forward buttons. A non-driver sees neither and
		// gets the start-day action.
		if (_employee.isDriver())
		{
			if (RouteRules.isRouteSelectAllowed(_employee))
			{
				//Select
				getPrimaryButton().setVisibility(View.VISIBLE);
				hideAssignedRouteView();
				_routeSelectionListView.setVisibility(View.VISIBLE);
				// initLoader reuses an existing loader with id 0, so recreating the fragment does
				// not trigger a new route request.
				loadRouteList(false);
			}
			else
			{
				getPrimaryButton().setVisibility(View.GONE);
				//Assign
				_routeSelectionListView.setVisibility(View.GONE);
				showAssignedRouteView();
				loadRouteList(false);
			}
		}
		else
		{
			getPrimaryButton().setVisibility(View.VISIBLE);
			hideAssignedRouteView();
			_routeSelectionListView.setVisibility(View.GONE);
			setHasOptionsMenu(true);
		}

		// Before onResume, refreshButtons returns at its isResumed check. onResume calls it again
		// once the fragment is resumed.
		refreshButtons();
		setHasOptionsMenu(true);
		refreshView();

		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		String environment = ZenverixApplication.getInstance().getMobileEnvironmentName();
		// The system memory page size is logged together with the API level, the environment and
		// the software version.
		long memoryPageSize = Os.sysconf(OsConstants._SC_PAGE_SIZE);
		_logger.info("Device is using Android API " + Build.VERSION.SDK_INT + " and page size of " + memoryPageSize + " bytes " +
				"in " + environment + " environment on version: " + configurationManager.getSoftwareVersion());
	}

	/**
	 * Inflates the full menu and then removes the items that do not apply to this employee or
	 * configuration.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		getActivity().getMenuInflater().inflate(R.menu.fragment_loadroute, menu);

		// Only non-drivers get the locations entry, added here on top of the menu resource.
		if (!_employee.isDriver())
		{
			menu.add(0, R.id.list_locations, 0, R.string.locations);
		}

		if (!new ManifestProvider().isVisibleInMultipleRegions())
		{
			menu.removeItem(R.id.select_region);
		}

		if (!RouteRules.isRouteSharingAllowed(_employee, null))
		{
			menu.removeItem(R.id.route_sharing);
		}
		else
		{
			// Set menu item text for Route Sharing
			MenuItem routeSharingMenuItem = menu.findItem(R.id.route_sharing);
			String title = getStringAlias(R.string.route_sharing_title);
			routeSharingMenuItem.setTitle(title);
		}
		ManifestProvider provider = new ManifestProvider();
		// Survey results are offered only when at least one anytime or pre-start assignment has
		// been sent.
		List<SurveyAssignment> surveyAssignmentList = provider.getSentSurveyAssignmentsFor(PerformedAt.Anytime, PerformedAt.PreStart);

		if (surveyAssignmentList.size() == 0)
		{
			menu.removeItem(R.id.show_form_results);
		}

		if (!RouteRules.isEquipmentUpdateEnabled(_employee))
		{
			menu.removeItem(R.id.update_equipment);
		}

		// The navigation entry is removed only when the preferred navigator is installed and is
		// neither CoPilotOT1Navigator nor NavGeNavigator. It stays when no navigator is installed
		// or when it is one of those two.
		INavigator navigator = Navigator.getPreferredNavigator(getContext());
		if (navigator.isInstalled(getContext()) && !(navigator instanceof CoPilotOT1Navigator) && !(navigator instanceof NavGeNavigator))
		{
			menu.removeItem(R.id.enter_navigation);
		}

		// Accept/decline is never offered from this menu. Tendered routes are handled through the
		// primary action instead.
		menu.removeItem(R.id.accept_decline_routes);
	}

	/**
	 * Runs after each invalidateOptionsMenu. It checks for the item first, so the dynamic entry is
	 * never added twice.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (_isNoCompliantEquipmentMenuOptionVisible && menu.findItem(R.id.no_compliant_equipment_available) == null)
		{
			menu.add(0, R.id.no_compliant_equipment_available, 0, R.string.no_compliant_equipment_available);
		}
		else if (!_isNoCompliantEquipmentMenuOptionVisible && menu.findItem(R.id.no_compliant_equipment_available) != null)
		{
			menu.removeItem(R.id.no_compliant_equipment_available);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.list_locations)
		{
			new ListLocationsAction(this.getActivity()).onClick();
			return true;
		}
		else if (itemId == R.id.no_compliant_equipment_available)
		{
			// The driver overrides the equipment requirement. The menu item is hidden, the
			// compliance message button goes away, and loading no longer waits for equipment.
			_logger.warn("Driver selected No Relay Available option");
			_isCompliantEquipmentUnavailable = true;
			_isNoCompliantEquipmentMenuOptionVisible = false;
			hideComplianceModuleMessageButton();
			refreshButtons();
			return true;
		}
		else if (itemId == R.id.route_sharing)
		{
			new RouteSharingAction(getContext(), false).onClick();
			return true;
		}
		else if (itemId == R.id.show_form_results)
		{
			new ShowSurveySummaryAction(getActivity()).onClick();
			return true;
		}
		else if (itemId == R.id.select_region)
		{
			Context context = getContext();
			ConfigurationManager config = ConfigurationManager.getInstance();
			Intent intent = SelectRegionActivity.getIntent(context, config.getSelectedRegionServerKey());
			// Matched by the region case in onActivityResult.
			startActivityForResult(intent, REQUEST_CODE_CHANGE_REGION);
			return true;
		}
		else if (itemId == R.id.add_edit_anytime_form)
		{
			new AddEditAnytimeFormAction(getContext()).onClick();
			return true;
		}
		else if (itemId == R.id.update_equipment)
		{
			new UpdateEquipmentAction(getActivity()).onClick();
			return true;
		}
		else if (itemId == R.id.enter_navigation)
		{
			// Initialize only. Navigation app will start up automatically.
			RequestInitializeNavigationAppTask initNavigationAppTask = new RequestInitializeNavigationAppTask(
					((FragmentActivity) getContext()),
					onInitializeNavigationAppComplete,
					new Destination(new ServiceLocation()));
			initNavigationAppTask.execute();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches on the request code. Codes this fragment does not start are passed to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_START_DAY: // Start day location selection
				if (resultCode == Activity.RESULT_OK)
				{
					// The selected depot comes back under the location list's extra key. It is
					// passed to the start-day action along with the saved request arguments.
					ServiceLocationIdentity startDayLocation = data.getParcelableExtra("com.zenverix.mobile.amx.LocationListFragment.SelectedLocation");
					// This cast relies on only the start-day flow issuing this request code.
					StartDayAction action = (StartDayAction) getPrimaryAction();
					action.setResult(startDayLocation, _requestArgs);
				}
				break;
			case REQUEST_CODE_CHANGE_REGION: // Region selection
				if (resultCode == Activity.RESULT_OK)
				{
					PrimaryKey selectedRegionKey = data.getParcelableExtra(SelectRegionActivity.EXTRA_REGION_KEY);
					// Stores the new region and reloads the routes for it.
					updateSelectedRegion(selectedRegionKey);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Invalidating the menu re-runs onPrepareOptionsMenu, so changes to the compliance menu flag
	 * show up. The checklist is then rebuilt from the manifest.
	 */
	@Override
	public void refreshView()
	{
		getActivity().invalidateOptionsMenu();
		setChecklistItems();
	}

	@Override
	protected void refreshChecklistTask(long delay)
	{
		// Delegates to the overload with the checklist's current items.
		List<IChecklistView.ChecklistItem> items = _checklist.getChecklistItems();
		refreshChecklistTask(delay, items);
	}

	/**
	 * Returns early if the checklist view was never bound.
	 */
	private void setChecklistItems()
	{
		if (_checklist == null)
		{
			return;
		}

		// The status observer is detached while the items are cleared and re-added, and attached
		// again once the list is complete.
		_checklist.unregisterStatusObserver(this);
		_checklist.clear();

		ManifestProvider provider = new ManifestProvider();
		List<SurveyAssignment> surveyAssignments = provider.getSurveyAssignmentsFor(PerformedAt.PreStart, null, false);
		// Only drivers get pre-start survey items. For a non-driver the list stays empty, and
		// updateRequiredCount hides the task section.
		if (_employee.isDriver())
		{
			for (SurveyAssignment surveyAssignment : surveyAssignments)
			{
				// Assumes every assignment's survey key resolves to a survey.
				Survey survey = provider.getSurvey(surveyAssignment.getSurveyKey());
				SurveyChecklistItem item = new SurveyChecklistItem(getActivity(),
						TaskHelper.getOrCreateSurveyTask(surveyAssignment, surveyAssignment.getPerformedAt(), null),
						surveyAssignment, survey.getDescription());
				item.updateCompletionStatus();
				_checklist.addChecklistItem(item);
			}
		}

		_checklist.registerStatusObserver(this);

		updateRequiredCount();
	}

	/**
	 * Hides the task section when the checklist is empty. It shows a count only when some items
	 * are required. For example, with 3 required items and 1 complete it shows "(1/3)".
	 */
	public void updateRequiredCount()
	{
		if (_checklist.getItemCount() == 0)
		{
			_taskListLayout.setVisibility(View.GONE);
			return;
		}
		else
		{
			_taskListLayout.setVisibility(View.VISIBLE);
		}

		TextView requiredCountTextView = _taskListLayout.findViewById(R.id.task_list_number_required);
		if (_checklist.getRequiredItemCount() == 0)
		{
			requiredCountTextView.setVisibility(View.INVISIBLE);
		}
		else
		{
			requiredCountTextView.setVisibility(View.VISIBLE);
			requiredCountTextView.setText(String.format(Locale.getDefault(), "(%d/%d)",
					_checklist.getCompleteItemCount(),
					_checklist.getRequiredItemCount()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Request arguments are saved only when the start-day flow has set them, but both flags
		// are always saved.
		if (_requestArgs != null)
		{
			outState.putBundle(EXTRA_REQUEST_ARGS, _requestArgs);
		}

		outState.putBoolean(EXTRA_COMPLIANT_EQUIPMENT_MENU_OPTION_VISIBLE, _isNoCompliantEquipmentMenuOptionVisible);
		outState.putBoolean(EXTRA_COMPLIANT_EQUIPMENT_UNAVAILABLE, _isCompliantEquipmentUnavailable);
	}

	/**
	 * Callback for when the User's login to MCP has changed
	 *
	 * @param login Name (or other identifier) of the user logged into MCP
	 */
	@Override
	public void onLoginChanged(String login)
	{
		// A login change on the external system logs the user off only when no route is active.
		// The task reference is cleared first, so a later onResume can start a new monitor.
		if (!new ManifestProvider().hasActiveRoute())
		{
			_monitorLoginTask = null;
			new LogOffAction(getRouteActivity(), true, true).onConfirmed(new Date());
		}
	}

	@Override
	public void onLoginStatus(String status)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Nothing was bound when onActivityCreated sent the user to login.
		if (_employee == null)
		{
			return;
		}

		_employeeDetails.setText(new EmployeePresenter(_employee, _coDriver).getFormattedDriverList());

		if (_employee.isDriver())
		{
			// Only drivers reload a stale list here.
			if (isRouteListStale())
			{
				refreshRoutes();
			}
		}

		refreshButtons();
		// The compliance button is hidden until one of the DVIR callbacks decides whether to show
		// it again.
		hideComplianceModuleMessageButton();

		// DVIR information is requested only while compliance equipment is required and the driver
		// has not overridden it. Otherwise, when equipment update is enabled, the equipment
		// already marked assigned is used.
		if (!_isCompliantEquipmentUnavailable && requireComplianceModuleEquipment())
		{
			_logger.info("Requesting compliance module DVIR information.");
			new RequestComplianceModuleDVIRInformationTask(getContext(), this).execute();
		}
		else if (RouteRules.isEquipmentUpdateEnabled())
		{
			_logger.info("Retrieving previously assigned equipment.");
			new RetrieveActiveEquipmentTask(this).execute();
		}

		if (shouldMonitorExternalLogin() && (_monitorLoginTask == null))
		{
			_monitorLoginTask = MonitorExternalLoginTask.createAndExecute(this, getActivity(), _employee.getId());
		}

		// While a load is pending, scanning is left to onLoadFinished.
		if (!_isLoading)
		{
			_routeSelectionListView.startScanning();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The null check covers a pause after onActivityCreated returned early without binding the
		// list.
		if (_routeSelectionListView != null)
		{
			_routeSelectionListView.stopScanning();
		}

		if (_monitorLoginTask != null)
		{
			// Cancelled with interruption, and the reference cleared, so onResume starts a fresh
			// monitor.
			_monitorLoginTask.cancel(true);
			_monitorLoginTask = null;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The receiver is registered in onActivityCreated, which runs each time the view is created.
		LocalBroadcastManager.getInstance(getRouteActivity().getApplicationContext()).
				unregisterReceiver(_routesChangedReceiver);
	}

	@Override
	public void onRequestComplianceModuleDVIRInformationComplete(List<EquipmentIdentity> equipmentList)
	{
		// Replaces the equipment list that the next route request and LoadRouteAction will use.
		setEquipmentList(equipmentList);
		_isNoCompliantEquipmentMenuOptionVisible = true;

		if (equipmentList.isEmpty())
		{
			// An empty result shows a button that opens the compliance module's pre-trip DVIR. Its
			// text says a DVIR is required when vehicles need one, and asks for an association
			// otherwise.
			int messageResourceId = RouteRules.isComplianceModulePreTripDVIRRequiredForVehicles() ?
					R.string.compliance_module_pre_route_dvir_is_required :
					R.string.compliance_module_association_required;

			StartComplianceModuleAction action =
					new StartComplianceModuleAction(ZenverixApplication.getInstance().getApplicationContext(),
							StartComplianceModuleAction.ComplianceModuleAction.PRE_TRIP_DVIR, messageResourceId);
			setComplianceModuleMessageButtonAction(action, true);
		}
		else
		{
			hideComplianceModuleMessageButton();
		}

		// _equipmentList was just set to the result, so the menu option ends up visible exactly
		// when no compliant equipment came back.
		if (_equipmentList.isEmpty())
		{
			_isNoCompliantEquipmentMenuOptionVisible = true;
		}
		else
		{
			_isNoCompliantEquipmentMenuOptionVisible = false;
		}

		refreshButtons();
	}

	@Override
	public void onRequestComplianceModuleDVIRInformationError(String message)
	{
		Context context = getContext();
		// The task can finish after the fragment has detached, and then there is nothing to show.
		if (context == null)
		{
			return;
		}

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		// Turns the compliance button into a retry that runs the DVIR request again.
		Action action = new Action(context, R.string.request_dvir_information)
		{
			@Override
			public void onClick()
			{
				// The retry checks for an activity because the button may be tapped after the
				// fragment has detached.
				Activity activity = LoadRouteFragment.this.getActivity();
				if (activity == null)
				{
					return;
				}

				new RequestComplianceModuleDVIRInformationTask(activity.getApplicationContext(), LoadRouteFragment.this).execute();
			}
		};
		setComplianceModuleMessageButtonAction(action, true);

		// After a failure, the driver can still choose the no-compliant-equipment option.
		_isNoCompliantEquipmentMenuOptionVisible = true;
		refreshButtons();
	}

	@Override
	public void onSuspendRouteSuccess()
	{
		Toast.makeText(getContext(), getStringAlias(R.string.suspend_route_suceeded), Toast.LENGTH_SHORT).show();
	}

	private void refreshRoutes()
	{
		// The co-driver is reloaded before reloading, because route labels and load options depend
		// on it.
		_coDriver = new ManifestProvider().getCoDriver();
		// Both paths end in a forced reload. The assigned path also clears the shown route name
		// first.
		if (RouteRules.isRouteSelectAllowed(_employee))
		{
			refreshSelectRoute();
		}
		else
		{
			refreshAssignedRoute();
		}
	}

	private void refreshSelectRoute()
	{
		_logger.debug("Refreshing routes for select route...");

		loadRouteList(true);
	}

	private void refreshAssignedRoute()
	{
		_logger.debug("Refreshing assigned route...");

		// Reset the assigned route info view to distinguish that the list has refreshed
		_assignedRouteInfoView.setText("");
		loadRouteList(true);
	}

	@Override
	public void onRouteSelectionChanged()
	{
		refreshButtons();
	}

	@Override
	public void onRefreshButtonPressed()
	{
		// Repopulate the route selection list regardless of the preview run mode
		boolean previewRouteChecked = _previewRouteLoadCheckbox.isChecked();
		// restartLoader drops any cached result and requests the route list again.
		loadRouteList(true);
	}

	@Override
	public CharSequence getRouteLabel(Route route)
	{
		// The load indicator is shown only for a full load, not for a preview.
		boolean showRouteLoadIndicator = !_previewRouteLoadCheckbox.isChecked();
		return new RoutePresenter(route).getRouteListLabel(showRouteLoadIndicator, _employee, _coDriver);
	}

	@Override
	public void onChecklistStatusChanged(boolean isComplete)
	{
		refreshButtons();
	}

	/**
	 * Returns until the fragment is resumed. The same rules drive checkbox visibility, the forward
	 * buttons, and whether the primary button is enabled and shown.
	 */
	private void refreshButtons()
	{
		if (!isResumed())
		{
			return;
		}

		boolean isRouteSelectAllowed = RouteRules.isRouteSelectAllowed(_employee);
		boolean isPreviewRouteAllowed = RouteRules.isPreviewRouteAllowed(_employee);
		// INVISIBLE keeps the checkbox's layout space, unlike GONE.
		if (isTenderedRouteSelected())
		{
			// Tendered routes can always be loaded
			_previewRouteLoadCheckbox.setVisibility(View.INVISIBLE);
		}
		else
		{
			// The preview checkbox appears only when both route selection and preview are allowed.
			_previewRouteLoadCheckbox.setVisibility(isPreviewRouteAllowed && isRouteSelectAllowed ? View.VISIBLE : View.GONE);
		}

		refreshPrimaryAction();

		boolean isRouteLoadAllowed = isRouteLoadAllowed();
		// Both the buttons and their child views are enabled or disabled, so the included text
		// follows the button state.
		_forwardButtonLoadAssignedRoute.setEnabled(isRouteLoadAllowed);
		_forwardButtonPreviewAssignedRoute.setEnabled(isRouteLoadAllowed);

		ViewHelper.setViewGroupEnabled(_forwardButtonLoadAssignedRoute, isRouteLoadAllowed);
		ViewHelper.setViewGroupEnabled(_forwardButtonPreviewAssignedRoute, isRouteLoadAllowed);

		// The forward buttons belong to the assigned-route mode. For example, a driver who cannot
		// select sees Load, and also sees Preview only when preview is allowed.
		_forwardButtonLoadAssignedRoute.setVisibility(isRouteSelectAllowed ? View.GONE : View.VISIBLE);
		_forwardButtonPreviewAssignedRoute.setVisibility(isRouteSelectAllowed || !isPreviewRouteAllowed ? View.GONE : View.VISIBLE);

		// Starting the day, a loadable route or a valid preview each enough to enable the primary
		// button.
		boolean isPrimaryButtonEnabled = (isStartDayAllowed() || isRouteLoadAllowed || isPreviewRouteAllowed());
		ViewHelper.setViewGroupEnabled(getPrimaryButton(), isPrimaryButtonEnabled);

		// Drivers who cannot select use the forward buttons, so the primary button is hidden for
		// them.
		getPrimaryButton().setVisibility(isRouteSelectAllowed || isStartDayAllowed() ? View.VISIBLE : View.GONE);
	}

	private void showAssignedRouteView()
	{
		Activity activity = this.getActivity();
		View assignedRouteView = activity.findViewById(R.id.loadroute_assigned_route_view);

		assignedRouteView.setVisibility(View.VISIBLE);
	}

	private void hideAssignedRouteView()
	{
		Activity activity = this.getActivity();
		View assignedRouteView = activity.findViewById(R.id.loadroute_assigned_route_view);

		assignedRouteView.setVisibility(View.GONE);
	}

	private void hideComplianceModuleMessageButton()
	{
		_complianceModuleButton.setVisibility(View.GONE);
	}

	private void setComplianceModuleMessageButtonAction(Action action, boolean isErrorAction)
	{
		_complianceModuleButton.setText(action.getLabel());
		_complianceModuleButton.setOnClickListener(action);
		_complianceModuleButton.setBackgroundColor(isErrorAction ? _alertColor : _warningColor);
		_complianceModuleButton.setVisibility(View.VISIBLE);
	}

	private void loadRouteList(boolean forceRefresh)
	{
		// The list is marked as loading and the buttons are disabled before the loader starts, so
		// nothing can be loaded from the old list meanwhile.
		_routeSelectionListView.routeListLoading();

		_isLoading = true;

		refreshButtons();

		if (forceRefresh)
		{
			// Loader id 0 is the route list. restartLoader forces a new request, while initLoader
			// reuses an existing loader.
			getLoaderManager().restartLoader(0, null, _routeListLoaderCallbacks);
		}
		else
		{
			getLoaderManager().initLoader(0, null, _routeListLoaderCallbacks);
		}
	}

	/**
	 * Loading requires a complete checklist, a valid selection and no pending load.
	 */
	private boolean isRouteLoadAllowed()
	{
		if (!_checklist.isComplete())
		{
			return false;
		}

		// Equipment counts as available when compliance equipment is not required, when the list
		// is non-empty, when the driver chose the override, or when a tendered route is selected.
		// For example, with compliance required, an empty list and no override or tendered route,
		// this returns false.
		boolean isCompliantEquipmentAvailable = !requireComplianceModuleEquipment() || !_equipmentList.isEmpty();
		if (_isCompliantEquipmentUnavailable)
		{
			isCompliantEquipmentAvailable = true;
		}

		boolean isTenderedRouteSelected = isTenderedRouteSelected();
		if (isTenderedRouteSelected)
		{
			isCompliantEquipmentAvailable = true;
		}

		return isCompliantEquipmentAvailable && _routeSelectionListView.isSelectionValid() && !_isLoading;
	}

	private boolean isRouteListStale()
	{
		// With the last update 16 minutes ago, 960000 > 900000, so the list is stale.
		return (System.currentTimeMillis() - _lastRouteListUpdate) > STALE_ROUTE_LIST_UPDATE_TIMEOUT_IN_MILLISECONDS;
	}

	private boolean isStartDayAllowed()
	{
		return !_employee.isDriver();
	}

	private boolean isPreviewRouteAllowed()
	{
		// && binds tighter than ||. Preview therefore needs the preview rule and no pending load,
		// plus either no route selection or a checked box with a valid selection.
		return RouteRules.isPreviewRouteAllowed(_employee) && !_isLoading &&
				(!RouteRules.isRouteSelectAllowed(_employee) || _previewRouteLoadCheckbox.isChecked() && _routeSelectionListView.isSelectionValid());
	}

	private final LoaderManager.LoaderCallbacks<List<Route>> _routeListLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Route>>()
	{
		@Override
		public RoutesLoader onCreateLoader(int id, Bundle args)
		{
			// Reads _equipmentList when the loader asks for routes, so it uses the latest
			// equipment.
			RoutesLoader.IRouteSource getAssignedRouteList = (manipulator, employee) ->
					manipulator.requestAvailableRoutes(employee, RetrieveRoutesType.LoadableRoutes, _equipmentList);

			// Scanning pauses while routes load, and onLoadFinished starts it again.
			_routeSelectionListView.stopScanning();
			return new RoutesLoader(getActivity(), getAssignedRouteList);
		}

		@Override
		public void onLoaderReset(Loader<List<Route>> loader)
		{
		}

		@Override
		public void onLoadFinished(Loader<List<Route>> loader, List<Route> data)
		{
			// Stamped even on error, so a failed load does not make onResume retry at once.
			_lastRouteListUpdate = System.currentTimeMillis();

			// The loader keeps any failure separately from the data. The data is still handed to
			// the list below.
			Exception error = ((RoutesLoader) loader).getError();
			if (error != null)
			{
				_logger.error("Error refreshing route list. Error: " + error.getMessage());
				Toast.makeText(getActivity(), getStringAlias(R.string.route_list_refresh_error), Toast.LENGTH_LONG).show();
			}
			else
			{
				_logger.debug("Received route list update.");
			}

			_routeSelectionListView.setRouteList(data);

			_isLoading = false;
			_routeSelectionListView.startScanning();

			// The first route is selected automatically and its name shown in the assigned-route
			// view.
			if (data.size() > 0)
			{
				RoutePresenter routePresenter = new RoutePresenter(data.get(0));
				_assignedRouteInfoView.setText(routePresenter.getLongName());
				_routeSelectionListView.setSelectedRoute(0);
			}
			refreshButtons();
		}
	};

	private boolean shouldMonitorExternalLogin()
	{
		// Monitoring applies when automatic login is on and an MCP device address is configured,
		// or whenever the compliance module is enabled.
		return (RouteRules.isAutomaticLoginFromMcpEnabled() && ConfigurationManager.getInstance().getMcpDeviceAddress() != null) ||
				RouteRules.isComplianceModuleEnabled();
	}

	private boolean requireComplianceModuleEquipment()
	{
		// Equipment is required only when the rule is on and the module is installed on this
		// device.
		return RouteRules.isComplianceModuleEnabled() && _complianceModuleProvider.isModuleInstalled(getContext());
	}

	private void updateSelectedRegion(PrimaryKey selectedRegionKey)
	{
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		configurationManager.setSelectedRegionServerKey(selectedRegionKey);

		refreshRoutes();
	}

	private void setEquipmentList(List<EquipmentIdentity> equipmentList)
	{
		_equipmentList = equipmentList;
	}

	/**
	 * Holds the fragment only through a weak reference, so a running query does not keep a
	 * destroyed fragment alive.
	 */
	private static class RetrieveActiveEquipmentTask extends AsyncTask<Void, Void, List<EquipmentIdentity>>
	{
		WeakReference<LoadRouteFragment> _loadRouteFragmentReference;

		RetrieveActiveEquipmentTask(LoadRouteFragment fragment)
		{
			_loadRouteFragmentReference = new WeakReference<>(fragment);
		}

		@Override
		protected List<EquipmentIdentity> doInBackground(Void... params)
		{
			_logger.debug("RetrieveActiveEquipmentTask.doInBackground");

			List<EquipmentIdentity> activeEquipment = new ArrayList<>();

			DatabaseConnection connection = null;
			try
			{
				// The connection is given back to the pool in the finally block, whether the query
				// succeeds or throws.
				connection = DatabaseConnectionPool.getConnection();
				EquipmentDataAccess dataAccess = new EquipmentDataAccess(connection);

				// Get assigned equipment
				activeEquipment = new ArrayList<>(dataAccess.retrieveByIsAssigned(true));
				_logger.infoFormat("Retrieved assigned equipment: %s", activeEquipment);

			}
			finally
			{
				DatabaseConnectionPool.returnConnection(connection);
			}

			return activeEquipment;
		}

		@Override
		protected void onPostExecute(List<EquipmentIdentity> activeEquipment)
		{
			// If the fragment has been collected, the result is dropped. Otherwise only the list
			// is replaced, with no button refresh.
			LoadRouteFragment fragment = _loadRouteFragmentReference.get();
			if (fragment != null)
			{
				fragment.setEquipmentList(activeEquipment);
			}
		}
	}

	private void refreshPrimaryAction()
	{
		// A driver with a tendered route gets accept/decline, any other driver gets a load action,
		// and a non-driver gets start day.
		if (_employee.isDriver())
		{
			if (isTenderedRouteSelected())
			{
				setPrimaryAction(new AcceptDeclineRouteAction(
						this,
						_routeSelectionListView.getEmployeeForSelectedRoute(),
						_routeSelectionListView.getSelectedRoute()));
			}
			else
			{
				// The options are read when the action runs, not when it is built. They therefore
				// reflect the checkbox, selection, equipment and co-driver at click time.
				setPrimaryAction(new LoadRouteAction(
						this,
						new LoadRouteAction.ILoadRouteOptions()
						{
							@Override
							public boolean isReadOnly()
							{
								return _previewRouteLoadCheckbox.isChecked();
							}

							@Override
							public RouteIdentity getRouteIdentity()
							{
								return _routeSelectionListView.getSelectedRoute();
							}

							@Override
							public List<EquipmentIdentity> getEquipment()
							{
								return _equipmentList;
							}

							@Override
							public List<String> getCoDriverIds()
							{
								// Holds zero or one id, depending on whether there is a co-driver.
								List<String> coDriverIds = new ArrayList<>();

								if (_coDriver != null)
								{
									coDriverIds.add(_coDriver.getId());
								}

								return coDriverIds;
							}
						}));
			}

		}
		else
		{
			setPrimaryAction(new StartDayAction(this, (x, y) ->
			{
				// The request arguments are kept so the start-day case can hand them back
				// with the chosen depot. onSaveInstanceState persists them across recreation.
				this._requestArgs = y;
				Intent selectLocationIntent = LocationListActivity.getSelectLocationIntent(this.getActivity(),
						"DPT",
						true, LocationsUpdateRequestMessage.LocationUpdateType.Depot);
				// The request code must match the start-day case in onActivityResult. That case
				// casts the primary action to StartDayAction, which only holds for non-drivers.
				this.startActivityForResult(selectLocationIntent, REQUEST_CODE_START_DAY);
			}));
		} // Initialize primary action
	}

	/**
	 * @return true if the tendered route is selected for loading, otherwise false.
	 */
	private boolean isTenderedRouteSelected()
	{
		// Also false before the list view is bound or when nothing is selected.
		return _routeSelectionListView != null &&
				_routeSelectionListView.getSelectedRoute() != null &&
				_routeSelectionListView.getSelectedRoute().isTendered();
	}
}
