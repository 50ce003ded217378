/*
 * Maps survey assignment rules between the SurveyAssignmentRule table and SurveyAssignmentRule
 * entities. Each rule ties a survey key and a PerformedAt value to an AssignmentQuery string, and
 * the class supports both inserts and reads.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;

public class SurveyAssignmentRuleDataAccess extends DatabaseDataAccess<SurveyAssignmentRule>
{
    public static final String TABLE_NAME = "SurveyAssignmentRule";

    public static final String KEY_PerformedAt = "PerformedAt";
    public static final String KEY_SurveyKey = "SurveyKey";
    public static final String KEY_AssignmentQuery = "AssignmentQuery";
    /**
     * Initializes a new instance with the specified connection
     *
     * @param databaseConnection connection to use
     */
    public SurveyAssignmentRuleDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(SurveyAssignmentRule entity)
    {
        ContentValues values = new ContentValues();

        // PerformedAt is stored as its integer code and turned back with fromInteger in getData.
        // The _id key is not written here, only read back.
        values.put(KEY_PerformedAt, entity.getPerformedAt().toInteger());
        values.put(KEY_SurveyKey, entity.getSurveyKey().getValue());
        values.put(KEY_AssignmentQuery, entity.getAssignmentQuery());

        return values;
    }

    @Override
    public SurveyAssignmentRule getData(Cursor cursor)
    {
        SurveyAssignmentRule rule = new SurveyAssignmentRule();

        rule.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        rule.setPerformedAt(PerformedAt.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PerformedAt))));
        rule.getSurveyKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SurveyKey)));
        // The query text is stored and returned as a plain string; nothing in this class parses or
        // runs it.
        rule.setAssignmentQuery(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AssignmentQuery)));

        return rule;
    }
}
