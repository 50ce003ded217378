/*
 * Loads the current employee's routes off the UI thread through a pluggable IRouteSource and sorts
 * them into display order. onStartLoading returns the cached list at once and reloads when nothing
 * is cached or content changed; deliverResult fills that cache. A failed load yields an empty list
 * and keeps the exception for getError, which tells a failure from an empty result.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.messaging.MessagingClientException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoutesLoader extends AsyncTaskLoader<List<Route>>
{
    private IRouteSource _routeSource;
    private Exception _error;
    private List<Route> _data;
    private boolean _preview;

    public RoutesLoader(Context context, IRouteSource routeSource)
    {
        super(context);

        _routeSource = routeSource;
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();

        if (_data != null)
        {
            deliverResult(_data);
        }

        // Cached data alone does not prevent a reload, because a pending content change still
        // forces one.
        if (takeContentChanged() || _data == null)
        {
            forceLoad();
        }
    }

    @Override
    public List<Route> loadInBackground()
    {
        // Reset on every load so a previous failure is not reported after a successful retry.
        _error = null;

        // Fetched outside the try block, so an exception here is not captured in _error.
        final Employee employee = new ManifestProvider().getEmployee();

        List<Route> routes;
        try
        {
            routes = _routeSource.getRoutes(new ManifestManipulator(), employee);

            // Sort into display order.
            Collections.sort(routes, new Comparator<Route>()
            {
                @Override
                public int compare(Route routeA, Route routeB)
                {
                    if(routeA.isTendered() && !routeB.isTendered())
                        return -1;
                    if(!routeA.isTendered() && routeB.isTendered())
                        return 1;
                    if(routeA.isAssignedTo(employee) && !routeB.isAssignedTo(employee))
                        return -1;
                    if(!routeA.isAssignedTo(employee) && routeB.isAssignedTo(employee))
                        return 1;
                    if(!routeA.isAssigned() && routeB.isAssigned())
                        return -1;
                    if(routeA.isAssigned() && !routeB.isAssigned())
                        return 1;
                    if(routeA.isAssignedTo(employee) && routeB.isAssignedTo(employee))
                    {
                        if (routeA.isStarted() && !routeB.isStarted())
                            return -1;
                        if (!routeA.isStarted() && routeB.isStarted())
                            return 1;
                        if (routeA.isSuspended() && !routeB.isSuspended())
                            return -1;
                        if (!routeA.isSuspended() && routeB.isSuspended())
                            return 1;
                    }
                    if(routeA.getStart().getPlanned().getTime() < routeB.getStart().getPlanned().getTime())
                        return -1;
                    if(routeA.getStart().getPlanned().getTime() > routeB.getStart().getPlanned().getTime())
                        return 1;
                    return 0;
                }
            });
        }
        catch (Exception exception)
        {
            _error = exception;
            routes = new ArrayList<>();
        }

        return routes;
    }

    @Override
    public void deliverResult(List<Route> routes)
    {
        super.deliverResult(routes);
        _data = routes;
    }

    public Exception getError()
    {
        return _error;
    }

    public interface IRouteSource
    {
        List<Route> getRoutes(ManifestManipulator manipulator, Employee employee) throws ManifestRequestException, MessagingClientException;
    }
}
