/*
 * Unloads the current route. The constructor picks a demo or a real unload task depending on demo
 * mode. A click logs, disables the action, stops the location service and only then runs that
 * task.
 */
package com.zenverix.mobile.amx.ui.actions;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.UnloadRouteTask;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class UnloadRouteAction extends Action
{
    private final ILog _logger = LogManager.getLogger("UnloadRouteAction");
    private final UnloadRouteTask _task;

    public UnloadRouteAction(final Fragment fragment)
    {
        super(fragment.getActivity(), R.string.unload);
        _task = DemoFactory.isDemo() ? new UnloadRouteTask.DemoUnloadRouteTask(fragment) : new UnloadRouteTask(fragment);
    }

    @Override
    public void onClick()
    {
        _logger.debug("beginUnloadRoute");
        disable();
        LocationService.stop();
        _task.execute();
    }
}
