/*
 * Answers a tracking start request with the region options, as a StartTrackingResponse message;
 * the options stay null until set.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.RegionOptions;

public class StartTrackingResponseMessage extends Message
{
    private RegionOptions _regionOptions;

    public StartTrackingResponseMessage()
    {
        super(MessageType.StartTrackingResponse);
    }
    
    public RegionOptions getRegionOptions()
    {
        return _regionOptions;
    }

    public void setRegionOptions(RegionOptions regionOptions)
    {
        _regionOptions = regionOptions;
    }
}
