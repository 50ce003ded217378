/*
 * Confirmed action that starts the given route at the confirmation time, flagged as auto-captured
 * and user-initiated, then moves to the at-depot screen. It extends CheckGpsAction, so onConfirmed
 * is reached only through that base class's confirmation flow.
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

public class StartRouteAction extends CheckGpsAction {

    private final Route _route;

    public StartRouteAction(Context context, Route route) {
        super(context, R.string.start_route, R.string.confirm_start_route);
        _route = route;
    }

    @Override
    public void onConfirmed(Date date) {
        new ManifestManipulator().startRoute(_route, date, DataQuality.AutoCaptured, ManifestChangeSource.User);
        showNext(AtDepotFragment.class);
    }
}
