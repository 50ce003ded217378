/*
 * Reason-code selection dialog for cancelling a stop, whose header names the stop being cancelled.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;

import java.util.List;

public class CancelStopDialog extends ReasonCodeSelectionDialog<StopCancelCode> {
    private final Stop _stop;

    public CancelStopDialog(Context context, OnClickListener<StopCancelCode> listener, Stop stop, List<StopCancelCode> reasonCodeList) {
        super(context, listener, reasonCodeList);
        _stop = stop;
    }

    @Override
    public String getLabel() {
        // The format resource's placeholder is filled with the stop's long name from
        // StopPresenter, rebuilt from the stored stop on every call.
        return String.format(getContext().getResources().getString(R.string.select_cancel_reason_code_format), new StopPresenter(_stop).getLongName());
    }
}
