/*
 * Carries the signature collected at one stop, or the fact that it was skipped, as a StopSignature
 * message.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.Signature;

public class StopSignatureMessage extends Message
{
    private long _internalStopId;

    private Signature _signature;

    private boolean _skipSignature;

    public StopSignatureMessage()
    {
        super(MessageType.StopSignature);
        // Starts with a new Signature, so getSignature does not return null unless a caller sets
        // null. skipSignature defaults to false.
        _signature = new Signature();
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    /**
     * The signature that was collected for this stop
     */
    public Signature getSignature()
    {
        return _signature;
    }

    public void setSignature(Signature signature)
    {
        _signature = signature;
    }

    /**
     * Whether the signature was skipped for this stop
     */
    public boolean getSkipSignature()
    {
        return _skipSignature;
    }

    public void setSkipSignature(boolean skipSignature)
    {
        _skipSignature = skipSignature;
    }
}
