package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

/**
 * Arrives a stop and marks it as waiting, with the arrival time taken as auto-captured.
 */
public class ArriveAndWaitAction extends CheckGpsAction
{
	private final Stop _stop;
	private final Route _route;

	/**
	 * Creates a new ArriveAndWaitAction instance
	 *
	 * @param context
	 *            {@link Context} instance
	 * @param route
	 *            {@link Route} containing the {@code stop}
	 * @param stop
	 *            {@link Stop} to arrive
	 */
	public ArriveAndWaitAction(Context context, Route route, Stop stop)
	{
		super(context, R.string.arrive_and_wait, R.string.confirm_arrive_and_wait);
		_route = route;
		_stop = stop;
	}

	@Override
	public void onConfirmed(Date dateTime)
	{
		// The confirmed time is recorded as AutoCaptured quality and marked as a user change.
		new ManifestManipulator().arriveStopAndWait(_route, _stop, dateTime, DataQuality.AutoCaptured, ManifestChangeSource.User);
		showNext(AtStopFragment.class);
	}
}
