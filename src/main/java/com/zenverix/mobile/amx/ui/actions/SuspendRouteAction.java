/*
 * Confirmed action that suspends the current route. The suspend task is built once, with the
 * fragment, at construction. On confirmation the action disables itself, stops the location
 * service and then runs that task.
 */
package com.zenverix.mobile.amx.ui.actions;

import com.zenverix.mobile.amx.RouteFragment;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.tasks.SuspendRouteTask;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.Date;

public class SuspendRouteAction extends ConfirmAction {
    private final ILog _logger = LogManager.getLogger("SuspendRouteAction");

    private SuspendRouteTask _suspendTask;

    public SuspendRouteAction(RouteFragment fragment) {
        super(fragment.getActivity(), R.string.suspend_route, R.string.confirm_suspend_route);
        _suspendTask = new SuspendRouteTask(fragment);
    }

    @Override
    public void onConfirmed(Date date) {
        _logger.debug("beginSuspendRoute");
        // Disabling first blocks a second confirmation, since the single task instance built in
        // the constructor is the one executed here.
        disable();
        LocationService.stop();

        _suspendTask.execute();
    }
}
