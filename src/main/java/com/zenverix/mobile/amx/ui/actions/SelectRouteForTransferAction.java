package com.zenverix.mobile.amx.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.RouteSelectionForStopTransferActivity;
import com.zenverix.mobile.amx.lib.R;

import java.util.ArrayList;

/**
 * This action allows for stops to be transferred to another mobile route
 */
public class SelectRouteForTransferAction extends Action {
    /**
     * Stop IDs handed to the route selection screen.
     */
    private ArrayList<Long> _transferStopIds;
    private Activity _resultReceiver;
    private int _requestCode;

    /**
     * Constructs the action
     * @param context The current context.
     * @param transferStops The stops to be transferred
     */
    public SelectRouteForTransferAction(Context context, ArrayList<Long> transferStops) {
        // A null receiver with request code -1 starts the screen without waiting for a result.
        this(context, transferStops, null, -1);
    }

    /**
     * Constructs the action
     * @param context The current context.
     * @param transferStops The stops to be transferred
     * @param resultReceiver The receiving activity for the route selection or null to start a new activity without expecting a result.
     * @param requestCode The requestCode to be returned to the resultReceiver.
     */
    public SelectRouteForTransferAction(Context context, ArrayList<Long> transferStops,
                                        Activity resultReceiver, int requestCode) {
        super(context, R.string.select_route);
        _transferStopIds = transferStops;
        _resultReceiver = resultReceiver;
        _requestCode = requestCode;
    }

    @Override
    public void onClick() {
        Intent intent = RouteSelectionForStopTransferActivity.getIntent(getContext(), _transferStopIds);
        // With a receiver the screen is started for a result, which goes back to that activity
        // with _requestCode.
        if (_resultReceiver == null) {
            getContext().startActivity(intent);
        } else {
            _resultReceiver.startActivityForResult(intent, _requestCode);
        }
    }
}
