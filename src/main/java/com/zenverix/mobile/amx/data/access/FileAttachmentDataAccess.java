/*
 * Maps FileAttachment entities to rows of the FileAttachment table and back, through the inherited
 * DatabaseDataAccess machinery. prepareForInsert turns an entity into ContentValues, and getData
 * rebuilds an entity from the current cursor row. Thumbnails are stored as PNG bytes and decoded
 * back into a Bitmap on read. exists looks a row up by server key when one is set, and by local
 * key otherwise. updateAttachmentFilePath rewrites only the path column of a row that already
 * exists.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.FileAttachment;

import java.io.ByteArrayOutputStream;

public class FileAttachmentDataAccess extends DatabaseDataAccess<FileAttachment>
{
   public static final String TABLE_NAME = "FileAttachment";

   private static final String KEY_FilePath = "FilePath";
   private static final String KEY_FileName = "FileName";
   private static final String KEY_ServerKey = "ServerKey";
   private static final String KEY_ImageThumbnail = "ImageThumbnail";

   public FileAttachmentDataAccess(DatabaseConnection databaseConnection)
   {
      super(databaseConnection, TABLE_NAME);
   }

   @Override
   public ContentValues prepareForInsert(FileAttachment entity)
   {
      ContentValues values = new ContentValues();
      values.put(KEY_FilePath, entity.getFilePath());
      values.put(KEY_FileName, entity.getFileName());
      values.put(KEY_ServerKey, entity.getServerKey());

      // When there is no thumbnail the column is never put, so the insert leaves that column to
      // the table's default.
      if(entity.hasThumbnail())
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // PNG is lossless, so Android ignores the quality value of 100; the result is the full
         // image as bytes.
         entity.getImageThumbnail().compress(Bitmap.CompressFormat.PNG, 100, bos);
         values.put(KEY_ImageThumbnail, bos.toByteArray());
      }

      return values;
   }

   @Override
   public FileAttachment getData(Cursor cursor)
   {
      FileAttachment fileAttachment = new FileAttachment();
      fileAttachment.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
      fileAttachment.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FilePath)));
      fileAttachment.setFileName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FileName)));
      // The value read here is the one exists tests against 0 to decide whether to search by
      // server key.
      fileAttachment.setServerKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey)));

      byte[] fileBlob = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_ImageThumbnail));
      // A NULL blob means no thumbnail was stored, and the thumbnail stays unset.
      // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a corrupt blob
      // also leaves no image.
      if(fileBlob != null)
      {
         fileAttachment.setImageThumbnail(BitmapFactory.decodeByteArray(fileBlob, 0, fileBlob.length));
      }

      return fileAttachment;
   }

   @SuppressWarnings("UnusedDeclaration")
   public boolean exists(FileAttachment fileAttachment)
   {
      String selection;
      String[] selectionArgs;

      // A server key of 0 counts as unset. For example, an attachment with server key 0 and local
      // key 12 queries _ID = 12, while one with server key 345 queries ServerKey = 345 and ignores
      // the local key.
      if(fileAttachment.getServerKey() == 0) // If no server key, search on key
      {
         selection = BaseColumns._ID + " = ?";
         selectionArgs = new String[]{Long.toString(fileAttachment.getKey().getValue())};
      }
      else
      {
         selection = KEY_ServerKey + " = ?";
         selectionArgs = new String[]{Long.toString(fileAttachment.getServerKey())};
      }

      Cursor cursor = null;

      try
      {
         cursor = _databaseConnection.query(_table, null, selection, selectionArgs, null, null, null);

         // Any number of matching rows above zero gives true, so duplicate server keys still
         // report a single "exists".
         return (cursor.getCount() > 0);
      }
      finally
      {
         // The finally block closes the cursor even when the query or the count throws.
         if(cursor != null) cursor.close();
      }

   }

   @SuppressWarnings("UnusedDeclaration")
   public void updateAttachmentFilePath(FileAttachment fileAttachment)
   {
      // Only FilePath is put, so the update changes no other column of the row chosen by the
      // entity's key.
      ContentValues values = new ContentValues();
      values.put(KEY_FilePath, fileAttachment.getFilePath());
      update(fileAttachment.getKey(), values);

   }
}
