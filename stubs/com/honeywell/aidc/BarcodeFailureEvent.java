// Stand-in for the Honeywell AIDC scanner SDK: a device that is not on this machine. Reports no scanner.
package com.honeywell.aidc;

public class BarcodeFailureEvent
{
    BarcodeFailureEvent()
    {
    }
}
