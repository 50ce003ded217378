/*
 * Holds one pairing of an alert index with the proximity that triggers it, and builds per-stop
 * lists of these pairings from two parallel maps keyed by stop id. Index lists drive the build,
 * and proximities are matched to them by position.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StopAlertAssignment {
    private int _alertIndex;
    private Alert.TriggerProximity _triggerProximity;

    public StopAlertAssignment() {
        this(0, Alert.TriggerProximity.Arrived);
    }

    public StopAlertAssignment(int alertIndex, Alert.TriggerProximity triggerProximity) {
        setAlertIndex(alertIndex);
        setTriggerProximity(triggerProximity);
    }

    public int getAlertIndex() {
        return _alertIndex;
    }

    public void setAlertIndex(int alertIndex) { _alertIndex = alertIndex; }

    public Alert.TriggerProximity getTriggerProximity() {
        return _triggerProximity;
    }

    public void setTriggerProximity(Alert.TriggerProximity triggerProximity) {
        _triggerProximity = triggerProximity;
    }

    /**
     * Only keys of indexMap are visited, so a stop present only in triggerProximityMap gets no
     * entry. A null triggerProximityMap, or a missing or shorter proximity list, leaves the
     * unmatched indexes on the Arrived default. For example, indexes [3, 5] with proximities
     * [Approaching] give (3, Approaching) and (5, Arrived).
     */
    public static HashMap<Long, List<StopAlertAssignment>> convertToAssignmentMap(HashMap<Long, List<Integer>> indexMap, HashMap<Long, List<Alert.TriggerProximity>> triggerProximityMap) {
        HashMap<Long, List<StopAlertAssignment>> assignmentMap = new HashMap<>();
        for (Long stopId : indexMap.keySet()) {
            List<Integer> alertIndexes = indexMap.get(stopId);
            List<Alert.TriggerProximity> triggerProximities = new ArrayList<>();
            List<StopAlertAssignment> alertAssignments = new ArrayList<>();

            if (triggerProximityMap != null) {
                triggerProximities = triggerProximityMap.get(stopId);
            }

            // One assignment is created per alert index, so the result list always has the same
            // length as that stop's index list; extra proximities beyond it are ignored.
            for (int i = 0; i < alertIndexes.size(); ++i) {
                Alert.TriggerProximity triggerProximityValue = Alert.TriggerProximity.Arrived;

                if (triggerProximities != null && triggerProximities.size() > i) {
                    triggerProximityValue = triggerProximities.get(i);
                }

                alertAssignments.add(new StopAlertAssignment(alertIndexes.get(i), triggerProximityValue));
            }

            assignmentMap.put(stopId, alertAssignments);
        }

        return assignmentMap;
    }

    /**
     * Two assignments are equal when both the index and the proximity match, and an instance of a
     * subclass never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StopAlertAssignment that = (StopAlertAssignment) o;
        return _alertIndex == that._alertIndex &&
                _triggerProximity == that._triggerProximity;
    }
}
