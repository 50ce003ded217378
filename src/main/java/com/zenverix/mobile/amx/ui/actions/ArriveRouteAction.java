package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.AtDepotFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;

import java.util.Date;

/**
 * A {@link CheckGpsAction} to mark a route as arrived.
 */
public class ArriveRouteAction extends CheckGpsAction
{
    private final Route _route;

    /**
     * Creates an arrive route action
     *
     * @param context A valid context
     * @param route The route to act on
     */
    public ArriveRouteAction(Context context, Route route)
    {
        super(context, R.string.arrive_route, R.string.confirm_arrive_depot);

        _route = route;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        // The arrive is recorded before navigating, so the depot screen opens on the arrived route
        // state.
        ManifestManipulator manipulator = new ManifestManipulator();
        // The invoked time is when the user clicked, not when they confirmed, and it is stamped as
        // auto captured.
        manipulator.arriveRoute(_route, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

        showNext(AtDepotFragment.class);
    }
}
