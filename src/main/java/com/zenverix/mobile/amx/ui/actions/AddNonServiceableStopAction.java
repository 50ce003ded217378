package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.BreakReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.DelayReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.UpdateNonServiceableStopDialog;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.BreakReasonCode;
import com.zenverix.mobile.base.entities.DelayReasonCode;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;
import java.util.List;

/**
 * Action that handles adding delays, breaks, and layovers
 */
public class AddNonServiceableStopAction extends Action implements UpdateNonServiceableStopDialog.OnClickListener
{
	private StopType _selectedStopType;
	private Stop _stop;
	private StationaryPoint _currentStationaryPoint;
	private final boolean _canDepart;
	private final boolean _canSuspend;
	private final boolean _canUndeliver;

	private long _stopLength;
	private Date _invocationTime;

	/**
	 * Creates an AddNonServiceableStopAction instance
	 *
	 * @param context
	 *            {@link Context instance}
	 * @param type
	 *            {@link StopType} of stop to add
	 * @param currentStop
	 *            current {@link Stop}
	 * @param manifest
	 *            {@link Manifest} providing the current stationary point
	 * @param canDepart
	 *            {@code boolean} indicating if the driver can depart
	 * @param canSuspend
	 *            {@code boolean} indicating if the driver can suspend
	 * @param allowUndeliver
	 *            {@code boolean} indicating if the driver can undeliver the current stop
	 */
	public AddNonServiceableStopAction(Context context, StopType type, Stop currentStop, Manifest manifest, boolean canDepart, boolean canSuspend, boolean allowUndeliver)
	{
		this(context, type, currentStop, getStationaryPoint(manifest), canDepart, canSuspend, allowUndeliver);
	}

	/**
	 * Creates an AddNonServiceableStopAction instance
	 *
	 * @param context
	 *            {@link Context instance}
	 * @param type
	 *            {@link StopType} of stop to add
	 * @param currentStop
	 *            current {@link Stop}
	 * @param currentStationaryPoint
	 *            {@link StationaryPoint} associated with the current stop, if the current stop exists
	 * @param canDepart
	 *            {@code boolean} indicating if the driver can depart
	 * @param canSuspend
	 *            {@code boolean} indicating if the driver can suspend
	 * @param canUndeliver
	 *            {@code boolean} indicating if the driver can undeliver the current stop
	 */
	public AddNonServiceableStopAction(Context context, StopType type, Stop currentStop, StationaryPoint currentStationaryPoint, boolean canDepart, boolean canSuspend,
					   boolean canUndeliver)
	{
		super(context, getResourceId(type));
		_currentStationaryPoint = currentStationaryPoint;
		_selectedStopType = type;
		_stop = currentStop;
		_canDepart = canDepart;
		_canSuspend = canSuspend;
		_canUndeliver = canUndeliver;
	}

	/**
	 * Provides the current stationary point unless it is ignored
	 *
	 * @return {@link StationaryPoint} object or {@code null}
	 */
	private static StationaryPoint getStationaryPoint(Manifest manifest)
	{
		final StationaryPoint p = ManifestHelper.currentStationaryPoint(manifest.getStationaryPoints());
		// An ignored stationary point is treated like no stationary point, so the new stop is
		// neither tied to it nor takes its start time; a null result passes through unchanged.
		return p == null || !p.isIgnored() ? p : null;
	}

	/**
	 * Maps each non-serviceable type to its action label; any other type, such as a normal stop or
	 * depot, falls through to 0.
	 */
	private static int getResourceId(StopType type)
	{
		switch(type)
		{
			case Delay:
				return R.string.add_delay;
			case PaidBreak:
			case UnpaidBreak:
				return R.string.add_break;
			case PaidOvernight:
			case UnpaidOvernight:
				return R.string.add_layover;
		}
		return 0;
	}

	@Override
	public void onClick()
	{
		// A delay or break requested while already arrived at a normal stop needs a placement
		// choice (complete, undeliver or suspend), so that flow is handed to
		// AddStopAfterArrivalAction instead.
		if (_stop != null && _stop.isArrived() && _stop.getType().isANormalStop())
		{
			new AddStopAfterArrivalAction(getContext(), _stop, _selectedStopType, _canDepart, _canSuspend, _canUndeliver).onClick();
		}
		else
		{
			// Captured before the length dialog opens so the arrival time reflects when the driver
			// asked, not when the dialogs were finished.
			_invocationTime = Clock.currentGMT();

			new UpdateNonServiceableStopDialog(getContext(), false, _selectedStopType, this).show();
		}
	}

	@Override
	public void onUpdateNonServiceableStopClicked(long length)
	{
		// Kept in a field because the reason-code dialog callback runs later and reads the length
		// from here.
		_stopLength = length;

		switch (_selectedStopType)
		{
			case Delay:
				final List<DelayReasonCode> delayReasonCodes =  new ManifestProvider().getDelayReasonCodes();

				// With no reason codes configured the dialog is skipped and the stop is added with
				// a null reason below.
				if (delayReasonCodes.size() > 0)
				{
					new DelayReasonCodeDialog(getContext(),
							new BaseSelectionDialog.OnClickListener<DelayReasonCode>()
							{
								@Override
								public void onSelectionClicked(DelayReasonCode selectedDelayReason)
								{
									addNonServiceableStop(_stopLength, selectedDelayReason);
								}
							}, delayReasonCodes).show();

					// Returning here stops the fall-through call below; the stop is added only
					// from the selection callback, so cancelling the dialog adds nothing.
					return;
				}

				break;

			case PaidBreak:
			case UnpaidBreak:
				final List<BreakReasonCode> breakReasonCodes = new ManifestProvider().getBreakReasonCodes();

				if (breakReasonCodes.size() > 0)
				{
					new BreakReasonCodeDialog(getContext(),
							new BaseSelectionDialog.OnClickListener<BreakReasonCode>()
							{
								@Override
								public void onSelectionClicked(BreakReasonCode selectedDelayReason)
								{
									addNonServiceableStop(_stopLength, selectedDelayReason);
								}
							}, breakReasonCodes).show();

					return;
				}

				break;
		}

		// Reached for layovers, and for delays or breaks when no reason codes exist.
		addNonServiceableStop(length, null);
	}

	/**
	 * Adds the stop with no explicit placement, then arrives it at once, at the stationary point
	 * start if one is known or else at the invocation time.
	 */
	private void addNonServiceableStop(long length, IReasonCode reason)
	{
		ManifestManipulator manipulator = new ManifestManipulator();

		Stop stop = manipulator.addNonServiceableStop(
				length,
				_selectedStopType,
				null,
				NonServiceableStopPlacementMethod.Unspecified,
				reason,
				ManifestChangeSource.User);

		Date arriveTime = _invocationTime;

		if (_currentStationaryPoint != null)
		{
			// Backdates arrival to when the vehicle stopped moving, which is earlier than the
			// invocation time.
			arriveTime = _currentStationaryPoint.getStartTime();

			// Associate the new stop with the stationary point
			_currentStationaryPoint.getAssociatedStops().add(stop.getInternalStopId());
			// The id is added to the point's list first so the association call stores the new
			// stop with it.
			manipulator.associateStationaryPoint(_currentStationaryPoint, false);
		}

		ArriveStopAction arriveAction = new ArriveStopAction(getContext(), stop);
		arriveAction.onConfirmed(arriveTime);
	}
}
