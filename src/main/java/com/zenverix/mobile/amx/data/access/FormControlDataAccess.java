/*
 * Stores survey form controls in the SurveyQuestion table, one row per control, grouped by survey
 * code and ordered by Sequence. The Type column, written as the enum ordinal, decides on read
 * whether a row becomes a plain FormControl or a Question carrying its extra response-rule
 * columns. On write, those Question columns are filled only for Question instances. Each retrieval
 * method opens a cursor, hands it to the inherited getAll or getData, and closes it in a finally
 * block.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Question;

import java.util.List;

public class FormControlDataAccess extends DatabaseDataAccess<FormControl>
{
   static final String TABLE_NAME = "SurveyQuestion";

   private static final String KEY_SurveyCode = "SurveyCode";
   private static final String KEY_Descriptor = "Descriptor";
   private static final String KEY_Sequence = "Sequence";
   private static final String KEY_Condition = "Condition";
   private static final String KEY_Type = "Type";
   private static final String KEY_ParentSequence = "ParentSequence";

   private static final String KEY_Text = "Text";
   private static final String KEY_ResponseType = "ResponseType";
   private static final String KEY_ValidResponses = "ValidResponses";
   private static final String KEY_ResponseRequired = "ResponseRequired";
   private static final String KEY_AttachmentRequired = "AttachmentRequired";
   private static final String KEY_SourceEntity = "SourceEntity";
   private static final String KEY_PropertyIndex = "PropertyIndex";
   private static final String KEY_MinValue = "MinValue";
   private static final String KEY_MaxValue = "MaxValue";
   private static final String KEY_ValidationRegularExpression = "ValidationRegularExpression";

   public FormControlDataAccess(DatabaseConnection databaseConnection)
   {
      super(databaseConnection, TABLE_NAME);
   }

   @Override
   protected ContentValues prepareForInsert(FormControl formControl)
   {
      ContentValues values = new ContentValues();

      values.put(KEY_SurveyCode, formControl.getSurveyCode());
      values.put(KEY_Descriptor, formControl.getDescriptor());
      values.put(KEY_Sequence, formControl.getSequence());
      values.put(KEY_ParentSequence, formControl.getParentSequence());
      values.put(KEY_Condition, formControl.getCondition());
      // The ordinal is stored, so the number written for a type depends on the declaration order
      // of FormControl.Type.
      values.put(KEY_Type, formControl.getType().ordinal());

      // Non-question controls put none of the Question columns, so those columns keep the table
      // defaults for such rows.
      if(formControl instanceof  Question)
      {
         values.put(KEY_Text, ((Question)formControl).getText());
         values.put(KEY_ResponseType, ((Question)formControl).getResponseType().ordinal());
         values.put(KEY_ValidResponses, ((Question)formControl).getValidResponses());
         values.put(KEY_ResponseRequired, ((Question)formControl).isResponseRequired());
         values.put(KEY_AttachmentRequired, ((Question)formControl).isAttachmentRequired());
         // Unlike Type and ResponseType, the source entity is stored through its own toInteger
         // value rather than its ordinal.
         values.put(KEY_SourceEntity, ((Question)formControl).getSourceEntity().toInteger());
         values.put(KEY_PropertyIndex, ((Question)formControl).getPropertyIndex());

         // Min and max go through the inherited BigDecimal helper, which pairs with getBigDecimal
         // on read.
         putBigDecimal(values, KEY_MinValue, ((Question)formControl).getMinValue());
         putBigDecimal(values, KEY_MaxValue, ((Question)formControl).getMaxValue());
         values.put(KEY_ValidationRegularExpression, ((Question)formControl).getValidationRegularExpression());
      }

      return values;
   }

   @Override
   protected FormControl getData(Cursor cursor)
   {
      // Delegates to the static populateFromCursor, which reads only the current row and does not
      // move the cursor.
      return populateFromCursor(cursor);
   }

   private static FormControl populateFromCursor(Cursor cursor)
   {
      FormControl formControl;

      // Type is decoded first because it decides which class is built before any other column is
      // read.
      FormControl.Type formControlType = FormControl.Type.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Type)));

      if(formControlType == FormControl.Type.Question)
      {
         Question question = new Question();

         question.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
         question.setResponseType(Question.ResponseType.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ResponseType))));
         question.setValidResponses(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ValidResponses)));
         // Boolean flags are read with the inherited getBoolean, the counterpart of the boolean
         // values put on insert.
         question.setResponseRequired(getBoolean(cursor, KEY_ResponseRequired));
         question.setAttachmentRequired(getBoolean(cursor, KEY_AttachmentRequired));
         question.setSourceEntity(Question.DynamicPickListSourceEntity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SourceEntity))));
         question.setPropertyIndex(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PropertyIndex)));
         question.setMinValue(getBigDecimal(cursor, KEY_MinValue));
         question.setMaxValue(getBigDecimal(cursor, KEY_MaxValue));
         question.setValidationRegularExpression(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ValidationRegularExpression)));

         formControl = question;
      }
      else
      {
         // Any type other than Question yields a plain FormControl, and Question columns in the
         // row are ignored.
         formControl = new FormControl();
      }

      // The shared columns are set after the branch so that both kinds of control receive them;
      // the key is wrapped in a new PrimaryKey object.
      formControl.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))));
      formControl.setSurveyCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SurveyCode)));
      formControl.setDescriptor(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Descriptor)));
      formControl.setSequence(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Sequence)));
      formControl.setParentSequence(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ParentSequence)));
      formControl.setCondition(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Condition)));
      formControl.setType(formControlType);

      return formControl;
   }

   @SuppressWarnings("UnusedDeclaration")
   public List<FormControl> retrieveFormControlsFor(String surveyCode)
   {
      // Only rows for the given survey code are returned, in ascending Sequence order.
      Cursor cursor = _databaseConnection.query(_table, null, KEY_SurveyCode + " = ?", new String[]{surveyCode}, null, null, KEY_Sequence);

      try
      {
         return getAll(cursor);
      }
      finally
      {
         if(cursor != null) cursor.close();
      }
   }

    @SuppressWarnings("UnusedDeclaration")
    public FormControl retrieveFormControl(String surveyCode, String descriptor)
    {
        // Both survey code and descriptor must match. With no ORDER BY, if several rows match,
        // which one comes first is unspecified.
        Cursor cursor =
                _databaseConnection.query(TABLE_NAME, null, KEY_SurveyCode + "=? AND " + KEY_Descriptor + "=?", new String[]{surveyCode, descriptor}, null, null, null);

        try
        {
            // An empty result returns null rather than throwing.
            if(!cursor.moveToFirst())
            {
                return null;
            }

            return getData(cursor);
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
    }
   @SuppressWarnings("UnusedDeclaration")
    public List<FormControl> retrieveAllFormControls()
    {
        // Sorting by survey code and then by sequence keeps each survey's controls together and in
        // order.
        Cursor cursor = _databaseConnection.query(_table, null, null, null, null, null, KEY_SurveyCode + "," + KEY_Sequence);

        try
        {
            return getAll(cursor);
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
    }
}
