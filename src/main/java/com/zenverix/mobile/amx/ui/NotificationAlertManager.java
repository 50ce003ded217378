/*
 * Shows unacknowledged alert notifications as blocking dialogs, one at a time, over whichever
 * activity registered last. A single lazily created instance listens for local alert broadcasts
 * from the moment it is constructed. Activities call registerForNotificationAlerts, which drops
 * any dialog left from the previous activity and, once the window is attached, loads pending
 * alerts on a background task. Every path ends in showAlertDialog, which does nothing while a
 * dialog is already showing; the OK button acknowledges the alert and shows the next pending one.
 * The activity and dialog are held through weak references, so the manager does not keep them
 * alive.
 */
package com.zenverix.mobile.amx.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.ui.presenters.NotificationPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

public class NotificationAlertManager
{
    private static final ILog _logger = LogManager.getLogger(NotificationAlertManager.class.getSimpleName());

    /**
     * Created on the first getInstance call. Being static, it outlives the activities it serves.
     */
    private static NotificationAlertManager _instance;

    private final IntentFilter _alertNotificationFilter = new IntentFilter("com.zenverix.mobile.amx.AlertNotificationReceived");
    private final AlertNotificationReceiver _alertNotificationReceiver = new AlertNotificationReceiver();

    /**
     * If the activity or dialog has been collected, get() returns null and the code treats it as
     * absent.
     */
    private WeakReference<BaseActivity> _activity;
    private WeakReference<AlertDialog> _dialog;

    public static NotificationAlertManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new NotificationAlertManager();
        }

        return _instance;
    }

    /**
     * Each activity that should show alerts calls this. The newest caller replaces the previous
     * one, and any dialog still showing is cancelled first.
     */
    public void registerForNotificationAlerts(final BaseActivity activity)
    {
        cancelExistingDialog();
        _activity = new WeakReference<>(activity);

        synchronized (this)
        {
            // Alerts load only once the window is attached, because a dialog needs an attached
            // window. Otherwise loading waits for the attach callback, which then removes itself
            // so later attachments do not reload.
            if (activity.isAttachedToWindow())
            {
                new RetrieveUnacknowledgedAlertsTask().execute();
            }
            else
            {
                activity.setWindowAttachListener(new BaseActivity.OnWindowAttachListener()
                {
                    @Override
                    public void onWindowAttached()
                    {
                        new RetrieveUnacknowledgedAlertsTask().execute();
                        activity.setWindowAttachListener(null);
                    }

                    @Override
                    public void onWindowDetached()
                    {
                    }
                });
            }
        }
    }

    // Cancels any existing notification dialog (only one dialog at a time)
    private void cancelExistingDialog()
    {
        if (_dialog == null)
        {
            return;
        }

        final AlertDialog existingDialog = _dialog.get();

        // A collected or already closed dialog only needs its reference cleared.
        if ((existingDialog == null) || !existingDialog.isShowing())
        {
            _dialog = null;
        }
        else
        {
            try
            {
                existingDialog.cancel();
            }
            catch (final Exception ignore)
            {
                _logger.warn("cancelExistingDialog: exception canceling notification dialog (window already detached)", ignore);
            }
            finally
            {
                // Cleared in finally so that even a failed cancel leaves the manager free to show
                // a new dialog.
                _dialog = null;
            }
        }
    }

    /**
     * The receiver is registered against the application context, so broadcasts arrive whichever
     * activity is current. They are shown only when an activity is registered.
     */
    private NotificationAlertManager()
    {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ZenverixApplication.getInstance());
        broadcastManager.registerReceiver(_alertNotificationReceiver, _alertNotificationFilter);
    }

    private void showAlertDialog(final Notification notification)
    {
        // With no registered activity the alert is dropped here. It stays unacknowledged, so the
        // next registration picks it up again.
        if (_activity != null)
        {
            final BaseActivity activity = _activity.get();
            if (activity != null)
            {
                if ((_dialog != null))
                {
                    final AlertDialog existingDialog = _dialog.get();

                    if ((existingDialog != null) && existingDialog.isShowing())
                    {
                        // Dialog already showing.  Do nothing until unacknowledged notifications are refreshed
                        return;
                    }
                }

                _logger.debugFormat("Showing alert for notification from %s with text %s", notification.getSender(), notification.getText());

                final NotificationPresenter notificationPresenter = new NotificationPresenter(notification);
                // The dialog is not cancelable, so back presses and outside touches cannot close
                // it. Only OK removes it, or cancelExistingDialog on the next registration.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(notificationPresenter.getTitleWithRelativeTimestamp())
                        .setMessage(notificationPresenter.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing first lets the isShowing check in showAlertDialog
                                // pass for the follow-up dialog. With three pending alerts, each
                                // OK acknowledges one and queries again, showing the second, then
                                // the third, then nothing.
                                dialog.dismiss();
                                new ManifestManipulator().acknowledgeNotification(notification);
                                NotificationHelper.getInstance().cancelNotification();
                                final List<Notification> notifications = new ManifestProvider().getUnacknowledgedNotifications(EnumSet.of(Notification.Type.Alert));
                                if (notifications.size() > 0)
                                {
                                    showAlertDialog(notifications.get(0));
                                }
                            }
                        })
                        .show();

                _dialog = new WeakReference<>(dialog);
            }
            else
            {
                _logger.debugFormat("Could not show alert for notification %d from %s with text %s because no activity was attached",
                        notification.getKey().getValue(), notification.getSender(), notification.getText());
            }
        }
    }

    /**
     * Static, so it reaches the manager through getInstance rather than an outer instance. The
     * query runs off the UI thread, and the first result is shown on it.
     */
    private static class RetrieveUnacknowledgedAlertsTask extends AsyncTask<Void, Void, List<Notification>>
    {
        @Override
        protected List<Notification> doInBackground(final Void... params)
        {
            return new ManifestProvider().getUnacknowledgedNotifications(EnumSet.of(Notification.Type.Alert));
        }

        @Override
        protected void onPostExecute(final List<Notification> notifications)
        {
            super.onPostExecute(notifications);

            // If any unacknowledged alert notifications exists, show the first.
            if (notifications.size() > 0)
            {
                getInstance().showAlertDialog(notifications.get(0));
            }
        }
    }

    private final class AlertNotificationReceiver extends BroadcastReceiverExt
    {
        @Override
        public void onReceived(final Context context, final Intent broadcastedIntent)
        {
            // -1 is the default when the extra is missing, so such broadcasts are logged and then
            // ignored.
            long notificationKey = broadcastedIntent.getLongExtra("com.zenverix.mobile.amx.NotificationKey", -1);
            _logger.debugFormat("Received notification alert for notification with key %d", notificationKey);
            if (notificationKey == -1)
            {
                return;
            }
            final Notification notification = new ManifestProvider().getNotification(new PrimaryKey(notificationKey));
            showAlertDialog(notification);
        }
    }
}
