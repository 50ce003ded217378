package com.zenverix.mobile.amx.messaging;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.NotificationPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Notification;

/**
 * General notifications all share one tag and ID. Each new one replaces the previous one, and
 * cancelNotification clears whichever is showing.
 */
public class NotificationHelper extends BaseNotificationHelper {

    public static final String TAG_NOTIFICATION = "NOTIFICATION";
    public static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * The application instance is used as the context, as the base constructor requires.
     */
    public NotificationHelper() { super(ZenverixApplication.getInstance()); }

    public static NotificationHelper getInstance() {
        // The holder class creates the instance once, on first call, under the JVM's
        // class-initialization rules.
        return NotificationHelper.Singleton.instance;
    }

    /*****************************************************************
     *  LOCAL METHODS
     *****************************************************************/

    /**
     * Displays a notification in the status bar.
     *
     * @param notification The payload for the notification.
     * @param count        The count displayed when multiple notifications are waiting to be read.
     * @param intent       The intent to send when the notification is clicked
     */
    public void showNotification(Notification notification, int count, Intent intent) {
        final NotificationPresenter presenter = new NotificationPresenter(notification);

        // Only counts above 1 use the plural texts; 0, 1 or negative counts use the single texts.
        if (count > 1) {
            showNotification(
                    presenter.getTitleForMultiple(count),
                    presenter.getMessageForMultiple(count),
                    presenter.getTickerTextForMultiple(count),
                    intent);
        } else {
            showNotification(
                    presenter.getTitle(),
                    presenter.getMessage(),
                    presenter.getTickerText(),
                    intent);
        }
    }

    /**
     * Displays a notification in the status bar.
     *
     * @param title          The title of the notification
     * @param message        A description of the notification, displayed as a body of text under the title
     * @param tickerText     Ticker text that scrolls in the status bar when the notification pops up
     * @param uri            The intent to send when the notification is clicked
     */
    public void showNotification(CharSequence title, CharSequence message, CharSequence tickerText, Intent uri) {
        // Default priority, under the shared tag and ID.
        showNotification(
                TAG_NOTIFICATION,
                DEFAULT_NOTIFICATION_ID,
                title,
                message,
                tickerText,
                uri,
                NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Closes the default status bar notification.
     */
    public void cancelNotification() {
        cancelNotification(TAG_NOTIFICATION, DEFAULT_NOTIFICATION_ID);
    }

    private static final class Singleton {
        private static final NotificationHelper instance = new NotificationHelper();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSmallNotificationIconId() {
        return R.drawable.ic_stat_notification;
    }
}
