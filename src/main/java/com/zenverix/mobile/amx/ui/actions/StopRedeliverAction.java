/*
 * Confirmed action that either redelivers a completed stop or suspends the current unfinished one,
 * both through the same redeliver call. The constructor picks the label and question from the
 * stop's completion state. On confirmation the stop is redelivered on the given route, a toast
 * names the new stop, and the optional callback receives it.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.InTransitFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class StopRedeliverAction extends ConfirmAction {

    private final Stop _stop;
    private final Route _route;
    private final IStopRedeliverCallbacks _redeliverCallbacks;

    public StopRedeliverAction(Context context,
                               Stop stop,
                               Route currentRoute,
                               IStopRedeliverCallbacks redeliverCallbacks) {
        // Example: a completed stop gets the redeliver label and question, while an unfinished one
        // gets the suspend label and the current-stop question, each filled with the stop's
        // heading.
        super(context,
                stop.isCompleted() ? R.string.redeliver_stop : R.string.suspend_stop,
                stop.isCompleted() ?
                        context.getString(R.string.redeliver_stop_question, new StopPresenter(stop).getHeading())
                        : context.getString(R.string.redeliver_current_stop_question, new StopPresenter(stop).getHeading()));
        _stop = stop;
        _route = currentRoute;
        _redeliverCallbacks = redeliverCallbacks;
    }

    @Override
    public void onConfirmed(Date date) {
        final ManifestManipulator manipulator = new ManifestManipulator();
        // Completion is captured before the redeliver call, so navigation follows the state the
        // user confirmed.
        boolean isCompleted = _stop.isCompleted();
        final Stop redeliveredStop = manipulator.redeliverStop(_route, _stop, false);
        // A null result means nothing was redelivered, so there is no toast, navigation or
        // callback.
        if (redeliveredStop != null) {
            Toast.makeText(getContext(), getContext().getString(R.string.stop_redelivered, new StopPresenter(redeliveredStop).getShortName()), Toast.LENGTH_LONG).show();
            // A suspended stop was the current stop, so return to the in-transit screen.
            if (!isCompleted) {
                showNext(InTransitFragment.class);
            }
            if (_redeliverCallbacks != null) {
                _redeliverCallbacks.onStopRedeliver(redeliveredStop);
            }
        }
    }

    /**
     * Lets the host react to the newly created stop; the constructor accepts null for it.
     */
    public interface IStopRedeliverCallbacks {
        void onStopRedeliver(Stop redeliveredStop);
    }
}
