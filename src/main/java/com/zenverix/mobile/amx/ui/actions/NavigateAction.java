/*
 * Starts navigation either to a fixed destination or to a stop of the current route, first making
 * that stop the next one when needed. For a stop there are two paths. When a stop is being
 * serviced or the route has not departed, it checks that every current stop's tasks are done and
 * offers to depart; on yes it moves the stop next, departs and navigates. On a departed route with
 * nothing being serviced, it navigates at once when the stop is already current or next, and
 * otherwise confirms moving it next first. Navigation errors come back through onNavigateError as
 * toasts.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.AlertDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.RequestNavigationTask;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;

import java.util.List;

public class NavigateAction extends Action implements RequestNavigationTask.INavigationRequestListener
{
    private final Destination _destination;
    private final Stop _stop;
    private final Route _route;

    /**
     * Destination-only form. Stop and route stay null, so with a non-null destination onClick
     * takes the direct navigation path.
     */
    public NavigateAction(FragmentActivity context, Destination destination)
    {
        super(context, R.string.navigate_to_location);
        _destination = destination;
        _stop = null;
        _route = null;
    }

    public NavigateAction(FragmentActivity context, Stop stop, Route currentRoute)
    {
        super(context, R.string.navigate_to_location);
        _destination = null;
        _stop = stop;
        _route = currentRoute;
    }

    @Override
    public void onClick()
    {
        if (_destination != null)
        {
            new RequestNavigationTask((FragmentActivity) getContext(), this, _destination).execute();
        }
        else if (isServicing() || _route == null || !_route.isDeparted())
        {
            // Reached when a stop is being serviced, no route is known, or the route has not
            // departed. Without a route or a stop, or while a current stop still has unfinished
            // tasks, a toast explains why and no dialog appears. The unfinished-tasks text is
            // chosen only when canDepart is false.
            if ((_route == null  || _stop == null) || !canDepart())
            {
                Toast.makeText(getContext(),
                               canDepart() ? R.string.unable_to_handle_navigation_request :
                                       R.string.current_stop_not_complete_navigation_request,
                               Toast.LENGTH_SHORT).show();
                return;
            }

            showDepartDialog();
        }
        else if (_stop != null)
        {
            ManifestProvider provider = new ManifestProvider();
            // Compared by internal stop id. Equal ids mean the stop is already current or next, so
            // no reordering is needed.
            Stop nextStop = provider.getCurrentOrNextStop(_route);

            // If user clicked navigation on the next stop just navigate now
            if (nextStop.getInternalStopId() == _stop.getInternalStopId())
            {
                new RequestNavigationTask((FragmentActivity) getContext(),
                                          this,
                                          new Destination(_stop)).execute();
            }
            else
            {
                // Otherwise ask user to confirm moving stop to next
                new MoveStopNextAction(getContext(),
                        _stop,
                        new MoveStopNextAction.IMoveStopNextCallbacks()
                        {
                            @Override
                            public void onMovedStopNext(Stop stop)
                            {
                                new RequestNavigationTask((FragmentActivity) getContext(),
                                                          NavigateAction.this,
                                                          new Destination(_stop)).execute();
                            }
                        }).onClick();
            }
        }
    }

    /**
     * Asks whether to depart the stop or the route, worded by whether the route has departed. On
     * yes it confirms moving _stop next; after a successful move it departs the first current stop
     * (departed route) or the route itself, then requests navigation to _stop. It needs _route and
     * _stop to be non-null, which onClick checks first.
     */
    private void showDepartDialog()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // Ask user to confirm moving stop to next
                    new MoveStopNextAction(getContext(),
                            _stop,
                            new MoveStopNextAction.IMoveStopNextCallbacks()
                            {
                                @Override
                                public void onMovedStopNext(Stop stop)
                                {
                                    if (_route.isDeparted())
                                    {
                                        ManifestProvider mp = new ManifestProvider();
                                        // Current stops are re-read after the move. With none
                                        // there is nothing to depart, and navigation is not
                                        // requested.
                                        Stop nextStop = mp.getCurrentStops().size() > 0 ?
                                                mp.getCurrentStops().get(0) : null;

                                        if (nextStop == null)
                                        {
                                            return;
                                        }

                                        new DepartStopAction(getContext(), nextStop).onClick();
                                    }
                                    else
                                    {
                                        new DepartRouteAction(getContext(), _route).onClick();
                                    }

                                    new RequestNavigationTask((FragmentActivity) getContext(),
                                                              new Destination(_stop)).execute();
                                }
                            }).onClick();
                }
            }
        };

        String message = getContext().getString(
                _route.isDeparted() ? R.string.confirm_depart_stop : R.string.confirm_depart_route);
        // Shown through the activity's support fragment manager, so getContext() must be a
        // FragmentActivity, which both constructors require.
        AlertDialogFragment.newInstance(0,
                null,
                message,
                getContext().getString(R.string.yes),
                null,
                getContext().getString(R.string.no),
                false,
                listener)
                .show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    @Override
    public void onNavigateComplete()
    {}

    @Override
    public void onNavigateError(String message)
    {
        // A null or empty error message falls back to the generic navigation failure text.
        message = TextUtils.isEmpty(message) ?
                getContext().getString(R.string.unable_to_handle_navigation_request) : message;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when there are no current stops or every current stop has all its tasks complete. The
     * loop stops at the first incomplete stop. Example: two current stops where the second is
     * incomplete gives false.
     */
    private static boolean canDepart()
    {
        ManifestProvider provider = new ManifestProvider();
        List<Stop> currentStops = provider.getCurrentStops();
        boolean navigateComplete = true;

        if (currentStops.size() > 0)
        {
            for (Stop stop : currentStops)
            {
                if (provider.getStopTasksComplete(stop) == false)
                {
                    navigateComplete = false;
                    break;
                }
            }
        }

        return navigateComplete;
    }

    /**
     * A stop counts as being serviced when the provider lists at least one current stop.
     */
    private static boolean isServicing()
    {
        ManifestProvider provider = new ManifestProvider();
        List<Stop> currentStops = provider.getCurrentStops();
        return currentStops.size() > 0;
    }
}
