/*
 * Demo modes a product family can offer through getAvailableDemoModes.
 */
package com.zenverix.mobile.base.build;

public enum DemoMode {
    FinalMile,
    OnTrack,
    TrackingOnly,
    LongHaul
}
