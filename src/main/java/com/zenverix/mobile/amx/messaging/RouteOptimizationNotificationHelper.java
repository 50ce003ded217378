/*
 * Posts and removes one persistent, high-priority notification saying a route optimization is
 * ready; tapping it opens ReviewRouteOptimizationActivity. The constructor makes sure the
 * "route_optimization" channel exists. showNotification and cancelCurrentNotification use the same
 * tag and ID pair, so a repeat show replaces the earlier notification and cancel removes it. The
 * Singleton holder builds the shared instance lazily from the application object.
 */
package com.zenverix.mobile.amx.messaging;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.zenverix.mobile.amx.ReviewRouteOptimizationActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Shows route optimization ready in the notification area
 */
public class RouteOptimizationNotificationHelper {

    private static final ILog _logger = LogManager.getLogger("RouteOptimizationNotificationHelper");

    private static final String TAG = "ROUTE_OPTIMIZATION_NOTIFICATION";
    private static final int NEW_OPTIMIZATION_ID = 1;
    private final Context _context;
    /**
     * Channel importance is fixed when the channel is created: createNotificationChannel skips a
     * channel that already exists, so changing the importance here does not alter an existing
     * channel.
     */
    private final String NOTIFICATION_CHANNEL_ID = "route_optimization";

    public static RouteOptimizationNotificationHelper getInstance() {
        return RouteOptimizationNotificationHelper.Singleton.instance;
    }

    public RouteOptimizationNotificationHelper(Context context) {
        // Keeps the application context, so a helper built from an activity does not hold on to
        // that activity.
        _context = context.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = TextAliasHelper.getInstance().getString(R.string.optimization_notification_title_route);
        BaseNotificationHelper.createNotificationChannel(notificationManager, NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Shows an ongoing notification to let the user know a new route optimization is available.
     */
    @SuppressWarnings("deprecation")
    public void showNotification() {
        String message = TextAliasHelper.getInstance().getString(R.string.optimization_available_text_route);
        Intent intent = new Intent(_context, ReviewRouteOptimizationActivity.class);
        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns before the builder is made, so nothing is posted when the service is
        // unavailable.
        if (nm == null) {
            _logger.warn("showNotification: NotificationManager unavailable, skipping notification");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(_context.getString(R.string.optimization_available_title));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setWhen(System.currentTimeMillis());
        // With no auto-cancel and with setOngoing below, the notification stays after a tap; only
        // cancelCurrentNotification removes it.
        builder.setAutoCancel(false);
        builder.setTicker(message);
        int notificationPriority = NotificationCompat.PRIORITY_HIGH;
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // A repeat showNotification under the same tag and ID updates the notification silently
        // instead of sounding again.
        builder.setOnlyAlertOnce(true);
        // Priority only steers devices before Android 8.0; from there on, the channel's
        // IMPORTANCE_HIGH decides.
        builder.setPriority(notificationPriority);
        builder.setOngoing(true);

        // On Android 14+ (API 34), allow the pending intent to start the activity from the background;
        // on Android 16+ (API 36), only while the app is visible.
        ActivityOptions activityStartOptions = null;
        if (Build.VERSION.SDK_INT >= 34) {
            int mode = Build.VERSION.SDK_INT >= 36
                    ? 4 // ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_IF_VISIBLE (API 36), not in the API 35 jar built against
                    : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
            activityStartOptions = ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(mode);
        }
        // The request code is always 0, so with FLAG_UPDATE_CURRENT every call reuses one
        // PendingIntent for this equal intent.
        PendingIntent pi = PendingIntent.getActivity(_context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                activityStartOptions != null ? activityStartOptions.toBundle() : null);
        builder.setContentIntent(pi);
        // Other helpers also use ID 1, but the notification manager keys on tag and ID together,
        // so this distinct tag keeps the notifications apart.
        nm.notify(TAG, NEW_OPTIMIZATION_ID, builder.build());
    }

    /**
     * Removes the current notification from the notification area
     */
    public void cancelCurrentNotification() {
        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            _logger.warn("cancelCurrentNotification: NotificationManager unavailable, skipping cancel");
            return;
        }

        // Must match the tag and ID used in showNotification, or nothing is removed.
        nm.cancel(TAG, NEW_OPTIMIZATION_ID);
    }

    /* ****************************************************************
     *                    INNER CLASSES
     *****************************************************************/

    private static final class Singleton {
        /**
         * Created once, on the first getInstance call, when the JVM initializes this holder class.
         */
        private static final RouteOptimizationNotificationHelper instance = new RouteOptimizationNotificationHelper(ZenverixApplication.getInstance());
    }
}
