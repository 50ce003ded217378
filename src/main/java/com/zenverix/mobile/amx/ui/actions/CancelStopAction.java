/*
 * Cancels a stop after confirmation, optionally with a reason code. The prompt warns when the stop
 * is a pickup with a chained stop. After confirmation, the available codes are loaded: with none,
 * the stop is cancelled with a null code; otherwise a selection dialog opens, and a chosen code
 * may need a second confirmation, where declining reopens the selection. Cancelling records the
 * change, may also cancel the chained stop, shows a toast and tells the listener about each
 * cancelled stop.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.CancelStopDialog;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A conditional {@link ConfirmAction} that confirms a cancelled stop and calls the listener
 */
public class CancelStopAction extends ConfirmAction implements BaseSelectionDialog.OnClickListener<StopCancelCode>
{
    private final Stop _stop;
    private final ICancelStopCallbacks _listener;
    /**
     * Kept so that declining the reason confirmation can reopen the selection dialog with the same
     * codes.
     */
    private List<StopCancelCode> _codes = new ArrayList<>();

    /**
     * Creates an instance of {@link CancelStopAction}
     * @param context A valid context
     * @param stop The stop to act on
     * @param listener A callback if the cancellation is successful
     */
    public CancelStopAction(Context context, Stop stop, ICancelStopCallbacks listener)
    {
        super(context, R.string.cancel_stop, getConfirmationMessageForStop(context, stop));

        _stop = stop;
        _listener = listener;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        ManifestProvider provider = new ManifestProvider();
        _codes = provider.getStopCancelCodes();

        // An empty code list skips the dialog; the null selection also bypasses the reason
        // confirmation below.
        if (_codes.size() <= 0) {
            onSelectionClicked(null);
        } else {
            new CancelStopDialog(getContext(), this, _stop, _codes).show();
        }
    }

    @Override
    public void onSelectionClicked(final StopCancelCode selection)
    {
        // A second confirmation appears only when the rule is on and a code was actually chosen.
        if (RouteRules.showCancelReasonCodeConfirmation() && selection != null) {
            String message = String.format(getContext().getString(R.string.reason_code_confirmation_format), selection.getCode() + " - " + selection.getDescription());
            DialogHelper.showConfirmationDialog(getContext(), message, result ->
            {
                if (result == DialogHelper.DialogResult.Positive) {
                    performStopCancel(selection);
                } else {
                    // Go back to the dialog to select a reason code
                    new CancelStopDialog(getContext(), CancelStopAction.this, _stop, _codes).show();
                }
            });
        } else {
            performStopCancel(selection);
        }
    }

    /**
     * Cancellation itself runs only here, after every dialog step has passed.
     */
    private void performStopCancel(StopCancelCode selection)
    {
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.cancelStop(_stop, selection, ManifestChangeSource.User);

        Stop chainedStop = null;
        // The chained stop is cancelled too only when the stop is a pickup with a chain and the
        // rule does not allow chained stops to be reversed.
        if (!RouteRules.isReversingChainedStopsAllowed() && (_stop.hasChainedStop()) && (_stop.getQuantity().getType() == QuantityType.Pickup)) {
            // The chained stop is fetched by its internal id from a fresh provider.
            chainedStop = new ManifestProvider().getStop(_stop.getChainedInternalStopId());
            // The chained stop gets the same reason code and change source as the main stop.
            manipulator.cancelStop(chainedStop, selection, ManifestChangeSource.User);
        }

        // The toast names only the main stop, even when a chained stop was cancelled too.
        Toast.makeText(getContext(), getContext().getString(R.string.stop_cancelled, new StopPresenter(_stop).getStopTypeString(false)), Toast.LENGTH_LONG).show();

        // With no listener the cancellation is still recorded; otherwise the main stop is reported
        // first, then the chained one.
        if (_listener != null) {
            _listener.onStopCanceled(_stop);
            if (chainedStop != null) {
                _listener.onStopCanceled(chainedStop);
            }
        }
    }

    private static String getConfirmationMessageForStop(Context context, Stop stop)
    {
        // Picks the chained-stop wording from the pickup-and-chain test alone, without checking
        // the reversing rule.
        if (stop.hasChainedStop() && (stop.getQuantity().getType() == QuantityType.Pickup)) {
            return context.getString(R.string.confirm_cancel_chained_stop_format, new StopPresenter(stop).getLongName());
        }

        return context.getString(R.string.confirm_cancel_entity_format, new StopPresenter(stop).getLongName());
    }

    /**
     * An interface to receive callbacks for the {@link CancelStopAction}
     */
    public interface ICancelStopCallbacks
    {
        /**
         * Called once for each stop cancelled by this action.
         */
        void onStopCanceled(Stop stop);
    }
}
