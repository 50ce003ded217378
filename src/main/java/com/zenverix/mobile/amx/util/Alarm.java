package com.zenverix.mobile.amx.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

/**
 * The Alarm class can be scheduled to play an alarm sound and post a notification that launches an activity
 * when touched. The notification is posted using {@link AlarmBroadcastReceiver}.
 */
public class Alarm
{
    private static final ILog _logger = LogManager.getLogger( "Alarm" );

    /**
     * Android fixes a channel's importance once the channel exists, so changing IMPORTANCE_HIGH
     * below takes effect only under a new channel ID.
     */
    private static final String ALARM_NOTIFICATION_CHANNEL_ID = "break_alarm";

    /**
     * Fixed notification ID, so that a newly posted alarm notification replaces any prior one.
     */
    static final int ALARM_NOTIFICATION_ID = 8001;

    private final Context _context;
    private final AlarmManager _alarmManager;

    public Alarm()
    {
        this(ZenverixApplication.getInstance());
    }

    public Alarm(Context context)
    {
        _context = context;
        _alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public void playSound() {
        // Same playback length that AlarmBroadcastReceiver uses when the alarm fires.
        new Sound(_context).playAlarm(5000);
    }

    /**
     * Schedules this alarm to execute at the specified time.
     *
     * @param timeInMillis      The wall-clock time in milliseconds at which the alarm fires.
     * @param id                An arbitrary ID that can be supplied to {@link #cancel(int)} in order to cancel this alarm before it executes.
     * @param activityClass     The activity to launch when the alarm notification is touched.
     * @param notificationTitle The title of the notification that displays the alarm to the user.
     * @param notificationText  The text of the notification that displays the alarm to the user.
     * @param reshowOnUnlock    If true, the notification will be re-posted each time the device is unlocked until dismissed.
     */
    public void schedule( long timeInMillis, int id, Class<?> activityClass, String notificationTitle, String notificationText,
            boolean reshowOnUnlock )
    {
        ZenverixApplication app = ZenverixApplication.getInstance();

        // cancel(int) matches this PendingIntent by request code and target component only; extras
        // play no part in that match, so cancel needs none.
        Intent serviceIntent = new Intent( app, AlarmBroadcastReceiver.class );
        serviceIntent.putExtra( AlarmBroadcastReceiver.EXTRA_NOTIFICATION_TITLE, notificationTitle );
        serviceIntent.putExtra( AlarmBroadcastReceiver.EXTRA_NOTIFICATION_TEXT, notificationText );
        serviceIntent.putExtra( AlarmBroadcastReceiver.EXTRA_ACTIVITY_CLASS, activityClass.getName() );
        serviceIntent.putExtra( AlarmBroadcastReceiver.EXTRA_RESHOW_ON_UNLOCK, reshowOnUnlock );

        // FLAG_UPDATE_CURRENT makes rescheduling an id replace the stored extras; newer API levels
        // require an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( app, id, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // RTC_WAKEUP is wall-clock time and wakes the device. set() is inexact, so the alarm may
        // fire after timeInMillis; an equal PendingIntent replaces any earlier alarm for this id.
        _alarmManager.set( AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent );
    }

    /**
     * Cancels a previously scheduled alarm.
     *
     * @param id An ID that was supplied when the alarm was scheduled.
     */
    public void cancel( int id )
    {
        Context ctx = ZenverixApplication.getInstance();

        Intent serviceIntent = new Intent( ctx, AlarmBroadcastReceiver.class );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, id, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        _alarmManager.cancel( pendingIntent );

        // The notification ID is fixed, so this also dismisses an alarm notification posted under
        // another id.
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService( Context.NOTIFICATION_SERVICE );

        if ( notificationManager != null )
        {
            notificationManager.cancel( ALARM_NOTIFICATION_ID );
        }
    }

    /**
     * Posts the alarm notification into the status bar. Uses {@code setOngoing(true)} to prevent the
     * user from swiping the notification away; use {@link Alarm#cancel(int)} to dismiss.
     */
    @SuppressLint( "MissingPermission" )
    static void postAlarmNotification( Context context, Class<?> activityClass, String title, String text, boolean reshowOnUnlock )
    {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

        if ( notificationManager == null )
        {
            _logger.warn( "NotificationManager is null — cannot post alarm notification" );
            return;
        }

        Intent activityIntent = new Intent( context, activityClass );
        // NEW_TASK permits launching from outside an activity; SINGLE_TOP reuses the activity when
        // it is already on top instead of stacking another copy.
        activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // Request code 0 for all alarms: alarms for the same activity share one PendingIntent,
        // refreshed by FLAG_UPDATE_CURRENT.
        PendingIntent contentPendingIntent = PendingIntent.getActivity( context, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        String channelId = NotificationHelper.createNotificationChannel( notificationManager, ALARM_NOTIFICATION_CHANNEL_ID,
                context.getString( R.string.break_alarm_channel_name ),
                NotificationManager.IMPORTANCE_HIGH );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder( context, channelId )
                        .setSmallIcon( R.drawable.ic_stat_notification )
                        .setContentTitle( title )
                        .setContentText( text )
                        .setPriority( NotificationCompat.PRIORITY_HIGH )
                        .setCategory( NotificationCompat.CATEGORY_ALARM )
                        .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
                        .setOngoing( true )
                        .setContentIntent( contentPendingIntent );

        if ( reshowOnUnlock )
        {
            Bundle extras = new Bundle();
            // AlarmUserPresentReceiver reads this key from the posted notification's extras on
            // unlock; AlarmBroadcastReceiver's key of the same meaning would not be found there.
            extras.putBoolean( AlarmUserPresentReceiver.EXTRA_RESHOW_ON_UNLOCK, true );
            builder.addExtras( extras );
        }

        // Without notification permission notify throws SecurityException; the failure is only
        // logged, which is why MissingPermission is suppressed.
        try
        {
            NotificationManagerCompat.from( context ).notify( ALARM_NOTIFICATION_ID, builder.build() );
        }
        catch (SecurityException e)
        {
            _logger.error( "Cannot post alarm notification — POST_NOTIFICATIONS not granted", e );
        }
    }
}
