/*
 * Pairs each database record with a private app file whose contents the subclass writes in
 * writeRecordContents; the file is named after the table and the record's key. Insert adds the row
 * first, then writes the file under a temporary name and renames it into place. If that fails, the
 * row is deleted again. Delete and deleteAll remove files as well as rows.
 */
package com.zenverix.mobile.base.data.access;

import android.content.Context;

import com.zenverix.mobile.base.entities.IPrimaryKeyed;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class FileBackedDatabaseDataAccess<T extends IPrimaryKeyed> extends DatabaseDataAccess<T>
{
    private static final ILog _logger = LogManager.getLogger("FileBackedDatabaseDataAccess");

    protected FileBackedDatabaseDataAccess(DatabaseConnection databaseConnection, String table)
    {
        super(databaseConnection, table);
    }

    protected String getTempFileName(String fileName)
    {
        return fileName + ".tmp";
    }

    /**
     * Both names resolve in the app's private files directory. An existing target is deleted first
     * so the rename replaces it.
     */
    protected void renameFile(Context context, String oldFileName, String newFileName)
    {       
        File oldFile = context.getFileStreamPath(oldFileName);
        File newFile = new File(oldFile.getParent(), newFileName);
        if(newFile.exists()) { // If the final file exists, delete it first
            context.deleteFile(newFileName);
        }

        oldFile.renameTo(newFile);
    }

    /**
     * For table Photo and id 42, the file is Photo42 and its temporary name is Photo42.tmp.
     */
    private String getFileName(long id)
    {
        return _table + String.valueOf(id);
    }

    public FileInputStream openDataFile(long id) throws FileNotFoundException
    {
        return _databaseConnection.getContext().openFileInput(getFileName(id));
    }

    public long getFileSize(long id)
    {
        return _databaseConnection.getContext().getFileStreamPath(getFileName(id)).length();
    }

    protected abstract void writeRecordContents(T record, OutputStream outputStream) throws IOException;

    @Override
    public void insert(T entity)
    {
        // The row is inserted before any file is written, and the file name comes from the
        // entity's key.
        super.insert(entity);

        String fileName = getFileName(entity.getKey().getValue());
        String tempFileName = getTempFileName(fileName);
        boolean succeeded = false;
        try
        {                       
            Context context = _databaseConnection.getContext();
            FileOutputStream stream = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
            writeRecordContents(entity, stream);
            stream.close();

            // Content appears under the final name only after a complete write, so a failed write
            // leaves at most a .tmp file.
            renameFile(context, tempFileName, fileName);
            succeeded = true;
        }
        catch (IOException e)
        {
            _logger.error("Unable to insert new object", e);
            throw new RuntimeException("Unable to insert new object", e);
        }
        finally
        {
            // make sure we don't leave the database record dangling around
            if (!succeeded) {
                // This runs for any exception, not only IOException, so the row is removed
                // whenever the file step fails.
                super.delete(entity.getKey());
            }
        }
    }

    @Override
    public void deleteAll()
    {      
        Context context = _databaseConnection.getContext();
        String[] files = context.fileList();
        for(int i = 0; i < files.length; i++) {
            // Matches every file whose name starts with the table name, leftover .tmp files
            // included, before the rows are removed.
            if(files[i].startsWith(_table)) {
                context.deleteFile(files[i]);
            }
        }

        super.deleteAll();
    }

    @Override
    public void delete(PrimaryKey primaryKey)
    {
        String fileName = getFileName(primaryKey.getValue());
        // A missing file is no error here, so a row without a file is still deleted.
        _databaseConnection.getContext().deleteFile(fileName);

        super.delete(primaryKey);
    }
}
