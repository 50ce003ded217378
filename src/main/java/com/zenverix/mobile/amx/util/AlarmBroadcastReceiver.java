package com.zenverix.mobile.amx.util;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

/**
 * This BroadcastReceiver plays the alarm sound and posts an alarm notification which, when touched, launches
 * the activity supplied in the intent. If requested in the intent, the notification is marked to be re-posted
 * each time the device is unlocked.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiverExt
{
    private static final ILog _logger = LogManager.getLogger( "AlarmBroadcastReceiver" );
    
    // Required extras
    static final String EXTRA_NOTIFICATION_TEXT = "com.zenverix.mobile.amx.util.AlarmBroadcastReceiver.TEXT";
    static final String EXTRA_NOTIFICATION_TITLE = "com.zenverix.mobile.amx.util.AlarmBroadcastReceiver.TITLE";
    static final String EXTRA_ACTIVITY_CLASS = "com.zenverix.mobile.amx.util.AlarmBroadcastReceiver.ACTIVITY_CLASS";

    // Optional extras
    static final String EXTRA_RESHOW_ON_UNLOCK = "com.zenverix.mobile.amx.util.AlarmBroadcastReceiver.RESHOW_ON_UNLOCK";

    @Override
    public void onReceived( Context context, Intent intent )
    {
        // Play the alarm
        Sound sound = new Sound( context );
        // The sound plays before the extras are checked, so it sounds even when no notification
        // can be posted.
        sound.playAlarm( 5000 );

        // Read extras
        String notificationTitle = intent.getStringExtra( EXTRA_NOTIFICATION_TITLE );
        String notificationText  = intent.getStringExtra( EXTRA_NOTIFICATION_TEXT );
        String activityClassName = intent.getStringExtra( EXTRA_ACTIVITY_CLASS );
        boolean reshowOnUnlock   = intent.getBooleanExtra( EXTRA_RESHOW_ON_UNLOCK, false );

        // All three required extras must be present; otherwise nothing is posted and nothing is
        // logged. The reshow flag defaults to false.
        if ( notificationTitle == null || notificationText == null || activityClassName == null )
        {
            return;
        }

        // Post the notification which, when touched, will launch the application activity specified in the intent.
        try
        {
            // The name comes from Class.getName() in Alarm.schedule; a renamed or removed activity
            // ends in the catch below.
            Class<?> activityClass = Class.forName( activityClassName );
            Alarm.postAlarmNotification( context, activityClass, notificationTitle, notificationText, reshowOnUnlock );
        }
        catch (ClassNotFoundException e)
        {
            _logger.error( "onReceived: activity class not found — notification not posted (activityClass=" + activityClassName + ")", e );
        }
    }
}
