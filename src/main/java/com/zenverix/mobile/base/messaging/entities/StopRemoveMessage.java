/*
 * Names the stops to remove, as a StopRemove message, keeping their IDs in a set with no
 * duplicates and no set order.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class StopRemoveMessage extends Message
{
    private final HashSet<Long> _internalStopIds = new HashSet<Long>();

    public StopRemoveMessage()
    {
        super(MessageType.StopRemove);
    }

    /**
     * Returns -1 for an empty set, otherwise whichever member the HashSet iterator yields first.
     */
    public long getInternalStopId()
    {
        if(_internalStopIds.size() == 0)
        {
            return -1l;
        }

        return _internalStopIds.iterator().next();
    }

    public Collection<Long> getInternalStopIds()
    {
        return Collections.unmodifiableCollection(_internalStopIds);
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopIds.clear();
        _internalStopIds.add(internalStopId);
    }

    /**
     * Replaces rather than merges: the set is cleared before the new IDs are added.
     */
    public void setInternalStopIds(Collection<Long> internalStopId)
    {
        _internalStopIds.clear();
        _internalStopIds.addAll(internalStopId);
    }
}
