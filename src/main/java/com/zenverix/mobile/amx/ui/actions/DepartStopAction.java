/*
 * Departs the given stop once its button is confirmed, records the departure and moves the route
 * screen to the right next fragment. The constructor picks the label and confirmation text from
 * the stop type. onClick repeats the base confirmation flow but keeps the dialog, so
 * onHideDialogIfShowing can cancel it from outside. onConfirmed stops route sharing, records the
 * departure and ends the route when this stop is its destination. For off-duty stop types it also
 * asks the compliance module for the duty status and starts a duty status change when the driver
 * is off or sleeping.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.AtDepotFragment;
import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.InTransitFragment;
import com.zenverix.mobile.amx.OnTrackInTransitFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.RouteSharingMessagingServer;
import com.zenverix.mobile.amx.tasks.RequestComplianceModuleDutyStatusTask;
import com.zenverix.mobile.amx.tasks.RequestNavigationTask;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.Date;

public class DepartStopAction extends CheckGpsAction implements RequestNavigationTask.INavigationRequestListener
{
    private static final ILog _logger = LogManager.getLogger(DepartStopAction.class.getSimpleName());
    /**
     * Static, so it is shared by all instances. Each new instance clears it, and only the last
     * dialog opened can be closed by onHideDialogIfShowing.
     */
    private static AlertDialog _alertDialog;

    private final Stop _stop;

    public DepartStopAction(final Context context, final Stop stop)
    {
        super(context, getLabelForStop(stop), getConfirmationForStop(stop));
        _stop = stop;
        _alertDialog = null;
    }

    /**
     * Follows the same steps as ConfirmAction.onClick(Date), but stores the dialog in
     * _alertDialog.
     */
    @Override
    public void onClick(final Date invokedTime)
    {
        if (invokedTime == null)
        {
            throw new IllegalArgumentException("invokedTime cannot be null");
        }

        if (shouldShowConfirmation() && confirmMessage() != null)
        {
            disable();
            _alertDialog = DialogHelper.showConfirmationDialog(getContext(),
                    confirmMessage(), new DialogHelper.IDialogResultListener()
            {
                @Override
                public void onDialogResult(final DialogHelper.DialogResult result)
                {
                    enable();
                    if (result == DialogHelper.DialogResult.Positive)
                    {
                        onConfirmed(invokedTime);
                    }
                    else
                    {
                        onCancelled();
                    }
                }
            });
        }
        else
        {
            onConfirmed(invokedTime);
        }
    }

    @Override
    public void onConfirmed(final Date from)
    {
        _logger.infoFormat("User confirmed departing stop at %s", from);

        if (RouteSharingMessagingServer.getInstance().isRunning())
        {
            RouteSharingMessagingServer.getInstance().stop();
        }

        final ManifestProvider provider = new ManifestProvider();
        final ManifestManipulator manipulator = new ManifestManipulator();

        // Recorded as auto-captured and user-sourced, using the tap time passed in rather than the
        // time of confirmation.
        manipulator.departStop(_stop, from, DataQuality.AutoCaptured, ManifestChangeSource.User);

        Route route = provider.getRoute();
        final Stop lastStop = provider.getLastStop(route);
        // The route is read after the departure is recorded. Only a delivery route whose last stop
        // is its destination, with this stop being that last stop, is arrived here and sent to the
        // depot screen.
        if (route.getType() == Route.Type.Delivery && route.getLastStopIsDestination() &&
                lastStop.getInternalStopId() == _stop.getInternalStopId())
        {
            manipulator.arriveRoute(route, from, DataQuality.AutoCaptured, ManifestChangeSource.User);
            showNext(AtDepotFragment.class);
        }
        else
        {
            if (route.getType() == Route.Type.OnTrack)
            {
                showNext(OnTrackInTransitFragment.class);
            }
            else
            {
                // The loaded state is recomputed from the current or next stop. AtStop shows the
                // stop screen, and any other state shows the in-transit screen.
                final Route.State nextState = ManifestHelper.currentLoadedState(route, provider.getCurrentOrNextStop(), null);
                showNext(nextState == Route.State.AtStop ? AtStopFragment.class : InTransitFragment.class);
            }
        }

        // Checked after the next screen has been requested, so the duty status request runs
        // alongside it.
        if (_stop.getType().isOffDutyType())
        {
            departingOffDutyStop();
        }
    }

    public void onHideDialogIfShowing()
    {
        if (_alertDialog != null && _alertDialog.isShowing())
        {
            _logger.info("Hiding depart stop form as it is currently showing");
            _alertDialog.cancel();
        }
    }

    private void departingOffDutyStop()
    {
        final Context context = getContext();
        if (RequestComplianceModuleDutyStatusTask.shouldExecute(context))
        {
            final RequestComplianceModuleDutyStatusTask task = new RequestComplianceModuleDutyStatusTask(context, new RequestComplianceModuleDutyStatusTask.IRequestListener()
            {
                @Override
                public void onRequestDutyStatusComplete(final DutyStatus dutyStatus)
                {
                    // Only OFF or SLEEP starts the duty status change. Other statuses and request
                    // errors leave it alone.
                    if (dutyStatus == DutyStatus.OFF || dutyStatus == DutyStatus.SLEEP)
                    {
                        final ChangeDutyStatusAction changeDutyStatusAction = new ChangeDutyStatusAction(context);
                        changeDutyStatusAction.onClick();
                    }
                }

                @Override
                public void onRequestDutyStatusError(final String errorDetailsText)
                {
                }
            });
            task.execute();
        }
    }

    @Override
    public void onNavigateComplete()
    {
    }

    @Override
    public void onNavigateError(final String error)
    {
        // Navigation errors appear as a short generic toast, and the error text itself is not
        // shown.
        Toast.makeText(getContext(), R.string.unable_to_handle_navigation_request, Toast.LENGTH_SHORT).show();
    }

    /**
     * Types are checked in a fixed order and the first match wins, so a break that is also the
     * destination stop gets the end-break text. getLabelForStop uses the same order, so the label
     * and the confirmation always agree.
     */
    private static int getConfirmationForStop(final Stop stop)
    {
        if (stop.getType().isABreak())
        {
            return R.string.confirm_end_break;
        }
        else if (stop.getType().isALayover())
        {
            return R.string.confirm_end_layover;
        }
        else if (stop.getType().isDelay())
        {
            return R.string.confirm_end_delay;
        }
        else if (isStopDestination(stop))
        {
            return R.string.confirm_continue_last_stop_is_destination;
        }
        else
        {
            return R.string.confirm_depart_stop;
        }
    }

    private static int getLabelForStop(final Stop stop)
    {
        if (stop.getType().isABreak())
        {
            return R.string.end_break;
        }
        else if (stop.getType().isALayover())
        {
            return R.string.end_layover;
        }
        else if (stop.getType().isDelay())
        {
            return R.string.end_delay;
        }
        else if (isStopDestination(stop))
        {
            return R.string.continue_generic;
        }
        else
        {
            return R.string.depart_stop;
        }
    }

    /**
     * Reads the current route from the manifest when called, which is at construction. With no
     * route or no last stop it returns false, giving the default depart texts.
     */
    private static boolean isStopDestination(final Stop stop)
    {
        boolean stopIsDestination = false;
        final ManifestProvider provider = new ManifestProvider();
        final Route route = provider.getRoute();
        if (route != null)
        {
            final Stop lastStop = provider.getLastStop(route);
            if (lastStop != null && route.getLastStopIsDestination() &&
                    lastStop.getInternalStopId() == stop.getInternalStopId())
            {
                stopIsDestination = true;
            }
        }
        return stopIsDestination;
    }
}
