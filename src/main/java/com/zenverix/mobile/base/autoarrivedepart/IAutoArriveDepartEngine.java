package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.base.entities.Stop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Interface for the Auto Arrive/Depart functionality.
 */
public interface IAutoArriveDepartEngine
{

    /**
     * Checks if the stop contains any incomplete tasks
     *
     * @return True if has incomplete tasks, false otherwise
     */
    boolean areTasksIncomplete();

    /**
     * Returns the time that the last event (Auto Arrive/Depart Origin/Destination) happened
     *
     * @return The time of the last event
     */
    Date getLastEventTime();

    /**
     * Gets the current state that the auto arrive/depart engine is in.
     *
     * @return the engine's current state.
     */
    AutoArriveDepartState getState();

    /**
     * Gets the stops that the engine has processed which fall within the detection radius of the current position.
     *
     * @return The list of stops that are nearby the current position.
     */
    List<Stop> getStopsInRange();

    /**
     * Processes a position report from the service.
     *
     * @param location
     *     The location of the system
     */
    void processPosition(IRoutePosition location);

    /**
     * Refreshes the manifest state.
     */
    void refreshManifestState(boolean isOnDemand);

    /**
     * Refreshes the stops that are within the configured distance from the current position.
     *
     * @param position
     *     The current position.
     * @return true if new nearby data was found, otherwise false.
     */
    boolean refreshNearbyServiceLocations(RoutePosition position, boolean checkCompleted);

    /**
     * Loads the engine's state data from a stream.
     *
     * @param stream
     *     the input stream in which the state is stored.
     * @throws java.io.IOException
     *     if anything goes wrong while reading.
     */
    void restoreState(InputStream stream) throws IOException;

    /**
     * Saves the engine's state data into the specified stream.
     *
     * @param stream
     *     the output stream to which the state is saved.
     * @throws java.io.IOException
     *     if anything goes wrong while writing.
     */
    void saveState(OutputStream stream) throws IOException;

}
