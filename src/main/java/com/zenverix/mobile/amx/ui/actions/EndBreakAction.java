/*
 * Ends an employee's break on confirmation and returns to the tracking-only screen. The
 * constructor does not take an employee, so setEmployee must be called before confirmation;
 * otherwise endBreak receives null.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.TrackingOnlyFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Employee;

import java.util.Date;

public class EndBreakAction extends ConfirmAction
{
   /**
    * Stays null until setEmployee is called, and that null value is passed straight to endBreak.
    */
   private Employee _employee;

   public EndBreakAction(Context context)
   {
      super(context, R.string.end_break, R.string.confirm_end_break, R.drawable.ic_coffee_circle);
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      new ManifestManipulator().endBreak(_employee, invokedTime, DataQuality.AutoCaptured);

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
