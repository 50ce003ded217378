/*
 * Produces the status line for a loaded manifest and exposes the presenters for its route and its
 * first stop. Both presenters are built once in the constructor, so later changes to the
 * manifest's route or stops are not reflected in them. The application context is kept instead of
 * the context passed in.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;

public class ManifestPresenter extends Presenter
{
    private final Context _context;
    private final Manifest _manifest;
    private final RoutePresenter _routePresenter;
    private final StopPresenter _stopPresenter;

    public ManifestPresenter(Context context, Manifest manifest)
    {
        _context = context.getApplicationContext();
        _manifest = manifest;
        // The route presenter is null when the manifest has no route.
        _routePresenter = (manifest.getRoute() != null) ? new RoutePresenter(manifest.getRoute()) : null;

        // Only the first stop is wrapped. An empty stop list leaves _stopPresenter null.
        Stop stop = _manifest.getStops().size() > 0 ? _manifest.getStops().get(0) : null;
        _stopPresenter = (stop != null) ? new StopPresenter(stop) : null;
    }

    public CharSequence getManifestStateString()
    {
        // The AtStop, ServiceEnded and InTransitToStop states read _stopPresenter, so they need at
        // least one stop. States not listed here fall through to the shared route wording, keyed
        // by route type.
        Route.State routeState = ManifestHelper.currentLoadedState(_manifest);
        switch (routeState)
        {
            case AtStop:
            case ServiceEnded:
                return _context.getString(R.string.at_stoptype, _stopPresenter.getShortName());

            case WaitingToServiceStop:
                return _context.getString(R.string.waiting_to_service_stop);

            case InTransitToStop:
                return _context.getString(R.string.in_transit_to_stoptype, _stopPresenter.getShortName());

            case InTransitToDepot:
                return _context.getString(R.string.in_transit_to_depot);

            case AtGroupStop:
                return _context.getString(R.string.at_group_stop);

            default:
                return RoutePresenter.getStateString(routeState, _manifest.getRouteType());
        }
    }

    public boolean shouldShowStopDetails()
    {
        // Stop details are shown only when the route exists, has departed and has at least one
        // stop.
        return (_manifest.getRoute() != null && _manifest.getRoute().isDeparted() &&
                (_manifest.getStops().size() > 0));
    }

    public RoutePresenter getRoutePresenter()
    {
        return _routePresenter;
    }

    public StopPresenter getStopPresenter()
    {
        return _stopPresenter;
    }
}
