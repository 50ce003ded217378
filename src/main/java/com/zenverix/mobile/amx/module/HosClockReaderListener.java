/*
 * Callback that receives the duty clocks HosClockReader read and filled with display text.
 */
package com.zenverix.mobile.amx.module;

import com.zenverix.mobile.base.entities.DutyClocks;

public interface HosClockReaderListener
{
    void onHosClockDataReceived(DutyClocks clocks);
}
