/*
 * Stores messages as rows holding the message type's enum ordinal and a serialized byte blob, and
 * rebuilds message objects from that blob on read. prepareForInsert writes one message as a
 * complete single-message document with MessagingEntityWriter. getData reads only _id and Type
 * from the cursor, fetches the blob separately by id, and parses it with MessagingEntityReader.
 * When the blob is missing, empty or unreadable, getData returns an ErrorMessage carrying the row
 * id. retrieveBlock and deleteAllSurveyResponsesInRouteContext both walk cursors through getData,
 * while deleteAllExceptForRouteless deletes by type ordinal alone.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.SurveyResponseMessage;
import com.zenverix.mobile.base.messaging.io.MessagingEntityReader;
import com.zenverix.mobile.base.messaging.io.MessagingEntityWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageDataAccess
extends DatabaseDataAccess<Message>
{
   private static final ILog _logger = LogManager.getLogger("MessageDataAccess");
   /**
    * Column holding the serialized message; getRetrievalColumns leaves it out of the cursor, so
    * getData loads it with its own getBlob call.
    */
   public static final String KEY_MessageBytes = "MessageBytes";
   public static final String KEY_Type = "Type";
   public static final String TABLE_NAME = "Message";

   public MessageDataAccess(
      DatabaseConnection databaseConnection)
   {
      super(
         databaseConnection,
         TABLE_NAME);
   }

   @Override
   protected ContentValues prepareForInsert(
      Message item)
   {
      ContentValues contentValues = new ContentValues();

      // The type is stored as its ordinal, so stored rows depend on the declaration order of
      // MessageType constants.
      contentValues.put(
         KEY_Type,
         item.getType().ordinal());

      try
      {
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         MessagingEntityWriter writer = new MessagingEntityWriter(outputStream);
         ArrayList<Message> messageList = new ArrayList<>();

         // The writer only takes a list, so the single message is wrapped in a one-element list,
         // producing a document with exactly one message that getData later reads back.
         messageList.add(item);

         writer.startDocument();
         writer.writeMessages(messageList);
         writer.endDocument();
         writer.close();

         // The bytes are copied only after endDocument and close, so everything the writer
         // produced for the document is in the stored blob.
         contentValues.put(
            KEY_MessageBytes,
            outputStream.toByteArray());
      }
      catch(IOException exception)
      {
         _logger.error(
            "Unable to write new message to bytes",
            exception);
         // The method declares no checked exceptions, so a serialization failure reaches the
         // inserting caller as an unchecked exception after being logged.
         throw new RuntimeException(exception);
      }

      return contentValues;
   }

   @Override
   protected Message getData(
      Cursor cursor)
   {
      // Every return path below, including the failure cases, stamps this row id onto the result's
      // id and key, so even a broken row can still be addressed by its key.
      int messageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      Message retVal;

      try
      {
         // An IOException from this read is handled by the outer catch, while any exception during
         // parsing is handled by the inner catch.
         byte[] bytes = getBlob(
            messageId,
            KEY_MessageBytes);

         if (bytes == null)
         {
            String error = "No byte data for message " + messageId;
            _logger.error(error);

            retVal = new ErrorMessage(
               ErrorCode.Invalid,
               error);
            retVal.setId(messageId);
            retVal.getKey().setValue(messageId);
         }
         else
         {
            try(ByteArrayInputStream messageStream = new ByteArrayInputStream(bytes))
            {
               MessagingEntityReader reader = new MessagingEntityReader(messageStream);
               List<Message> messageList = reader.readMessages();

               // Only the first message of the document is used, and an empty document becomes an
               // ErrorMessage without text.
               if(messageList.size() > 0)
               {
                  retVal = messageList.get(0);
                  retVal.setId(messageId);
                  retVal.getKey().setValue(messageId);
                  // The blob length becomes the data size that retrieveBlock adds up against its
                  // byte budget.
                  retVal.setDataSize(bytes.length);
               }
               else
               {
                  _logger.error("Silent reading message " + messageId);

                  retVal = new ErrorMessage(ErrorCode.Invalid);
                  retVal.setId(messageId);
                  retVal.getKey().setValue(messageId);
               }
            }
            catch(Exception exception)
            {
               _logger.error(
                  "Error parsing message " + messageId,
                  exception);

               retVal = new ErrorMessage(
                  ErrorCode.Invalid,
                  exception.getMessage());
               retVal.setId(messageId);
               retVal.getKey().setValue(messageId);
            }
         }

         return(retVal);
      }
      catch(IOException exception)
      {
         _logger.error(
            "Error reading message " + messageId,
            exception);

         retVal = new ErrorMessage(
            ErrorCode.Invalid,
            exception.getMessage());
         retVal.setId(messageId);
         retVal.getKey().setValue(messageId);

         return retVal;
      }
   }

   @Override
   protected String[] getRetrievalColumns()
   {
      return new String[]
      {
         "_id",
         KEY_Type
      };
   }

   /**
    * To support transferring messages in blocks, this method will get messages from the database
    * @param maxPieces The maximum number of messages to retrieve
    * @param blockSize The maximum byte size to retrieve (although one message will always be retrieved, if possible)
    * @return The messages that were retrieved
    */
   public List<Message> retrieveBlock(
      int maxPieces,
      long blockSize)
   {
      List<Message> retVal = null;
      Cursor cursor = null;

      try
      {
         retVal = new ArrayList<>();

         // No selection is given, so every row is a candidate; the loop stops at maxPieces
         // messages or when the size budget is exceeded.
         cursor = _databaseConnection.query(
            _table,
            getRetrievalColumns(),
            null,
            null,
            null,
            null,
            null);

         long currentBlockSize = 0;

         while (retVal.size() < maxPieces && cursor.moveToNext())
         {
            Message message = getData(cursor);

            if (message != null)
            {
               // The running total includes the candidate and the test is strict: with blockSize
               // 100 and sizes 40, 50 and 30, totals 40 and 90 are accepted, 120 ends the loop,
               // and two messages are returned. The first message is kept even if it alone exceeds
               // blockSize, and a maxPieces of 0 returns an empty list.
               currentBlockSize += message.getDataSize() + message.getExtraDataSize();

               if(currentBlockSize < blockSize || retVal.size() <= 0)
               {
                  retVal.add(message);
               }
               else
               {
                  break;
               }
            }
         }
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return retVal;
   }

   /**
    * Deletes every message whose type is none of LogOff, SurveyResponse or CreateCorrespondence,
    * passing each type ordinal as a bound argument.
    */
   public void deleteAllExceptForRouteless()
   {
      String selection = "";
      String[] returnArgs = new String[3];

      returnArgs[0] = String.valueOf(MessageType.LogOff.ordinal());
      returnArgs[1] = String.valueOf(MessageType.SurveyResponse.ordinal());
      returnArgs[2] = String.valueOf(MessageType.CreateCorrespondence.ordinal());

      selection += "Type!=?";

      // The first clause was added before the loop, so the loop starts at 1 and adds one more AND
      // clause per remaining argument, keeping the placeholder count equal to returnArgs.length.
      for (int i = 1; i < returnArgs.length; i++)
      {
         selection += " AND ";
         selection += "Type!=?";
      }

      _databaseConnection.delete(
         _table,
         selection,
         returnArgs);
   }

   /**
    * Loads every SurveyResponse row, collects the keys of the responses whose survey assignment
    * was performed in a route context, and deletes them with one IN clause.
    */
   public void deleteAllSurveyResponsesInRouteContext()
   {
      Cursor cursor = null;

      List<Long> ids = null;
      int rows = 0;
      try
      {
         ids = new ArrayList<>();
         String selection = String.format(Locale.US,"%s = ?", KEY_Type);
         String[] returnArgs = { String.valueOf(MessageType.SurveyResponse.ordinal()) };
         cursor = _databaseConnection.query(
            _table,
            getRetrievalColumns(),
            selection,
            returnArgs,
            null,
            null,
            null);

         int totalCount = 0;
         while (cursor.moveToNext())
         {
            Message message = getData(cursor);
            if (message != null)
            {
               totalCount++;

               SurveyResponseMessage responseMessage = (SurveyResponseMessage)message;
               if (responseMessage != null && responseMessage.getResponse().getSurveyAssignment().getPerformedAt().isAssociatedWithRoute())
               {
                  ids.add(message.getKey().getValue());
               }
            }
         }

         if (!ids.isEmpty())
         {
            rows = ids.size();
            _logger.info("Found " + rows + " survey responses to delete out of a total of " + totalCount + " pending messages");

            // The keys are numbers collected from the rows, joined with commas, so keys 4 and 9
            // give "_id IN (4, 9) ".
            StringBuilder whereClause = new StringBuilder("_id IN (");
            StringBuilder idClause = new StringBuilder();
            for (int i = 0; i < rows; i++)
            {
               idClause.append(ids.get(i));
               if (i < rows - 1)
               {
                  idClause.append(", ");
               }
            }

            whereClause.append(idClause).append(") ");

            int deleted = _databaseConnection.delete(_table, whereClause.toString(), null);
            _logger.info("Deleted " + deleted + " survey response messages that were answered on a route with ids: " + idClause);

            // Check just for error logging.
            if (deleted != rows)
            {
               _logger.error("Deleted " + deleted + " survey messages, but we expected to delete " + rows);
            }
         }
         else
         {
            _logger.info("Found no queued route related survey responses to delete out of the total of " + totalCount + " messages retrieved");
         }
      }
      catch (Exception e)
      {
         _logger.error("Caught an exception trying to delete survey messages associated with a route: " + e);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
   }
}
