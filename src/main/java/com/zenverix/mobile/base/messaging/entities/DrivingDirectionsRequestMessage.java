/*
 * Asks for driving directions between two coordinates in a given language. Each field is set
 * separately, and toString lists all three.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.spatial.Coordinate;

@SuppressWarnings("HardCodedStringLiteral")
public class DrivingDirectionsRequestMessage extends Message {

    private Coordinate _origin;
    private Coordinate _destination;
    /**
     * Stored as given; this message does not check its format.
     */
    private String _language;

    public DrivingDirectionsRequestMessage() {
        super(MessageType.DrivingDirectionsRequest);
    }

    public Coordinate getOrigin() {
        return _origin;
    }

    public void setOrigin(Coordinate origin) {
        _origin = origin;
    }

    public Coordinate getDestination() {
        return _destination;
    }

    public void setDestination(Coordinate destination) {
        _destination = destination;
    }

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    @Override
    public String toString() {
        // Lists only this class's three fields; unlike BundleResponseMessage, it leaves out
        // super.toString().
        return "DrivingDirectionsRequestMessage [" +
                "_origin=" + _origin +
                ", _destination=" + _destination +
                ", _language=" + _language +
                "]";
    }
}
