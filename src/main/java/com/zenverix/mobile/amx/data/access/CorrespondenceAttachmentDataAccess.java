/*
 * Stores and loads the file attachments that belong to one Correspondence, which is fixed at
 * construction. It reuses the parent FileAttachment mapping and adds the correspondence's Guid as
 * a link column on insert. Reading and deleting then filter on that Guid, so each instance only
 * sees its own correspondence's attachments.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.FileAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Correspondence Attachment Data Access
 */
public class CorrespondenceAttachmentDataAccess extends FileAttachmentDataAccess {
    private static final String KEY_CorrespondenceGuid = "CorrespondenceGuid";

    private Correspondence _correspondence;

    public CorrespondenceAttachmentDataAccess(DatabaseConnection databaseConnection, Correspondence correspondence) {
        super(databaseConnection);
        _correspondence = correspondence;
    }

    @Override
    public ContentValues prepareForInsert(FileAttachment attachment) {
        ContentValues initialValues = super.prepareForInsert(attachment);

        // The link is the Guid rather than the database key, so attachments can be written as soon
        // as the correspondence has a Guid.
        putUUID(initialValues, KEY_CorrespondenceGuid, _correspondence.getGuid());

        return initialValues;
    }

    public List<FileAttachment> getAttachmentsForCorrespondence() {

        List<FileAttachment> returnValue = new ArrayList<FileAttachment>();

        Cursor cursor = null;

        try {
            // Matching relies on putUUID storing the Guid in the same text form that UUID.toString
            // produces.
            String[] whereArgs = {_correspondence.getGuid().toString()};

            String whereClause = String.format(Locale.US, "%s = ?", KEY_CorrespondenceGuid);

            cursor = _databaseConnection.query(_table, null, whereClause, whereArgs, null, null, null);

            // With no matching rows the loop never runs, and the method returns an empty list
            // rather than null.
            while (cursor.moveToNext()) {
                FileAttachment entity = getData(cursor);
                returnValue.add(entity);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    public void deleteAttachmentsForCorrespondence() {
        String whereClause = String.format(Locale.US, "%s = ?", KEY_CorrespondenceGuid);
        String[] whereArgs = {String.valueOf(_correspondence.getGuid())};

        // Removes every attachment row carrying this Guid in one statement.
        _databaseConnection.delete(_table, whereClause, whereArgs);
    }
}
