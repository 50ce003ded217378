/*
 * Resets the route through a DriverResetRouteTask bound to the given route fragment, with an
 * optional confirmation like the local reset action. The task is created once in the constructor
 * and started on confirmation. showNext moves to the no-route state right after execute and does
 * not wait for the task.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.DriverResetRouteTask;
import com.zenverix.mobile.base.entities.Route;

import java.util.Date;

public class ResetRouteOnServerAction extends ConfirmAction
{
    private final boolean _showConfirmation;
    private DriverResetRouteTask _resetTask;

    public ResetRouteOnServerAction(Context context, int titleResId, boolean showConfirmation, RouteFragment fragment)
    {
        super(context, titleResId,
              context.getString(R.string.confirm_reset_route),
              R.drawable.ic_undelivered_light);

        _showConfirmation = showConfirmation;

        // Created up front, so each action instance holds a single task that onConfirmed starts.
        _resetTask = new DriverResetRouteTask(fragment);
    }

    @Override
    protected boolean shouldShowConfirmation()
    {
        return super.shouldShowConfirmation() && _showConfirmation;
    }

    @Override
    public void onConfirmed(Date effectiveDate)
    {
        _resetTask.execute();
        showNext(Route.State.NoRouteLoaded);
    }
}
