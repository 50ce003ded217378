package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.AtStopFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.IManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;

import java.util.Date;

/**
 * Action that, when executed, will add a stop to the manifest at the given
 * location and arrive at it.
 */
public class AddArriveAtAction extends ConfirmAction {
    private final ServiceLocation _location;

    public AddArriveAtAction(Context context, ServiceLocation location) {
        super(context, R.string.arrive_stop, R.string.confirm_arrive_stop);

        _location = location;
    }

    @Override
    public void onConfirmed(Date arriveTime) {
        // The stop must be added before arriving, since arriveStop needs the new stop.
        ManifestManipulator manipulator = new ManifestManipulator();
        Stop stop = manipulator.addStop(_location, IManifestManipulator.NewStopPlacement.Next, ManifestChangeSource.User, QuantityItemSource.DRIVER_ADDED);
        manipulator.arriveStop(stop, arriveTime, DataQuality.AutoCaptured, ManifestChangeSource.User);

        // Moves on to the at-stop screen only after the arrival has been recorded.
        showNext(AtStopFragment.class);
    }
}
