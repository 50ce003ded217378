package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.StopTypeSelectionDialog;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Action that handles adding any type of stop
 */
public class AddStopAction extends Action
{
	private final ILog _logger = LogManager.getLogger("AddStopAction");

	private final IResultProvider<ServiceLocationIdentity> _serviceableStopProvider;
	private final IResultProvider<ServiceLocationIdentity> _depotStopProvider;
	private final Route _currentRoute;
	private final Stop _currentOrNextStop;
	private final boolean _canDepart;
	private final boolean _canSuspend;

	private StationaryPoint _currentStationaryPoint;
	private StopType _selectedStopType;

	private StopTypeSelectionDialog stopTypeSelectionDialog;

	private final boolean _arriveStop;

	/**
	 * Creates a new AddStopAction instance
	 *
	 * @param context
	 *            {@link Context} for the action
	 * @param serviceableStopProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation} for a stop
	 * @param depotStopProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation} for a depot
	 * @param currentRoute
	 *            current {@link Route}
	 * @param currentOrNextStop
	 *            current or next {@link Stop}, if it exists
	 * @param currentStationaryPoint
	 *            current {@link StationaryPoint}
	 * @param canDepart
	 *            {@code boolean} indicating if the driver can depart
	 * @param canSuspend
	 *            {@code boolean} indicating if the driver can suspend
	 */
	public AddStopAction(Context context, IResultProvider<ServiceLocationIdentity> serviceableStopProvider, IResultProvider<ServiceLocationIdentity> depotStopProvider, Route currentRoute,
					 Stop currentOrNextStop, StationaryPoint currentStationaryPoint, boolean canDepart, boolean canSuspend)
	{
		this(context, serviceableStopProvider, depotStopProvider, currentRoute, currentOrNextStop, currentStationaryPoint, canDepart, canSuspend, false);
	}

	/**
	 * Creates a new AddStopAction instance
	 *
	 * @param context
	 *            {@link Context} for the action
	 * @param serviceableStopProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation} for a stop
	 * @param depotStopProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation} for a depot
	 * @param currentRoute
	 *            current {@link Route}
	 * @param currentOrNextStop
	 *            current or next {@link Stop}, if it exists
	 * @param currentStationaryPoint
	 *            current {@link StationaryPoint}
	 * @param canDepart
	 *            {@code boolean} indicating if the driver can depart
	 * @param canSuspend
	 *            {@code boolean} indicating if the driver can suspend
	 * @param isArriveStop
	 * 			  {@code boolean} indicating if the new stop should be arrived immediately
	 */
	public AddStopAction(Context context, IResultProvider<ServiceLocationIdentity> serviceableStopProvider, IResultProvider<ServiceLocationIdentity> depotStopProvider, Route currentRoute,
					 Stop currentOrNextStop, StationaryPoint currentStationaryPoint, boolean canDepart, boolean canSuspend, boolean isArriveStop)
	{
		super(context, R.string.add_new_stop);
		_serviceableStopProvider = serviceableStopProvider;
		_depotStopProvider = depotStopProvider;
		_currentRoute = currentRoute;
		_currentOrNextStop = currentOrNextStop;
		_currentStationaryPoint = currentStationaryPoint;
		_canDepart = canDepart;
		_canSuspend = canSuspend;
		_arriveStop = isArriveStop;
	}

	@Override
	public void onClick()
	{
		List<StopType> selectionOptions = new ArrayList<StopType>();
		// One route rule decides paid versus unpaid for both breaks and layovers.
		boolean paidBreaks = RouteRules.designateUnplannedStopsAsPaid();

		// Add the options, order will reflect the selection dialog order
		if (RouteRules.isAddServiceableStopAllowed(_currentRoute))
		{
			selectionOptions.add(StopType.Stop);
		}

		if (RouteRules.isAddBreakAllowed(_currentRoute, _currentOrNextStop, _canDepart))
		{
			selectionOptions.add(paidBreaks ? StopType.PaidBreak : StopType.UnpaidBreak);
		}

		if (RouteRules.isAddLayoverAllowed(_currentRoute, _currentOrNextStop))
		{
			selectionOptions.add(paidBreaks ? StopType.PaidOvernight : StopType.UnpaidOvernight);
		}

		if (RouteRules.isAddDepotAllowed(_currentRoute))
		{
			selectionOptions.add(StopType.Depot);
		}
		
		if (RouteRules.isAddDelayAllowed(_currentRoute, _currentOrNextStop, _canDepart))
		{
			selectionOptions.add(StopType.Delay);
		}

		// A single allowed option skips the dialog. An empty list also reaches the dialog, which
		// then has nothing to choose.
		switch (selectionOptions.size())
		{
			case 1:
				_selectedStopType = selectionOptions.get(0);
				onStopTypeSelected();
				break;
		
			default:
				stopTypeSelectionDialog = new StopTypeSelectionDialog(
						getContext(),
						R.string.select_new_stop_type,
						selectionOptions,
						new BaseSelectionDialog.OnClickListener<StopType>()
						{
							@Override
							public void onSelectionClicked(StopType stopType)
							{
								_selectedStopType = stopType;
								onStopTypeSelected();
							}
						});
				stopTypeSelectionDialog.show();
				break;
		}
	}

	private void onStopTypeSelected()
	{
		try
		{
			// Customer stops and depots need a location picked; all other types go through the
			// length and reason flow.
			if (_selectedStopType == StopType.Stop || _selectedStopType.isADepot())
			{
				AddServiceableStopAction action = new AddServiceableStopAction(getContext(), _selectedStopType.isADepot() ? _depotStopProvider : _serviceableStopProvider, _arriveStop);
				action.onClick();
			}
			else
			{
				AddNonServiceableStopAction action = new AddNonServiceableStopAction(
						getContext(), _selectedStopType, _currentOrNextStop, _currentStationaryPoint, _canDepart, _canSuspend, _currentRoute.isDeliveryRoute());

				action.onClick();
			}
		}
		catch (Exception e)
		{
			closeDialog();
			_logger.errorFormat("Error when trying to add a new stop %s: %s", _selectedStopType, e.getMessage());
		}
	}

	private void closeDialog() {

		if (stopTypeSelectionDialog != null && stopTypeSelectionDialog.isShowing()) {

			stopTypeSelectionDialog.dismiss();
		}

		Toast toaster = Toast.makeText(
				getContext(),
                getContext().getString(R.string.could_not_add_stop),
                Toast.LENGTH_LONG);

		// Toast gravity is ignored for text toasts from Android 11 on, so it is set only on older
		// versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			toaster.setGravity(Gravity.CENTER, 0, 0);
		}

		toaster.show();
    }
}
