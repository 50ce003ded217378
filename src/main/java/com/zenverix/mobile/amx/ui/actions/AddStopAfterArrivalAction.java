/*
 * Adds a delay or break after the driver has arrived at a stop, and deals with the current stop by
 * completing, undeliverering or suspending it. onClick records the time and shows a placement
 * dialog; choosing a method opens a length dialog, which calls back into
 * onUpdateNonServiceableStopClicked. That method records the length and a timestamp, then either
 * asks for confirmation or goes straight to onDialogResult. A positive result shows a reason-code
 * dialog when codes exist for the type, and addStop then changes the manifest, arrives the new
 * stop and shows the at-stop screen. The state chosen in each step is kept in fields for the later
 * callbacks.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.BreakReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.DelayReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.StopPlacementSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.UpdateNonServiceableStopDialog;
import com.zenverix.mobile.base.entities.BreakReasonCode;
import com.zenverix.mobile.base.entities.DelayReasonCode;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Action that handles adding delays and breaks at an arrived stop
 */
public class AddStopAfterArrivalAction extends Action implements UpdateNonServiceableStopDialog.OnClickListener, DialogHelper.IDialogResultListener
{
	/**
	 * The arrived stop that will be completed, undelivered or suspended.
	 */
	private Stop _currentStop;
	/**
	 * Starts as Unspecified, which onUpdateNonServiceableStopClicked and addStop both reject, so
	 * the placement dialog has to set it first.
	 */
	private NonServiceableStopPlacementMethod _selectedMethod = NonServiceableStopPlacementMethod.Unspecified;
	private final StopType _type;
	private final boolean _canDepart;
	private final boolean _canSuspend;
	private final boolean _canUndeliver;

	private long _stopLength;
	/**
	 * Set in onClick and used only as the completion time when the current stop is completed.
	 */
	private Date _invokedTime;
	/**
	 * Set when the length is confirmed and used as the new stop's arrival time.
	 */
	private Date _stopDate;

	/**
	 * Creates a new AddStopAfterArrivalAction instance
	 *
	 * @param context
	 *            {@link Context instance}
	 * @param currentStop
	 *            {@link Stop} to add the delay to
	 * @param type
	 *            {@link StopType} of stop to add
	 * @param canDepart
	 *            {@code boolean} indicating if the driver can depart
	 * @param canSuspend
	 *            {@code boolean} indicating if the driver can suspend
	 * @param allowUndeliver
	 *            {@code boolean} indicating if the driver can undeliver the current stop
	 */
	public AddStopAfterArrivalAction(Context context, Stop currentStop, StopType type, boolean canDepart, boolean canSuspend, boolean allowUndeliver)
	{
		// Any type other than Delay gets the add_break title, including overnight types.
		super(context, type == StopType.Delay ? R.string.add_delay : R.string.add_break);

		_currentStop = currentStop;
		_type = type;
		_canDepart = canDepart;
		_canSuspend = canSuspend;
		_canUndeliver = allowUndeliver;
	}

	@Override
	public void onClick()
	{
		// GMT time, matching the clock used elsewhere; passed as the completion time
		// when the current stop is completed.
		_invokedTime = Clock.currentGMT();

		// The undeliver, depart and suspend flags go to the dialog along with the stop type.
		new StopPlacementSelectionDialog(getContext(), _type,
				new BaseSelectionDialog.OnClickListener<NonServiceableStopPlacementMethod>()
		{
			@Override
			public void onSelectionClicked(NonServiceableStopPlacementMethod selectedMethod)
			{
				// Kept for the confirmation text and for addStop.
				_selectedMethod = selectedMethod;

				// This action is the listener, so the chosen length arrives in
				// onUpdateNonServiceableStopClicked.
				new UpdateNonServiceableStopDialog(getContext(), false, _type, AddStopAfterArrivalAction.this).show();
			}
		}, _canUndeliver, _canDepart, _canSuspend).show();
	}

