/*
 * Reads survey responses from the SurveyQuestionResponseView, where each row joins a form
 * control's definition with the response columns. Each row becomes a FormControlInstance that
 * holds either a plain FormControl or a Question, and for questions also a QuestionResponse.
 * Reading is the only supported use: prepareForInsert throws, and writes go through
 * FormControlInstanceWriteDataAccess against the SurveyQuestionResponse table. Both
 * retrieveResponsesFor overloads select by where the survey is performed and by stop. One of them
 * also narrows to a single assignment, equipment, order and line item, and either can be limited
 * to answered rows. retrieveOldestAnswerTime returns the earliest answer time recorded for one
 * assignment.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormControlInstanceReadDataAccess extends DatabaseDataAccess<FormControlInstance>
{
   /**
    * The KEY_ constants below must name columns that this view exposes, because every read uses
    * getColumnIndexOrThrow.
    */
   private static final String TABLE_NAME = "SurveyQuestionResponseView";

   private static final String KEY_QuestionKey = "QuestionKey";
   private static final String KEY_SurveyAssignmentKey = "SurveyAssignmentKey";
   private static final String KEY_EquipmentKey = "EquipmentKey";
   private static final String KEY_InternalStopId = "InternalStopId";
   private static final String KEY_SurveyKey = "SurveyKey";
   private static final String KEY_OrderId = "OrderId";
   private static final String KEY_LineItemId = "LineItemId";
   private static final String KEY_PerformedAt = "PerformedAt";

   private static final String KEY_SurveyCode = "SurveyCode";
   private static final String KEY_Descriptor = "Descriptor";
   private static final String KEY_Sequence = "Sequence";
   private static final String KEY_ParentSequence = "ParentSequence";
   private static final String KEY_Condition = "Condition";
   private static final String KEY_FormControlType = "Type";
   // Question specific columns
   private static final String KEY_Text = "Text";
   private static final String KEY_ValidResponses = "ValidResponses";
   private static final String KEY_ResponseRequired = "ResponseRequired";
   private static final String KEY_AttachmentRequired = "AttachmentRequired";
   private static final String KEY_ResponseType = "ResponseType";
   private static final String KEY_SourceEntity = "SourceEntity";
   private static final String KEY_PropertyIndex = "PropertyIndex";
   private static final String KEY_MinValue = "MinValue";
   private static final String KEY_MaxValue = "MaxValue";
   private static final String KEY_ValidationRegularExpression = "ValidationRegularExpression";

   // ResponseSpecific columns
   private static final String KEY_RepetitionNumber = "RepetitionNumber";
   private static final String KEY_Value = "Value";
   private static final String KEY_AnsweredTime = "AnsweredTime";
   private static final String KEY_IsPositive = "IsPositive";
   private static final String KEY_AttachmentPath = "AttachmentPath";
   private static final String KEY_ExtraData = "ExtraData";

   public FormControlInstanceReadDataAccess(DatabaseConnection databaseConnection)
   {
      super(databaseConnection, TABLE_NAME);
   }

   @Override
   protected ContentValues prepareForInsert(FormControlInstance entity)
   {
      // Always throws, so nothing can be inserted through this class.
      throw new UnsupportedOperationException("Use FormControlInstanceWriteDataAccess"); // This should never happen
   }

   @Override
   protected FormControlInstance getData(Cursor cursor)
   {
      FormControlInstance formControlInstance = new FormControlInstance();

      // Type is decoded first because it decides whether a Question and a QuestionResponse are
      // built.
      FormControl.Type formControlType = FormControl.Type.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FormControlType)));

      if (formControlType == FormControl.Type.Question)
      {
         Question question = new Question();

         question.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
         question.setValidResponses(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ValidResponses)));
         question.setResponseRequired(getBoolean(cursor, KEY_ResponseRequired));
         question.setAttachmentRequired(getBoolean(cursor, KEY_AttachmentRequired));
         question.setResponseType(Question.ResponseType.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ResponseType))));
         question.setSourceEntity(Question.DynamicPickListSourceEntity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SourceEntity))));
         question.setPropertyIndex(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PropertyIndex)));
         question.setMinValue(getBigDecimal(cursor, KEY_MinValue));
         question.setMaxValue(getBigDecimal(cursor, KEY_MaxValue));
         question.setValidationRegularExpression(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ValidationRegularExpression)));

         formControlInstance.setFormControl(question);

         // Only question rows get a QuestionResponse; for any other type the response is not set
         // here.
         QuestionResponse questionResponse = new QuestionResponse();

         // Value and AttachmentPath may be NULL on unanswered rows, and the shouldFetchAnswered
         // filter tests exactly these two columns.
         questionResponse.setValue(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Value)));
         questionResponse.setAnswerTime(getDate(cursor, KEY_AnsweredTime));
         questionResponse.setPositive(getBoolean(cursor, KEY_IsPositive));
         questionResponse.setAttachmentPath(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AttachmentPath)));
         questionResponse.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ExtraData)));

         formControlInstance.setQuestionResponse(questionResponse);
      }
      else
      {
         formControlInstance.setFormControl(new FormControl());
      }

      // Shared column data assignment

      formControlInstance.getFormControl().setType(formControlType);
      // The control's key comes from QuestionKey, while the view's _ID becomes the instance's own
      // key further down, so the two keys differ.
      formControlInstance.getFormControl().setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_QuestionKey))));
      formControlInstance.getFormControl().setSurveyCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SurveyCode)));
      formControlInstance.getFormControl().setDescriptor(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Descriptor)));
      formControlInstance.getFormControl().setSequence(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Sequence)));
      formControlInstance.getFormControl().setCondition(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Condition)));
      formControlInstance.getFormControl().setParentSequence(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ParentSequence)));

      // The assignment key and the instance key are filled into their existing key objects through
      // setValue, not replaced as the control's key is.
      formControlInstance.getSurveyAssignmentKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SurveyAssignmentKey)));
      formControlInstance.setRepetitionNumber(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_RepetitionNumber)));
      formControlInstance.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
      return formControlInstance;
   }

   public List<FormControlInstance> retrieveResponsesFor(SurveyAssignment surveyAssignment, boolean shouldFetchAnswered)
   {
      // An internal stop id of -1 counts as a missing stop. For example, an assignment performed
      // at Stop with id -1 throws, while one performed elsewhere with id -1 is queried with "-1"
      // as the stop value.
      if(surveyAssignment.getPerformedAt() == PerformedAt.Stop && surveyAssignment.getInternalStopId() == -1L)
         throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");

      // All six columns are compared for equality, and every argument is bound as a string in the
      // order listed.
      String selection = KEY_PerformedAt + " = ? AND " +
              KEY_InternalStopId + " = ? AND " +
              KEY_SurveyAssignmentKey + " = ? AND " +
              KEY_EquipmentKey + " = ? AND " +
              KEY_OrderId + " = ? AND " +
              KEY_LineItemId + " = ?";

      if(shouldFetchAnswered)
      {
         // A row counts as answered when Value is not NULL or AttachmentPath is a non-empty
         // string. An empty-string Value still counts, because only NULL is excluded for that
         // column.
         selection += " AND (" + KEY_Value + " IS NOT NULL " +
                      " OR (" + KEY_AttachmentPath + " IS NOT NULL AND " + KEY_AttachmentPath + " <> ''))";
      }

      // A null order id or line item id is bound as an empty string. Such a search matches rows
      // that store '' but not rows that store NULL, because NULL = '' is not true in SQL.
      String orderId = (surveyAssignment.getOrderId() == null) ? "" : surveyAssignment.getOrderId();
      String lineItemId = (surveyAssignment.getLineItemId() != null) ? surveyAssignment.getLineItemId() : "";

      Cursor cursor = _databaseConnection.query(TABLE_NAME,
                                                null,
                                                selection,
                                                new String[]{String.valueOf(surveyAssignment.getPerformedAt().toInteger()),
                                                             String.valueOf(surveyAssignment.getInternalStopId()),
                                                             String.valueOf(surveyAssignment.getKey().getValue()),
                                                             String.valueOf(surveyAssignment.getEquipmentKey().getValue()),
                                                             orderId,
                                                             lineItemId},
                                                null, null, KEY_Sequence);

      try
      {
         return getAll(cursor);
      }
      finally
      {
         if (cursor != null) cursor.close();
      }
   }

   public List<FormControlInstance> retrieveResponsesFor(PerformedAt performedAt, IStopIdentity stopIdentity, boolean shouldFetchAnswered)
   {
      if(performedAt == PerformedAt.Stop && stopIdentity == null)
         throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");

      // Without a stop identity, the stop id is bound as 0. A survey not performed at a stop
      // therefore matches only rows whose InternalStopId is 0.
      long internalStopId = (stopIdentity != null) ? stopIdentity.getInternalStopId() : 0L;

      // Only place and stop are filtered, so responses from every assignment at that stop come
      // back together.
      String selection = KEY_PerformedAt + " = ? AND " + KEY_InternalStopId + " = ?";
      if(shouldFetchAnswered)
      {
         selection += " AND (" + KEY_Value + " IS NOT NULL " +
                      " OR (" + KEY_AttachmentPath + " IS NOT NULL AND " + KEY_AttachmentPath + " <> ''))";
      }

      Cursor cursor = _databaseConnection.query(TABLE_NAME,
                                                null,
                                                selection,
                                                new String[]{String.valueOf(performedAt.toInteger()), String.valueOf(internalStopId)},
                                                null, null, KEY_Sequence);

      try
      {
         return getAll(cursor);
      }
      finally
      {
         if (cursor != null) cursor.close();
      }
   }

   public Date retrieveOldestAnswerTime(SurveyAssignment surveyAssignment)
   {
      // The MIN result is aliased back to the AnsweredTime column name so that the inherited
      // getDate can find it by the usual key.
      final String[] projection = new String[] {String.format(Locale.US, "MIN(%s) as %s",
                                                              KEY_AnsweredTime,
                                                              KEY_AnsweredTime)};

      final String selection = String.format(Locale.US, "%s = ?", KEY_SurveyAssignmentKey);
      final String[] selectionArgs = new String[] {String.valueOf(surveyAssignment.getKey().getValue())};
      Cursor cursor = null;

      try
      {
         cursor = _databaseConnection.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

         Date answeredTime = null;
         // An aggregate with no GROUP BY returns one row even when nothing matches, and in that
         // case the row holds NULL.
         if(cursor.moveToFirst())
         {
            answeredTime = getDate(cursor, KEY_AnsweredTime);
         }

         return answeredTime;
      }
      finally
      {
         if(cursor != null) cursor.close();
      }
   }
}
