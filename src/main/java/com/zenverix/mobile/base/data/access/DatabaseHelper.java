/*
 * Creates and upgrades a SQLite database from a single schema script stored as a raw resource,
 * using SQLiteOpenHelper. Both onCreate and onUpgrade read the script through executeFile, split
 * it on semicolons and run each non-blank statement. A failure is logged and turned into an
 * SQLException, so the helper does not hand out a half-built database. Each open also asks SQLite
 * for write-ahead logging.
 */
package com.zenverix.mobile.base.data.access;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class DatabaseHelper extends SQLiteOpenHelper {
    private static final ILog _logger = LogManager.getLogger("DatabaseHelper");
    private final Context _context;
    private final String _databaseName;
    private final int _schemaResourceId;

    DatabaseHelper(Context context, String databaseName, int version, int schemaResourceId)
    {
        // No cursor factory is given, so default cursors are used. SQLiteOpenHelper calls
        // onUpgrade when the stored version is below this version.
        super(context, databaseName, null, version);

        _databaseName = databaseName;
        _context = context;
        _schemaResourceId = schemaResourceId;
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        _logger.debug("Creating database...");
        // executeFile reports errors by returning false rather than throwing. This throw is what
        // aborts creation and lets SQLiteOpenHelper roll back the transaction it wraps around
        // onCreate.
        if (executeFile(db, _schemaResourceId))
        {
            _logger.debug("Database created.");
        }
        else
        {
            _logger.debugFormat("Database creation failed.");
            throw new SQLException("Database creation failed.");
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion)
    {
        _logger.debugFormat("Upgrading the database from %d to %d...", oldVersion, newVersion);

        // Upgrade reruns the same full schema script, so the script must tolerate objects that
        // already exist from the old version or the upgrade fails.
        if (executeFile(db, _schemaResourceId))
        {
            _logger.debugFormat("Database upgraded to %d.", newVersion);
        }
        else
        {
            _logger.debugFormat("Database failed to upgrade from %d to %d", oldVersion, newVersion);
            throw new SQLException("Database failed to upgrade.");
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase db)
    {
        super.onOpen(db);

        // The log records whether SQLite accepted write-ahead logging on this open.
        _logger.debugFormat(
                "onOpen write-ahead logging %s", db.enableWriteAheadLogging() ? "enabled" : "disabled");
    }

    public Context getContext()
    {
        return _context;
    }

    /**
     * Returns true only when every statement in the script ran. An IOException or SQLException is
     * logged and yields false, and statements that ran before the failure are not undone here.
     */
    private boolean executeFile(SQLiteDatabase db, int resourceId)
    {
        try
        {
            final ByteArrayOutputStream schemaStream = new ByteArrayOutputStream();
            final InputStream resourceStream = _context.getResources().openRawResource(resourceId);

            _logger.debugFormat("Reading schema script for %s", getSafeDatabaseName());
            final byte[] buf = new byte[1024];
            int len;
            while ((len = resourceStream.read(buf)) != -1)
            {
                schemaStream.write(buf, 0, len);
            }
            schemaStream.close();
            resourceStream.close();

            _logger.debugFormat("Executing schema script for %s", getSafeDatabaseName());
            final String scriptText = schemaStream.toString();
            // The script may use semicolons only to end statements. For example, "CREATE TABLE
            // A(x); CREATE TABLE B(y);" splits into two statements and an empty tail.
            final String[] commands = scriptText.split(";");
            for (final String command : commands)
            {
                // Blank pieces, such as the tail after the last semicolon, are skipped rather than
                // passed to execSQL.
                if (command.trim().length() != 0)
                {
                    _logger.debugFormat("Executing statement: %s", command);
                    db.execSQL(command);
                }
            }
            return true;
        }
        catch (IOException e)
        {
            _logger.error("Error during database creation. " + e.getMessage(), e);
        }
        catch (SQLException e)
        {
            _logger.error("Error during database creation. " + e.getMessage(), e);
        }

        return false;
    }

    private String getSafeDatabaseName()
    {
        return _databaseName;
    }
}
