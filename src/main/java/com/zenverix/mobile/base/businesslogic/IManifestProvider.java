package com.zenverix.mobile.base.businesslogic;

import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.List;

/**
 * Retrieves Stop data
 */
public interface IManifestProvider
{
    /**
     * Searches the data for provided ServiceLocations
     * @param searchCoordinate Center of the search
     * @param maxResults Max number of results to return
     * @return List of ServiceLocations
     */
    List<ServiceLocation> getClosestServiceLocations(Coordinate searchCoordinate, int maxResults);

    /**
     * Provides the current employee.
     * @return Employee
     */
    Employee getEmployee();

    /**
     * Retrieves the Stop data
     * @param filter Stop status used to filter the Stops
     * @return Collection of Stops
     */
    Manifest getManifest(Stop.Status filter);

    /**
     * Retrieves the Route data
     * @return Route object
     */
    Route getRoute();

    /**
     * Returns the route state
     * @return Route state
     */
    Route.State getRouteState();

    /**
     * Gets a value indicating whether the tasks for the current route have been completed
     * @param performedAt When the tasks are to be performed for
     * @return true if the tasks have been completed
     */
    boolean getRouteTasksComplete(PerformedAt performedAt);

    /**
     * Retrieves a Stop by its Identifier
     * @param stopId Identifier of the Stop requested
     * @return Stop for the identifier
     */
    Stop getStop(long stopId);

    /**
     * Retrieves the ServiceLocations for which the devices current position is within range of
     * @param currentPosition Devices position
     * @return List of ServiceLocations
     */
    List<ServiceLocation> getServiceLocationsInRange(Coordinate currentPosition);

    /**
     * Returns whether the tasks for the Stop have been completed.
     * @param stop Stop to check
     * @return True if the tasks have been completed
     */
    boolean getStopTasksComplete(Stop stop);
}
