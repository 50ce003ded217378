/*
 * Reacts to arrival and trip-cancelled broadcasts from an external navigation app. On an arrival,
 * when nav-triggered auto-arrive is on, it marks the route arrived at the depot or marks the named
 * stop arrived. It uses the broadcast's timestamp and GeoComputed quality for this. On a cancel it
 * only logs. In both cases, as long as the broadcast carries extras, it then brings the Main
 * activity forward.
 */
package com.zenverix.mobile.amx.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zenverix.mobile.amx.Main;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class NavigatorBroadcastReceiver extends BroadcastReceiver {
	private static final String COORDINATE_LONGITUDE_PARAM_NAME = "Longitude";
	private static final String COORDINATE_LATITUDE_PARAM_NAME = "Latitude";
	private static final String DORDERIX_NAV_TIMESTAMP_PARAM_NAME = "Timestamp";
	private static final String DORDERIX_NAV_STOP_ID_PARAM_NAME = "RouteName";
	private static final String DORDERIX_ARRIVED_AT_DESTINATION_DATA = "com.dorderix.otnav.BroadcastArrivedAtDestination";
	private static final String DORDERIX_TRIP_CANCELLED_DATA = "com.dorderix.otnav.BroadcastTripCancelled";
	private static final ILog _logger = LogManager.getLogger("NavigatorBroadcastReceiver");

	/**
	 * Filter with both handled actions, for registering this receiver; onReceive still checks the
	 * action itself.
	 */
	public static IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DORDERIX_ARRIVED_AT_DESTINATION_DATA);
		intentFilter.addAction(DORDERIX_TRIP_CANCELLED_DATA);

		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		_logger.debug("Received data " + (action == null ? "NULL" : action));

		// Any other action, or a missing one, returns before anything is read or launched.
		if (action == null
				|| (!DORDERIX_ARRIVED_AT_DESTINATION_DATA.equals(action) && !DORDERIX_TRIP_CANCELLED_DATA.equals(action))) {
			return;
		}

		Bundle bundle = intent.getExtras();
		// A broadcast without extras is ignored entirely, including the Main launch.
		if (bundle != null) {
		
			// Coordinates arrive as ints and default to 0 when absent; they are only used for
			// logging.
			int latitude = bundle.getInt(COORDINATE_LATITUDE_PARAM_NAME, 0);
			int longitude = bundle.getInt(COORDINATE_LONGITUDE_PARAM_NAME, 0);

			Coordinate coordinate = new Coordinate(latitude, longitude);
			// Falls back to the receive time when the timestamp extra fails to parse.
			Date timestamp = new Date();
			try {
				timestamp = DateUtil.parseDate(bundle
						.getString(DORDERIX_NAV_TIMESTAMP_PARAM_NAME));

			} catch (ParseException e) {
				_logger.error(e.getMessage(), e);
			}
			
			if (DORDERIX_ARRIVED_AT_DESTINATION_DATA.equals(action) && RouteRules.isNavTriggeredAutoArriveEnabled()) {
				_logger.debug(String.format("Navigation arrived at coordinate %1$s at %2$s", coordinate.toString(), timestamp.toString()));
				ManifestProvider manifestProvider = new ManifestProvider();
				Route.State rowStatus = manifestProvider.getRouteState();
				Route routeRow = manifestProvider.getRoute();

				// Depot arrival needs a loaded route; stop arrival depends on the stop id carried
				// in the RouteName extra.
				if (rowStatus == Route.State.InTransitToDepot) {
					if (routeRow != null) {
						new ManifestManipulator().arriveRoute(routeRow, timestamp, DataQuality.GeoComputed, ManifestChangeSource.External);
					}
				} else if (rowStatus == Route.State.InTransitToStop) {
					long stopId = -1;
					try {
						// A missing extra yields "-1" and a non-numeric one leaves stopId at -1;
						// both skip the arrival.
						stopId = Long.parseLong(bundle.getString(DORDERIX_NAV_STOP_ID_PARAM_NAME, Integer.toString(-1)));
					} catch (NumberFormatException e) {
						_logger.error(e.getMessage(), e);
					}
					
					if (stopId != -1) {
						Stop stop = manifestProvider.getStop(stopId);
						
						// Skipping stops already arrived keeps a repeated broadcast from arriving
						// the same stop twice.
						if (stop != null && !stop.isArrived()) {
							ManifestManipulator manifestManipulator = new ManifestManipulator();
							// Stops with an associated wait go through arriveStopAndWait, which
							// also takes the route.
							if (stop.hasAnAssociatedWait()) {
								manifestManipulator.arriveStopAndWait(routeRow, stop, timestamp, DataQuality.GeoComputed, ManifestChangeSource.External);
							} else {
								manifestManipulator.arriveStop(stop, timestamp, DataQuality.GeoComputed, ManifestChangeSource.External);
							}
						}
					}
				}
			} else if (DORDERIX_TRIP_CANCELLED_DATA.equals(action)) {
				_logger.debug(String.format("Navigation cancelled at coordinate %1$s at %2$s", coordinate.toString(), timestamp.toString()));
			}

			Intent launchMainIntent = new Intent(context, Main.class);
			// NEW_TASK is needed because a receiver's context is not an activity.
			launchMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			_logger.debug("Starting RNMobile Main....");
			context.startActivity(launchMainIntent);
		}
	}
}
