/*
 * Asks the user to confirm, then moves the given stop to the next position in the manifest and
 * reports the result in a toast. The confirmation text names the stop by its long name and is
 * built before the super call. Callers that need to continue afterward pass a listener, which is
 * called only when the sequence was actually updated.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

public class MoveStopNextAction extends ConfirmAction
{
    private final Stop _stop;
    private final IMoveStopNextCallbacks _listener;

    public MoveStopNextAction(Context context, Stop stop, IMoveStopNextCallbacks listener)
    {
        super(context,
              R.string.move_stop_next,
              getConfirmationMessageForStop(context, stop));

        _stop = stop;
        _listener = listener;
    }

    @Override
    public void onConfirmed(Date effectiveDate)
    {
        // The change is tagged as user-made. An invalid chained order and a successful update each
        // have their own toast text, and every other result shares a generic failure message.
        StopSequenceResult result = new ManifestManipulator().moveStopNext(_stop, ManifestChangeSource.User);
        int toastTextResId;

        switch (result)
        {
            case InvalidChangeStopOrder:
                toastTextResId = R.string.chained_order_invalid_sequence;
                break;

            case Updated:
                toastTextResId = R.string.stop_sequence_updated;
                break;

            default:
                toastTextResId = R.string.unable_to_update_stop_sequence;
        }

        Toast.makeText(getContext(), toastTextResId, Toast.LENGTH_LONG).show();

        // The listener may be null. It is skipped for every result except Updated.
        if (_listener != null && result == StopSequenceResult.Updated)
        {
            _listener.onMovedStopNext(_stop);
        }
    }

    /**
     * Static because it runs inside the super constructor call, before the instance exists.
     */
    private static String getConfirmationMessageForStop(Context context, Stop stop)
    {
        StopPresenter stopPresenter = new StopPresenter(stop);
        return context.getString(R.string.confirm_move_stop_next, stopPresenter.getLongName());
    }

    public interface IMoveStopNextCallbacks
    {
        void onMovedStopNext(Stop stop);
    }
}
