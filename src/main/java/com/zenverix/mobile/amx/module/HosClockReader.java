/*
 * Reads hours-of-service duty clocks for one driver from the compliance module and passes them to
 * a listener, filled with localized display text. It is a Runnable so it can run on a worker
 * thread, where run just calls readHosClocks. Nothing is delivered when the module is disabled,
 * not installed or unobtainable, when no listener is set, or when a ComplianceException occurs;
 * that exception is only logged.
 */
package com.zenverix.mobile.amx.module;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DutyClock;
import com.zenverix.mobile.base.entities.DutyClocks;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.concurrent.atomic.AtomicReference;

public class HosClockReader implements Runnable
{
    private final ILog _logger = LogManager.getLogger("HosClockReader");

    /**
     * Clock ids matched against DutyClock.getId() to choose a default title when a clock arrives
     * without one.
     */
    private static final String shortDutyType = "short_duty";
    private static final String longDutyType = "long_duty";
    private static final String timeToViolation = "time_to_violation";
    private static final String consecutiveTimeOffType = "consec_time_off";
    private static final String driveType = "drive";

    /**
     * The shared provider instance from ModuleProvider.
     */
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    /**
     * Atomic so that a setDriverId call from another thread is seen by the next read.
     */
    private final AtomicReference<String> driverId;

    /**
     * May be null, in which case readHosClocks makes no compliance call at all.
     */
    private HosClockReaderListener listener;

    public HosClockReader(String driverId, HosClockReaderListener listener)
    {
        this.driverId = new AtomicReference<>(driverId);
        this.listener = listener;
    }

    public String getDriverId()
    {
        return this.driverId.get();
    }

    public void setDriverId(String driverId)
    {
        this.driverId.set(driverId);
    }


    public void setListener(HosClockReaderListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        readHosClocks();
    }

    public void readHosClocks()
    {
        Context context = ZenverixApplication.getInstance().getApplicationContext();

        // The rule check runs first, so the installed check and obtainModule are skipped when
        // compliance is disabled.
        if (RouteRules.isComplianceModuleEnabled() && _complianceModuleProvider.isModuleInstalled(context))
        {
            IComplianceModule complianceModule = _complianceModuleProvider.obtainModule(context);

            if (complianceModule != null)
            {
                try
                {
                    if (listener != null)
                    {
                        DutyClocks clocks = complianceModule.getHosClockByDriverId(driverId.get());

                        // Provide default localized titles for HOS clocks
                        for (DutyClock clock : clocks.getClocks())
                        {
                            // Only empty titles are replaced, and a clock with an unrecognized id
                            // keeps an empty title because the default lookup returns "".
                            if (clock.getLocalizedTitle().isEmpty())
                            {
                                // Set default localized title
                                clock.setLocalizedTitle(getDefaultClockLocalizedTitle(clock.getId()));
                            }
                        }

                        // Set text to display in HOS clocks
                        clocks.setLessThan1MinText(context.getString(R.string.hos_clock_less_than_one_minute));
                        clocks.setViolationText(context.getString(R.string.hos_clock_violation));
                        clocks.setNoTimeText(context.getString(R.string.hos_clock_no_time));
                        clocks.setNotAvailableText(context.getString(R.string.hos_clock_not_available));
                        // Marks the clocks for display once all text is set, just before handing
                        // them to the listener.
                        clocks.setShowClocks(true);

                        listener.onHosClockDataReceived(clocks);
                    }
                }
                catch (ComplianceException e)
                {
                    _logger.error("Caught an exception when trying to get hosClock data with message: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Maps a clock id to its default localized title. For example, "drive" gives the
     * hos_clock_type_drive_default string, and an unknown id gives "".
     */
    private String getDefaultClockLocalizedTitle(String clockId)
    {
        Context context = ZenverixApplication.getInstance().getApplicationContext();

        switch (clockId)
        {
            case shortDutyType:
                return context.getString(R.string.hos_clock_type_short_duty_default);

            case longDutyType:
                return context.getString(R.string.hos_clock_type_long_duty_default);

            case timeToViolation:
                return context.getString(R.string.hos_clock_type_time_to_violation_default);

            case consecutiveTimeOffType:
                return context.getString(R.string.hos_clock_type_consecutive_time_off_default);

            case driveType:
                return context.getString(R.string.hos_clock_type_drive_default);

            default:
                return "";
        }
    }
}
