/*
 * Ends work tracking for an employee on confirmation and returns to the tracking-only screen. The
 * employee comes only through setEmployee, so it must be set before confirmation; otherwise
 * endTracking receives null.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.TrackingOnlyFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;

import java.util.Date;

public class EndTrackingAction extends ConfirmAction
{
   /**
    * Stays null until setEmployee is called, and that null value is passed straight to
    * endTracking.
    */
   private Employee _employee;

   public EndTrackingAction(Context context)
   {
      super(context, R.string.end_work, R.string.confirm_end_work);
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      new ManifestManipulator().endTracking(_employee, invokedTime, DataQuality.AutoCaptured);

      showNext(TrackingOnlyFragment.class);
   }

   public Employee getEmployee()
   {
      return _employee;
   }

   public void setEmployee(Employee employee)
   {
      _employee = employee;
   }
}
