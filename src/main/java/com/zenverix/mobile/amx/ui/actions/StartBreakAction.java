/*
 * Confirmed action that records the start of a break for an employee and then switches to the
 * tracking-only screen. setEmployee must be called before confirmation, because onConfirmed passes
 * the field as it is. The confirmation time becomes the break start, marked as auto-captured.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.TrackingOnlyFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;

import java.util.Date;

public class StartBreakAction extends ConfirmAction {

    private Employee _employee;

    public StartBreakAction(Context context) {
        super(context, R.string.start_break, R.string.confirm_start_break, R.drawable.ic_coffee_circle);
    }

    @Override
    public void onConfirmed(Date invokedTime) {
        new ManifestManipulator().startBreak(_employee, invokedTime, DataQuality.AutoCaptured);
        showNext(TrackingOnlyFragment.class);
    }

    public Employee getEmployee() {
        return _employee;
    }

    public void setEmployee(Employee employee) {
        _employee = employee;
    }
}