	@Override
	public void onUpdateNonServiceableStopClicked(long length)
	{
		_stopLength = length;
		// This is later than _invokedTime because both dialogs came in between.
		_stopDate = Clock.currentGMT();

		int message;

		// Each placement method maps to its own confirmation format.
		if (_selectedMethod == NonServiceableStopPlacementMethod.CompleteCurrentStop)
		{
			message = R.string.confirm_depart_and_stop_format;
		}
		else if (_selectedMethod == NonServiceableStopPlacementMethod.UndeliverCurrentStop)
		{
			message = R.string.confirm_undeliver_and_stop_format;
		}
		else if (_selectedMethod == NonServiceableStopPlacementMethod.SuspendCurrentStop)
		{
			message = R.string.confirm_suspend_and_stop_format;
		}
		else
		{
			// Reached if the placement dialog returned Unspecified or any other method.
			throw new IllegalArgumentException("Unknown nonserviceable stop method: " + _selectedMethod);
		}

		// The format gets the stop type name in lowercase in the default locale.
		if (RouteRules.areConfirmationDialogsEnabled())
		{
			DialogHelper.showConfirmationDialog(
				getContext(),
				getContext().getString(message, StopPresenter.getStopTypeString(_type, false).toLowerCase(Locale.getDefault())), this);
		}
		else
		{
			// With confirmations off, this carries on exactly as if the driver had confirmed.
			onDialogResult(DialogHelper.DialogResult.Positive);
		}
	}

	@Override
	public void onDialogResult(DialogHelper.DialogResult result)
	{
		// A negative or cancelled result ends the flow, and the manifest is left unchanged.
		if (result != DialogHelper.DialogResult.Positive)
		{
			return;
		}

		// Types other than Delay or the two break types skip the reason dialogs and fall through
		// to a null reason.
		switch (_type)
		{
			case Delay:
				final List<DelayReasonCode> delayReasonCodes =  new ManifestProvider().getDelayReasonCodes();

				// An empty code list skips the dialog and adds the stop with no reason.
				if (delayReasonCodes.size() > 0)
				{
					new DelayReasonCodeDialog(getContext(),
							new BaseSelectionDialog.OnClickListener<DelayReasonCode>()
							{
								@Override
								public void onSelectionClicked(DelayReasonCode selectedDelayReason)
								{
									// Reads the length and date from the fields, because the
									// callback fires after this method returns.
									addStop(_stopDate, _stopLength, selectedDelayReason);
								}
							}, delayReasonCodes).show();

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
								public void onSelectionClicked(BreakReasonCode selectedBreakReason)
								{
									addStop(_stopDate, _stopLength, selectedBreakReason);
								}
							}, breakReasonCodes).show();

					return;
				}

				break;
		}

		// Reached for delays or breaks with no codes configured, and for every other type.
		addStop(_stopDate, _stopLength, null);
	}

	private void addStop(Date arriveStopDate, long length, IReasonCode reason)
	{
		ManifestManipulator manipulator = new ManifestManipulator();
		
		Stop newStop;

		// Only the complete branch passes _invokedTime, which the manipulator receives along with
		// the current stop. The undeliver and suspend branches pass no time.
		if (_selectedMethod == NonServiceableStopPlacementMethod.CompleteCurrentStop)
		{
			newStop = manipulator.appendNonServiceableStop(_currentStop, _invokedTime, _type, length, reason);
		}
		else if (_selectedMethod == NonServiceableStopPlacementMethod.UndeliverCurrentStop)
		{
			newStop = manipulator.prependNonServiceableStop(_currentStop, _type, length, reason);
		}
		else if (_selectedMethod == NonServiceableStopPlacementMethod.SuspendCurrentStop)
		{
			newStop = manipulator.suspendAndInsertNonServiceableStop(_currentStop, _type, length, reason);
		}
		else
		{
			// Acts as a guard if addStop is reached with an unhandled method.
			throw new IllegalArgumentException("Unknown stop placement method: " + _selectedMethod);
		}

		// Arrives the new stop at _stopDate through onConfirmed, without ArriveStopAction's own
		// confirmation.
		ArriveStopAction arriveAction = new ArriveStopAction(getContext(), newStop);
		arriveAction.onConfirmed(arriveStopDate);
		showNext(AtStopFragment.class);
	}
}
