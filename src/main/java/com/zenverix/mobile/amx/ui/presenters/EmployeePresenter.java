/*
 * Formats a driver, and an optional co-driver, for display. It produces a combined name line, a
 * localized duty-status label, and the hours and minutes since the last duty-status change. The
 * co-driver is set only by the two-argument constructor and may be null.
 */
package com.zenverix.mobile.amx.ui.presenters;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;

import java.util.Date;
import java.util.Locale;

public class EmployeePresenter extends Presenter
{
    private Employee _driver;
    private Employee _coDriver;

    public EmployeePresenter(Employee driver, Employee coDriver)
    {
        this(driver);
        _coDriver = coDriver;
    }

    public EmployeePresenter(Employee driver)
    {
        _driver = driver;
    }

    /**
     * With a co-driver the result is "A (B)". Without one it is the driver's name alone.
     */
    public String getFormattedDriverList()
    {
        String result = _driver.getName();
        if (_coDriver != null)
        {
            result += " (" + _coDriver.getName() + ")";
        }
        return result;
    }

    public String getFormattedDutyStatus()
    {
        // The change time is also required here, even though the label does not use it. This way
        // the label and the time-off text fall back under the same condition.
        if (_driver.getDutyStatus() == null || _driver.getDutyStatusChangeTime() == null)
        {
            return getContext().getString(R.string.data_not_available);
        }

        String dutyStatus;
        switch (_driver.getDutyStatus())
        {
            case OFF:
                dutyStatus = getContext().getString(R.string.duty_status_off);
                break;

            case SLEEP:
                dutyStatus = getContext().getString(R.string.duty_status_sleeper_berth);
                break;

            case ON:
                dutyStatus = getContext().getString(R.string.duty_status_on);
                break;

            case DRIVE:
                dutyStatus = getContext().getString(R.string.duty_status_drive);
                break;

            default:
                dutyStatus = getContext().getString(R.string.data_not_available);
                break;
        }

        return dutyStatus;
    }

    public String getFormattedConsecutiveTimeOff()
    {
        if (_driver.getDutyStatus() == null || _driver.getDutyStatusChangeTime() == null)
        {
            return "";
        }

        // The elapsed time is measured from the status change to the current clock.
        long timeOff = new Date().getTime() - _driver.getDutyStatusChangeTime().getTime();

        // Time off is counted only for states other than None, ON and DRIVE, such as OFF and
        // SLEEP. These three states always show "00:00".
        if (_driver.getDutyStatus() == DutyStatus.None ||
                _driver.getDutyStatus() == DutyStatus.ON ||
                _driver.getDutyStatus() == DutyStatus.DRIVE)
        {
            //We'll simply put in Zero to fill the HOS void if the user is in an ON or DRIVE state, as appropriate
            timeOff = 0L;
        }

        // Hours are not wrapped at 24, so 27 hours and 5 minutes shows as "27:05". Locale.US keeps
        // the digits in ASCII.
        long hours = timeOff / (1000 * 60 * 60);
        long minutes = (timeOff / (1000 * 60)) % 60;

        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }
}
