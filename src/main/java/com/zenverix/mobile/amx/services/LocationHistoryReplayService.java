/*
 * Replays recorded locations from a SQLite database whose path is read from default shared
 * preferences. onStartCommand opens the database read-only and schedules the first valid location
 * five seconds later on a background looper thread. Each scheduled task broadcasts a flagged,
 * re-timestamped copy, then fetches and schedules the next location until none remain, when the
 * service stops itself. The database and its accessor are set on the main thread and read on the
 * worker thread.
 */
package com.zenverix.mobile.amx.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.LocationWithDetails;

public class LocationHistoryReplayService extends Service {
    private static final String PREF_KEY_REPLAY_ENABLED = "key_locationhistory_replay_enabled";
    private static final String PREF_KEY_HISTORY_PATH = "key_locationhistory_replay_file";
    private static final String EXTRA_IS_REPLAY = "isReplay";

    static final String ACTION_LOCATION_REPLAY = LocationHistoryReplayService.class.getName() + ".LocationReplay";
    static final String EXTRA_LOCATION = LocationHistoryReplayService.class.getName() + ".Location";

    /**
     * Volatile because onStartCommand assigns these on the main thread while posted runnables read
     * them on the worker thread.
     */
    private volatile SQLiteDatabase _historyDatabase = null;
    private volatile LocationDataAccess _historyAccess = null;

    private Handler _workerHandler = null;

    public static boolean isEnabled(Context context) {
        return false;
    }

    /**
     * A location with no extras is treated as not replayed.
     */
    public static boolean isReplayLocation(Location location) {
        return location.getExtras() != null && location.getExtras()
                .getBoolean(EXTRA_IS_REPLAY, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The worker thread's looper runs every replay task, so the delays never block the main
        // thread.
        final HandlerThread workerThread = new HandlerThread("LocationHistoryReplayServiceWorker");
        workerThread.start();

        _workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards queued replays before the database they read is closed.
        _workerHandler.getLooper()
                .quit();

        if (_historyDatabase != null) {
            _historyDatabase.close();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final String historyPath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(PREF_KEY_HISTORY_PATH, null);

        if (!TextUtils.isEmpty(historyPath)) {
            _historyDatabase = SQLiteDatabase.openDatabase(historyPath, null, SQLiteDatabase.OPEN_READONLY);
            _historyAccess = new LocationDataAccess(new DatabaseConnection(_historyDatabase));

            final LocationWithDetails firstLocation = _historyAccess.getNextValidLocation(-1L);
            if (firstLocation != null) {
                reportLocationDelayed(firstLocation, 5000L);

                // If the process is killed, the intent is redelivered and replay restarts from the
                // first location.
                return START_REDELIVER_INTENT;
            }
        }

        // Reached when no path is set or the database holds no valid location.
        stopSelf();

        return START_NOT_STICKY;
    }

    protected void onLocationReported(LocationWithDetails location) {
        final LocationWithDetails nextLocation = _historyAccess.getNextValidLocation(location.getId());
        if (nextLocation != null) {
            // The original spacing is kept: records received at 10,000 and 13,500 ms give a 3,500
            // ms delay.
            final long interval = nextLocation.getReceived() - location.getReceived();
            reportLocationDelayed(nextLocation, interval);
        } else {
            stopSelf();
        }
    }

    protected void reportLocationDelayed(final LocationWithDetails location, long delay) {
        _workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The copy is re-stamped, leaving the original's received time intact for
                // computing the next interval.
                final LocationWithDetails replayLocation = new LocationWithDetails(location);
                replayLocation.setReceived(System.currentTimeMillis());
                replayLocation.setTime(System.currentTimeMillis());

                if (replayLocation.getExtras() == null) {
                    replayLocation.setExtras(new Bundle());
                }

                replayLocation.getExtras()
                        .putBoolean(EXTRA_IS_REPLAY, true);

                getApplicationContext().sendBroadcast(new Intent(ACTION_LOCATION_REPLAY).putExtra(EXTRA_LOCATION, replayLocation));

                // Passes the original, not the copy, so the next delay uses recorded times rather
                // than the current clock.
                onLocationReported(location);
            }
        }, delay);
    }
}
