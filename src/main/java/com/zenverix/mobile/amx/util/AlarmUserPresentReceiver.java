/*
 * Re-posts this app's alarm notifications each time the user unlocks the device. Only
 * notifications whose extras carry the reshow flag are touched; Alarm.postAlarmNotification sets
 * that flag when asked to, and Alarm.cancel removes the notification by the same ID.
 */
package com.zenverix.mobile.amx.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class AlarmUserPresentReceiver extends BroadcastReceiverExt {

    private static final ILog _logger = LogManager.getLogger("AlarmUserPresentReceiver");

    public static final String EXTRA_RESHOW_ON_UNLOCK =
            "com.zenverix.mobile.amx.util.AlarmUserPresentReceiver.RESHOW_ON_UNLOCK";

    @Override
    public void onReceived(Context context, Intent intent) {
        _logger.info("onReceived: action=" + intent.getAction());

        // Other actions are only logged.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if ( notificationManager == null )
            {
                _logger.warn( "onReceived: NotificationManager is null" );
                return;
            }

            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                // getBoolean yields false when the key is absent, so notifications posted without
                // the flag are left alone.
                boolean reshowOnUnlock = sbn.getNotification().extras.getBoolean(EXTRA_RESHOW_ON_UNLOCK);

                if (reshowOnUnlock) {
                    _logger.info("onReceived: re-posting notification id=" + sbn.getId() + " tag=" + sbn.getTag());

                    // Cancel and re-notify so the notification is shown again once the device is unlocked.
                    notificationManager.cancel(sbn.getTag(), sbn.getId());
                    // The same tag, ID and Notification object are reused, so later cancels by
                    // that ID still match.
                    notificationManager.notify(sbn.getTag(), sbn.getId(), sbn.getNotification());
                }
            }
        }
    }
}
