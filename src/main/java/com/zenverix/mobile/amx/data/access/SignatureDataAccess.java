/*
 * Stores delivery signatures in two places: a row in the Signature table for the flags, the
 * delivery image path and the description, and a text file in the application's files directory
 * for the stroke data. The file is named from the table name plus either the row's key value or a
 * caller-given key. Keyed reads first load rows through getData and then attach stroke data parsed
 * from each row's file, using empty stroke data when the file is absent or unreadable. A second
 * insert/retrieve pair works on named files only, with no database row. The cleanup methods remove
 * rows together with their files.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SignatureDataAccess extends DatabaseDataAccess<Signature>
{
    /**
     * Also used as the file-name prefix in both getFile methods and in the prefix match of
     * deleteAll, so renaming it changes which files are found.
     */
    public static final String TABLE_NAME = "Signature";

    /**
     * These column names are package-private, so other classes in this package can use them as
     * well.
     */
    static final String KEY_HasSignature = "HasSignature";
    static final String KEY_SkipSignature = "SkipSignature";
    static final String KEY_HelperCaptured = "HelperCaptured";
    static final String KEY_DeliveryImagePath = "DeliveryImagePath";
    static final String KEY_DeliveryDescription = "DeliveryDescription";

    private final static ILog _logger = LogManager.getLogger("SignatureDataAccess");


    public SignatureDataAccess (DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);

    }

    /**
     * The three flags go through the base putBoolean helper, while the two text columns are stored
     * as given. Stroke data is never a column; insert writes it to a file separately.
     */
    @Override
    protected ContentValues prepareForInsert(Signature signature)
    {
        ContentValues contentValues = new ContentValues();

        putBoolean(contentValues, KEY_SkipSignature, signature.getSkipSignature());
        putBoolean(contentValues, KEY_HasSignature, signature.hasSignature());
        putBoolean(contentValues, KEY_HelperCaptured, signature.getHelperCaptured());
        contentValues.put(KEY_DeliveryImagePath, signature.getDeliveryImagePath());
        contentValues.put(KEY_DeliveryDescription, signature.getDeliveryDescription());

        return contentValues;
    }

    /**
     * Rebuilds a Signature from the current cursor row. Stroke data is not loaded here, so rows
     * mapped by this method alone carry none until retrieve or retrieveForStops attaches it.
     */
    @Override
    protected Signature getData(Cursor cursor)
    {
        Signature signature = new Signature();
        signature.getKey().setValue(
                cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));

        signature.setSkipSignature(getBoolean(cursor, KEY_SkipSignature));
        signature.setHelperCaptured(getBoolean(cursor, KEY_HelperCaptured));
        signature.setDeliveryImagePath(getString(cursor, KEY_DeliveryImagePath));
        signature.setDeliveryDescription(getString(cursor, KEY_DeliveryDescription));

        return signature;
    }

    /**
     * Uses the base lookup, then reads the stroke file named by the row's key. A missing row
     * returns null and skips the file read.
     */
    @Override
    public Signature retrieve(PrimaryKey primaryKey)
    {
        Signature signature = super.retrieve(primaryKey);
        if (signature != null)
        {
            signature.setSignatureStrokeData(getStrokeData(signature));
        }
        return signature;
    }

    /**
     * Builds a WHERE clause that selects signatures referenced by Stop rows or by ProductOrder
     * rows of the given stops. The stop ids are joined into the SQL text with commas, not bound as
     * parameters. For example, [4, 7] gives "InternalStopId IN (4,7)" in both subqueries.
     */
    public List<Signature> retrieveForStops(List<Long> stopIds)
    {
        // Load all signatures for stops AND their dependent product orders

        String linkedSignatureIdSubQuery =
                String.format(Locale.US,
                              "SELECT %s FROM %s WHERE %s IN (%s)",
                              "SignatureId",
                              "Stop",
                              "InternalStopId",
                              TextUtils.join(",", stopIds));

        String linkedSignatureIdFromProductOrders =
                String.format(Locale.US,
                              "SELECT %s FROM %s WHERE %s IN (%s)",
                              "SignatureId",
                              "ProductOrder",
                              "InternalStopId",
                              TextUtils.join(",", stopIds));

        // %1$s is reused on both sides, giving "_id IN (SELECT SignatureId FROM Stop WHERE ...) OR
        // _id IN (SELECT SignatureId FROM ProductOrder WHERE ...)". A signature referenced by both
        // tables still matches only once, because the filter applies per Signature row.
        String criteria = String.format(
                Locale.US, "%1$s IN (%2$s) OR %1$s IN (%3$s)",
                "_id", linkedSignatureIdSubQuery, linkedSignatureIdFromProductOrders);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(
                    TABLE_NAME, null, criteria, null, null, null, null);

            List<Signature> signatures = getAll(cursor);

            // Each result gets its own file read. The finally block still closes the cursor if
            // mapping or reading throws.
            for (Signature signature : signatures)
            {
                signature.setSignatureStrokeData(getStrokeData(signature));
            }

            return signatures;

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Removes only the file "Signature-<autoKey>"; no database row is touched. The boolean result
     * of File.delete is ignored.
     */
    public void delete(String autoKey)
    {
        File signatureFile = getFile(autoKey);
        signatureFile.delete();
    }


    /**
     * Delete entries and signature file for each row
     */
    @Override
    public void deleteAll()
    {
        // Rows are cleared through the base class first. Then every file in the app's files
        // directory whose name starts with "Signature" is deleted, which covers files named by
        // both numeric and caller-given keys.
        super.deleteAll();

        Context context = ZenverixApplication.getInstance();
        String[] fileList = context.fileList();

        for (String filename : fileList)
        {
            if (filename.startsWith(TABLE_NAME))
            {
                context.deleteFile(filename);
            }
        }
    }


    /**
     * Treats a signature as unused when neither a Stop row nor a ProductOrder row has a
     * SignatureId equal to its _id. Its file is deleted first, then its row.
     */
    public void deleteAllUnusedSignatures()
    {
        int entriesDeleted = 0;
        int filesDeleted = 0;

        _logger.debug("Purging all unused signatures.");

        // Retrieve each signature that is unused and delete the file

        String unusedSignatureSubQueryFromStops = String.format(Locale.US,
                                                                "NOT EXISTS (SELECT * FROM %1$s WHERE %1$s.%2$s = %5$s.%6$s)",
                                                                "Stop",
                                                                "SignatureId",
                                                                "ProductOrder",
                                                                "SignatureId",
                                                                SignatureDataAccess.TABLE_NAME,
                                                                "_id"
        );


        // Uses indexes 3 to 6 of the same argument list, giving the ProductOrder form of the
        // check.
        String unusedSignatureSubQueryFromProductOrders = String.format(Locale.US,
                                                                        "NOT EXISTS (SELECT * FROM %3$s WHERE %3$s.%4$s = %5$s.%6$s)",
                                                                        "Stop",
                                                                        "SignatureId",
                                                                        "ProductOrder",
                                                                        "SignatureId",
                                                                        SignatureDataAccess.TABLE_NAME,
                                                                        "_id"
        );

        String criteria = String.format(
                Locale.US,
                "%s AND %s",
                unusedSignatureSubQueryFromStops,
                unusedSignatureSubQueryFromProductOrders
        );


        Cursor cursor = null;

        try
        {
            // The same criteria both select the ids whose files are removed and then delete the
            // rows. Files are handled while the rows still exist to supply their ids.
            cursor = _databaseConnection.query(
                    TABLE_NAME, new String[]{"_id"}, criteria, null, null, null, null);
            while (cursor.moveToNext())
            {
                // getFile(long) throws for a negative id, which would stop the loop before any
                // rows are deleted.
                File signatureFile = getFile(cursor.getLong(0));
                if (signatureFile.exists())
                {
                    signatureFile.delete();
                    filesDeleted++;
                }
            }

            entriesDeleted = _databaseConnection.delete(TABLE_NAME, criteria, null);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            // Logged in finally, so after a failure the counts show only what finished;
            // entriesDeleted stays 0 if the row delete never ran.
            _logger.debug(entriesDeleted + " signature entries deleted. " + filesDeleted + " files deleted.");
        }
    }


    /**
     * Writes the row through the base class, then writes the stroke file named by the key value
     * the signature holds at that point. The file is written only when hasSignature() is true. An
     * IOException is logged rather than thrown, so the row remains without a file and later reads
     * return empty stroke data.
     */
    @Override
    public void insert(Signature signature)
    {
        super.insert(signature);

        if (signature.hasSignature())
        {
            try
            {

                FileUtil.writeString(
                        getFile(signature.getKey().getValue()),
                        signature.getSignatureStrokeData().toString());
            }
            catch (IOException e)
            {
                _logger.error("Error saving signature", e);
            }
        }
    }


    /**
     * File-only save under "Signature-<filename>" with no database row. It returns the file's
     * absolute path, or "" when the signature has no strokes to save.
     */
    public String insert(final String filename, final Signature signature)
    {
        String absolutePath = "";

        if (signature.hasSignature())
        {
            try
            {
                final File file = getFile(filename);
                absolutePath = file.getAbsolutePath();

                FileUtil.writeString(
                        file,
                        signature.getSignatureStrokeData().toString()
                                    );
            }
            catch (IOException e)
            {
                _logger.error("Error saving signature", e);
            }
        }

        return absolutePath;
    }

    /**
     * Reads a file written by insert(String, Signature) into a new Signature holding only the
     * parsed strokes. It returns null when the file is missing or cannot be read.
     */
    public Signature retrieve(final String filename)
    {
        final File file = getFile(filename);
        Signature signature = null;

        if (file.exists())
        {
            try
            {
                final String persisted = FileUtil.readString(file);
                signature = new Signature(SignatureStrokeData.fromString(persisted));
            }
            catch (IOException e)
            {
                _logger.error("Error reading signature file", e);
            }
        }
        return signature;
    }


    /**
     * For example, autoKey "abc" gives "Signature-abc" in the app's files directory.
     */
    private static File getFile(String autoKey)
    {
        return new File(
                ZenverixApplication.getInstance().getFilesDir(),
                String.format(Locale.US, "%s-%s", TABLE_NAME, autoKey));
    }


    /**
     * For example, pk 12 gives "Signature-12". Zero is accepted and any negative id throws
     * IllegalArgumentException.
     */
    private static File getFile(long pk)
    {
        if (pk > -1)
        {
            return new File(
                    ZenverixApplication.getInstance().getFilesDir(),
                    String.format(Locale.US, "%s-%d", TABLE_NAME, pk));
        }
        else
        {
            throw new IllegalArgumentException("Invalid signature ID when retrieving signature file: " + pk);
        }
    }


    /**
     * Returns the parsed strokes, or a new empty SignatureStrokeData when the file is absent or
     * reading fails, so callers never receive null.
     */
    private static SignatureStrokeData getStrokeData(final File signatureFile)
    {
        try
        {
            if (signatureFile.exists())
            {
                final String persisted = FileUtil.readString(signatureFile);
                return SignatureStrokeData.fromString(persisted);
            }
        }
        catch (IOException e)
        {
            _logger.error("Error reading signature file", e);
        }

        return new SignatureStrokeData();
    }


    /**
     * Only a non-null signature whose key has a value reaches the file lookup; all other cases get
     * empty stroke data.
     */
    private static SignatureStrokeData getStrokeData(final Signature signature)
    {
        if (signature != null && signature.getKey().hasValue())
        {
            return getStrokeData(getFile(signature.getKey().getValue()));
        }

        return new SignatureStrokeData();
    }
}
