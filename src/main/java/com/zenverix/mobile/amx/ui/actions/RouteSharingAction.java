/*
 * Opens the route sharing screen: in Driver mode when isServer is true, and in Helper mode
 * otherwise.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.RouteSharingActivity;
import com.zenverix.mobile.amx.lib.R;

public class RouteSharingAction extends Action
{
    private final boolean _isServer;

    public RouteSharingAction(Context context, boolean isServer)
    {
        super(context, R.string.route_sharing_title);
        _isServer = isServer;
    }

    @Override
    public void onClick()
    {
        // Started from the action's context, and no result is awaited.
        getContext().startActivity(
                RouteSharingActivity.getIntent(getContext(),
                        _isServer ?
                                RouteSharingActivity.Mode.Driver :
                                RouteSharingActivity.Mode.Helper));
    }
}
