/*
 * Adds a driver-chosen serviceable stop (a regular stop or a depot, depending on the provider
 * supplied) to the manifest. onClick stamps the invocation time, packs it into a Bundle and asks
 * the result provider for a ServiceLocationIdentity. setResult resolves that identity to a
 * ServiceLocation from the database, restores the time from the Bundle and hands it to the
 * inherited onClick(Date). onConfirmed adds the stop, shows a toast and can arrive the stop at
 * once. confirmMessage reads the location that setResult stored, so setResult must run before it.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.InTransitFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.businesslogic.IManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

/**
 * Receives the chosen location identity through IResultReceiver, and ConfirmAction supplies the
 * confirm flow.
 */
public class AddServiceableStopAction extends ConfirmAction implements IResultReceiver<ServiceLocationIdentity>
{
	/**
	 * Extra to identify when the invoking action occurred
	 **/
	private static final String EXTRA_INVOKED_TIME = AddServiceableStopAction.class.getName() + ".invokedTime";

	/**
	 * Source of the location identity. If it is null, onClick does nothing.
	 */
	private final IResultProvider<ServiceLocationIdentity> _resultProvider;
	/**
	 * Set only in setResult. confirmMessage and onConfirmed both depend on it.
	 */
	private ServiceLocation _location;
	private Date _invocationTime;

	/**
	 * When true, the stop is placed next, arrived at once, and the at-stop screen follows.
	 */
	private boolean _arriveStop;

	/**
	 * Creates a new AddServiceableStopAction instance
	 *
	 * @param context
	 *            {@link Context} for the action
	 * @param abstractlocationProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation}
	 */
	public AddServiceableStopAction(Context context, IResultProvider<ServiceLocationIdentity> abstractlocationProvider)
	{
		// Defaults to adding the stop without arriving it.
		this(context, abstractlocationProvider, false);
	}

	/**
	 * Creates a new AddServiceableStopAction instance
	 *
	 * @param context
	 *            {@link Context} for the action
	 * @param abstractlocationProvider
	 *            {@link IResultProvider<ServiceLocationIdentity>} to retrieve the {@link ServiceLocation}
	 * @param isArriveStop
	 *            {@code boolean} indicating if the new stop should be arrived immediately
	 */
	public AddServiceableStopAction(Context context, IResultProvider<ServiceLocationIdentity> abstractlocationProvider, boolean isArriveStop)
	{
		// The third argument is null because confirmMessage builds the text once the location is
		// known.
		super(context, R.string.add_unplanned_stop, null);
		_resultProvider = abstractlocationProvider;

		_arriveStop = isArriveStop;

		// This check runs only after the fields are assigned, but a context that is not a
		// FragmentActivity still fails construction.
		if (!(context instanceof FragmentActivity))
		{
			throw new IllegalArgumentException("Context must be a FragmentActivity");
		}
	}

	@Override
	public void onClick()
	{
		_invocationTime = Clock.currentGMT();

		final Bundle args = new Bundle();
		// The time rides in the Bundle given to the provider, so setResult can restore the moment
		// of the tap even if this field has changed.
		args.putLong(EXTRA_INVOKED_TIME, _invocationTime.getTime());

		if (_resultProvider != null)
		{
			_resultProvider.getResult(this, args);
		}
	}

	@Override
	public void setResult(ServiceLocationIdentity identity, Bundle args)
	{
		// Opens data access on a pooled connection and looks up the full location for the returned
		// identity.
		ServiceLocationDataAccess dataAccess = new ServiceLocationDataAccess(DatabaseConnectionPool.getConnection());
		_location = dataAccess.retrieveForIdentity(identity);

		// If the provider returns a Bundle without the key, the time set in onClick is kept.
		if (args.containsKey(EXTRA_INVOKED_TIME))
		{
			_invocationTime = new Date(args.getLong(EXTRA_INVOKED_TIME));
		}

		onClick(_invocationTime);
	}

	@Override
	public void onConfirmed(Date dateTime)
	{
		ManifestManipulator manipulator = new ManifestManipulator();
		// Placement is Next when the route rule asks for it or when the stop will be arrived now.
		// For example, with the rule off and _arriveStop false, the stop goes Last.
		IManifestManipulator.NewStopPlacement placement = (RouteRules.addServiceableStopsNext() || _arriveStop)
				? IManifestManipulator.NewStopPlacement.Next : IManifestManipulator.NewStopPlacement.Last;
		Stop stop = manipulator.addStop(_location, placement, ManifestChangeSource.User, QuantityItemSource.DRIVER_ADDED);
		StopPresenter presenter = new StopPresenter(stop);

		int stopAddedFormatResource = R.string.stop_appended_format;
		// The toast text matches the placement used when the stop was added.
		if (RouteRules.addServiceableStopsNext() || _arriveStop)
		{
			stopAddedFormatResource = R.string.stop_appended_next_format;
		}

		// getStringAlias fills the chosen format with the stop's long name.
		Toast.makeText(getContext(), getStringAlias(stopAddedFormatResource,
				presenter.getLongName()), Toast.LENGTH_LONG).show();

		// If no usable stationary point is found, the stop is arrived at the time of the tap.
		Date arriveTime = _invocationTime;

		if (_arriveStop)
		{
			// Extend the current stationary point
			StationaryPoint currentStationaryPoint = new ManifestProvider().getCurrentStationaryPoint();

			// Ignored stationary points are skipped, so the invocation time stays the arrival
			// time.
			if (currentStationaryPoint != null && !currentStationaryPoint.isIgnored())
			{
				arriveTime = currentStationaryPoint.getStartTime();

				// Associate the new stop with the stationary point
				currentStationaryPoint.getAssociatedStops().add(stop.getInternalStopId());
				// The stop ID is added to the point's list first, and then the association is
				// saved through the manipulator.
				manipulator.associateStationaryPoint(currentStationaryPoint, false);
			}
			// The arrival is applied straight away through onConfirmed, bypassing that action's
			// own confirmation.
			new ArriveStopAction(getContext(), stop).onConfirmed(arriveTime);
		}

		// A raw Class is passed to showNext, so the rawtypes warning is suppressed.
		@SuppressWarnings("rawtypes")
		Class nextFragment = _arriveStop ? AtStopFragment.class : InTransitFragment.class;
		showNext(nextFragment);
	}

	@Override
	public String confirmMessage()
	{
		// Uses _location from setResult.
		ServiceLocationPresenter presenter = new ServiceLocationPresenter(_location);
		return getContext()
				.getString(R.string.confirm_add_new_stop_format, presenter.getLongName());
	}
}
