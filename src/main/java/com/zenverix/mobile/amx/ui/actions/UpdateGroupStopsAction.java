/*
 * After confirmation, updates a group stop from the given stop ids. It first arrives the next stop
 * if that stop has not been arrived yet. Success or failure goes to an optional result receiver.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.IResultReceiver;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.ListExt;

import java.util.Date;
import java.util.List;

public class UpdateGroupStopsAction extends ConfirmAction
{
    private final List<Long> _groupStopIds;
    private final IResultReceiver<Boolean> _resultReceiver;
    private final Stop _nextStop;
    /**
     * Never null after construction: a null argument is replaced by an empty list, so
     * updateGroupStop always gets a list.
     */
    private List<Stop> _stopsToRemove;

    public UpdateGroupStopsAction(Context context, List<Long> groupStopIds, List<Stop> stopsToRemove, IResultReceiver<Boolean> resultReceiver, Stop nextStop)
    {
        super(context, R.string.create_group_stop, R.string.confirm_create_and_arrive_group_stop);
        _groupStopIds = groupStopIds;
        _resultReceiver = resultReceiver;
        _nextStop = nextStop;
        _stopsToRemove = stopsToRemove;

        if(stopsToRemove == null)
            _stopsToRemove = new ListExt<>();
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        ManifestManipulator manipulator = new ManifestManipulator();
        if (_nextStop != null && !_nextStop.isArrived())
        {
            // Arrival uses the current time, not invokedTime. It sits outside the try, so its
            // exceptions are not turned into a toast or a false result.
            manipulator.arriveStop(_nextStop, new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
        }

        boolean isSuccess = true;
        try
        {
            manipulator.updateGroupStop(_groupStopIds, DataQuality.AutoCaptured, _stopsToRemove);
        }
        catch(Exception ex)
        {
            Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            isSuccess = false;
        }

        if (_resultReceiver != null)
            _resultReceiver.setResult(isSuccess, null);
    }
}
