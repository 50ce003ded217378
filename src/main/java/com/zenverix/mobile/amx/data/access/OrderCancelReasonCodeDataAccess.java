/*
 * Maps order cancel reason codes to rows holding region id, code and description, and back.
 * getData restores the key from _id and sets the region id through getRegion() on the newly
 * created entity.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;

public class OrderCancelReasonCodeDataAccess
extends DatabaseDataAccess<OrderCancelReasonCode>
{
   private static final String TABLE_NAME = "OrderCancelReasonCode";

   private static final String KEY_RegionId = "RegionId";
   private static final String KEY_Code = "Code";
   private static final String KEY_Description = "Description";

   public OrderCancelReasonCodeDataAccess(
      DatabaseConnection databaseConnection)
   {
      super(
         databaseConnection,
         TABLE_NAME);
   }

   @Override
   public ContentValues prepareForInsert(
      OrderCancelReasonCode item)
   {
      ContentValues contentValues = new ContentValues();

      // Only the region's id is stored, so getData can restore the id but no other region details.
      contentValues.put(
         KEY_RegionId,
         item.getRegion().getId());
      contentValues.put(
         KEY_Code,
         item.getCode());
      contentValues.put(
         KEY_Description,
         item.getDescription());

      return contentValues;
   }

   @Override
   public OrderCancelReasonCode getData(
      Cursor cursor)
   {
      OrderCancelReasonCode code = new OrderCancelReasonCode();

      code.getKey().setValue(
         cursor.getLong(
            cursor.getColumnIndexOrThrow("_id")));
      // The region id is read back as a string and set on whatever region object the new code
      // returns from getRegion().
      code.getRegion().setId(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_RegionId)));
      code.setCode(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_Code)));
      code.setDescription(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_Description)));

      return code;
   }
}
