/*
 * Carries a list of driving directions.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DrivingDirection;

import java.util.ArrayList;
import java.util.List;

public class DrivingDirectionsMessage extends Message {
    /**
     * Starts as an empty list, not null; the setter can replace it with any list, null included.
     */
    private List<DrivingDirection> _directions = new ArrayList<DrivingDirection>();

    public DrivingDirectionsMessage() {
        super(MessageType.DrivingDirections);
    }

    public List<DrivingDirection> getDirections() {
        return _directions;
    }

    public void setDirections(List<DrivingDirection> directions) {
        _directions = directions;
    }
}
