/*
 * Holds a mutable pair for the auto arrive/depart engine: the current state, which starts at
 * Unknown, and a stop list, which starts empty.
 */
package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.List;

public class AutoArriveDepartState
{
    public enum State
    {
        Unknown,
        AtOrigin,
        InTransitToStop,
        AtStop,
        InTransitToDepot,
        AtDestination,
        AtUnknownStop
    }

    private State _state = State.Unknown;
    private List<Stop> _stops = new ArrayList<Stop>();

    public State getState()
    {
        return _state;
    }

    public void setState(final State state)
    {
        _state = state;
    }

    public List<Stop> getStopList()
    {
        return _stops;
    }

    public void setStopList(final List<Stop> stops)
    {
        // Null is rejected so getStopList never returns null; the given list is stored by
        // reference, and getStopList hands back that same list.
        if (stops == null)
        {
            throw new IllegalArgumentException("stop collection cannot be null");
        }

        _stops = stops;
    }
}
