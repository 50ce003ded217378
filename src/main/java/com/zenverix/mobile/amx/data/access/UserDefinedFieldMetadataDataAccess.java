/*
 * Maps metadata for user-defined fields to and from the UserDefinedFieldMetadata table. Each
 * record holds the field, its alias, maximum length, regular expression, optional minimum and
 * maximum, and data type. The two enums are stored as text and parsed back with valueOf. Decimal
 * bounds are stored as plain strings and rebuilt as BigDecimal, and a missing bound is left
 * unwritten on insert and kept null on read.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;

import java.math.BigDecimal;

public class UserDefinedFieldMetadataDataAccess extends DatabaseDataAccess<UserDefinedFieldMetadata>
{
    public static final String TABLE_NAME = "UserDefinedFieldMetadata";

    public static final String KEY_FIELD                = "Field";
    public static final String KEY_ALIAS                = "Alias";
    public static final String KEY_LENGTH               = "Length";
    public static final String KEY_REGULAR_EXPRESSION   = "RegularExpression";
    public static final String KEY_MIN_VALUE            = "MinValue";
    public static final String KEY_MAX_VALUE            = "MaxValue";
    public static final String KEY_DATATYPE             = "Datatype";

    public UserDefinedFieldMetadataDataAccess(DatabaseConnection databaseConnection) {
        super(databaseConnection, TABLE_NAME);
    }

    /**
     * Maps the entity fields to the columns of the table
     * @param entity The UserDefinedFieldMetadata entity
     * @return The mappings to store in the application database
     */
    @Override
    protected ContentValues prepareForInsert(UserDefinedFieldMetadata entity) {
        ContentValues result = new ContentValues();
        // Stored as text from String.valueOf. getData parses it with valueOf, so the stored text
        // must equal an enum constant name.
        result.put(KEY_FIELD, String.valueOf(entity.getField()));
        result.put(KEY_ALIAS, entity.getAlias());
        result.put(KEY_LENGTH, entity.getMaxLength());
        result.put(KEY_REGULAR_EXPRESSION, entity.getRegularExpression());
        // A null bound is left out of the values rather than written, and getData treats a null
        // column as no bound. toPlainString avoids exponent notation, so 1E+3 is stored as "1000".
        if(entity.getMinValue() != null)
        {
            result.put(KEY_MIN_VALUE, entity.getMinValue().toPlainString());
        }
        if(entity.getMaxValue() != null)
        {
            result.put(KEY_MAX_VALUE, entity.getMaxValue().toPlainString());
        }
        result.put(KEY_DATATYPE, String.valueOf(entity.getDataType()));
        return result;
    }

    /**
     * Maps the table fields to entity properties
     * @param cursor Database cursor
     * @return Mapping to the UserDefinedFieldMetadata entity
     */
    @Override
    protected UserDefinedFieldMetadata getData(Cursor cursor) {
        UserDefinedFieldMetadata result = new UserDefinedFieldMetadata();
        // valueOf throws IllegalArgumentException if the stored text names no constant, and
        // NullPointerException if the column is null.
        result.setField(UserDefined.Type.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FIELD))));
        result.setAlias(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALIAS)));
        result.setMaxLength(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LENGTH)));
        result.setRegularExpression(cursor.getString(cursor.getColumnIndexOrThrow(KEY_REGULAR_EXPRESSION)));
        // A null column leaves the bound unset; any other text must parse as a BigDecimal, or the
        // constructor throws NumberFormatException.
        String minValueString = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MIN_VALUE));
        if (minValueString != null)
            result.setMinValue(new BigDecimal(minValueString));
        String maxValueString = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MAX_VALUE));
        if (maxValueString != null)
            result.setMaxValue(new BigDecimal(maxValueString));
        // This mirrors the Field column: the text written by String.valueOf is parsed back with
        // DataType.valueOf.
        result.setDataType(UserDefinedFieldMetadata.DataType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DATATYPE))));
        return result;
    }
}
