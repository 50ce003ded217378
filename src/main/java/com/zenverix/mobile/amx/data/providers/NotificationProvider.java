/*
 * A content provider that serves the "Notification" database table under an authority read from a
 * string resource. It accepts two URI shapes: the collection "notifications" and a single row
 * "notifications/<id>". Each operation borrows a pooled DatabaseConnection and hands it back in a
 * finally block. After a successful change it notifies ContentResolver observers and passes
 * per-type notification counts to ManifestManipulator. call() adds three named operations: count
 * unacknowledged notifications, acknowledge one by id, and notify observers only. Update and
 * delete accept only the single-row form.
 */
package com.zenverix.mobile.amx.data.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;

/**
 * Content provider handling CRUD actions for Notifications
 */
public class NotificationProvider extends ContentProvider {
    /**
     * Match codes that _uriMatcher returns for the two accepted shapes; any other URI yields
     * UriMatcher.NO_MATCH.
     */
    private static final int ID_SPECIFIED_URI = 2;
    private static final int NO_ID_URI = 1;

    /**
     * Method names accepted by call(); any other name throws IllegalArgumentException.
     */
    private static final String CALL_GET_UNACKNOWLEDGED_COUNT = "GetUnacknowledgedCount";
    private static final String CALL_ACKNOWLEDGE_NOTIFICATION = "AcknowledgeNotification";
    private static final String CALL_NOTIFY_OBSERVERS = "NotifyObservers";

    /**
     * Bundle key under which call() returns the unacknowledged count.
     */
    private static final String NOTIFICATION_COUNT_VALUE = "NotificationCount";

    private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The static block below replaces this literal with the resource value before any method can
     * read it.
     */
    private static String PROVIDER_URI = "com.dorderix.notification.provider";

    private static final String NOTIFICATION_TABLE_PATH = "notifications";

    static {
        // Reads the authority during class initialisation, so ZenverixApplication.getInstance()
        // must already return an instance when this class is first loaded.
        PROVIDER_URI = ZenverixApplication.getInstance().getString(R.string.notification_provider_authority);

        _uriMatcher.addURI(PROVIDER_URI, NOTIFICATION_TABLE_PATH, NO_ID_URI);
        _uriMatcher.addURI(PROVIDER_URI, String.format("%s/#", NOTIFICATION_TABLE_PATH), ID_SPECIFIED_URI);
    }

    public NotificationProvider() {
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; each operation takes its own connection from the pool.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = _uriMatcher.match(uri);

        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Uri did not match accepted formats");
        }

        if (uriType == ID_SPECIFIED_URI) {
            long id = ContentUris.parseId(uri);
            // The id form overrides any caller selection; for id 42 the clause becomes "_id = 42".
            // The caller's args are dropped because no placeholders remain, and Locale.US keeps
            // the digits ASCII.
            selection = String.format(Locale.US, "%s = %d", BaseColumns._ID, id);
            selectionArgs = null;
        }

        Cursor result;

        DatabaseConnection dbConn = null;

        try {
            dbConn = DatabaseConnectionPool.getConnection();
            result = dbConn.query("Notification", projection, selection, selectionArgs, null, null, sortOrder);
        } finally {
            // Runs on success and on exception, so the borrowed connection is handed back either
            // way.
            DatabaseConnectionPool.returnConnection(dbConn);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        String typeFormat = "dir";
        int uriType = _uriMatcher.match(uri);

        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Uri did not match accepted formats");
        }

        if (uriType == ID_SPECIFIED_URI) {
            typeFormat = "item";
        }

        // For example, a single-row URI yields
        // "vnd.android.cursor.item/vnd.<authority>.notifications", and the collection form yields
        // the "dir" variant.
        return String.format(Locale.US, "vnd.android.cursor.%s/vnd.%s.%s", typeFormat, PROVIDER_URI, NOTIFICATION_TABLE_PATH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Both URI forms are accepted, and any id in the URI is ignored; the values alone decide
        // the new row.
        int uriType = _uriMatcher.match(uri);

        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Uri did not match accepted formats");
        }

        DatabaseConnection dbConn = null;
        long id;
        Uri ch;
        EnumMap<Notification.Type, Integer> count;
        Notification newEntity;
        try {
            dbConn = DatabaseConnectionPool.getConnection();
            id = dbConn.insert("Notification", values);
            ch = getNotificationsUri(id);
            NotificationDataAccess notificationDataAccess = new NotificationDataAccess(dbConn);
            // The counts and the newly stored entity are both read before the connection is
            // returned, because both lookups need it.
            count = ManifestProvider.getNotificationCount(dbConn);
            newEntity = notificationDataAccess.retrieve(new PrimaryKey(id));
        } finally {
            DatabaseConnectionPool.returnConnection(dbConn);
        }

        // These steps sit outside the try, so they run only if every database step above
        // succeeded. Observers are told about the item URI here, while update and delete signal
        // the collection URI.
        notifyObserversOfChange(ch, count);
        new ManifestManipulator().addNotification(newEntity);

