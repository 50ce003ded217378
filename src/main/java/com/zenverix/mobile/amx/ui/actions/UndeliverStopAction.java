/*
 * Marks a stop as not delivered after the user confirms, optionally collecting a reason code and a
 * choice about redelivery. Confirmation loads the available reason codes. If any exist, a
 * selection dialog calls back into onSelectionClicked; otherwise that method is called directly
 * with no code. The redelivery choice is either fixed by the route rules or asked in a yes/no
 * dialog. processUndeliver then records the change through the manifest manipulator and moves to
 * the in-transit screen.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.InTransitFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.UndeliverableStopDialog;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;

import java.util.Date;
import java.util.List;

public class UndeliverStopAction extends ConfirmAction implements BaseSelectionDialog.OnClickListener<UndeliverableStopCode>
{
    private final Route _route;
    private final Stop _stop;
    /**
     * Time the user confirmed. It stays null when no reason codes exist, and processUndeliver then
     * uses the current time.
     */
    private Date _invokedTime;

    public UndeliverStopAction(Context context, Route route, Stop stop)
    {
        super(context, R.string.undeliver_stop, R.string.confirm_undeliver_stop);
        _route = route;
        _stop = stop;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        final List<UndeliverableStopCode> undeliverableStopCodes = new ManifestProvider().getUndeliverableStopCodes();

        if (undeliverableStopCodes.size() > 0)
        {
            // Stored because the selection dialog answers later through onSelectionClicked, which
            // does not receive the time.
            _invokedTime = invokedTime;
            new UndeliverableStopDialog(getContext(), undeliverableStopCodes, this).show();
        }
        else
        {
            // No stop codes, so continue without one.
            onSelectionClicked(null);
        }
    }

    @Override
    public void onSelectionClicked(final UndeliverableStopCode undeliverableStopCode)
    {
        // When this rule holds, the stop is marked for redelivery without asking the user.
        if (RouteRules.alwaysRedeliverUndeliveredStops())
        {
            processUndeliver(undeliverableStopCode, true);
        }
        else
        {
            DialogHelper.showConfirmationDialog(getContext(),
                    R.string.prompt_redeliver_stop,
                    true,
                    R.string.yes,
                    R.string.no,
                    new DialogHelper.IDialogResultListener()
                    {
                        @Override
                        public void onDialogResult(DialogHelper.DialogResult result)
                        {
                            // Cancelling abandons the undeliver. Positive means redeliver, and any
                            // other non-cancel result means do not redeliver.
                            if (result != DialogHelper.DialogResult.Canceled)
                                processUndeliver(undeliverableStopCode, DialogHelper.DialogResult.Positive == result);
                        }
                    });
        }
    }

    private void processUndeliver(UndeliverableStopCode undeliverableStopCode, boolean redeliver)
    {
        if (_invokedTime == null)
            _invokedTime = new Date();

        // A null code, from the no-codes path, is passed on as a null reason.
        String notDeliveredReason =
                undeliverableStopCode != null ? undeliverableStopCode.getCode() : null;

        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.undeliverStop(_route, _stop, notDeliveredReason, redeliver, _invokedTime, DataQuality.AutoCaptured);

        showNext(InTransitFragment.class);
    }
}
