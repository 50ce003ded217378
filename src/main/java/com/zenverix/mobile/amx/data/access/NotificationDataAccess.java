/*
 * Maps Notification entities to rows of the Notification table and back, and adds acknowledgement,
 * filtering by type, stop and routeless flag, and a lookup of the highest server key.
 * getFromCursor is the single row-to-entity mapping: getData delegates to it and getUnacknowledged
 * calls it for raw-query rows. prepareForInsert is its inverse, storing Direction and Type as
 * ordinals and booleans as integers. The delete overrides read the notifications before removing
 * their rows, then remove any attachment files those notifications point to.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class NotificationDataAccess
extends DatabaseDataAccess<Notification>
{
   public static final String TABLE_NAME = "Notification";

   public static final String KEY_Text = "Text";
   public static final String KEY_IsAcknowledged = "IsAcknowledged";
   public static final String KEY_IsRouteless = "IsRouteless";
   public static final String KEY_Sender = "Sender";
   public static final String KEY_Timestamp = "Timestamp";
   public static final String KEY_Direction = "Direction";
   public static final String KEY_InternalStopId = "InternalStopId";
   public static final String KEY_OrderNumber = "OrderNumber";
   public static final String KEY_LineItemId = "LineItemId";
   public static final String KEY_AttachmentPath = "AttachmentPath";
   public static final String KEY_ServerKey = "ServerKey";
   public static final String KEY_Type = "Type";
   public static final String KEY_ExternalId = "ExternalId";

   /**
    * Static, so rows from raw queries can be mapped directly. Each of the fourteen columns (_id
    * plus the thirteen keys) is looked up with getColumnIndexOrThrow, so the cursor must include
    * all of them, which is why the queries here select every column.
    */
   public static Notification getFromCursor(
      Cursor cursor)
   {
      Notification notification = new Notification();

      notification.setKey(
         new PrimaryKey(
            cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));

      notification.setText(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_Text)));

      // Stored booleans are integers, and any non-zero value reads as true.
      notification.isAcknowledged(
         cursor.getInt(
            cursor.getColumnIndexOrThrow(KEY_IsAcknowledged)) != 0);

      notification.isRouteless(
         cursor.getInt(
            cursor.getColumnIndexOrThrow(KEY_IsRouteless)) != 0);

      notification.setSender(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_Sender)));

      notification.setTimestamp(
         getDate(
            cursor,
            KEY_Timestamp));

      // Direction and Type were stored as ordinals in prepareForInsert and are turned back into
      // enum values with fromInteger.
      notification.setDirection(
         Notification.Direction.fromInteger(
            cursor.getInt(
               cursor.getColumnIndexOrThrow(KEY_Direction))));

      notification.setInternalStopId(
         cursor.getLong(
            cursor.getColumnIndexOrThrow(KEY_InternalStopId)));

      notification.setOrderNumber(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_OrderNumber)));

      notification.setLineItemId(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_LineItemId)));

      notification.setAttachmentPath(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_AttachmentPath)));

      notification.setServerKey(
         cursor.getLong(
            cursor.getColumnIndexOrThrow(KEY_ServerKey)));

      notification.setType(
         Notification.Type.fromInteger(
            cursor.getInt(
               cursor.getColumnIndexOrThrow(KEY_Type))));

      notification.setExternalId(
         cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_ExternalId)));

      return notification;
   }

   public NotificationDataAccess(
      DatabaseConnection databaseConnection)
   {
      super(
         databaseConnection,
         TABLE_NAME);
   }

   @Override
   public ContentValues prepareForInsert(
      Notification item)
   {
      ContentValues contentValues = new ContentValues();

      contentValues.put(
         KEY_Text,
         item.getText());

      // A Boolean put into ContentValues is stored by SQLite as 1 or 0, matching the != 0 test in
      // getFromCursor.
      contentValues.put(
         KEY_IsAcknowledged,
         item.isAcknowledged());

      contentValues.put(
         KEY_IsRouteless,
         item.isRouteless());

      contentValues.put(
         KEY_Sender,
         item.getSender());

      putDate(
         contentValues,
         KEY_Timestamp,
         item.getTimestamp());

      contentValues.put(
         KEY_Direction,
         item.getDirection().ordinal());

      contentValues.put(
         KEY_InternalStopId,
         item.getInternalStopId());

      contentValues.put(
         KEY_OrderNumber,
         item.getOrderNumber());

      contentValues.put(
         KEY_LineItemId,
         item.getLineItemId());

      contentValues.put(
         KEY_AttachmentPath,
         item.getAttachmentPath());

      contentValues.put(
         KEY_ServerKey,
         item.getServerKey());

      contentValues.put(
         KEY_Type,
         item.getType().ordinal());

      contentValues.put(
         KEY_ExternalId,
         item.getExternalId());

      return contentValues;
   }

   @Override
   public Notification getData(
      Cursor cursor)
   {
      return getFromCursor(cursor);
   }

   public void acknowledge(
      Notification notification)
   {
      acknowledge(notification.getKey());
   }

   /**
    * Updates only the IsAcknowledged column of the keyed row and leaves every other column
    * unchanged.
    */
   public void acknowledge(
      PrimaryKey notificationKey)
   {
      ContentValues cv = new ContentValues();
      cv.put(
         KEY_IsAcknowledged,
         true);
      update(
         notificationKey,
         cv);
   }

   /**
    * Returns an open cursor over all columns and rows, which the caller must close.
    */
   public Cursor selectAll()
   {
      return _databaseConnection.query(
         _table,
         null,
         null,
         null,
         null,
         null,
         null);
   }

   public Cursor selectNotificationWithType(List<Notification.Type> notificationTypes)
   {
      StringBuilder where = new StringBuilder();
      // Builds "Type=a OR Type=b ..." from the ordinals, so types with ordinals 1 and 3 give
      // "Type=1 OR Type=3 ". The returned cursor must be closed by the caller.
      for (int i = 0; i < notificationTypes.size(); i++)
      {
         Notification.Type type = notificationTypes.get(i);
         if (i == 0)
         {
            where.append(String.format(Locale.US, "%s=%s ", KEY_Type, type.ordinal()));
         }
         else
         {
            where.append(String.format(Locale.US, "OR %s=%s ", KEY_Type, type.ordinal()));
         }
      }

      return _databaseConnection.query(
         _table,
         null,
         where.toString(),
         null,
         null,
         null,
         null);
   }

   public int acknowledgeAllByType(
      List<Notification.Type> notificationTypes)
   {
      // The count is taken before the update, so the return value is the number of rows that were
      // unacknowledged for these types just before this call.
      int unAck = getUnacknowledgedCount(notificationTypes);
      String notificationTypeOrdinals;
      Object[] ordinals = new Object[notificationTypes.size()];

      int i = 0;
      for (Notification.Type type : notificationTypes)
      {
         ordinals[i++] = type.ordinal();
      }

      // The ordinals are joined with commas for the IN list, so ordinals 0 and 2 give "0,2".
      notificationTypeOrdinals = TextUtils.join(",", ordinals);

      String query =
         String.format(
            Locale.US,
            "UPDATE %1$s SET %2$s = 1 WHERE %2$S = 0 and %3$S in (%4$S)",
            _table,
            KEY_IsAcknowledged,
            KEY_Type,
            notificationTypeOrdinals);

      _databaseConnection.execRaw(query, new Object[0]);
      return unAck;
   }

   public void acknowledgeAll()
   {
      ContentValues cv = new ContentValues();
      cv.put(
         KEY_IsAcknowledged,
         true);
      // A null selection updates every row.
      _databaseConnection.update(
         _table,
         cv,
         null,
         null);
   }

   public int getUnacknowledgedCount(List<Notification.Type> notificationTypes)
   {
      Cursor cursor = null;
      int result = 0;

      StringBuilder where = new StringBuilder();
      int i = 0;
      // Produces "AND (Type=a OR Type=b ..." and the closing parenthesis is appended while
      // formatting. For ordinals 1 and 3 the query becomes "select count(IsAcknowledged) from
      // Notification where IsAcknowledged = 0 AND (Type=1 OR Type=3 )".
      for (Notification.Type type : notificationTypes)
      {
         if (i++ == 0)
         {
            where.append(String.format(Locale.US, "AND (%s=%s ", KEY_Type, type.ordinal()));
         }
         else
         {
            where.append(String.format(Locale.US, "OR %s=%s ", KEY_Type, type.ordinal()));
         }
      }

      String query = String.format(
         Locale.US,
         "select count(%1$s) from %2$s where %1$s = 0 %3$s",
         KEY_IsAcknowledged,
         TABLE_NAME,
         where.append(")").toString());

      try
      {
         cursor = _databaseConnection.rawQuery(query, new String[0]);
         // The result stays 0 if the cursor has no first row.
         if (cursor.moveToFirst())
         {
            result = cursor.getInt(0);
         }
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return result;
   }

   public List<Notification> getUnacknowledged(EnumSet<Notification.Type> notificationTypes)
   {
      String notificationTypeOrdinals;
      Object[] ordinals = new Object[notificationTypes.size()];

      int i = 0;
      // EnumSet iterates in ordinal order, so the IN list is ascending, for example "1,3".
      for(Notification.Type type : notificationTypes)
      {
         ordinals[i++] = type.ordinal();
      }

      notificationTypeOrdinals = TextUtils.join(",", ordinals);

      String query = String.format(
         Locale.US,
         "select * from %s where %s = 0 and %s in (%s)",
         TABLE_NAME,
         KEY_IsAcknowledged,
         KEY_Type,
         notificationTypeOrdinals);
      List<Notification> notifications = new ArrayList<>();

      Cursor cursor = null;

      try
      {
         cursor = _databaseConnection.rawQuery(query, new String[0]);
         while (cursor.moveToNext())
         {
            notifications.add(getFromCursor(cursor));
         }
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return notifications;
   }

   /**
    * Returns max(ServerKey) over all rows; the initial -1 is kept only when the cursor yields no
    * row at all.
    */
   public long getHighestServerKey()
   {
      Cursor cursor = null;
      long result = -1;

      String query = String.format(
         Locale.US,
         "select max(%1$s) from %2$s",
         KEY_ServerKey,
         TABLE_NAME);

      try
      {
         cursor = _databaseConnection.rawQuery(query, new String[0]);
         if (cursor.moveToFirst())
         {
            result = cursor.getLong(0);
         }
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return result;
   }

   @Override
   public void delete(
      PrimaryKey key)
   {
      // The notification is loaded before its row is deleted because its attachment path is needed
      // afterwards to remove the file.
      Notification notification = retrieve(key);
      super.delete(key);
      deleteAttachment(notification);
   }

   @Override
   public void deleteAll()
   {
      // All notifications are read first so their attachment paths are still known after the rows
      // are gone.
      List<Notification> notifications = retrieveAll();
      super.deleteAll();

      for (Notification notification : notifications)
      {
         deleteAttachment(notification);
      }
   }

   public void deleteRouteNotifications()
   {
      // Passing false selects rows with IsRouteless = 0, i.e. route notifications; see
      // retrieveAllRouteless.
      List<Notification> entries = retrieveAllRouteless(false);
      super.deleteAll(entries);
      // Attachment files are removed only after their rows have been deleted.
      for (Notification entry : entries)
      {
         deleteAttachment(entry);
      }
   }

   public List<Notification> retrieveAllRouteless(
      boolean isRouteless)
   {
      List<Notification> retVal = new ArrayList<>();
      Cursor cursor = null;

      try
      {
         // True selects IsRouteless = 1 and false selects IsRouteless = 0.
         String selection = KEY_IsRouteless + " = " + (isRouteless ? "1" : "0");

         cursor = _databaseConnection.query(
            _table,
            null,
            selection,
            null,
            null,
            null,
            null);

         if(cursor != null)
         {
            // If the cursor is null, the empty list created above is returned.
            retVal = getAll(cursor);
         }
      }
      finally
      {
         if(cursor != null)
         {
            cursor.close();
         }
      }

      return retVal;
   }

   public List<Notification> retrieveAllForStop(IStopIdentity stopIdentity)
   {
      List<Notification> retVal = new ArrayList<>();
      Cursor cursor = null;

      try
      {
         // Matches rows on the stop's internal id, passed as a bound string argument.
         cursor = _databaseConnection.query(
            _table,
            null,
            KEY_InternalStopId + " = ?",
            new String[]
            {
               Long.toString(stopIdentity.getInternalStopId())
            },
            null,
            null,
            null);

         if(cursor != null)
         {
            retVal = getAll(cursor);
         }
      }
      finally
      {
         if(cursor != null)
         {
            cursor.close();
         }
      }

      return retVal;
   }

   private void deleteAttachment(
      Notification notification)
   {
      String attachmentPath = notification.getAttachmentPath();

      // A null path means the notification has no attachment, so there is nothing to remove.
      if(attachmentPath != null)
      {
         File attachment = new File(attachmentPath);

         // When the file exists but cannot be deleted now, deleteOnExit asks the VM to delete it
         // when the VM exits.
         if(attachment.exists() && !attachment.delete())
         {
            attachment.deleteOnExit();
         }
      }
   }
}
