/*
 * A reason code list for undeliverable stop codes that supplies blank instances of its element
 * type.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class UndeliverableStopCodeList extends ReasonCodeList<UndeliverableStopCode>
{
   public UndeliverableStopCodeList()
   {
   }

   public UndeliverableStopCodeList(List<UndeliverableStopCode> codes, boolean isChanged)
   {
      // Appends the given codes to the list the base class holds; a null codes list throws.
      this.getList().addAll(codes);
      this.setUpdate(isChanged);
   }

   @Override
   public UndeliverableStopCode getInstanceOfReasonCodeType()
   {
      return new UndeliverableStopCode();
   }
}
