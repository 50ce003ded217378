/*
 * Marks a stop as arrived, after the GPS check and confirmation that CheckGpsAction provides,
 * using a label and prompt chosen by stop type. Once the user confirms, any proximity alerts found
 * for the stop are shown together in one dialog, and arrival waits for that dialog's click.
 * Arrival broadcasts a local request to cancel the stop's Arrived notifications, acknowledges the
 * stop's alerts, records the arrival and moves to the at-stop screen. For off-duty stop types it
 * then asks for the duty status in the background and may offer a duty status change.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.MultipleAlertDialog;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.ProximityAlertService;
import com.zenverix.mobile.amx.tasks.RequestComplianceModuleDutyStatusTask;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A {@link CheckGpsAction} that marks a stop as arrived
 */
public class ArriveStopAction extends CheckGpsAction
{
    /**
     * Stop whose type picks the texts and whose internal id and alerts drive arrival.
     */
    private final Stop _stop;

    /**
     * A {@link CheckGpsAction#CheckGpsAction(Context, int, int)} that marks a stop as arrived
     * @param context A valid context
     * @param stop The stop being acted on
     */
    public ArriveStopAction(Context context, Stop stop)
    {
        // The static helpers take the type directly because super must run before _stop is
        // assigned, so stop must be non-null here.
        super(context, getLabelForStopType(stop.getType()), getConfirmationForStopType(stop.getType()));

        _stop = stop;
    }

    @Override
    public void onConfirmed(final Date invokedTime)
    {
        // Alert lookup uses a connection taken from the shared pool.
        final AlertDataAccess access = new AlertDataAccess(DatabaseConnectionPool.getConnection());
        // The same TriggerProximity.None value is used again when acknowledging alerts, so the
        // alerts shown here are the ones acknowledged.
        List<Alert> alerts = access.getProximityAlertsForStop(_stop, Alert.TriggerProximity.None, false);
        // With any alerts, arrival is deferred to the dialog's click listener; with none, it
        // happens at once.
        if (alerts.size() > 0) {
            List<String> texts = new ArrayList<String>();
            for (Alert alert : alerts) {
                texts.add(alert.getText());
            }
            // Texts are shown in the order the data access returned the alerts.
            new MultipleAlertDialog(getContext(), texts, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // invokedTime is captured as final, so the recorded arrival time is the moment
                    // of confirmation, not the moment the dialog is dismissed.
                    doArrive(invokedTime);
                }
            }).show();
        } else {
            doArrive(invokedTime);
        }
    }

    private void doArrive(Date invokedTime)
    {
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        Intent cancelIntent = new Intent(ProximityAlertService.ACTION_CANCEL_ALERT_NOTIFICATIONS);
        cancelIntent.putExtra(ProximityAlertService.EXTRA_PROXIMITY, Alert.TriggerProximity.Arrived);
        // The stop id lets receivers cancel only this stop's Arrived notifications.
        cancelIntent.putExtra(ProximityAlertService.EXTRA_STOP_ID, _stop.getInternalStopId());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(cancelIntent);

        ManifestManipulator manipulator = new ManifestManipulator();
        // Alerts are acknowledged before arrival is recorded.
        manipulator.acknowledgeAlertsForStop(_stop, Alert.TriggerProximity.None);
        // Arrival is stored as auto-captured and user-sourced, stamped with the confirmation time.
        manipulator.arriveStop(_stop, invokedTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

        // The screen changes before the duty status check, which runs asynchronously through
        // execute().
        showNext(AtStopFragment.class);

        // Only off-duty stop types get the duty status check.
        if (_stop.getType().isOffDutyType()) {
            atOffDutyStop();
        }
    }

    private void atOffDutyStop()
    {
        final Context context = getContext();

        // shouldExecute decides from the context whether the compliance request is made at all; if
        // it says no, nothing more happens.
        if (RequestComplianceModuleDutyStatusTask.shouldExecute(context)) {
            new RequestComplianceModuleDutyStatusTask(context, new RequestComplianceModuleDutyStatusTask.IRequestListener()
            {
                @Override
                public void onRequestDutyStatusComplete(DutyStatus dutyStatus)
                {
                    // Only DRIVE or ON leads to ChangeDutyStatusAction, which always asks for
                    // confirmation before starting the compliance module; any other status is
                    // ignored.
                    if (dutyStatus == DutyStatus.DRIVE || dutyStatus == DutyStatus.ON) {
                        new ChangeDutyStatusAction(context).onClick();
                    }
                }

                // Errors are ignored, and the arrival already recorded stands.
                @Override
                public void onRequestDutyStatusError(String errorMessage)
                {
                    // no op
                }
            }).execute();
        }
    }

    /**
     * Tests run in order break, layover, delay, so if a type passed more than one, the earlier
     * test wins; anything else gets the plain arrive prompt.
     */
    private static int getConfirmationForStopType(StopType stopType)
    {
        if (stopType.isABreak()) {
            return R.string.confirm_start_break;
        }
        if (stopType.isALayover()) {
            return R.string.confirm_start_layover;
        }
        if (stopType.isDelay()) {
            return R.string.confirm_start_delay;
        }

        return R.string.confirm_arrive_stop;
    }

    /**
     * Uses the same test order as the confirmation helper, so label and prompt always describe the
     * same case.
     */
    private static int getLabelForStopType(StopType stopType)
    {
        if (stopType.isABreak()) {
            return R.string.start_break;
        }
        if (stopType.isALayover()) {
            return R.string.start_layover;
        }
        if (stopType.isDelay()) {
            return R.string.start_delay;
        }
            
        return R.string.arrive_stop;
    }
}
