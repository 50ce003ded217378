/*
 * Asks for confirmation, then records completion of the route as auto-captured and user-sourced,
 * stamped with the confirmation time, and shows the at-depot screen.
 */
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
 * Complete route of the current manifest
 */
public class CompleteRouteAction extends ConfirmAction
{
    /**
     * Route whose completion is recorded.
     */
    private final Route _route;

    public CompleteRouteAction(Context context, Route route)
    {
        super(context, R.string.complete_route, R.string.confirm_complete_route);

        _route = route;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        ManifestManipulator manipulator = new ManifestManipulator();
        // Completion is recorded before the screen changes, so the at-depot screen sees the
        // completed route.
        manipulator.completeRoute(_route, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);
        showNext(AtDepotFragment.class);
    }
}
