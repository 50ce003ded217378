/*
 * Handles a barcode scanned from the route screen. It looks the code up under the root item and
 * reports a message when nothing matches or when the match belongs to a current stop. Otherwise,
 * depending on the route state, it offers to move the scanned stop next and arrive there, or to
 * create or extend a group stop. Every action runs only after the user confirms it, and a
 * successful group-stop update notifies the listener. The route state and current stop ids are the
 * values captured at construction.
 */
package com.zenverix.mobile.amx.util;

import android.content.Context;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.actions.ArriveStopAction;
import com.zenverix.mobile.amx.ui.actions.MoveStopNextAction;
import com.zenverix.mobile.amx.ui.actions.UpdateGroupStopsAction;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.ListExt;

import java.util.Collection;
import java.util.Date;

public class RouteFragmentScanHelper
{
	private final QuantityItem _root;
	private final Context _context;
	/**
	 * Stops the route is currently at: scans that match them are only reported, and they form the
	 * base list when a group stop is built.
	 */
	private final ListExt<Long> _currentStopIds;
	private final Route.State _routeState;
	private final IRouteUpdateListener _routeUpdateListener;

	public RouteFragmentScanHelper(final QuantityItem root, final Context context, final ListExt<Long> currentStopIds, final Route.State routeState, final IRouteUpdateListener routeUpdateListener)
	{
		_root = root;
		_context = context;
		_currentStopIds = currentStopIds;
		_routeState = routeState;
		_routeUpdateListener = routeUpdateListener;
	}

	public void processScan(String scannedCode)
	{
		Collection<QuantityItem> scannedQuantityItems = _root.findItemsByBarcode(scannedCode);
		if (scannedQuantityItems.size() == 0)
		{
			DialogHelper.showMessageBox(
					_context,
					_context.getString(R.string.scanned_item_not_found_on_any_pending_stops, scannedCode));
			return;
		}

		// When a barcode matches several items, only the first one in the collection's iteration
		// order is used.
		QuantityItem scannedQuantityItem = scannedQuantityItems.iterator().next();
		long scannedStopId = scannedQuantityItem.getInternalStopId();
		Stop scannedStop = new ManifestProvider().getStop(scannedStopId);
		// Checked before the route state, so a scan at a current stop never prompts for an action.
		if (_currentStopIds.contains(scannedStopId))
		{
			DialogHelper.showMessageBox(
					_context,
					_context.getString(R.string.found_scanned_item_at_current_stop, new ServiceLocationPresenter(scannedStop.getLocation()).getLongName()));
			return;
		}

		// InTransitToStop offers move-next-and-arrive, AtStop offers to create a group when group
		// stops are enabled, and AtGroupStop offers to add the stop to the group; any other state
		// throws.
		switch (_routeState)
		{
			case InTransitToStop:
				confirmMoveStopNextAndArrive(scannedStop);
				break;
			case AtStop:
				if (RouteRules.isGroupStopEnabled())
				{
					confirmUpdateGroupStop(scannedStop, true);
				}
				else
				{
					//Show pop-up: Found barcode '<barcode>' on stop <sequence> but group stops not enabled.
					DialogHelper.showMessageBox(
							_context,
							_context.getString(R.string.scanned_item_on_pending_stop_no_group, scannedCode, scannedStop.getActualSequence()));
				}
				break;
			case AtGroupStop:
				confirmUpdateGroupStop(scannedStop, false);
				break;
			default:
				throw new RuntimeException("Unexpected RouteState: " + _routeState);
		}
	}

	/**
	 * The arrival is passed to MoveStopNextAction as its callback. That callback ignores its
	 * argument, builds an ArriveStopAction for the scanned stop, and confirms it with the current
	 * time.
	 */
	private void confirmMoveStopNextAndArrive(Stop scannedStop)
	{
		//Prompt: Found barcode at stop '<stop name>'. Arrive?
		//If Yes (DIALOG_RESULT_POSITIVE): Begin Move Stop Next and Arrive for Scanned Stop
		confirmAndPerformAction(
				R.string.found_scanned_item_arrive_stop_prompt,
				scannedStop,
				new MoveStopNextAction(
						_context,
						scannedStop,
						stopToProcess -> (new ArriveStopAction(_context, scannedStop)).onConfirmed(new Date())));
	}

	/**
	 * isCreate only selects the prompt text; both cases send the current stop ids with the scanned
	 * stop's id appended.
	 */
	private void confirmUpdateGroupStop(Stop scannedStop, boolean isCreate)
	{
		//Prompt: Create Group stop with barcode at '<stop name>'?
		//If Yes (DIALOG_RESULT_POSITIVE): Begin Update Group Stop for Current Stops + Scanned Stop
		confirmAndPerformAction(
				isCreate ? R.string.found_scanned_item_create_group_stop_prompt : R.string.found_scanned_item_add_stop_to_group_prompt,
				scannedStop,
				new UpdateGroupStopsAction(
						_context,
						_currentStopIds.append(scannedStop.getInternalStopId()),
						null,
						((succeeded, arguments) -> {
							// The listener is not called when the update fails.
							if (succeeded)
							{
								_routeUpdateListener.onRouteUpdate();
							}
						}),
						null));
	}

	/**
	 * The prompt is formatted with the scanned stop's long location name; any dialog result other
	 * than Positive leaves the action unperformed.
	 */
	private void confirmAndPerformAction(final int promptFormatResourceId, final Stop scannedStop, final Action action)
	{
		DialogHelper.showConfirmationDialog(
				_context,
				_context.getString(promptFormatResourceId, new ServiceLocationPresenter(scannedStop.getLocation()).getLongName()),
				(result -> {
					if (result == DialogHelper.DialogResult.Positive)
					{
						action.perform();
					}
				}));
	}

	public interface IRouteUpdateListener
	{
		void onRouteUpdate();
	}
}
