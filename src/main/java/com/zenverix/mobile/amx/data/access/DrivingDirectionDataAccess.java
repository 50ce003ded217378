/*
 * Stores each driving direction in two places: a database row with the origin and destination
 * coordinates plus a DataPath column, and a file named after the row key that holds the whole
 * direction as one messaging document. Writes go through insert or update, which recompute the
 * column values, delete any old file and write a new one. Reads go through getData, which loads
 * the file named in DataPath and stamps the row's _id onto the result. readForPointToPoint scans
 * every row by its coordinates and loads files only for the rows it accepts.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.DrivingDirectionsMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.io.MessagingEntityReader;
import com.zenverix.mobile.base.messaging.io.MessagingEntityWriter;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles DrivingDirection persistence
 */
public class DrivingDirectionDataAccess extends DatabaseDataAccess<DrivingDirection>
{
    public static final String TABLE_NAME = "DrivingDirection";
    public static final String KEY_ID = "_id";

    public static final String KEY_OriginLatitude = "OriginLatitude";
    public static final String KEY_OriginLongitude = "OriginLongitude";
    public static final String KEY_DestinationLatitude = "DestinationLatitude";
    public static final String KEY_DestinationLongitude = "DestinationLongitude";
    /**
     * Path of the file holding the serialized direction, built from the key by filePath, so it is
     * empty for an entity whose key has no value.
     */
    public static final String KEY_DataPath = "DataPath";

    private final ILog _logger = LogManager.getLogger("DrivingDirectionDataAccess");

