/*
 * An open/close pair of dates, where either end may be null.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

public class TimeWindow
{
   public Date _open;
   public Date _close;

   public TimeWindow()
   {
      _open = null;
      _close = null;
   }

   public TimeWindow(Date openTime, Date closeTime)
   {
      _open = openTime;
      _close = closeTime;
   }

   public TimeWindow(TimeWindow value)
   {
      // Copies the references, so both windows share the same mutable Date objects. A null
      // argument throws.
      this(value._open, value._close);
   }

   @Override
   public String toString()
   {
      return "TimeWindow [_open=" + _open + ", _close=" + _close + "]";
   }

   public boolean hasValue()
   {
      // True once either end is set, so a window with only an open time counts as having a value.
      return _open != null || _close != null;
   }

   public Date getOpen()
   {
      return _open;
   }

   public void setOpen(Date value)
   {
      _open = value;
   }

   public Date getClose()
   {
      return _close;
   }

   public void setClose(Date value)
   {
      _close = value;
   }
}
