package com.zenverix.mobile.base.businesslogic;

import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.Date;
import java.util.List;

/**
 * Creates and changes Stop data
 */
public interface IManifestManipulator
{
    /** Placement of new stops */
    enum NewStopPlacement
    {
        /** Places the new stop next */
        Next, 
        /** Places the new stop last */
        Last 
    }

    /**
     * Inserts a Stop at the given location in the route sequence
     * @param serviceLocation Service Location to add
     * @param newStopPlacement Enumeration determining where the new stop is added
     * @param changeSource Source of change
     * @param source Source of the quantity items
     * @return Stop entity inserted
     */
    Stop addStop(ServiceLocation serviceLocation,
            NewStopPlacement newStopPlacement,
            ManifestChangeSource changeSource, QuantityItemSource source);

    /**
     * Arrives route
     * @param route Route to arrive
     * @param timeOfRouteArrival Time that the route was arrived
     * @param dataQuality DataQuality of the arrive timestamp
     * @param changeSource Source of change
     */
    void arriveRoute(Route route, 
            Date timeOfRouteArrival,
            DataQuality dataQuality,
            ManifestChangeSource changeSource);

    /**
     * Updates the stop set to reflect the stop was arrived
     * @param stop Stop to update
     * @param arrivalDateTime Time that the stop was arrived
     * @param dataQuality DateTime quality of the arrive timestamp
     * @param changeSource Source of change
     */
    void arriveStop(Stop stop,
            Date arrivalDateTime,
            DataQuality dataQuality,
            ManifestChangeSource changeSource);

    /**
     * Cancels a Stop
     * @param stop Stop to cancel
     * @param cancelCode Cancel code
     * @param changeSource Source of change
     */
    void cancelStop(Stop stop, 
            StopCancelCode cancelCode,
            ManifestChangeSource changeSource);

    /**
     * Records a stationary point whose nature is not yet known
     * @param coordinate Where the device became stationary
     * @param stationaryStartTime Time the device became stationary
     * @param source Source of change
     */
    void addIndeterminateStationaryPoint(Coordinate coordinate, Date stationaryStartTime, ManifestChangeSource source);

    /**
     * Completes an indeterminate stationary point
     * @param completionTime Time to complete the indeterminate stop
     * @param changeSource Source of change
     */
    void completeIndeterminateStationaryPoint(Date completionTime, ManifestChangeSource changeSource);

    /**
     * Completes Route
     * @param routeToComplete Route to complete
     * @param completionTime Time that the route was completed
     * @param dataQuality DateTime quality of the complete timestamp
     * @param changeSource Source of change
     */
    void completeRoute(Route routeToComplete, Date completionTime, DataQuality dataQuality, ManifestChangeSource changeSource);

    /**
     * Departs {@link Route}
     * @param route Route to depart
     * @param departureTime Time that the route is/was departed
     * @param dataQuality DateTime quality of the depart timestamp
     * @param changeSource Source of change
     */
    void departRoute(Route route, Date departureTime, DataQuality dataQuality, ManifestChangeSource changeSource);

    /**
     * Departs a Stop
     * @param stop Stop to update
     * @param departureDateTime Time that the stop was departed
     * @param dataQuality DateTime quality of the depart timestamp
     * @param changeSource Source of change
     */
    void departStop(Stop stop, Date departureDateTime, DataQuality dataQuality, ManifestChangeSource changeSource);

    /**
     * Departs a list of Stops at the same time
     * @param stops Stops to update
     * @param arrivalDateTime Time that the stops were arrived
     * @param departureDateTime Time that the stops were departed
     * @param resequenceType Resequencing to apply
     * @param dataQuality DateTime quality of the depart timestamp
     * @param geoFenceDataQuality DateTime data quality of geo-fencing (GPS) validation.
     */
    void departGroupStop(List<Stop> stops, Date arrivalDateTime, Date departureDateTime, Options.ResequenceType resequenceType,
                         DataQuality dataQuality, DataQuality geoFenceDataQuality);

    /**
     * Sets the stops that are within range of the user
     * @param stopsInRange Stops in range
     */
    void setStopsInRange(List<Stop> stopsInRange);

    /**
     * Sets the route state to day ended
     * @param route Route to update
     * @param endDateTime DateTime to record as end day time
     * @param endingServiceLocation Service location where the day is ended
     * @param dataQuality DateTime quality of the end day timestamp
     * @param changeSource Source of change
     */
    void endDay(Route route, 
            Date endDateTime,
            ServiceLocationIdentity endingServiceLocation,
            DataQuality dataQuality, 
            ManifestChangeSource changeSource);

    /**
     * Removes the indeterminate stop
     */
    void ignoreIndeterminateStationaryPoint();

    /**
     * Updates the current location
     * @param locationWithDetails Location to record
     */
    void updateLocation(LocationWithDetails locationWithDetails);

    /**
     * Starts the route
     * @param route Route to start
     * @param startDateTime Time to designate as the start time
     * @param dataQuality DateTime quality of the start timestamp
     * @param changeSource Source of change
     */
    void startRoute(Route route, Date startDateTime, DataQuality dataQuality, ManifestChangeSource changeSource);

    /**
     * Updates the current sequence for the session
     * @param stopLocationIdsInSequence Location ID for the stops in their current sequence
     * @param changeSource Source of change
     * @return Indicator of the results of the sequence change
     */
    StopSequenceResult updateStopSequence(List<Long> stopLocationIdsInSequence, ManifestChangeSource changeSource);

    /**
     * Verify route sequence.
     * @param originStop         Current stop to verify if current Stop is out of sequence
     * @param stoplist           The stops the Origin stop will be moving into.
     * @param alternateSequence  Resequencing to apply
     */
    void verifyRouteSequence(Stop originStop, List<Stop> stoplist, Options.ResequenceType alternateSequence);

    /**
     * Requests an update of the service locations
     */
    void requestServiceLocationsUpdate(Employee employee, String serverUrl, LocationsUpdateRequestMessage.LocationUpdateType updateType) throws MessagingClientException;
 }