    public DrivingDirectionDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    /**
     * Only the coordinates and the file path go into the row; everything else lives in the data
     * file, so the row alone cannot rebuild a direction.
     */
    @Override
    protected ContentValues prepareForInsert(DrivingDirection direction)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_OriginLatitude, direction.getOrigin().getLatitude());
        values.put(KEY_OriginLongitude, direction.getOrigin().getLongitude());
        values.put(KEY_DestinationLatitude, direction.getDestination().getLatitude());
        values.put(KEY_DestinationLongitude, direction.getDestination().getLongitude());
        values.put(KEY_DataPath, filePath(direction));

        return values;
    }

    /**
     * The base insert runs first; update then recomputes the column values, including DataPath,
     * from the key as it stands after the insert, and stores them on the row.
     */
    @Override
    public void insert(DrivingDirection direction)
    {
        super.insert(direction);
        // Removes any old file at the key's path before writing; update repeats the same
        // delete-and-write before it stores the row.
        File directionsFile = deleteDataFile(direction);
        writeData(direction, directionsFile);
        update(direction);
    }

    @Override
    public int update(DrivingDirection direction)
    {
        // Column values are computed before the file is replaced, and the row update comes last.
        // writeData reports failure only through its return value, so the row is updated even if
        // the file write fails.
        ContentValues dbValues = prepareForInsert(direction);

        PrimaryKey key = direction.getKey();
        File directionsFile = deleteDataFile(direction);
        writeData(direction, directionsFile);

        return super.update(key, dbValues);
    }

    @Override
    protected DrivingDirection getData(Cursor cursor)
    {
        // DataPath picks the file to read; when that file is missing or cannot be parsed, readData
        // returns null and a blank DrivingDirection carrying only the key is returned.
        String dataPath = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DataPath));
        DrivingDirection directions = readData(new File(dataPath));

        if (directions == null)
        {
            directions = new DrivingDirection();
        }

        // The key always comes from the row's _id and overrides any key stored in the file.
        directions.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));

        return directions;
    }

    @Override
    public void deleteAll()
    {
        // Entries are loaded before the rows are deleted because deleteDataFile derives each path
        // from the key, which is only known from the rows; loading them also reads every data file
        // once.
        List<DrivingDirection> directions = retrieveAll();

        super.deleteAll();

        for (DrivingDirection current : directions)
        {
            deleteDataFile(current);
        }
    }

    /**
     * @return A driving direction with an origin and destination near (within tolerance) the supplied coordinates, or
     * null if one does not exist
     */
    public DrivingDirection readForPointToPoint(Coordinate from, Coordinate to, double originToleranceMiles,
                                                double destinationToleranceMiles)
    {
        DrivingDirection retVal = null;

        // A null or valueless coordinate at either end returns null before any query runs.
        if (from == null || !from.hasValue() || to == null || !to.hasValue())
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.query(_table, null, null, null, null, null, null);

            // The best distances start at the tolerances and shrink only when a row is accepted,
            // so a later row replaces the current pick only if neither of its distances is larger;
            // ties go to the later row. Example with both tolerances 1.0: row A at destination 0.5
            // and origin 0.4 is taken; row B at 0.3 and 0.6 passes the destination test but fails
            // the origin test; row C at 0.5 and 0.4 replaces A.
            double lastOriginDiff = originToleranceMiles;
            double lastDestinationDiff = destinationToleranceMiles;
            while (cursor.moveToNext())
            {
                Coordinate remoteDestination = new Coordinate();
                remoteDestination.setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DestinationLatitude)));
                remoteDestination.setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DestinationLongitude)));

                double destinationDiff = CoordinateUtil.distanceBetween(remoteDestination, to);

                // The origin is only examined once the destination is within tolerance and no
                // farther than the best destination accepted so far.
                if (destinationDiff < destinationToleranceMiles && destinationDiff <= lastDestinationDiff)
                {
                    _logger.debugFormat(
                            "readForPointToPoint Direction destination %s is %f miles from desired destination %s",
                            CoordinateUtil.toShortString(remoteDestination), destinationDiff, CoordinateUtil.toShortString(to));

                    Coordinate remoteOrigin = new Coordinate();

                    remoteOrigin.setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_OriginLatitude)));
                    remoteOrigin.setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_OriginLongitude)));

                    double originDiff = CoordinateUtil.distanceBetween(remoteOrigin, from);
                    _logger.debugFormat(
                            "ReadForPointToPoint Direction origin %s is %f miles from desired origin %s",
                            CoordinateUtil.toShortString(remoteOrigin), originDiff, CoordinateUtil.toShortString(from));

                    if (originDiff < originToleranceMiles && originDiff <= lastOriginDiff)
                    {
                        // getData reads the row's data file, so every accepted row costs a file
                        // read even if a later row replaces it.
                        retVal = getData(cursor);
                        lastOriginDiff = originDiff;
                        lastDestinationDiff = destinationDiff;
                    }
                    else
                    {
                        _logger.debugFormat(
                                "ReadForPointToPoint Direction origin %s is %f miles from desired origin %s (outside tolerance)",
                                CoordinateUtil.toShortString(remoteOrigin), originDiff, CoordinateUtil.toShortString(from));
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    private String filePath(DrivingDirection drivingDirection)
    {
        String filePath = "";

        // Example: key 42 gives the file 42.dd inside the application's directions directory, so
        // each row key maps to exactly one file name.
        if (drivingDirection.getKey().hasValue())
        {
            filePath = new File(ZenverixApplication.getInstance().getDirectionsDirectory(),
                               drivingDirection.getKey().getValue() + ".dd").getPath();
        }

        return filePath;
    }

    private File deleteDataFile(DrivingDirection directions)
    {
        // The File is returned even when nothing was deleted, so callers write the new data to the
        // same path.
        File dataFile = new File(filePath(directions));

        if (dataFile.exists())
        {
            dataFile.delete();
        }

        return dataFile;
    }

    private boolean writeData(DrivingDirection direction, File file)
    {
        boolean result = false;
        MessagingEntityWriter writer;
        BufferedOutputStream outputStream = null;

        try
        {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            writer = new MessagingEntityWriter(outputStream);

            // The direction becomes the only entry of the only DrivingDirectionsMessage, which is
            // the layout readData expects when it takes the first direction of the first message.
            List<Message> messages = new ArrayList<Message>();
            ArrayList<DrivingDirection> directions = new ArrayList<DrivingDirection>();
            directions.add(direction);

            messages.add(new DrivingDirectionsMessage());
            ((DrivingDirectionsMessage) messages.get(0)).setDirections(directions);

            writer.startDocument();
            writer.writeMessages(messages);
            writer.endDocument();

            writer.close();

            result = true;
        }
        catch (IOException e)
        {
            // An IOException is logged at debug level and reported only through the false result;
            // the finally block closes the stream whether or not closing the writer already did.
            _logger.debugFormat("Unable to write data. Exception: %s", e.getMessage());
            result = false;
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                _logger.debug("Unable to close output stream. ", e);
            }
        }

        return result;
    }

    private DrivingDirection readData(File file)
    {
        BufferedInputStream inputStream = null;
        DrivingDirection drivingDirection = null;

        try
        {
            // A missing file is not treated as an error: null is returned without logging.
            if (!file.exists())
            {
                return null;
            }

            inputStream = new BufferedInputStream(new FileInputStream(file));
            MessagingEntityReader reader = new MessagingEntityReader(inputStream);
            List<Message> messages = reader.readMessages();
            // Any failure while reading, including an empty list or a message of another type, is
            // caught by the broad catch below, logged, and leaves the result null.
            drivingDirection = ((DrivingDirectionsMessage) messages.get(0)).getDirections().get(0);
        }
        catch (Exception e)
        {
            _logger.error("Caught an exception when trying to read data with message: " + e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                _logger.debug("Unable to close input stream. ", e);
            }
        }

        return drivingDirection;
    }
}