        return ch;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = _uriMatcher.match(uri);

        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Uri did not match accepted formats");
        }

        // Only single-row updates are allowed; the collection URI is rejected even when a
        // selection is supplied.
        if (uriType != ID_SPECIFIED_URI) {
            throw new IllegalArgumentException("Cannot update multiple records. Specify an ID");
        }

        long id = ContentUris.parseId(uri);
        selection = String.format(Locale.US, "%s = %d", BaseColumns._ID, id);
        selectionArgs = null;
        int affected;

        EnumMap<Notification.Type, Integer> notificationCount;
        DatabaseConnection dbConn = null;

        try {
            dbConn = DatabaseConnectionPool.getConnection();
            affected = dbConn.update("Notification", values, selection, selectionArgs);
            notificationCount = ManifestProvider.getNotificationCount(dbConn);
        } finally {
            DatabaseConnectionPool.returnConnection(dbConn);
        }

        // When no row matched, for example an unknown id, 0 is returned and nobody is notified,
        // although the counts were still read.
        if (affected > 0) {
            notifyObserversOfChange(getNotificationsUri(), notificationCount);
        }

        return affected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = _uriMatcher.match(uri);

        if (uriType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Uri did not match accepted formats");
        }

        // Same single-row restriction as update: deleting through the collection URI is refused.
        if (uriType != ID_SPECIFIED_URI) {
            throw new IllegalArgumentException("Cannot delete multiple records. Specify an ID");
        }

        long id = ContentUris.parseId(uri);
        selection = String.format(Locale.US, "%s = %d", BaseColumns._ID, id);
        selectionArgs = null;
        int affected;

        DatabaseConnection dbConn = null;
        EnumMap<Notification.Type, Integer> notificationCount;
        try {
            dbConn = DatabaseConnectionPool.getConnection();
            affected = dbConn.delete("Notification", selection, selectionArgs);
            notificationCount = ManifestProvider.getNotificationCount(dbConn);
        } finally {
            DatabaseConnectionPool.returnConnection(dbConn);
        }

        // Observers hear about the delete only if a row was actually removed.
        if (affected > 0) {
            notifyObserversOfChange(getNotificationsUri(), notificationCount);
        }

        return affected;
    }

    /**
     * Does a raw call on the provider with the provided arguments, returning the results in a bundle
     *
     * @param method The key identifying the function to call
     * @param arg    The first argument for the call
     * @param extras The second argument for the call
     *
     * @return A Bundle containing the results from the call
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // The method name is compared with equals(), so a null method throws NullPointerException
        // before any branch runs.
        if (method.equals(CALL_GET_UNACKNOWLEDGED_COUNT)) {

            DatabaseConnection dbConn = null;

            try {
                dbConn = DatabaseConnectionPool.getConnection();
                NotificationDataAccess notificationDataAccess = new NotificationDataAccess(dbConn);
                // Counts unacknowledged notifications across every Notification.Type value.
                int unack = notificationDataAccess.getUnacknowledgedCount(Arrays.asList(Notification.Type.values()));
                result.putInt(NOTIFICATION_COUNT_VALUE, unack);
            } finally {
                DatabaseConnectionPool.returnConnection(dbConn);
            }
        } else if (method.equals(CALL_ACKNOWLEDGE_NOTIFICATION)) {
            DatabaseConnection dbConn = null;
            EnumMap<Notification.Type, Integer> notificationCount;
            try {
                dbConn = DatabaseConnectionPool.getConnection();
                NotificationDataAccess notificationDataAccess = new NotificationDataAccess(dbConn);
                // arg must be a decimal id within int range; otherwise parseInt throws
                // NumberFormatException and nothing is acknowledged.
                int id = Integer.parseInt(arg);
                notificationDataAccess.acknowledge(new PrimaryKey(id));
                notificationCount = ManifestProvider.getNotificationCount(dbConn);
            } finally {
                DatabaseConnectionPool.returnConnection(dbConn);
            }

            // Signals the collection URI along with the recalculated counts; the returned bundle
            // stays empty for this method.
            notifyObserversOfChange(getNotificationsUri(), notificationCount);

        } else if (method.equals(CALL_NOTIFY_OBSERVERS)) {
            // This branch touches only the ContentResolver; unlike the private helper, it does not
            // fire the count-changed event.
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(getNotificationsUri(), null);
            }
        } else {
            throw new IllegalArgumentException(String.format("Method %s is not supported", method));
        }
        return result;
    }

    /**
     * Static entry point for code that holds a Context but no provider instance; it signals the
     * collection URI only.
     */
    public static void notifyObserversOfChange(Context context) {
        context.getContentResolver().notifyChange(getNotificationsUri(), null);
    }

    /**
     * The ContentResolver notification is skipped when the provider has no context, but the count
     * event still fires.
     */
    private void notifyObserversOfChange(Uri uri, EnumMap<Notification.Type, Integer> notificationCount) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        ManifestManipulator.fireNotificationCountChanged(notificationCount);
    }

    private static Uri getNotificationsUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(PROVIDER_URI);
        builder.appendPath(NOTIFICATION_TABLE_PATH);

        return builder.build();
    }

    private static Uri getNotificationsUri(long id) {
        Uri.Builder builder = getNotificationsUri().buildUpon();
        // appendId adds the id as a final path segment, matching the "notifications/#" pattern.
        ContentUris.appendId(builder, id);

        return builder.build();
    }
}
