package com.zenverix.mobile.base.data.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.List;

/**
 * Base class for ContentProvider based data access
 */
abstract class ContentDataAccess<T> extends DataAccess<T>
{
    protected final Context _context;
    protected final ContentResolver _resolver;

    /**
     * Initializes the class
     * @param context Context used to retrieve the ContentResolver
     * @param table Table definition instance for the table to be accessed
     */
    ContentDataAccess(Context context, String table)
    {
        super(table);
        _context = context;
        _resolver = context.getContentResolver();
    }
    
    /**
     * Content Uri used for inserting data
     * @return Uri for data inserts
     */
    public abstract Uri getContentUri();

    /**
     * Content Uri used for retrieving data
     * @param key PrimaryKey used to identify the data
     * @return Uri for data retrieval
     */
    public abstract Uri getContentUri(PrimaryKey key);

    @Override
    public void insert(T data)
    {
        // Values come from the subclass's prepareForInsert; the resolver routes them to whichever
        // provider owns the insert Uri.
        _resolver.insert(getContentUri(), prepareForInsert(data));
    }

    @Override
    public void insertAll(List<T> data)
    {
        // The whole list goes to the provider in one bulkInsert call rather than one insert per
        // item.
        _resolver.bulkInsert(getContentUri(), prepareForBulkInsert(data));
    }

    @Override
    public T retrieve(PrimaryKey key)
    {
        // Cursors returned by the resolver are handed to getFirst and getAll without being closed
        // here.
        return getFirst(_resolver.query(getContentUri(key), null, null, null, null));
    }

    @Override
    public T retrieveFirst()
    {
        return getFirst(_resolver.query(getContentUri(), null, null, null, null));
    }

    @Override
    public List<T> retrieveAll()
    {
        return getAll(_resolver.query(getContentUri(), null, null, null, null));
    }

    @Override
    public void delete(PrimaryKey key)
    {
        _resolver.delete(getContentUri(key), null, null);
    }

    @Override
    public void deleteAll()
    {
        _resolver.delete(getContentUri(), null, null);
    }

    @Override
    public int update(PrimaryKey key, ContentValues data)
    {
        // Returns the row count the provider reports for the key's Uri, which may be 0 when no row
        // matches.
        return _resolver.update(getContentUri(key), data, null, null);   
    }
}
