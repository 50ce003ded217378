/*
 * Persists Correspondence messages and answers the queries the app needs: paging, unread counts,
 * unread lists and lookup by Guid. Writing and reading are paired with
 * CorrespondenceAttachmentDataAccess. insert writes the message row and then its attachments, and
 * getData loads each row's attachments with a separate query, so every method that returns
 * entities also returns their attachments. Each query method closes its cursor in a finally block
 * after the entities have been built.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.Correspondence;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Correspondence data access
 */
public class CorrespondenceDataAccess extends DatabaseDataAccess<Correspondence> {

    private static final String KEY_ServerKey = "ServerKey";
    private static final String KEY_Guid = "Guid";
    private static final String KEY_SenderName = "SenderName";
    private static final String KEY_Text = "Text";
    private static final String KEY_Timestamp = "Timestamp";
    private static final String KEY_Priority = "Priority";
    private static final String KEY_Read = "Read";

    public static final String TABLE_NAME = "Correspondence";

    public CorrespondenceDataAccess(DatabaseConnection databaseConnection) {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public void insert(Correspondence correspondence) {
        // The message row is written first through the base insert, which calls prepareForInsert;
        // the attachments follow and are linked by the message's Guid. getAttachments must not
        // return null, since its size is read.
        super.insert(correspondence);

        if (correspondence.getAttachments().size() > 0) {
            CorrespondenceAttachmentDataAccess correspondenceAttachmentDataAccess =
                    new CorrespondenceAttachmentDataAccess(_databaseConnection, correspondence);
            correspondenceAttachmentDataAccess.insertAll(correspondence.getAttachments());
        }
    }

    @Override
    public ContentValues prepareForInsert(Correspondence correspondence) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SenderName, correspondence.getSenderName());
        initialValues.put(KEY_Text, correspondence.getText());
        putDate(initialValues, KEY_Timestamp, correspondence.getSentTime());
        // The unread queries below compare Read with "0", so they depend on a false flag being
        // stored as 0.
        initialValues.put(KEY_Read, correspondence.isRead());
        initialValues.put(KEY_ServerKey, correspondence.getServerKey());
        putUUID(initialValues, KEY_Guid, correspondence.getGuid());
        // Priority is stored as its toString text and read back with Priority.valueOf. The round
        // trip holds only while toString returns the constant's name; any other stored text makes
        // valueOf throw IllegalArgumentException.
        initialValues.put(KEY_Priority, correspondence.getPriority().toString());

        return initialValues;
    }

    @Override
    public Correspondence getData(Cursor cursor) {
        Correspondence correspondence = new Correspondence();

        correspondence.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
        correspondence.setSenderName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SenderName)));
        correspondence.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
        correspondence.setSentTime(getDate(cursor, KEY_Timestamp));
        correspondence.isRead(getBoolean(cursor, KEY_Read));
        correspondence.setServerKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey)));
        correspondence.setGuid(getUUID(cursor, KEY_Guid));
        correspondence.setPriority(Correspondence.Priority.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Priority))));

        // This adds one query per row: loading N messages through getAll also runs N attachment
        // queries.
        CorrespondenceAttachmentDataAccess correspondenceAttachmentDataAccess =
                new CorrespondenceAttachmentDataAccess(_databaseConnection, correspondence);
        correspondence.setAttachments(correspondenceAttachmentDataAccess.getAttachmentsForCorrespondence());

        return correspondence;
    }

    public List<Correspondence> retrievePagedCorrespondence(int page, int perPage) {
        // page is zero-based, so page 2 with perPage 10 gives an offset of 20.
        int offset = page * perPage;

        // The inner query sorts newest first and skips offset rows, so page 0 holds the newest
        // perPage messages. With page 2 and perPage 10 it returns the 21st to 30th newest
        // messages. A page past the end yields an empty list.
        String innerQuery = String.format(Locale.US,
                "SELECT * FROM %s ORDER BY %s DESC LIMIT %d OFFSET %d",
                TABLE_NAME,
                KEY_Timestamp,
                perPage,
                offset);

        // The outer query puts that slice back in oldest-first order, so messages within a page
        // read chronologically while higher page numbers step back in time.
        String query = String.format(Locale.US, "SELECT * FROM (%s) ORDER BY %s ASC", innerQuery, KEY_Timestamp);

        Cursor cursor = null;
        try {
            cursor = _databaseConnection.rawQuery(query, null);

            return this.getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int unreadCorrespondenceCount() {

        Cursor cursor = null;

        try {
            String[] columns = {"COUNT(*)"};

            String whereClause = String.format(Locale.US, "%s = ?", KEY_Read);
            String[] whereArgs = {"0"};

            cursor = _databaseConnection.query(_table, columns, whereClause, whereArgs, null, null, null);
            // COUNT(*) without grouping returns one row, so the -1 fallback below is reached only
            // if no row comes back.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    public Integer unreadPriorityCorrespondenceCount() {

        Cursor cursor = null;

        try {
            String[] columns = {"COUNT(*)"};

            String whereClause = String.format(Locale.US, "%s = ? AND %s = ?", KEY_Read, KEY_Priority);
            // Counts only unread messages whose stored priority text equals High's toString.
            String[] whereArgs = {"0", Correspondence.Priority.High.toString()};

            cursor = _databaseConnection.query(_table, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    public List<Correspondence> retrieveUnreadCorrespondences() {

        Cursor cursor = null;

        try {
            String[] whereArgs = {"0"};

            // Applies the same filter as unreadCorrespondenceCount, written with the literal
            // column name Read.
            cursor = _databaseConnection.query(_table, null, "Read = ? ", whereArgs, null, null, null);

            return getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Correspondence retrieve(UUID uuid) {

        Cursor cursor = null;

        try {
            // A null uuid throws NullPointerException when this argument is built.
            String[] whereArgs = {uuid.toString()};

            cursor = _databaseConnection.query(_table, null, "Guid = ? ", whereArgs, null, null, null);

            return getFirst(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
