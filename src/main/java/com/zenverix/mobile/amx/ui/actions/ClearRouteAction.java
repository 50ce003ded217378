package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Route;

/**
 * An action to clear the current route
 */
public class ClearRouteAction extends Action
{
    /**
     * An action to clear the current route
     * @param context A valid context
     */
    public ClearRouteAction(Context context)
    {
        super(context, R.string.clear_route, R.drawable.ic_undelivered_light);
    }

    @Override
    public void onClick()
    {
        // The route is reset before navigating so the next screen finds no route loaded.
        new ManifestManipulator().resetRoute();
        showNext(Route.State.NoRouteLoaded);
    }
}
