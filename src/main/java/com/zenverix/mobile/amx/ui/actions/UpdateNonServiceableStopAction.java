/*
 * Lets the user change how long a non-serviceable stop lasts. A click opens a dialog preloaded
 * with the current planned length. The dialog calls back with the chosen length, which becomes a
 * new planned departure. That departure is saved through the manifest manipulator and announced
 * with a local broadcast.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.UpdateNonServiceableStopDialog;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class UpdateNonServiceableStopAction extends Action implements UpdateNonServiceableStopDialog.OnClickListener
{
    /**
     * Action name of the local broadcast sent after each update.
     */
    public static final String ACTION_NON_SERVICEABLE_STOP_DURATION_CHANGED = "com.zenverix.mobile.amx.NonServiceableStopDurationChanged";

    private final Stop _stop;

    public UpdateNonServiceableStopAction(Context context, Stop stop)
    {
        super(context, R.string.update_nonserviceable_stop);
        _stop = stop;
    }

    @Override
    public void onClick()
    {
        UpdateNonServiceableStopDialog dialog = new UpdateNonServiceableStopDialog(getContext(), true, _stop.getType(), this);
        // The length is planned departure minus planned arrival, in milliseconds. -1 is passed
        // when there is no planned departure.
        if (_stop.getDepart().getPlanned() != null)
            dialog.setLength(_stop.getDepart().getPlanned().getTime() - _stop.getArrive().getPlanned().getTime());
        else
            dialog.setLength(-1);

        dialog.show();
    }

    @Override
    public void onUpdateNonServiceableStopClicked(long length)
    {
        ManifestManipulator manipulator = new ManifestManipulator();

        // A positive length sets departure to arrival plus length: arrival 10:00 with 900000 ms
        // gives 10:15. Zero or a negative length clears the planned departure.
        if (length > 0)
            _stop.getDepart().setPlanned(new Date(_stop.getArrive().getPlanned().getTime() + length));
        else
            _stop.getDepart().setPlanned(null);

        manipulator.updateNonServiceableStop(_stop, ManifestChangeSource.User);

        // Sent after saving, with the change source as an extra, so listeners can tell this user
        // edit apart.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent(ACTION_NON_SERVICEABLE_STOP_DURATION_CHANGED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING)
                        .putExtra("com.zenverix.mobile.amx.ManifestChangeSource", ManifestChangeSource.User));
    }
}
