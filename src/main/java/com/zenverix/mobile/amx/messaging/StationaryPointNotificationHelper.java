/*
 * Posts two kinds of alerts on a dedicated high-importance channel through the base helper. One
 * gives a count of newly found points and opens StopListActivity; the other reports a single
 * detected point and opens RouteActivity. Both share one tag with different IDs, so they can be
 * shown side by side. Only the detected-point alert has a cancel method here.
 */
package com.zenverix.mobile.amx.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.StopListActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;

public class StationaryPointNotificationHelper extends BaseNotificationHelper {

    private static final String TAG = "STATIONARY_POINT_NOTIFICATION";
    private static final String STATIONARY_CHANNEL_ID = "stationary_point_notification";
    private static final int CURRENT_POINT_ID = 1;
    private static final int NEW_POINTS_ID = 2;

    public static StationaryPointNotificationHelper getInstance() {
        return StationaryPointNotificationHelper.Singleton.instance;
    }

    public StationaryPointNotificationHelper(Context context) {
        // The base constructor creates the general channel first; the stationary channel is added
        // next.
        super(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            BaseNotificationHelper.createNotificationChannel(
                notificationManager,
                STATIONARY_CHANNEL_ID,
                context.getString(R.string.stationary_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            );
        }
    }

    @Override
    protected String getChannelId() {
        return STATIONARY_CHANNEL_ID;
    }

    @Override
    protected int getSmallNotificationIconId() {
        return R.drawable.ic_stat_notification;
    }

    /**
     * Displays a notification in the status bar.
     *
     * @param quantity     The number of new points
     */
    public void showStationaryPointNotification(int quantity) {
        // Uses the default locale; with quantity 3, the format's placeholder receives 3.
        String message = String.format(
                getContext().getString(R.string.format_new_unknown_stops),
                quantity);

        Intent uri = new Intent(getContext(), StopListActivity.class);
        // The base uses the notification ID as the request code, so IDs 2 and 1 give the two
        // alerts separate PendingIntents.
        showNotification(
                TAG,
                NEW_POINTS_ID,
                getContext().getString(R.string.unknown_stops),
                message,
                message,
                uri,
                NotificationCompat.PRIORITY_MAX);
    }

    /**
     * Notifies the user that a stationary point has been detected
     */
    public void showCurrentStationaryPointNotification() {
        String message = TextAliasHelper.getInstance().getString(R.string.unknown_stop_associate_message);

        Intent uri = new Intent(getContext(), RouteActivity.class);

        Bundle extras = new Bundle();
        // The flag goes into the notification's own extras through addExtras, not into the click
        // intent.
        extras.putBoolean("com.zenverix.mobile.amx.util.AlarmUserPresentReceiver.RESHOW_ON_UNLOCK", true);

        showNotification(
                TAG,
                CURRENT_POINT_ID,
                getContext().getString(R.string.unknown_stop_detected),
                message,
                message,
                uri,
                NotificationCompat.PRIORITY_MAX,
                extras);
    }

    /**
     * Closes the current stationary point notification.
     */
    public void cancelCurrentStationaryPointNotification() {
        // Only the detected-point notification is removed; the one under NEW_POINTS_ID stays until
        // it is tapped or dismissed, since the base sets auto-cancel.
        cancelNotification(TAG, CURRENT_POINT_ID);
    }

    private static final class Singleton {
        /**
         * The base stores the context as given, so it keeps the application instance itself.
         */
        private static final StationaryPointNotificationHelper instance = new StationaryPointNotificationHelper(ZenverixApplication.getInstance());
    }
}
