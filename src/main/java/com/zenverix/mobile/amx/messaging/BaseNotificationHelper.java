package com.zenverix.mobile.amx.messaging;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * Provides basic notification helper functionality and must be extended for each unique notification type
 */
abstract class BaseNotificationHelper {

    private static final ILog _logger = LogManager.getLogger("BaseNotificationHelper");

    private final Context _context;
    /**
     * This is the shared channel for every subclass that does not override getChannelId.
     */
    private final String NOTIFICATION_CHANNEL_ID = "general_notification";

    /**
     * Must be implemented by subclasses to specify the icon to use in the notification.
     *
     * @return The resource ID of the icon
     */
    protected abstract int getSmallNotificationIconId();

    /**
     * Constructs a new instance with the specified application context.
     *
     * @param context The application context (NOTE: do not pass an activity context)
     */
    protected BaseNotificationHelper(Context context) {
        // The context is kept for the helper's lifetime, so it should outlive any single screen.
        _context = context;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created here, before any notification, so the ID from getChannelId names
        // an existing channel when showNotification builds against it.
        createNotificationChannel(notificationManager, NOTIFICATION_CHANNEL_ID, _context.getString(R.string.general_notification_title), NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Displays a notification in the status bar.
     *
     * @param notificationTag  The legacy API notification tag
     * @param notificationId   The notification ID, used for canceling
     * @param title            The title of the notification
     * @param message          A description of the notification, displayed as a body of text under the title
     * @param tickerText       Ticker text that scrolls in the status bar when the notification pops up
     * @param intent           The intent to send when the notification is clicked
     * @param notificationPriority The notification priority, a value from -2 to +2
     */
    @SuppressWarnings("deprecation")
    protected void showNotification(String notificationTag, int notificationId, CharSequence title,
                                    CharSequence message, CharSequence tickerText, Intent intent, int notificationPriority) {
        // Same as the full overload, with no extras.
        showNotification(notificationTag, notificationId, title, message, tickerText, intent, notificationPriority, null);
    }

    /**
     * Displays a notification in the status bar.
     *
     * @param notificationTag  The legacy API notification tag
     * @param notificationId   The notification ID, used for canceling
     * @param title            The title of the notification
     * @param message          A description of the notification, displayed as a body of text under the title
     * @param tickerText       Ticker text that scrolls in the status bar when the notification pops up
     * @param intent           The intent to send when the notification is clicked
     * @param notificationPriority The notification priority, a value from -2 to +2
     * @param extras           Additional extras to add to the notification
     */
    @SuppressWarnings("deprecation")
    protected void showNotification(String notificationTag, int notificationId, CharSequence title,
                                    CharSequence message, CharSequence tickerText, Intent intent, int notificationPriority, Bundle extras) {
        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel comes from getChannelId so subclasses can post to their own channel. Before
        // Android 8.0 the ID is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, getChannelId());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(getSmallNotificationIconId());
        builder.setWhen(System.currentTimeMillis());
        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);
        builder.setTicker(tickerText);
        // Defaults, sound and priority take effect only before Android 8.0. From 8.0 on, the
        // channel's settings govern instead.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // With this false, reposting the same tag and ID alerts the user again every time.
        builder.setOnlyAlertOnce(false);
        builder.setPriority(notificationPriority);

        if (extras != null) {
            builder.addExtras(extras);
        }

        // With a null intent the notification has no tap action.
        if (intent != null) {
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
            // The notification ID is the request code, so with FLAG_UPDATE_CURRENT only an equal
            // intent posted under the same ID reuses one PendingIntent, whose extras are replaced
            // by this call's. FLAG_IMMUTABLE is required from Android 12 (API 31).
            PendingIntent pi = PendingIntent.getActivity(_context, notificationId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                    activityStartOptions != null ? activityStartOptions.toBundle() : null);
            builder.setContentIntent(pi);
        }

        // Without a manager the built notification is dropped. It is not retried.
        if (nm == null) {
            _logger.warn("showNotification: NotificationManager unavailable, skipping notification");
            return;
        }

        // A later call with the same tag and ID replaces this notification instead of adding a
        // second one.
        nm.notify(notificationTag, notificationId, builder.build());
    }

    /*****************************************************************
    *  LOCAL METHODS
    *****************************************************************/

    /**
     * Creates the notification channel if it does not exist yet.
     *
     * @return The channel ID, or an empty string before Android 8.0 (API 26)
     */
    public static String createNotificationChannel(final NotificationManager notificationManager,
                                         final String channelId, final String channelName,
                                         final int channelImportance) {
        // With a null manager nothing is created, but the ID is still returned, so callers cannot
        // tell from the result.
        if (notificationManager == null) {
            _logger.warn("createNotificationChannel: NotificationManager unavailable, channel '"
                    + channelId + "' was not created");
            return channelId;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left untouched. A different name or importance passed later
            // is not applied to it.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
                // Light color and lock-screen visibility apply only when the channel is first
                // created.
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
            return channelId;
        }
        return "";
    }

    /**
     * Closes the status bar notification sent by this application with the specified tag and notification ID.
     */
    protected void cancelNotification(String notificationTag, int notificationId) {
        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            _logger.warn("cancelNotification: NotificationManager unavailable, skipping cancel");
            return;
        }

        // Only the notification matching both the tag and the ID is removed.
        nm.cancel(notificationTag, notificationId);
    }

    /**
     * Gets the context associated with the helper.
     *
     * @return The context.
     */
    protected Context getContext() {
        return _context;
    }

    /**
     * Subclasses that override this must return a channel they create in their constructor.
     */
    protected String getChannelId() {
        return NOTIFICATION_CHANNEL_ID;
    }
}
