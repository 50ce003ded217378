/*
 * Shows a list of messages one at a time in a single non-cancelable alert dialog and plays an
 * alarm sound once when the first message appears. show() displays the first message. Each OK
 * press runs _listener, which re-shows the same builder with the next message, until the last
 * message's OK button gets the caller's completion listener instead. _alertIndex is shared by
 * show, the listener and getListener.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.util.Alarm;

import java.util.List;

public class MultipleAlertDialog
{
    /** The listener to use when an alert is confirmed as having been read */
    private DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            // Reuses the same builder for the next message, choosing its button listener before
            // the index advances.
            dialog.dismiss();
            _builder.setPositiveButton(android.R.string.ok, getListener());
            _builder.setMessage(_alerts.get(_alertIndex++));
            _builder.show();
        }
    };

    /** The set of alert messages to play */
    private final List<String> _alerts;

    /** The builder used to generate the alert to show */
    private final AlertDialog.Builder _builder;

    /** The index within _alerts for the next message to play with the alert dialog */
    private int _alertIndex = -1;

    private final DialogInterface.OnClickListener _completionListener;

    /**
     * Builds the multiple alert dialog to display the list of messages provided by {@code alerts}.
     * @param context The context to use to generate the alert.
     * @param alerts The set of messages to play the alarm for.  This should be of size 1 or greater.
     * @param completionListener The listener to use when the last message has been confirmed by the user.
     */
    public MultipleAlertDialog(Context context, List<String> alerts, DialogInterface.OnClickListener completionListener)
    {
        // An empty list is rejected because show() always reads the first element.
        if (alerts.size() == 0)
        {
            throw new IllegalArgumentException("Must contain at least one alert.");
        }

        _builder = new AlertDialog.Builder(context);
        _builder.setCancelable(false);
        _completionListener = completionListener;
        _alerts = alerts;
    }

    /** Shows the dialog and plays the alarm sound */
    public void show()
    {
        if (_alertIndex != -1)
        {
            throw new IllegalStateException(this.getClass().getName() + " can only be shown once.");
        }

        _alertIndex = 0;
        // getListener must run before the increment on the next line, because it compares the
        // index of the message about to be shown.
        _builder.setPositiveButton(android.R.string.ok, getListener());
        _builder.setMessage(_alerts.get(_alertIndex++));
        _builder.show();

        // The sound plays once for the whole sequence, not once per message.
        Alarm alarm = new Alarm();
        alarm.playSound();
    }

    private DialogInterface.OnClickListener getListener()
    {
        // The message at index i gets the completion listener only when i equals size-1. With
        // three messages: show uses index 0 and attaches _listener; the first OK shows message 1
        // with _listener; the second OK shows message 2 with the completion listener.
        return _alertIndex == _alerts.size() - 1 ? _completionListener : _listener;
    }
}
