/*
 * Writes survey responses to the SurveyQuestionResponse table and is the counterpart of
 * FormControlInstanceReadDataAccess. getData throws, so reads must go through the view-based
 * reader. Each row links an assignment key and a question key with a repetition number, plus the
 * response fields when a response exists. deleteResponsesForAssignment removes every row belonging
 * to one assignment.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.SurveyAssignment;

public class FormControlInstanceWriteDataAccess extends DatabaseDataAccess<FormControlInstance>
{
   private static final String TABLE_NAME = "SurveyQuestionResponse";

   private static final String KEY_QuestionKey = "QuestionKey";
   private static final String KEY_SurveyAssignmentKey = "SurveyAssignmentKey";

   // ResponseSpecific columns
   private static final String KEY_RepetitionNumber = "RepetitionNumber";
   private static final String KEY_Value = "Value";
   private static final String KEY_AnsweredTime = "AnsweredTime";
   private static final String KEY_IsPositive = "IsPositive";
   private static final String KEY_AttachmentPath = "AttachmentPath";
   private static final String KEY_ExtraData = "ExtraData";

   public FormControlInstanceWriteDataAccess(DatabaseConnection databaseConnection)
   {
      super(databaseConnection, TABLE_NAME);
   }

   @Override
   protected ContentValues prepareForInsert(FormControlInstance formControlInstance)
   {
      ContentValues values = new ContentValues();
      values.put(KEY_SurveyAssignmentKey, formControlInstance.getSurveyAssignmentKey().getValue());
      // The question key is taken from the form control's own key, which the reader fills from the
      // same QuestionKey column.
      values.put(KEY_QuestionKey,formControlInstance.getFormControl().getKey().getValue());
      values.put(KEY_RepetitionNumber, formControlInstance.getRepetitionNumber());

      // Without a QuestionResponse only the three link columns are written, and the response
      // columns keep the table defaults.
      if (formControlInstance.getQuestionResponse() != null)
      {
         values.put(KEY_Value, formControlInstance.getQuestionResponse().getValue());

         // The date and the boolean go through the inherited helpers, which pair with getDate and
         // getBoolean on the read side.
         putDate(values, KEY_AnsweredTime, formControlInstance.getQuestionResponse().getAnswerTime());
         putBoolean(values, KEY_IsPositive, formControlInstance.getQuestionResponse().isPositive());
         values.put(KEY_AttachmentPath, formControlInstance.getQuestionResponse().getAttachmentPath());
         values.put(KEY_ExtraData, formControlInstance.getQuestionResponse().getExtraData());
      }

      return values;
   }

   @Override
   protected FormControlInstance getData(Cursor cursor)
   {
      // Always throws, so this class cannot turn rows back into entities.
      throw new UnsupportedOperationException("Use FormControlInstanceReadDataAccess"); // This should never happen
   }

   public void deleteResponsesForAssignment(SurveyAssignment surveyAssignment)
   {
      // Every row for the assignment is deleted, whatever its question or repetition number, with
      // the key bound as a string.
      _databaseConnection.delete(TABLE_NAME, KEY_SurveyAssignmentKey + " = ?", new String[]{String.valueOf(surveyAssignment.getKey().getValue())});
   }
}
